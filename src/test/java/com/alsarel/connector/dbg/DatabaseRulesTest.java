/*
 * Checks job rules without running a job: how sub_job conditions expand, how HVM conditions
 * rewrite a query and how count queries are chosen.
 */
package com.alsarel.connector.dbg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alsarel.connector.TestHome;
import com.alsarel.connector.job.DatabaseJob;
import com.alsarel.connector.job.parser.DatabaseJobParser;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DatabaseRulesTest {

	@Test
	void subJobConditionsExpandToOneQueryPerRangeValue() throws Exception {
		TestHome.init();
		TestHome.write("conf/sub.rc", "target_dir = out\nquery = SELECT * FROM t\n"
				+ "data_source = {\n\tdriver = org.h2.Driver\n\turl = jdbc:h2:mem:x\n}\n"
				+ "sub_job = {\n\tcondition = WHERE k = ?, 'a', 1-3\n\tcondition = WHERE k IS NULL\n}\n");

		DatabaseJob job = (DatabaseJob) new DatabaseJobParser().parse("sub", "bulk");

		// The first condition yields one query for 'a' and three for the range 1-3, the second one
		// query with no parameter, five in all.
		assertEquals(5, job.getSubsqlCount());
		// Quoted values stay strings, range values become numbers, and a condition without '?'
		// gets a null parameter.
		assertEquals(Arrays.asList("a", 1, 2, 3, null), job.getSubparams());
		assertEquals("SELECT * FROM t WHERE k = ?", job.getSubsql(3));
		assertEquals("SELECT * FROM t WHERE k IS NULL", job.getSubsql(4));
		assertEquals("SELECT * FROM t WHERE k = 'a'", JdbcUtils.fillParameter(job.getSubsql(0), job.getSubparam(0)));
	}

	@Test
	void highValueMarkConditionsAreRemovedAddedOrReplaceTheQuery() {
		HighValueMarkStrategy strategy = new HighValueMarkStrategy();
		// '&&' separates the parts to cut from the query; both are cut and the condition to add is
		// appended, leaving the double space.
		strategy.setConditionToRemove("WHERE 1=1&& ORDER BY id");
		strategy.setConditionToAdd("WHERE t > '$last_hvm$'");
		assertEquals("SELECT * FROM t  WHERE t > '$last_hvm$'", strategy.getSql("SELECT * FROM t WHERE 1=1 ORDER BY id"));

		// A condition to add that is itself a SELECT replaces the query.
		strategy.setConditionToAdd("select * FROM v WHERE t > '$last_hvm$'");
		assertEquals("select * FROM v WHERE t > '$last_hvm$'", strategy.getSql("SELECT * FROM t"));
	}

	@Test
	void autoCountsTheMainQueryAndAWrittenCountIsKept() {
		assertEquals("SELECT COUNT(*) FROM (SELECT a FROM t) T", JdbcUtils.getCountSql("SELECT a FROM t", "AUTO"));
		assertEquals("SELECT COUNT(1) FROM t", JdbcUtils.getCountSql("SELECT a FROM t", "SELECT COUNT(1) FROM t"));
	}
}
