/*
 * Checks DynamicDataFormat on the network variables of the sample XIF file. The tests cover
 * formatting CP defaults and NV values by type, reading name, comment, unit and enum list from the
 * type resources, and falling back to hex when a type cannot be resolved.
 */
package com.belverix.xif;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class DynamicDataFormatTest
{
	/**
	 * Parsed once for the class and shared by all tests.
	 */
	static XifDocument xif;

	DynamicDataFormat format = new DynamicDataFormat();

	@BeforeClass
	public static void load() throws Exception
	{
		xif = XifDocumentTest.read(XifDocumentTest.SAMPLE);
	}

	static NetworkVariable var(int block, String name)
	{
		// Searches the block's full list by name or by type prefix through XifDocumentTest.find.
		return XifDocumentTest.find(((LmObject)xif.lmObjects.get(block)).nvList, name);
	}

	@Test
	public void formatsCpDefaults()
	{
		NetworkVariable ucpt = var(0, "UCPT_lampSetup");
		assertEquals("LM_AUTO 1 50 30.0", format.format(ucpt, ucpt.getDefaultRawValue()));
		assertEquals("Lamp setup", format.extractNameFromResource(ucpt));
		assertEquals("Initial lamp setup after power-up", format.extractCommentFromResource(ucpt));
		NetworkVariable scpt = var(1, "SCPTminSendTime");
		assertEquals("1.0", format.format(scpt, scpt.getDefaultRawValue()));
		assertEquals("s", format.extractUnitFromResource(scpt));
	}

	@Test
	public void formatsNvValuesByType()
	{
		NetworkVariable temp = var(0, "nvoTemp");
		// 22 in hundredths is 2200, or 0x0898, with the high byte first.
		assertArrayEquals(new byte[] {0x08, (byte)0x98}, format.unformat(temp, "22"));
		assertEquals("Temperature", format.extractNameFromResource(temp));
		assertEquals("°C", format.extractUnitFromResource(temp));
		NetworkVariable occupancy = var(0, "nviOccupancy");
		// A zero byte is value 0, OC_OCCUPIED.
		assertEquals("OC_OCCUPIED", format.format(occupancy, new byte[1]));
		assertEquals(Arrays.asList(new String[] {"OC_NUL", "OC_OCCUPIED", "OC_UNOCCUPIED", "OC_BYPASS", "OC_STANDBY"}),
			format.extractEnumListFromResource(occupancy));
		// A type without an enum yields null, not an empty list.
		assertNull(format.extractEnumListFromResource(temp));
	}

	@Test
	public void fallsBackToHexForUnknownTypes()
	{
		NetworkVariable lamp = var(0, "nviLamp");
		assertNull(format.extractDataHolder(lamp));
		// Without a data holder the raw bytes are shown as 0x and upper-case hex, and lower-case
		// hex is accepted back.
		assertEquals("0x02B2012C", format.format(lamp, new byte[] {0x02, (byte)0xB2, 0x01, 0x2C}));
		assertArrayEquals(new byte[] {0x01, (byte)0xFF}, format.unformat(lamp, "0x01ff"));
	}
}
