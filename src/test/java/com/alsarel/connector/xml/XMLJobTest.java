package com.alsarel.connector.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alsarel.connector.TestHome;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XMLJobTest {

	static Path home;

	@BeforeAll
	static void setUp() throws Exception {
		home = TestHome.init();
		// Only the op element differs in meaning: U in a.xml and D in b.xml. b.xml sits in a
		// subfolder, and readme.txt is kept out by allow_files.
		TestHome.write("xml/a.xml", "<doc><id>A1</id><title>First</title><tag>x</tag><tag>y</tag><op>U</op></doc>");
		TestHome.write("xml/sub/b.xml", "<doc><id>B2</id><title>Second</title><tag>z</tag><op>D</op></doc>");
		TestHome.write("xml/readme.txt", "not xml");
		// decide returns the op letter read from the file's raw text.
		TestHome.write("script/Xml.groovy", "class Xml {\n"
				+ "\tdef upper(String s) { s?.toUpperCase() }\n"
				+ "\tdef decide(File file) { (file.text =~ /<op>(\\w)<\\/op>/)[0][1] }\n"
				+ "}\n");
	}

	private static void job(String name, String extra) throws Exception {
		TestHome.write("conf/" + name + ".rc", "source_dir = " + home.resolve("xml") + "\n"
				+ "target_dir = " + home.resolve("out/" + name) + "\n"
				+ "allow_files = *.xml\n"
				+ "thread_count = 1\n"
				+ "field_mapping = {\n"
				+ "\t__pk__ = ID\n"
				+ "\tID = /doc/id\n"
				+ "\tTITLE = title = Xml.upper(@/doc/title@)\n"
				+ "\tTAGS = /doc/tag\n"
				+ "}\n" + extra);
	}

	@Test
	void xpathMappingsJoinMatchesAndRunScripts() throws Exception {
		job("xml1", "");

		TestHome.run("xml", "xml1", "bulk");

		String bulk = TestHome.read(home.resolve("out/xml1/bulk"));
		// Two records show that sub/b.xml was read and readme.txt skipped.
		assertEquals(2, bulk.split("<__ID__>").length - 1);
		// Repeated tag elements are joined with '|'.
		assertEquals(true, bulk.contains("<__ID__>A1\n<__TITLE__>FIRST\n<__TAGS__>x|y\n"));
		assertEquals(true, bulk.contains("<__ID__>B2\n<__TITLE__>SECOND\n<__TAGS__>z\n"));
	}

	@Test
	void iudMethodPicksTheTargetFolder() throws Exception {
		// U sends a record to update, and D to delete, with only its key. Nothing goes to insert.
		job("xml2", "iud_method = Xml.decide(@FILE@)\n");

		TestHome.run("xml", "xml2", "inc");

		assertEquals("", TestHome.read(home.resolve("out/xml2/insert")));
		assertEquals("<__ID__>A1\n<__TITLE__>FIRST\n<__TAGS__>x|y\n", TestHome.read(home.resolve("out/xml2/update")));
		assertEquals("<__ID__>B2\n", TestHome.read(home.resolve("out/xml2/delete")));

		// a method that is not in Class.method(...) form is not run, and the job still runs
		job("xml3", "iud_method = Xml.decide\nbefore = prepare\n");
		TestHome.run("xml", "xml3", "inc");
		// Both files go to insert, as with no method.
		assertEquals(2, TestHome.ids(home.resolve("out/xml3/insert"), "ID").size());
	}
}
