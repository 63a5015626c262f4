/*
 * Runs file system jobs on folders under the test home and checks the records they publish: a bulk
 * run followed by an incremental one, an incremental run over two sources, a scan and a dump done
 * as two runs, and a remote job against a local one.
 */
package com.alsarel.connector.fsg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsarel.connector.TestHome;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FileSystemJobTest {

	static Path home;

	@BeforeAll
	static void setUp() throws IOException {
		home = TestHome.init();
	}

	/**
	 * Five files: two text files under a, a text file and a jpg under b, and one under skipme,
	 * which deny_dirs keeps out.
	 */
	private static Path source(String name) throws IOException {
		TestHome.write(name + "/a/one.txt", "hello alpha");
		TestHome.write(name + "/a/two.txt", "line1\nline2");
		TestHome.write(name + "/b/three.txt", "beta doc");
		TestHome.write(name + "/b/img.jpg", "not text");
		TestHome.write(name + "/skipme/x.txt", "secret");
		return home.resolve(name);
	}

	/**
	 * Every job denies skip* folders and jpg files and names a text filter by address and charset;
	 * extra lines add job-specific options.
	 */
	private static Path job(String type, String name, Path source, String extra) throws IOException {
		Path target = home.resolve("out/" + name);
		TestHome.write("conf/" + name + ".rc", "source_dir = " + source + "\n"
				+ "target_dir = " + target + "\n"
				+ "deny_dirs = skip*\n"
				+ "deny_file_types = jpg\n"
				+ "text_filter = {\n\taddress = localhost:7000\n\tcharset = UTF-8\n}\n" + extra);
		return target;
	}

	@Test
	void bulkFiltersTextThenIncrementalSortsChangesByKind() throws Exception {
		Path source = source("src1");
		Path target = job("fsg", "fs1", source, "");

		TestHome.run("fsg", "fs1", "bulk");

		List<String> bulk = TestHome.records(target.resolve("bulk"), "FILEPATH");
		Collections.sort(bulk);
		// Four records, as the skipme file is dropped; sorted by path they are a/one, a/two, b/img
		// and b/three.
		assertEquals(4, bulk.size());
		// FILESIZE is 11, the length of hello alpha.
		assertTrue(bulk.get(0).contains("<__FILENAME__>one.txt\n<__FILEBODY__>hello alpha\n<__FILESIZE__>11\n"));
		assertTrue(bulk.get(1).contains("<__FILEBODY__>line1\nline2\n"));
		// a denied file type is published without its body, and a denied folder not at all
		assertTrue(bulk.get(2).contains("<__FILENAME__>img.jpg\n<__FILEBODY__>\n"));
		assertFalse(TestHome.read(target.resolve("bulk")).contains("skipme"));

		File one = source.resolve("a/one.txt").toFile();
		FileUtils.writeStringToFile(one, "hello alpha, changed", "UTF-8");
		// Moving the time five seconds on makes it differ from the time the bulk run listed.
		one.setLastModified(one.lastModified() + 5000);
		FileUtils.forceDelete(source.resolve("a/two.txt").toFile());
		TestHome.write("src1/c/four.txt", "new gamma");

		TestHome.run("fsg", "fs1", "inc");

		String insert = TestHome.read(target.resolve("insert"));
		String update = TestHome.read(target.resolve("update"));
		String delete = TestHome.read(target.resolve("delete"));
		// The new, changed and removed files land in insert, update and delete; a delete record
		// holds only FILEPATH.
		assertTrue(insert.startsWith("<__FILEPATH__>" + source.resolve("c/four.txt") + "\n"));
		assertTrue(insert.contains("<__FILEBODY__>new gamma\n"));
		assertTrue(update.contains("<__FILEBODY__>hello alpha, changed\n"));
		assertEquals("<__FILEPATH__>" + source.resolve("a/two.txt") + "\n", delete);
	}

	@Test
	void incrementalOverTwoSourcesKeepsSiblingFoldersInStep() throws Exception {
		TestHome.write("src4/b/one.txt", "one");
		TestHome.write("src4/b-c/two.txt", "two");
		TestHome.write("src5/a.txt", "a");
		Path target = job("fsg", "fs4", home.resolve("src4"), "");
		// A ''' value over two lines gives the job both source folders.
		TestHome.write("conf/fs4.rc", new String(Files.readAllBytes(home.resolve("conf/fs4.rc")), "UTF-8")
				.replace("source_dir = " + home.resolve("src4"), "source_dir = '''" + home.resolve("src4") + "\n" + home.resolve("src5") + "'''"));
		TestHome.run("fsg", "fs4", "bulk");

		// b/x sorts before b-c in the listing, as the scan walks b first
		TestHome.write("src4/b/x/three.txt", "three");
		TestHome.write("src5/b.txt", "b");
		// The -s run only scans and the -d run publishes, together making one incremental pass.
		TestHome.run("-s", "fsg", "fs4", "inc");
		TestHome.run("-d", "fsg", "fs4", "inc");

		assertEquals("[" + home.resolve("src4/b/x/three.txt") + ", " + home.resolve("src5/b.txt") + "]",
				TestHome.ids(target.resolve("insert"), "FILEPATH").toString());
		// No deletes: two.txt under b-c is not taken for removed when b/x is inserted before it.
		assertEquals("", TestHome.read(target.resolve("delete")));
		assertTrue(TestHome.status("fs4").contains("inc.total=2"));
	}

	@Test
	void scanOnlyWritesTheListThatDumpOnlyPublishes() throws Exception {
		Path target = job("fsg", "fs2", source("src2"), "");

		TestHome.run("-s", "fsg", "fs2", "bulk");

		// The scan leaves its listing in temp and publishes nothing.
		assertTrue(target.resolve("temp/FL-0.0").toFile().isFile());
		assertEquals("", TestHome.read(target.resolve("bulk")));

		TestHome.run("-d", "fsg", "fs2", "bulk");

		assertEquals(4, TestHome.records(target.resolve("bulk"), "FILEPATH").size());
		// After the dump the listing is found under index.
		assertTrue(target.resolve("index/FL-0.0").toFile().isFile());
	}

	@Test
	void remoteJobPublishesTheSameRecordsAsTheLocalOne() throws Exception {
		Path source = source("src3");
		Path local = job("fsg", "fs3", source, "");
		Path remote = job("rfsg", "rfs3", source, "rtm_url = rtm://localhost:7001\n");

		TestHome.run("fsg", "fs3", "bulk");
		TestHome.run("rfsg", "rfs3", "bulk");

		// Once sorted, the remote job's records must equal the local job's.
		List<String> expected = TestHome.records(local.resolve("bulk"), "FILEPATH");
		List<String> actual = TestHome.records(remote.resolve("bulk"), "FILEPATH");
		Collections.sort(expected);
		Collections.sort(actual);
		assertEquals(4, actual.size());
		assertEquals(expected, actual);
	}
}
