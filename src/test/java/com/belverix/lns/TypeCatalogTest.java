/*
 * Checks TypeCatalog against a resource tree whose root comes from the system property
 * com.belverix.lns.TypeCatalog.path. The tests cover resolving a program id to the closest
 * matching folder, reading type, unit and enum definitions, and listing the standard types by
 * index.
 */
package com.belverix.lns;

import static org.junit.Assert.*;

import com.belverix.lon.ProgramID;

import java.util.Arrays;

import org.junit.Test;

public class TypeCatalogTest
{
	TypeCatalog catalog = new TypeCatalog(System.getProperty("com.belverix.lns.TypeCatalog.path"));

	@Test
	public void findsClosestProgramIdFolder()
	{
		// another model number of the sample device's program id
		Cps ucpts = (Cps)catalog.lookupResource(new ProgramID("9F:FF:FF:0A:00:04:04:07"), 3, "CPS");
		// Model number 07 has no folder of its own, so the lookup falls back to the folder of
		// model 01.
		assertEquals("9FFFFF0A00040401", ucpts.getFolder());
		assertEquals("UNVT_lampSetup", ucpts.getType(1).getRef());

		Cps scpts = (Cps)catalog.lookupResource(TypeCatalog.standardProgramID, 0, TypeCatalog.CPS);
		assertEquals("0000000000000000", scpts.getFolder());
		// no folder of that manufacturer
		assertNull(catalog.lookupResource(new ProgramID("90:00:0A:0A:00:04:04:01"), 3, TypeCatalog.NVS));
	}

	@Test
	public void readsTypesAndStrings()
	{
		Nvs snvts = TypeCatalog.getSnvt();
		assertEquals("STANDARD 13.00", snvts.getSet());
		assertEquals("Standard network variable types", snvts.getDescription());
		// 109 is the highest index, SNVT_occupancy, as the listing test below shows.
		assertEquals(109, snvts.getItemRange());
		Nvs.Type temp = snvts.getType(105);
		assertEquals("SNVT_temp_p", temp.getId());
		assertEquals(2, temp.getSize());
		assertEquals("°C", temp.getUnit());
		assertEquals("signed long", temp.getBasicType());
		assertEquals("enum", snvts.getType("SNVT_occupancy").getBasicType());
		// Index 2 is a gap, which SnvtTypes prints as reserved.
		assertNull(snvts.getType(2));

		Nvs unvts = TypeCatalog.getUnvt(new ProgramID("9FFFFF0A00040401"), 3);
		assertEquals("Lamp setup", unvts.getType("UNVT_lampSetup").getName());
		assertEquals("SNVT_str_asc", TypeCatalog.getScpt().getType("SCPTlocation").getRef());
	}

	@Test
	public void readsEnums()
	{
		Enums.Type occupancy = TypeCatalog.getEnums(TypeCatalog.standardProgramID, 0).getType("occup_t");
		// OC_NUL maps to -1 and getOrderedIds lists it first, so the ordering follows the values
		// rather than the id names.
		assertEquals(-1, occupancy.idToValue("OC_NUL"));
		assertEquals("OC_STANDBY", occupancy.valueToId(3));
		assertFalse(occupancy.hasValue(4));
		// An undefined value gets a placeholder text rather than null.
		assertEquals("<not defined>", occupancy.valueToId(4));
		assertEquals(Arrays.asList(new String[] {"OC_NUL", "OC_OCCUPIED", "OC_UNOCCUPIED", "OC_BYPASS", "OC_STANDBY"}),
			occupancy.getOrderedIds());
	}

	@Test
	public void listsStandardTypesByIndex()
	{
		String snvts = new SnvtTypes().toString();
		// Indexes are right-aligned to three characters, and each gap in the table appears as
		// reserved.
		assertTrue(snvts.startsWith("  0: reserved\n  1: SNVT_amp\n  2: reserved\n"));
		assertTrue(snvts.endsWith("105: SNVT_temp_p\n106: reserved\n107: SNVT_time_sec\n108: reserved\n109: SNVT_occupancy\n"));
		String scpts = new ScptTypes().toString();
		assertTrue(scpts.contains(" 17: SCPTlocation\n"));
		assertTrue(scpts.endsWith(" 52: SCPTminSendTime\n"));
	}
}
