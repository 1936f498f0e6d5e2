/*
 * Runs DoctypeFilter.main on a temporary file and checks that DOCTYPE declarations are removed
 * while the rest of the text, CDATA included, passes through unchanged.
 */
package com.belverix.xml;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DoctypeFilterTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the filter on the text, returning the output file. */
	File filter(String text) throws Exception
	{
		// The names are fixed, so filter can run only once per test, since newFile fails on an
		// existing file.
		File in = tmp.newFile("in.xml");
		File out = tmp.newFile("out.xml");
		Files.write(in.toPath(), text.getBytes("UTF-8"));
		DoctypeFilter.main(new String[] {in.getPath(), out.getPath()});
		return out;
	}

	@Test
	public void stripsDeclarations() throws Exception
	{
		// "1 < 2" is not well-formed XML, so its passing through shows the filter works on the
		// text rather than through a parser.
		File out = filter("<?xml version=\"1.0\"?><!DOCTYPE a SYSTEM \"a.dtd\"><a>1 < 2</a>");
		assertEquals("<?xml version=\"1.0\"?><a>1 < 2</a>", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
	}

	@Test
	public void keepsCdataSections() throws Exception
	{
		File out = filter("<a><![CDATA[x <!y> z]]></a>");
		assertEquals("<a><![CDATA[x <!y> z]]></a>", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
		// saved again as text
		Loader loader = new Loader();
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		loader.save(loader.load(out), saved);
		// The filtered file still parses, and saving writes the CDATA content as escaped text.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<a>x &lt;!y&gt; z</a>\n", saved.toString("UTF-8"));
	}
}
