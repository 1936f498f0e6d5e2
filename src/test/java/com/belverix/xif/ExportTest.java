package com.belverix.xif;

import static org.junit.Assert.*;

import com.belverix.xml.Loader;
import com.belverix.xml.Walker;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class ExportTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void csvExportListsBlocksNvsAndCps() throws Exception
	{
		File out = tmp.newFile("sample.csv");
		CsvExport.main(new String[] {XifDocumentTest.SAMPLE, out.getPath()});
		String csv = read(out);
		assertTrue(csv.startsWith("Sample switch device\n\nNodeObject,LonMark Object #0,NV:4 CP:1\nnviOccupancy,SNVT_occupancy,IN\n"));
		assertTrue(csv.contains("\nSwitch,LonMark Object #3,NV:3 CP:1\nnviSwitch,SNVT_switch,IN\nnciMaxSend,SCPTmaxSendTime (SNVT_time_sec),IN\n"));
		assertTrue(csv.contains("Configuration Properties\nCP,SCPTminSendTime (SNVT_time_sec),INOUT\n"));
		assertTrue(csv.contains("Node Config Properties\nnciLocation,SCPTlocation (SNVT_str_asc),INOUT\n"));
	}

	@Test
	public void xmlExportDescribesDevice() throws Exception
	{
		File out = tmp.newFile("sample.xml");
		XmlExport.main(new String[] {XifDocumentTest.SAMPLE, out.getPath()});
		Walker doc = new Walker(new Loader().load(out));
		Element device = doc.document.getDocumentElement();
		assertEquals("9F:FF:FF:0A:00:04:04:01", Walker.getText(Walker.getSubElement(device, "program_id")));
		assertEquals("SampleSwitch", Walker.getText(Walker.getSubElement(device, "name")));
		Element cpfile = Walker.getSubElement(device, "cpfile");
		assertEquals("6", cpfile.getAttribute("size"));
		assertEquals("000A02B2012C", Walker.getText(cpfile));

		assertNotNull(Walker.getSubElement(device, "object", "handle", "Switch[1]"));
		Element node = Walker.getSubElement(device, "object", "handle", "NodeObject");
		Element ifc = Walker.getSubElement(node, "interface");
		Element temp = Walker.getSubElement(ifc, "point", "handle", "nv-5");
		assertEquals("NVO", temp.getAttribute("type"));
		assertEquals("2", temp.getAttribute("member"));
		assertEquals("Room temperature", Walker.getText(Walker.getSubElement(temp, "description")));
		assertEquals("signed long", Walker.getText(Walker.getSubElement(temp, "bt")));
		assertEquals("105", Walker.getSubElement(temp, "snvt").getAttribute("index"));
		Element ucpt = Walker.getSubElement(ifc, "point", "handle", "cp-2");
		assertEquals("UCPT_lampSetup", Walker.getText(Walker.getSubElement(ucpt, "name")));
		assertEquals("UNVT_lampSetup", Walker.getText(Walker.getSubElement(ucpt, "unvt")));
		assertEquals("4", Walker.getSubElement(ucpt, "bt").getAttribute("size"));

		Element virtual = Walker.getSubElement(device, "object", "handle", "virtual");
		Element location = Walker.getSubElement(Walker.getSubElement(virtual, "interface"), "point");
		assertEquals("SCPTlocation", Walker.getText(Walker.getSubElement(location, "scpt")));
	}
}
