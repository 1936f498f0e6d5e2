/*
 * Checks SimpleFormatBean, which converts hex-coded values to text and back by type name, and
 * SimpleFormat on a hand-built struct. User types resolve only after a program id is set, and
 * failures come back as null results with a message.
 */
package com.belverix.lns;

import static org.junit.Assert.*;

import com.belverix.lns.data.Aggregate;
import com.belverix.lns.data.Array;
import com.belverix.lns.data.Scalar;

import org.junit.Test;

public class SimpleFormatTest
{
	SimpleFormatBean bean = new SimpleFormatBean();

	@Test
	public void formatsAndParsesByTypeName()
	{
		assertEquals("22.0", bean.formatStrHex("SNVT_temp_p", "0x0898"));
		// 21.5 becomes 2150, which is 0x0866, the inverse of 0x0898 = 2200 shown as 22.0 above.
		assertEquals("0866", bean.parseStrHex("SNVT_temp_p", "21.5"));
		// Both this colon form and the plain hex form used below are accepted as program ids.
		bean.setProgramID("9F:FF:FF:0A:00:04:04:01");
		assertEquals("LM_AUTO 1 50 30.0", bean.formatStrHex("UCPT_lampSetup", "02B2012C"));
		assertEquals("01CB0019", bean.parseStrHex("UNVT_lampSetup", "LM_ON 1 75 2.5"));
	}

	@Test
	public void reportsUnknownType()
	{
		assertNull(bean.formatStrHex("SNVT_unknown", "00"));
		assertEquals("type \"SNVT_unknown\" not found.", bean.getLastException());
		// Too few fields for the structure also gives null rather than a partial value.
		assertNull(bean.parseStrHex("UNVT_lampSetup", "LM_ON"));
	}

	@Test
	public void scalesAndClampsScalars()
	{
		// 0xFFF6 is -10 as a signed 16-bit value, shown in tenths.
		assertEquals("-1.0", bean.formatStrHex("SNVT_amp", "FFF6"));
		// 0xC8 is 200 in half-percent steps, giving 100.0; the second byte is the state.
		assertEquals("100.0 1", bean.formatStrHex("SNVT_switch", "C801"));
		assertEquals("6501", bean.parseStrHex("SNVT_switch", "50.5 1"));
		// Values beyond the range clamp: 0x954B read as signed is -27317, or -273.17, and 400
		// clamps to 0x7FFE = 32766, or 327.66.
		assertEquals("954B", bean.parseStrHex("SNVT_temp_p", "-300"));
		assertEquals("7FFE", bean.parseStrHex("SNVT_temp_p", "400"));
		assertEquals("C38895C3", bean.parseStrHex("SNVT_temp_f", "-500"));
		assertEquals("1.0", bean.formatStrHex("SCPTmaxSendTime", "000A"));
	}

	@Test
	public void mapsEnumsByIdAndValue()
	{
		assertEquals("OC_BYPASS", bean.formatStrHex("SNVT_occupancy", "02"));
		assertEquals("03", bean.parseStrHex("SNVT_occupancy", "OC_STANDBY"));
		// values without an id are shown as numbers, and clamped when parsed
		assertEquals("5", bean.formatStrHex("SNVT_occupancy", "05"));
		// 7 lies above the largest defined value, 3, and is clamped to it.
		assertEquals("03", bean.parseStrHex("SNVT_occupancy", "7"));
	}

	@Test
	public void readsUnionThroughEveryMember()
	{
		bean.setProgramID("9FFFFF0A00040401");
		// Each member reads the same two bytes: 0x0102 as one word is 258, then the bytes 1 and 2.
		assertEquals("258 1 2", bean.formatStrHex("UNVT_word", "0102"));
		// written through the largest member
		assertEquals("0203", bean.parseStrHex("UNVT_word", "515 3 3"));
	}

	@Test
	public void resolvesUserTypeMembersAndSignedBitfields()
	{
		bean.setProgramID("9FFFFF0A00040401");
		// a member of another user type, then a signed and an unsigned nibble
		assertEquals("258 1 2 -1 3", bean.formatStrHex("UNVT_step", "0102F3"));
		// -2 as a four-bit two's complement nibble is 0xE, beside the unsigned 3.
		assertEquals("0102E3", bean.parseStrHex("UNVT_step", "258 1 2 -2 3"));
	}

	@Test
	public void formatsAsciiStrings()
	{
		String hello = bean.parseStrHex("SNVT_str_asc", "Hello");
		// 62 hex digits are 31 bytes, the fixed size of the type rather than the length of the
		// text.
		assertEquals(62, hello.length());
		// The five character codes followed by a zero byte.
		assertTrue(hello.startsWith("48656C6C6F00"));
		assertEquals("Hello", bean.formatStrHex("SNVT_str_asc", hello));
	}

	@Test
	public void formatsArraysAndQuotedStringsInStructs()
	{
		Aggregate struct = new Aggregate("struct");
		Array text = new Array(8);
		for (int i = 0; i < text.getSize(); i++)
			text.setItem(i, new Scalar("unsigned char"));
		Array values = new Array(2);
		values.setItem(0, new Scalar("unsigned long"));
		values.setItem(1, new Scalar("unsigned long"));
		struct.addMember(text, "text");
		struct.addMember(values, "values");

		SimpleFormat format = new SimpleFormat();
		// The Java literal reads "a \"b\"" 7 300: a quoted string with escaped quotes fills the
		// eight-character array, then 7 and 300 fill the two longs.
		format.parse("\"a \\\"b\\\"\" 7 300", struct);
		assertEquals(300, struct.getMember("values[1]").intValue());
		// Formatting writes the array back as the same quoted and escaped string.
		assertEquals("\"a \\\"b\\\"\" 7 300", format.format(struct));
	}
}
