package com.alsarel.connector.notes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsarel.connector.TestHome;
import com.alsarel.connector.command.TestCommand;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each test uses its own server folder and job name, because all tests share one home made once in
 * setUp. A server is a local folder and each database a JSON file in it.
 */
class NotesJobTest {

	static Path home;

	/**
	 * items and extra are spliced in raw, so they must be JSON fragments, and a non-empty extra
	 * needs its own leading comma.
	 */
	static String doc(String id, String modified, String items, String extra) {
		return "{\"universalId\": \"" + id + "\", \"noteId\": \"N" + id + "\", \"created\": \"2024-01-01T09:00:00Z\","
				+ " \"lastModified\": \"" + modified + "\", \"items\": {" + items + "}" + extra + "}";
	}

	/**
	 * Rewrites the whole database file, so a later call replaces every document; the incremental
	 * tests depend on this.
	 */
	static void database(String server, String path, String title, String... documents) throws Exception {
		TestHome.write(server + "/" + path, "{\"title\": \"" + title + "\","
				+ " \"acl\": [{\"name\": \"-Default-\", \"level\": 2, \"roles\": [\"[Reader]\"]}],"
				+ " \"views\": [{\"name\": \"All\", \"columns\": [\"Subject\", \"From\"]}],"
				+ " \"documents\": [" + String.join(", ", documents) + "]}");
	}

	@BeforeAll
	static void setUp() throws Exception {
		home = TestHome.init();
		TestHome.write("mail/files/report.txt", "numbers");
		// A mixed message with a plain/HTML alternative and an attached x.txt. The bulk test
		// expects its body to be the HTML part and expects no FILES entry from the MIME
		// attachment.
		TestHome.write("mail/files/msg.eml", "MIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=\"o\"\n\n"
				+ "--o\nContent-Type: multipart/alternative; boundary=\"i\"\n\n"
				+ "--i\nContent-Type: text/plain; charset=UTF-8\nContent-Transfer-Encoding: quoted-printable\n\ncaf=C3=A9 plain\n"
				+ "--i\nContent-Type: text/html; charset=UTF-8\nContent-Transfer-Encoding: base64\n\nPGI+Y2Fmw6k8L2I+\n--i--\n"
				+ "--o\nContent-Type: text/plain\nContent-Disposition: attachment; filename=\"x.txt\"\n\nattached\n--o--\n");
	}

	/**
	 * Attachment and MIME paths are resolved against the database file's folder, so the files must
	 * sit under the server's mail folder.
	 */
	static void servers(String server) throws Exception {
		TestHome.write(server + "/mail/files/report.txt", "numbers");
		FileUtils.copyFile(home.resolve("mail/files/msg.eml").toFile(), home.resolve(server + "/mail/files/msg.eml").toFile());
		database(server, "mail/a.nsf", "Alice",
				doc("A1", "2024-01-02T10:00:00Z", "\"Subject\": \"Report\", \"Tags\": [\"q1\", \"sales\"]", ", \"attachments\": [\"files/report.txt\"]"),
				doc("A2", "2024-01-03T10:00:00Z", "\"Subject\": \"Lunch\"", ", \"mime\": \"files/msg.eml\""),
				doc("A3", "2024-01-04T10:00:00Z", "\"Subject\": \"Same\"", ""));
		database(server, "mail/b.nsf", "Bob", doc("B1", "2024-02-01T10:00:00Z", "\"Subject\": \"Hello\", \"From\": \"dave\"", ""));
		database(server, "archive/c.nsf", "Old", doc("C1", "2020-01-01T10:00:00Z", "\"Subject\": \"Old\"", ""));
	}

	/**
	 * __pk__ makes ID the primary key, and ID comes out as "database path|universal id", e.g.
	 * mail/a.nsf|A1. Attachment data is copied into the -temp folder.
	 */
	static Path job(String name, String server, String extra) throws Exception {
		TestHome.write("conf/" + name + ".rc", "target_dir = " + home.resolve("out/" + name) + "\n"
				+ "notes_source = {\n\tserver = " + home.resolve(server) + "\n}\n"
				+ "temp_dir = " + home.resolve("out/" + name + "-temp") + "\n"
				+ "field_mapping = {\n\t__pk__ = ID\n\tID = _UNIQUEID\n\tSUBJECT = Subject\n\tBODY = body\n"
				+ "\tFILES = _ATTACHMENT.NAME\n\tDATA = _ATTACHMENT.DATA\n\tACL = _ACL\n\tDB = _DATABASE.TITLE\n\tTAGS = Tags\n}\n" + extra);
		return home.resolve("out/" + name);
	}



	@Test
	void bulkReadsNamedDatabasesWithMimeBodiesAndAttachments() throws Exception {
		servers("s1");
		Path out = job("b1", "s1", "include = mail/a.nsf, mail/b.nsf\n");

		TestHome.run("notes", "b1", "bulk");

		assertEquals("[mail/a.nsf|A1, mail/a.nsf|A2, mail/a.nsf|A3, mail/b.nsf|B1]", TestHome.ids(out.resolve("bulk"), "ID").toString());
		String bulk = TestHome.read(out.resolve("bulk"));
		assertTrue(bulk.contains("<__ID__>mail/a.nsf|A2\n<__SUBJECT__>Lunch\n<__BODY__><b>café</b>\n<__FILES__>\n"));
		// DATA holds the path of the copy in the temp folder, not the content.
		assertTrue(bulk.contains("<__FILES__>report.txt\n<__DATA__>" + out + "-temp" + File.separator));
		// An ACL entry is written as name{roles}, and a multi-value item is joined with ';'.
		assertTrue(bulk.contains("<__ACL__>-Default-{[Reader]}\n<__DB__>Alice\n<__TAGS__>q1;sales\n"));
		File[] copied = new File(out + "-temp").listFiles();
		// copied[0] works only because report.txt is the one attachment copied here.
		assertEquals("numbers", FileUtils.readFileToString(copied[0], "UTF-8"));
	}

	@Test
	void incrementalWritesOnlyChangesAndCountsEveryDocument() throws Exception {
		servers("s2");
		// A folder prefix takes a.nsf and b.nsf but not archive/c.nsf, hence 4.
		Path out = job("i1", "s2", "include = mail/\n");
		TestHome.run("notes", "i1", "bulk");
		assertEquals(4, TestHome.ids(out.resolve("bulk"), "ID").size());

		// A2 is dropped (delete), A1 gets a later lastModified (update), A3 is unchanged (no
		// output) and A4 is new (insert). Afterwards a.nsf holds 3 documents and b.nsf 1, so 4 are
		// counted.
		database("s2", "mail/a.nsf", "Alice",
				doc("A1", "2024-03-01T10:00:00Z", "\"Subject\": \"Report v2\"", ""),
				doc("A3", "2024-01-04T10:00:00Z", "\"Subject\": \"Same\"", ""),
				doc("A4", "2024-03-02T10:00:00Z", "\"Subject\": \"New\"", ""));
		TestHome.run("notes", "i1", "inc");

		assertEquals("[mail/a.nsf|A4]", TestHome.ids(out.resolve("insert"), "ID").toString());
		assertEquals("[mail/a.nsf|A1]", TestHome.ids(out.resolve("update"), "ID").toString());
		// A delete record holds only the key.
		assertEquals("<__ID__>mail/a.nsf|A2\n", TestHome.read(out.resolve("delete")));
		// the count pass counts the documents of both databases, not the changes
		assertTrue(TestHome.status("i1").contains("inc.total=4"));
	}

	@Test
	void incrementalCountsTheNamedDatabasesThatOpen() throws Exception {
		servers("s5");
		job("i2", "s5", "include = mail/a.nsf, mail/b.nsf\n");
		TestHome.run("notes", "i2", "bulk");
		// Only a.nsf still opens, so 3 documents are counted, and the run still succeeds.
		Files.delete(home.resolve("s5/mail/b.nsf"));

		TestHome.run("notes", "i2", "inc");
		assertTrue(TestHome.status("i2").contains("inc.total=3"));
	}

	@Test
	void firstIncrementalRunInsertsEveryDocumentAndALaterDatabase() throws Exception {
		TestHome.write("s6/mail/one.eml", "Content-Type: text/plain; charset=UTF-8\nContent-Transfer-Encoding: base64\n\nY2Fmw6kgc2luZ2xl\n");
		database("s6", "mail/b.nsf", "Bob", doc("B1", "2024-02-01T10:00:00Z", "\"Subject\": \"Hello\"", ", \"mime\": \"one.eml\""));
		// n.nsf does not exist yet. With no earlier state, every document is an insert.
		Path out = job("i3", "s6", "include = mail/b.nsf, mail/n.nsf\n");

		TestHome.run("notes", "i3", "inc");
		assertEquals("[mail/b.nsf|B1]", TestHome.ids(out.resolve("insert"), "ID").toString());
		// a single-part body is decoded
		assertTrue(TestHome.read(out.resolve("insert")).contains("<__BODY__>café single\n"));

		// On the next run only the newly appearing database's document is inserted, since B1 is
		// unchanged.
		database("s6", "mail/n.nsf", "New", doc("N1", "2024-02-01T10:00:00Z", "\"Subject\": \"Fresh\"", ""));
		TestHome.run("notes", "i3", "inc");
		assertEquals("[mail/n.nsf|N1]", TestHome.ids(out.resolve("insert"), "ID").toString());
	}

	@Test
	void viewColumnsLimitAndListOnly() throws Exception {
		servers("s3");
		// limit_count = 1 gives one document per database: A1 and B1.
		Path out = job("v1", "s3", "include = mail/b.nsf, mail/a.nsf\nview = All\nlimit_count = 1\n");
		// Swaps TAGS for FROM so that the From view column is read.
		TestHome.write("conf/v1.rc", new String(Files.readAllBytes(home.resolve("conf/v1.rc")), "UTF-8")
				.replace("\tTAGS = Tags\n", "\tFROM = From\n"));

		TestHome.run("notes", "v1", "bulk");
		assertEquals("[mail/a.nsf|A1, mail/b.nsf|B1]", TestHome.ids(out.resolve("bulk"), "ID").toString());
		assertTrue(TestHome.read(out.resolve("bulk")).contains("<__DB__>Bob\n<__FROM__>dave\n"));

		// -l only lists, so the bulk file is left empty.
		TestHome.run("-l", "notes", "v1", "bulk");
		assertEquals("", TestHome.read(out.resolve("bulk")));
	}

	@Test
	void testCommandPrintsDocumentsOrTheMissingKey() throws Exception {
		servers("s4");
		job("t1", "s4", "include = mail/a.nsf\n");
		String printed = TestHome.execute(new TestCommand(), "notes", "t1");
		assertTrue(printed.contains("_UNIQUEID       : mail/a.nsf|A3\n"));
		assertTrue(printed.contains("First 3 rows in set"));
		assertTrue(printed.endsWith("...OK\nOK\n"));

		// Without __pk__ the test command fails with the primary field message.
		TestHome.write("conf/t2.rc", new String(Files.readAllBytes(home.resolve("conf/t1.rc")), "UTF-8").replace("\t__pk__ = ID\n", ""));
		assertEquals("Failed\njava.lang.IllegalArgumentException: Primary fields are not specified in data mapping, or not properly defined\n",
				TestHome.execute(new TestCommand(), "notes", "t2"));
	}
}
