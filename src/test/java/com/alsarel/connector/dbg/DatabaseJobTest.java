/*
 * Runs database jobs end to end against an in-memory H2 database and checks the records, status
 * files and log table they leave. All tests share one database and one app home, so the row that
 * the high value mark test renames is renamed back.
 */
package com.alsarel.connector.dbg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsarel.connector.TestHome;
import com.alsarel.connector.command.DbqueryCommand;
import com.alsarel.connector.command.TestCommand;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DatabaseJobTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so the
	 * tables made in setUp stay for the jobs and the checks.
	 */
	static final String URL = "jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1";
	static Path home;

	@BeforeAll
	static void setUp() throws Exception {
		home = TestHome.init();
		// The emp rows give four ids in three depts, one NULL CLOB and one row whose updated value
		// is far older than the rest; depts holds one row with a NULL head, and kc_job_log starts
		// empty.
		sql("CREATE TABLE emp (id INT PRIMARY KEY, name VARCHAR(50), dept INT, updated TIMESTAMP, bio CLOB)",
				"INSERT INTO emp VALUES (1, 'alice', 1, '2024-01-01 10:00:00', 'likes tea'), (2, 'bob', 2, '2024-01-02 10:00:00', NULL),"
						+ " (3, 'carol', 3, '2024-01-03 10:00:00', 'x'), (4, 'dave', 1, '1999-05-05 10:00:00', 'old')",
				"CREATE TABLE depts (dept INT, head VARCHAR(50))", "INSERT INTO depts VALUES (2, NULL)",
				"CREATE TABLE kc_job_log (job_id VARCHAR(50), pk_value VARCHAR(100), iud_type CHAR(1), event_time TIMESTAMP)");
		TestHome.write("script/Db.groovy", "class Db {\n\tdef decide(String name) { name == 'bobby' ? 'U' : 'I' }\n}\n");
	}

	static void sql(String... statements) throws Exception {
		try (Connection con = DriverManager.getConnection(URL, "sa", "sa"); Statement stmt = con.createStatement()) {
			for (String statement : statements) {
				stmt.execute(statement);
			}
		}
	}

	/**
	 * Writes the rc file with an inline data source and a field mapping keyed by ID, adds the
	 * extra lines, and returns the folder the job writes under.
	 */
	static Path job(String name, String extra) throws Exception {
		TestHome.write("conf/" + name + ".rc", "target_dir = " + home.resolve("out/" + name) + "\n"
				+ "data_source = {\n\tdriver = org.h2.Driver\n\turl = " + URL + "\n\tuser = sa\n\tpassword = sa\n}\n"
				+ "field_mapping = {\n\t__pk__ = ID\n\tID = id\n\tNAME = name\n\tUPDATED = updated\n\tBIO = bio\n}\n" + extra);
		return home.resolve("out/" + name);
	}



	@Test
	void bulkRunsTheQuerySubJobsAndBaseQuery() throws Exception {
		Path out = job("bulk1", "query = SELECT id, name, dept, updated, bio FROM emp\ncount_query = auto\n");
		TestHome.run("dbg", "bulk1", "bulk");
		// Fields come out in mapping order, unmapped dept is left out, the timestamp is written as
		// text and the CLOB whole.
		assertTrue(TestHome.read(out.resolve("bulk")).contains("<__ID__>1\n<__NAME__>alice\n<__UPDATED__>2024-01-01 10:00:00\n<__BIO__>likes tea\n"));
		assertEquals("[1, 2, 3, 4]", TestHome.ids(out.resolve("bulk"), "ID").toString());
		// count_query = auto wraps the main query in a COUNT(*), so the total is all four rows.
		assertTrue(TestHome.status("bulk1").contains("bulk.total=4"));

		for (String parallel : new String[] { "true", "false" }) {
			// The range 2-3 expands into one query per dept value, giving ids 2 and 3 whether they
			// run in parallel or in turn; the written count query also counts two.
			out = job("sub" + parallel, "query = SELECT * FROM emp\ncount_query = SELECT COUNT(*) FROM emp WHERE dept > 1\n"
					+ "sub_job = {\n\tcondition = WHERE dept = ?, 2-3\n\tparallel = " + parallel + "\n}\n");
			TestHome.run("dbg", "sub" + parallel, "bulk");
			assertEquals("[2, 3]", TestHome.ids(out.resolve("bulk"), "ID").toString());
			assertTrue(TestHome.status("sub" + parallel).contains("bulk.total=2"));
		}

		// a NULL in the base row does not stop the job or its test
		out = job("base", "base_query = SELECT dept, head FROM depts\nquery = SELECT * FROM emp WHERE dept = $dept$\n");
		// $dept$ takes its value from the base query row, so the main query runs with dept = 2.
		TestHome.run("dbg", "base", "bulk");
		assertEquals("[2]", TestHome.ids(out.resolve("bulk"), "ID").toString());
		assertTrue(TestHome.execute(new TestCommand(), "dbg", "base").endsWith("OK\n"));
	}

	@Test
	void highValueMarkTakesOnlyNewerRows() throws Exception {
		Path out = job("hvm", "query = SELECT * FROM emp\ninc_strategy = HVM\nhvm_column = UPDATED\n"
				+ "hvm_add_condition = WHERE updated > '$last_hvm$'\nhvm_iud_method = Db.decide(@name@)\n");

		// Row 4 is older than the starting mark and is skipped, and each row read goes to insert
		// as Db.decide answers I.
		TestHome.run("dbg", "hvm", "inc");
		assertEquals("[1, 2, 3]", TestHome.ids(out.resolve("insert"), "ID").toString());
		// The mark becomes the largest UPDATED value read; the status file escapes its colons as
		// Properties files do.
		assertTrue(TestHome.status("hvm").contains("last_hvm=2024-01-03 10\\:00\\:00"));

		sql("UPDATE emp SET name = 'bobby', updated = '2024-02-01 09:00:00' WHERE id = 2");
		// Only row 2 is newer than the stored mark, and its new name makes Db.decide answer U.
		TestHome.run("dbg", "hvm", "inc");
		assertEquals("[]", TestHome.ids(out.resolve("insert"), "ID").toString());
		assertEquals("[2]", TestHome.ids(out.resolve("update"), "ID").toString());
		assertTrue(TestHome.status("hvm").contains("last_hvm=2024-02-01 09\\:00\\:00"));
		// The updated value stays changed; only the name is put back.
		sql("UPDATE emp SET name = 'bob' WHERE id = 2");
	}

	static void logEvents(String job) throws Exception {
		// Seven events: key 1 updated, key 3 inserted then updated, key 9 deleted, key 8 inserted
		// then deleted, and one event of another job.
		sql("DELETE FROM kc_job_log", "INSERT INTO kc_job_log VALUES ('" + job + "', '1', 'U', '2024-05-01 10:00:00'),"
				+ " ('" + job + "', '3', 'I', '2024-05-01 10:00:01'), ('" + job + "', '3', 'U', '2024-05-01 10:00:02'),"
				+ " ('" + job + "', '9', 'D', '2024-05-01 10:00:03'), ('" + job + "', '8', 'I', '2024-05-01 10:00:04'),"
				+ " ('" + job + "', '8', 'D', '2024-05-01 10:00:05'), ('other', '2', 'U', '2024-05-01 10:00:06')");
	}

	static String logs() throws Exception {
		try (Connection con = DriverManager.getConnection(URL, "sa", "sa"); Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT job_id, pk_value FROM kc_job_log ORDER BY event_time")) {
			StringBuilder rows = new StringBuilder();
			while (rs.next()) {
				rows.append(rs.getString(1)).append(':').append(rs.getString(2)).append(' ');
			}
			return rows.toString().trim();
		}
	}

	@Test
	void logTableEventsAreGroupedByKey() throws Exception {
		String log = "query = SELECT * FROM emp\ninc_strategy = LOG\nlog_condition = WHERE id = @id@\n";
		Path out = job("log1", log);
		logEvents("log1");
		TestHome.run("dbg", "log1", "inc");
		// Grouped by key, key 3 comes out as one insert and key 8 in none of the folders.
		assertEquals("[3]", TestHome.ids(out.resolve("insert"), "ID").toString());
		assertEquals("[1]", TestHome.ids(out.resolve("update"), "ID").toString());
		assertEquals("[9]", TestHome.ids(out.resolve("delete"), "ID").toString());
		// Only the other job's event and one event for key 8 remain in the table.
		assertEquals("log1:8 other:2", logs());

		out = job("log2", log + "log_optimize = false\n");
		logEvents("log2");
		// Without grouping each key takes its last event, so key 3 is an update and key 8 a
		// delete; after this -d run the table keeps all seven rows.
		TestHome.run("-d", "dbg", "log2", "inc");
		assertEquals("[]", TestHome.ids(out.resolve("insert"), "ID").toString());
		assertEquals("[1, 3]", TestHome.ids(out.resolve("update"), "ID").toString());
		assertEquals("[8, 9]", TestHome.ids(out.resolve("delete"), "ID").toString());
		assertTrue(TestHome.status("log2").contains("last_event_time="));
		assertEquals(7, logs().split(" ").length);

		// The -cL run then trims the table to the same two rows the grouped run left.
		TestHome.run("-cL", "dbg", "log2", "inc");
		assertEquals("log2:8 other:2", logs());
	}

	@Test
	void testCommandPrintsSampleRowsOrTheFailure() throws Exception {
		job("t1", "query = SELECT * FROM emp\ncount_query = auto\ninc_strategy = HVM\nhvm_column = updated\n"
				+ "hvm_add_condition = WHERE updated > '$last_hvm$'\n");
		// The report shows the connection, the auto count query with its count, three sample rows,
		// and the HVM query with $last_hvm$ filled from the starting mark.
		String out = TestHome.execute(new TestCommand(), "dbg", "t1");
		assertTrue(out.startsWith("Connecting to '" + URL + "'....OK\n"));
		assertTrue(out.contains("SELECT COUNT(*) FROM (SELECT * FROM emp) T\n4 rows in set"));
		assertTrue(out.contains("First 3 rows in set"));
		assertTrue(out.contains("SELECT * FROM emp WHERE updated > '2000-01-01 12:00:00'"));
		assertTrue(out.endsWith("OK\n"));

		// t2 is t1 with a wrong password, so the connection step reports Failed with the pool's
		// SQLException.
		TestHome.write("conf/t2.rc", new String(Files.readAllBytes(home.resolve("conf/t1.rc")), "UTF-8").replace("password = sa", "password = wrong"));
		out = TestHome.execute(new TestCommand(), "dbg", "t2");
		assertTrue(out.contains("....Failed\njava.sql.SQLException: Cannot create PoolableConnectionFactory"));
	}

	@Test
	void dbqryConnectsThenAnswersInJson() throws Exception {
		DbqueryCommand command = new DbqueryCommand();
		// connect registers the data source as mydb; later calls pass only -ds to reach it.
		assertEquals("{\"datasource\":\"mydb\"}", TestHome.execute(command,
				"connect", "-url", URL, "-u", "sa", "-p", "sa", "-driver", "org.h2.Driver", "-ds", "mydb"));
		assertTrue(TestHome.execute(command, "-ds", "mydb", "SHOW", "TABLES").matches("\\{\"tables\":\\[.*\"EMP\".*\\]\\}"));
		assertTrue(TestHome.execute(command, "-ds", "mydb", "EXPLAIN", "TABLE", "DEPTS")
				.contains("\"fields\":[{\"fieldName\":\"DEPT\",\"type\":\"INTEGER\"},"));
		assertTrue(TestHome.execute(command, "-ds", "mydb", "SELECT", "id", "FROM", "emp", "WHERE", "id", "=", "4")
				.contains("\"fields\":[{\"ID\":\"4\"}]"));
		// without -driver, the driver on the class path is found; aliased columns are read by position
		TestHome.execute(command, "connect", "-url", URL, "-u", "sa", "-p", "sa", "-ds", "nodriver");
		assertTrue(TestHome.execute(command, "-ds", "nodriver", "SELECT", "name", "AS", "id,", "id", "AS", "name", "FROM", "emp", "WHERE", "id", "=", "4")
				.contains("\"fields\":[{\"NAME\":\"dave\",\"ID\":\"4\"}]"));
		// DROP is refused with an UnsupportedOperationException whose message repeats the query.
		assertEquals("Invalid Query : DROP TABLE emp", assertThrows(UnsupportedOperationException.class,
				() -> TestHome.execute(command, "-ds", "mydb", "DROP", "TABLE", "emp")).getMessage());
	}
}
