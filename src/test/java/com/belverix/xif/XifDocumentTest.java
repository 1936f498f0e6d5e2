/*
 * Reads the sample XIF file once and checks XifDocument: header fields, blocks and their NV lists,
 * self-documentation parsing, and the CP template and value files. read, find and block also serve
 * the other XIF tests.
 */
package com.belverix.xif;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class XifDocumentTest
{
	/**
	 * Relative to the working directory, so the tests must run from the project root.
	 */
	static final String SAMPLE = "src/test/resources/sample.xif";

	static XifDocument xif;

	@BeforeClass
	public static void load() throws Exception
	{
		xif = read(SAMPLE);
	}

	static XifDocument read(String path) throws Exception
	{
		// The stream is closed right after construction, so XifDocument must read all it needs in
		// its constructor; finally closes it even when parsing throws.
		FileInputStream fis = new FileInputStream(path);
		try
		{
			return new XifDocument(fis);
		}
		finally
		{
			fis.close();
		}
	}

	static NetworkVariable find(Vector list, String name)
	{
		for (int i = 0; i < list.size(); i++)
		{
			NetworkVariable var = (NetworkVariable)list.get(i);
			// Matching by type prefix finds CPs, whose name is not their type; for example
			// SCPTminSendTime matches SCPTminSendTime (SNVT_time_sec). The first match wins, and
			// null means none.
			if (var.getName().equals(name) || var.getTypeString().startsWith(name))
				return var;
		}
		return null;
	}

	static LmObject block(int index)
	{
		return (LmObject)xif.lmObjects.get(index);
	}

	@Test
	public void readsHeaderAndBlocks()
	{
		assertEquals("9FFFFF0A00040401", xif.getProgramID().toHexString());
		// The same id in colon-separated form.
		assertEquals("9F:FF:FF:0A:00:04:04:01", xif.getProgramIDString());
		assertEquals("Sample switch device", xif.getDescription());
		assertEquals("SampleSwitch", xif.getDeviceLabel());
		assertEquals(10, xif.getNVDeclarationsCount());
		// The Switch array gives two blocks of type 3, each listing its own elements.
		assertEquals("[NodeObject (0), Switch (3), Switch (3)]", xif.lmObjects.toString());
		assertEquals(2, xif.getLmObjCount("Switch"));
	}

	@Test
	public void spreadsNvArrayOverBlocks()
	{
		NetworkVariable first = find(block(1).listInputVariables(), "nviSwitch");
		NetworkVariable second = find(block(2).listInputVariables(), "nviSwitch");
		// Each Switch block holds the next element of the nviSwitch array.
		assertEquals(0, first.getIndex());
		assertEquals(1, second.getIndex());
		assertEquals("SNVT_switch", second.getTypeString());
		assertEquals("1", second.getMember());
		// 2 bytes for SNVT_switch, one for the value and one for the state.
		assertEquals(2, second.getSize());
		assertTrue(find(block(2).listOutputVariables(), "nvoSwitch").isOutput());
	}

	@Test
	public void readsSelfDocumentation()
	{
		NetworkVariable temp = find(block(0).listOutputVariables(), "nvoTemp");
		assertEquals("Room temperature", temp.getDescription());
		// Missing self-documentation gives null rather than an empty string.
		assertNull(find(block(0).listOutputVariables(), "nvoCurrent").getDescription());

		// "&0,,0\x80,17": node reference, no block, flags, SCPT index
		NetworkVariable location = find(xif.getNonFbVariables(), "nciLocation");
		assertTrue(location.isNodeRef());
		assertEquals("SCPTlocation (SNVT_str_asc)", location.getTypeString());
		// 31 bytes, matching the 62 hex digits of a parsed string in SimpleFormatTest.
		assertEquals(31, location.getSize());

		NetworkVariable maxSend = find(block(1).listInputVariables(), "nciMaxSend");
		assertEquals(1, maxSend.getFnBlock());
		assertEquals("SCPTmaxSendTime (SNVT_time_sec)", maxSend.getTypeString());

		// user type: size from the structure fields, bitfields padded
		NetworkVariable lamp = find(block(0).listInputVariables(), "nviLamp");
		assertEquals("UNVT_???", lamp.getTypeString());
		// 4 bytes, with the bitfields rounded up to whole bytes.
		assertEquals(4, lamp.getSize());
	}

	@Test
	public void readsCpTemplateAndValueFiles()
	{
		assertEquals(6, xif.templateFile.getSize());
		// The six bytes are 000A for the shared SCPT at offset 0, then the four bytes of the UCPT
		// at offset 2.
		assertArrayEquals(new byte[] {0x00, 0x0A, 0x02, (byte)0xB2, 0x01, 0x2C}, xif.valueFile.getValueData());

		// the SCPT shared by both Switch blocks at offset 0
		NetworkVariable shared = find(block(1).listConfigProperties(), "SCPTminSendTime");
		// Both blocks share one object, not a copy each.
		assertSame(shared, find(block(2).listConfigProperties(), "SCPTminSendTime"));
		assertTrue(shared.isCpShared());
		assertEquals(0, shared.getIndex());
		// 107 is SNVT_time_sec in the standard list.
		assertEquals(107, shared.getSnvtIndex());

		NetworkVariable ucpt = find(block(0).listConfigProperties(), "UCPT_lampSetup");
		assertEquals(2, ucpt.getIndex());
		// Offset 2 plus size 4 ends at byte 6, the template size.
		assertEquals(4, ucpt.getSize());
		assertEquals("UNVT_lampSetup", ucpt.getUcptSnvtString());
		assertEquals("struct", ucpt.getBasicType());
		// CP defaults are the value file bytes at the CP's offset
		assertArrayEquals(new byte[] {0x02, (byte)0xB2, 0x01, 0x2C}, ucpt.getDefaultRawValue());
	}
}
