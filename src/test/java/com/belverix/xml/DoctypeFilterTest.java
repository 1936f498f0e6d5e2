package com.belverix.xml;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DoctypeFilterTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void stripsDeclarations() throws Exception
	{
		File in = tmp.newFile("in.xml");
		File out = tmp.newFile("out.xml");
		Files.write(in.toPath(), "<?xml version=\"1.0\"?><!DOCTYPE a SYSTEM \"a.dtd\"><a>1 < 2</a>".getBytes("UTF-8"));
		DoctypeFilter.main(new String[] {in.getPath(), out.getPath()});
		assertEquals("<?xml version=\"1.0\"?><a>1 < 2</a>", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
	}
}
