package com.alsarel.connector.rep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsarel.connector.TestHome;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReprocessingJobTest {

	static Path home;

	@BeforeAll
	static void setUp() throws Exception {
		home = TestHome.init();
		// upper passes null through. skipLow below 15 throws SkipRecordException, counted as
		// skipped. mark writes the file <when>-<name> under home, which proves the before and
		// after points ran.
		TestHome.write("script/Mapper.groovy", "import com.alsarel.connector.core.SkipRecordException\n"
				+ "class Mapper {\n"
				+ "\tdef upper(String s) { s?.toUpperCase() }\n"
				+ "\tdef skipLow(String score) {\n"
				+ "\t\tif (score.toInteger() < 15) throw new SkipRecordException('low ' + score)\n"
				+ "\t\tscore\n"
				+ "\t}\n"
				+ "\tdef mark(String name, String when) { new File('" + home + "/' + when + '-' + name).text = when }\n"
				+ "}\n");
	}

	@Test
	void fgfDumpIsMappedAgainThroughGroovy() throws Exception {
		// A FILEBODY value runs until the next <__FILEPATH__>, so a multi-line body and an empty
		// body both survive.
		TestHome.write("dump1/B-data.fgf", "<__FILEPATH__>/a/one.txt\n<__FILENAME__>one.txt\n<__FILEBODY__>first\nsecond line\n"
				+ "<__FILEPATH__>/a/two.txt\n<__FILENAME__>two.txt\n<__FILEBODY__>\n");
		TestHome.write("conf/rep1.rc", "source_dir = " + home.resolve("dump1") + "\n"
				+ "target_dir = " + home.resolve("out/rep1") + "\n"
				+ "field_mapping = {\n"
				+ "\tPATH = filepath\n"
				+ "\tNAME = upname = Mapper.upper(@filename@)\n"
				+ "\tBODY = filebody\n"
				+ "\tTAG = '''Mapper.upper(@filename@)\n\tMapper.upper(\"k=v\")'''\n"
				+ "}\n");

		TestHome.run("reproc", "rep1");

		List<String> records = TestHome.records(home.resolve("out/rep1/bulk"), "PATH");
		// Sorted so the assertions do not depend on record order.
		Collections.sort(records);
		assertEquals("<__PATH__>/a/one.txt\n<__NAME__>ONE.TXT\n<__BODY__>first\nsecond line\n<__TAG__>K=V\n", records.get(0));
		assertEquals("<__PATH__>/a/two.txt\n<__NAME__>TWO.TXT\n<__BODY__>\n<__TAG__>K=V\n", records.get(1));
	}

	@Test
	void csvRowsRunBeforeAfterAndSkipRecords() throws Exception {
		// The header "User Name" is read as username. Row 1 (score 10) is skipped, and the quoted
		// comma is kept.
		TestHome.write("csv2/people.csv", "Id,User Name,Score\n1,alice,10\n2,\"bob, jr\",20\n");
		TestHome.write("conf/rep2.rc", "source_dir = " + home.resolve("csv2") + "\n"
				+ "target_dir = " + home.resolve("out/rep2") + "\n"
				+ "format = text\n"
				+ "thread_count = 1\n"
				+ "before = Mapper.mark(@name@, before)\n"
				+ "after = Mapper.mark(@name@, after)\n"
				+ "field_mapping = {\n"
				+ "\tID = id\n"
				+ "\tWHO = username\n"
				+ "\tSCORE = score = Mapper.skipLow(@score@)\n"
				+ "}\n");

		TestHome.run("reproc", "rep2", "bulk");

		assertEquals("2\nbob, jr\n20\n", TestHome.read(home.resolve("out/rep2/bulk")));
		assertTrue(home.resolve("before-rep2").toFile().isFile());
		assertTrue(home.resolve("after-rep2").toFile().isFile());
		assertTrue(TestHome.read(home.resolve("data")).contains("bulk.skipped=1"));
	}
}
