/*
 * Runs each exporter on the sample XIF file and checks its output: CSV, XML, PostScript and LaTeX
 * text, and the OpenOffice zip files. The zip exports are compared entry by entry with their
 * templates under ooo/, and their content.xml is then parsed and queried through unzip and texts.
 * The sample has NodeObject with four NVs and a CP, two Switch blocks that several exports show
 * once as Switch [2], and one node-level CP, nciLocation; most counts below follow from that.
 */
package com.belverix.xif;

import static org.junit.Assert.*;

import com.belverix.xml.Loader;
import com.belverix.xml.Walker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExportTest
{
	/**
	 * Each test gets a fresh folder, removed afterwards, so output file names can repeat across
	 * tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String read(File file) throws Exception
	{
		// Reads the whole file as UTF-8, since the exports hold non-ASCII text such as the degree
		// sign.
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void csvExportListsBlocksNvsAndCps() throws Exception
	{
		File out = tmp.newFile("sample.csv");
		CsvExport.main(new String[] {XifDocumentTest.SAMPLE, out.getPath()});
		String csv = read(out);
		// The layout is the device description and a blank line, then for each block a line of
		// name, type and NV/CP counts, followed by one line per NV.
		assertTrue(csv.startsWith("Sample switch device\n\nNodeObject,LonMark Object #0,NV:4 CP:1\nnviOccupancy,SNVT_occupancy,IN\n"));
		// SCPT-typed variables show their SCPT name with the underlying SNVT in parentheses.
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
		// 6 is the size of the template file, and the text is the value file as 12 hex digits.
		assertEquals("6", cpfile.getAttribute("size"));
		assertEquals("000A02B2012C", Walker.getText(cpfile));

		// The second Switch block carries its array index in its handle.
		assertNotNull(Walker.getSubElement(device, "object", "handle", "Switch[1]"));
		Element node = Walker.getSubElement(device, "object", "handle", "NodeObject");
		Element ifc = Walker.getSubElement(node, "interface");
		Element temp = Walker.getSubElement(ifc, "point", "handle", "nv-5");
		assertEquals("NVO", temp.getAttribute("type"));
		assertEquals("2", temp.getAttribute("member"));
		assertEquals("Room temperature", Walker.getText(Walker.getSubElement(temp, "description")));
		assertEquals("signed long", Walker.getText(Walker.getSubElement(temp, "bt")));
		assertEquals("105", Walker.getSubElement(temp, "snvt").getAttribute("index"));
		// The handle cp-2 matches the UCPT's index 2 in XifDocumentTest.
		Element ucpt = Walker.getSubElement(ifc, "point", "handle", "cp-2");
		assertEquals("UCPT_lampSetup", Walker.getText(Walker.getSubElement(ucpt, "name")));
		assertEquals("UNVT_lampSetup", Walker.getText(Walker.getSubElement(ucpt, "unvt")));
		assertEquals("4", Walker.getSubElement(ucpt, "bt").getAttribute("size"));

		// Node-level CPs such as nciLocation belong to an object whose handle is virtual.
		Element virtual = Walker.getSubElement(device, "object", "handle", "virtual");
		Element location = Walker.getSubElement(Walker.getSubElement(virtual, "interface"), "point");
		assertEquals("SCPTlocation", Walker.getText(Walker.getSubElement(location, "scpt")));
	}

	@Test
	public void psExportDrawsEveryBlockNvAndCp() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PsExport().export(XifDocumentTest.read(XifDocumentTest.SAMPLE), out);
		String ps = out.toString("UTF-8");
		// PostScript output must begin with the %!PS comment.
		assertTrue(ps.startsWith("%!PS"));
		assertTrue(ps.contains("/nciExtra {"));
		assertTrue(ps.contains("%%EndProlog\n2 4 3 nodeForm\n"));
		// UNVT_??? stands for the unresolved user type of nviLamp.
		assertTrue(ps.contains("\n(NodeObject) (LonMark Object #0) 2 1 lmObjectForm\n(nviOccupancy) (SNVT_occupancy) nviForm\n"
			+ "(nviLamp) (UNVT_???) nviForm\n(nvoTemp) (SNVT_temp_p) nvoForm\n(nvoCurrent) (SNVT_amp) nvoForm\n"
			+ "1 nciObjectForm\n(CP) (UCPT_lampSetup) nciForm\n"));
		assertTrue(ps.contains("\n(Switch [2]) (LonMark Object #3) 2 1 lmObjectForm\n(nviSwitch) (SNVT_switch) nviForm\n"
			+ "(nciMaxSend) (SCPTmaxSendTime (SNVT_time_sec)) nviForm\n(nvoSwitch) (SNVT_switch) nvoForm\n"
			+ "1 nciObjectForm\n(CP) (SCPTminSendTime (SNVT_time_sec)) nciForm\n"));
		// The node-level CP comes last, just before showpage.
		assertTrue(ps.endsWith("nciExtra 1 nciObjectForm\n(nciLocation) (SCPTlocation (SNVT_str_asc)) nciForm\n\nshowpage\n"));
	}

	@Test
	public void texExportWritesDocumentAndStyle() throws Exception
	{
		File out = tmp.newFile("sample.tex");
		TexExport.main(new String[] {XifDocumentTest.SAMPLE, out.getPath()});
		String tex = read(out);
		assertTrue(tex.contains("\\title{sample}\n"));
		assertTrue(tex.contains("\\lmresource{SAMPLE}\n\\IfFileExists{sample_xif.pdf}"));
		// Splitting on the environment's opening counts its occurrences as pieces minus one, here
		// one table for each of the two shown blocks.
		assertEquals(2, tex.split("begin\\{nvtable\\}").length - 1);
		// LaTeX special characters are escaped, # as \# and _ as \_{}.
		assertTrue(tex.contains("\\section*{Switch (LonMark Object \\#3)}\n\\begin{nvtable}{35mm}{35mm}{10mm}{50mm}{20mm}\n"
			+ "  \\nvname{nviSwitch} \\nvtype{SNVT\\_{}switch} \\nvdir{IN} \n  \\nvdesc{Description}\n  \\nvdef{--} \\hline\n"));
		assertTrue(tex.endsWith("\\end{cptable}\n\n\\end{document}\n"));
		// The style file is written beside the output file.
		assertTrue(read(new File(out.getParentFile(), "lmlib_cz.sty")).contains("\\newenvironment{nvtable}[5]"));
	}

	/** Entry names of the zip, and its content.xml into doc[0] unless doc is null. */
	static Vector unzip(File file, Document[] doc) throws Exception
	{
		Vector names = new Vector();
		// Closed in finally so the file is released even when loading content.xml throws.
		ZipFile zip = new ZipFile(file);
		try
		{
			for (Enumeration e = zip.entries(); e.hasMoreElements();)
			{
				ZipEntry entry = (ZipEntry)e.nextElement();
				names.add(entry.getName());
				// With doc null only the names are collected, as for the templates.
				if (doc != null && entry.getName().equals("content.xml"))
					doc[0] = new Loader().load(zip.getInputStream(entry), "UTF-8");
			}
		}
		finally
		{
			zip.close();
		}
		return names;
	}

	/** Texts of the elements of a tag, their child elements' texts joined by "|". */
	static Vector texts(Document doc, String tag)
	{
		Vector list = new Vector();
		NodeList nodes = doc.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++)
		{
			StringBuffer buf = new StringBuffer();
			// Only element children count, so whitespace and direct text are left out; the
			// separator goes before every part but the first, so three cells give a|b|c, and none
			// gives an empty string.
			for (Node c = nodes.item(i).getFirstChild(); c != null; c = c.getNextSibling())
				if (c instanceof Element)
					buf.append(buf.length() > 0 ? "|" : "").append(c.getTextContent());
			list.add(buf.toString());
		}
		return list;
	}

	@Test
	public void sxwExportFillsTemplateTables() throws Exception
	{
		File out = tmp.newFile("sample.sxw");
		SxwExport sxw = new SxwExport();
		sxw.setXifPath(XifDocumentTest.SAMPLE);
		sxw.export(XifDocumentTest.read(XifDocumentTest.SAMPLE), out);
		Document[] doc = new Document[1];
		// The same entries in the same order as the template, so the export carries over every
		// template entry; content.xml is captured from the output only.
		assertEquals(unzip(new File("ooo/tabdoc.sxw"), null), unzip(out, doc));

		Vector paragraphs = texts(doc[0], "text:p");
		assertTrue(paragraphs.contains("sample"));
		assertTrue(paragraphs.contains("SAMPLE"));
		NodeList headings = doc[0].getElementsByTagName("text:h");
		assertEquals(2, headings.getLength());
		// The merged Switch array shows its size in brackets after the block type.
		assertEquals("Switch (LonMark Object #3) [2]", headings.item(1).getTextContent());
		Vector rows = texts(doc[0], "table:table-row");
		assertTrue(rows.contains("Temperature|nvoTemp|OUT|SNVT_temp_p"));
		assertTrue(rows.contains("Lamp setup|UCPT_lampSetup|UNVT_lampSetup"));
		// The trailing | marks an empty second cell.
		assertTrue(rows.contains("nvoTemp – Temperature|"));
		// The SNVT_temp_p range, -27317 to 32766 in hundredths.
		assertTrue(rows.contains("Range|<-273.17; 327.66>"));
		assertTrue(rows.contains("Default|0.0 [°C]"));
		// Enum types list all their ids, in value order, as the range.
		assertTrue(rows.contains("Range|OC_NUL, OC_OCCUPIED, OC_UNOCCUPIED, OC_BYPASS, OC_STANDBY"));
		// CP defaults from the value file
		assertTrue(rows.contains("Default|LM_AUTO 1 50 30.0"));
		assertTrue(rows.contains("Default|1.0 [s]"));
		// beside the NV and CP tables of each block, one item table a variable:
		// 5 of NodeObject, 4 of Switch, 1 of the node
		assertEquals(4 + 10, doc[0].getElementsByTagName("table:table").getLength());
	}

	@Test
	public void sxdExportDrawsBlocksAndNvs() throws Exception
	{
		File out = tmp.newFile("sample.sxd");
		new SxdExport().export(XifDocumentTest.read(XifDocumentTest.SAMPLE), out);
		Document[] doc = new Document[1];
		// Checked against its template as in the sxw test.
		assertEquals(unzip(new File("ooo/diagram.sxd"), null), unzip(out, doc));

		// the node and its two blocks
		assertEquals(3, doc[0].getElementsByTagName("draw:rect").getLength());
		// Each text box gives its paragraph texts joined by |.
		Vector boxes = texts(doc[0], "draw:text-box");
		assertTrue(boxes.contains("Switch [2]|LonMark Object #3"));
		// The node CP has a single-part text box, with a plain hyphen unlike the dash in the sxw
		// tables.
		assertTrue(boxes.contains("nciLocation - SCPTlocation (SNVT_str_asc)"));
		// 7 NV arrows and 3 CP areas
		Vector arrows = texts(doc[0], "draw:polygon");
		assertEquals(10, arrows.size());
		// Each arrow holds the NV name, then its type.
		assertTrue(arrows.contains("nvoTemp|SNVT_temp_p"));
		assertTrue(arrows.contains("nciMaxSend|SCPTmaxSendTime (SNVT_time_sec)"));
		assertTrue(arrows.contains("nviSwitch|SNVT_switch"));
	}
}
