/*
 * Parses rc text written to a temporary job.rc with DSTParser and checks includes, named sections,
 * continuations, multi-line and empty values, sizes and the messages of parse errors.
 */
package com.alsarel.connector.job.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DSTParserTest {

	@TempDir
	Path dir;

	private DST parse(String text) throws Exception {
		File file = dir.resolve("job.rc").toFile();
		FileUtils.writeStringToFile(file, text, "UTF-8");
		return new DSTParser().parse(file);
	}

	@Test
	void sectionsListsContinuationsAndIncludesAreRead() throws Exception {
		FileUtils.writeStringToFile(dir.resolve("include/common.rc").toFile(),
				"data_source main = {\n\turl = jdbc:h2:mem:x\n}\n", "UTF-8");

		// data_source = main refers to the named section defined in the included file.
		DST doc = parse("!include include/common.rc\n"
				+ "# a comment\n"
				+ "data_source = main\n"
				+ "query = SELECT a \\\n  FROM t\n"
				+ "before = '''one\ntwo'''\n"
				+ "sub_job = {\n\tcondition = a = 1\n\tcondition = a = 2\n\tcondition = a = 3\n}\n"
				+ "field_mapping = {\n\tB = b\n\tA = a\n}\n");

		assertEquals("jdbc:h2:mem:x", doc.getProperties("data_source").getProperty("url"));
		// A trailing backslash joins the lines but keeps the newline and the next line's indent.
		assertEquals("SELECT a \n  FROM t", doc.getString("query"));
		assertEquals("one\ntwo", doc.getString("before"));
		// A key repeated in a section reads back as a list in file order.
		assertEquals(Arrays.asList("a = 1", "a = 2", "a = 3"), DST.getList(doc.getProperties("sub_job"), "condition"));
		Properties mapping = doc.getProperties("field_mapping");
		// Section keys keep their file order, B before A.
		assertEquals(Arrays.asList("B", "A"), Collections.list(mapping.propertyNames()));
	}

	@Test
	void multiLineAndEmptyValuesSizesAndIncludesInASection() throws Exception {
		FileUtils.writeStringToFile(dir.resolve("mapping.rc").toFile(), "\tB = b\n", "UTF-8");

		DST doc = parse("before = '''one\n\n# two'''\n"
				+ "after = '''M.done'''\n"
				+ "deny_dirs =\n"
				+ "max_file_size = 1.5MB\n"
				+ "field_mapping = {\n\tA = a\n!include mapping.rc\n}\n");

		// Inside ''' quotes, blank lines and # lines are kept as text.
		assertEquals("one\n\n# two", doc.getString("before"));
		assertEquals("M.done", doc.getString("after"));
		assertEquals("", doc.getString("deny_dirs"));
		// 1.5MB is read as 1.5 × 1024 × 1024 bytes, that is 1536 × 1024.
		assertEquals(1536 * 1024, doc.getSize("max_file_size"));
		// An include inside a section adds its keys to that section.
		assertEquals("b", doc.getProperties("field_mapping").getProperty("B"));
		// Errors give the file name, the line number in brackets, and the line itself.
		assertEquals("job.rc:[1] Invalid directive\n!include", assertThrows(ParseException.class, () -> parse("!include\n")).getMessage());
	}

	@Test
	void unknownKeysDuplicateFieldsAndOpenSectionsAreErrors() throws Exception {
		assertEquals("job.rc:[1] Invalid identifier: no_such_key\nno_such_key = 1",
				assertThrows(ParseException.class, () -> parse("no_such_key = 1\n")).getMessage());
		assertEquals("job.rc:[3] Duplicated field name\n\tA = c",
				assertThrows(ParseException.class, () -> parse("field_mapping = {\n\tA = b\n\tA = c\n}\n")).getMessage());
		assertThrows(ParseException.class, () -> parse("field_mapping = {\n\tA = b\n"));
		// A reference to an undefined section fails once parsed and looked up.
		assertThrows(ParseException.class, () -> parse("data_source = none\n").getProperties("data_source"));
	}
}
