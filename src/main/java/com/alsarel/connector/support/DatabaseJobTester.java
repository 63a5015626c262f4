/*
 * Tests a database job: the base class parses and validates it, then a single connection runs the
 * job's queries in a fixed order and prints what comes back. The order is optional base-query
 * substitution into the job SQL, then the count query, the main query and, for high-value-mark
 * jobs, the incremental query. Every query is capped at maxRows rows. Any exception stops the
 * remaining steps and is reported through fail(), which clears the shared passed flag. The
 * connection is closed in a finally block whatever happens.
 */
package com.alsarel.connector.support;

import com.alsarel.connector.dbg.HighValueMarkStrategy;
import com.alsarel.connector.dbg.IncrementalStrategy;
import com.alsarel.connector.dbg.JdbcUtils;
import com.alsarel.connector.job.DatabaseJob;
import com.alsarel.connector.job.parser.DatabaseJobParser;
import com.alsarel.connector.job.parser.JobParser;
import com.alsarel.connector.util.Config;
import com.alsarel.connector.util.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class DatabaseJobTester extends DefaultJobTester {
	/**
	 * Typed view of the base class's job; it is set only after super.test() succeeds and stays
	 * null otherwise.
	 */
	private DatabaseJob job = null;
	/**
	 * Caps every query both at the driver and in the read loop; it is also passed to printResult
	 * so that a full result reads "First 3 rows".
	 */
	private int maxRows = 3;

	/**
	 * Ignores the type, so this tester always parses with the database parser.
	 */
	protected JobParser getParser(String type) {
		return new DatabaseJobParser();
	}

	/**
	 * The return value can still turn false after super.test() passes, because the private test()
	 * reports errors through fail().
	 */
	public boolean test(String type, String jobId) {
		if( super.test(type, jobId) ) {
			this.job = (DatabaseJob) super.job;

			// Runs before test(), whose steps read Config options and variables such as the
			// testScript option and the last high-value mark.
			Config.load(jobId);
			test();
		}

		return super.passed;
	}

	/**
	 * Base-query substitution must come first because the count, main and incremental steps all
	 * read job.getSql() after it has been rewritten.
	 */
	private void test() {
		Connection con = null;
		try {
			con = testDataSource();

			if( job.getBasesql() != null ) {
				setQueryVariable(con);
			}

			testCountQuery(con);
			testMainQuery(con);
			testIncrementalStrategy(con);
		} catch(Exception e) {
			fail(e);
		} finally {
			JdbcUtils.closeQuietly(con);
		}
	}

	private Connection testDataSource() throws SQLException {
		// Printed without a newline so that OK, or FAILED from fail(), ends up on the same line.
		System.out.print("Connecting to '" + job.getUrl() + "'....");

		// The connection comes from the data source registered as "_self"; the URL is only
		// printed.
		DataSource dataSource = JdbcUtils.getDataSource("_self");
		Connection con = dataSource.getConnection();

		System.out.println(OK);
		return con;
	}

	/**
	 * Runs the base SQL and reads only its first row into properties keyed by column name, then
	 * substitutes them into the job SQL and stores the result back on the job. For example, a
	 * first row with column MAX_ID = 42 passes MAX_ID=42 to replaceParams. When the base query
	 * returns no rows, the job SQL is left unchanged.
	 */
	private void setQueryVariable(Connection con) throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet         rs    = null;

		Properties props = new Properties();

		try {
			pstmt = con.prepareStatement(job.getBasesql());
			rs    = pstmt.executeQuery();

			String[] columnNames = JdbcUtils.getColumnNames( rs.getMetaData() );

			// Any rows after the first are ignored.
			if( rs.next() ) {
				for(int i=0; i < columnNames.length; i++) {
					// A NULL column is replaced as an empty value, since Properties holds no null.
					props.setProperty( columnNames[i], StringUtils.defaultString(rs.getString(i+1)) );
				}

				String query = Utils.replaceParams(job.getSql(), props);
				job.setSql(query);

				// Prints the variables that were used, for the tester's output.
				props.list(System.out);
			}
		} finally {
			JdbcUtils.closeQuietly(rs);
			JdbcUtils.closeQuietly(pstmt);
		}
	}

	/**
	 * Skipped when no count SQL is set. The count query is built from the current main SQL, and
	 * the count is the value under the first key of the first row's map, which is the count when
	 * the result has one column. Passing -1 as maxRows means "First N rows" is never chosen, so a
	 * count of 250 prints "250 rows in set".
	 */
	private void testCountQuery(Connection con) throws SQLException {
		if( StringUtils.isEmpty( job.getCountSql() ) ) {
			return;
		}

		long tstart = System.currentTimeMillis();

		String query = JdbcUtils.getCountSql(job.getSql(), job.getCountSql());

		List<Map<Object, Object>> rows = executeQuery(con, query, false);

		if( CollectionUtils.isEmpty(rows) ) {
			return;
		}

		Map<Object, Object> row = rows.get(0);
		int count = MapUtils.getInteger( row, row.keySet().iterator().next() );

		printResult(tstart, count, -1);
	}

	private void testMainQuery(Connection con) throws Exception {
		long tstart = System.currentTimeMillis();

		// Passing true makes the row keys follow the job's data mapping, which the script test
		// below evaluates against.
		List<Map<Object, Object>> rows = executeQuery(con, job.getSql(), true);

		if( Config.hasOption("testScript") ) {
			testScripts( job.getDataMappingInfo(), rows );
		}

		// At most maxRows rows were fetched, so only those rows are printed and tested.
		prettyPrint(tstart, rows, maxRows);
	}

	/**
	 * Runs only for high-value-mark jobs. If LAST_HVM is unset, it is seeded with INITIAL_HVM so
	 * the placeholder in the strategy's SQL has a value. Then the strategy's SQL, built around the
	 * job SQL, has the Config variables substituted before it runs.
	 */
	private void testIncrementalStrategy(Connection con) throws SQLException {
		if( ! job.isIncrementalType(IncrementalStrategy.HVM) ) {
			return;
		}

		HighValueMarkStrategy strategy = (HighValueMarkStrategy) job.getIncrementalStrategy();

		if( Config.getVariable(HighValueMarkStrategy.LAST_HVM) == null ) {
			Config.setVariable(HighValueMarkStrategy.LAST_HVM, HighValueMarkStrategy.INITIAL_HVM);
		}

		String query = strategy.getSql( job.getSql() );
		query = Utils.replaceParams( query, Config.getVariables() );

		long tstart = System.currentTimeMillis();

		List<Map<Object, Object>> rows = executeQuery(con, query, false);
		prettyPrint(tstart, rows, maxRows);
	}

	/**
	 * Returns up to maxRows rows, each a HashMap from column name to a value read by
	 * JdbcUtils.getObject according to the column's SQL type. When main is true, the metadata is
	 * handed to the job's data mapping info and the column names are taken from it; otherwise
	 * column labels are used. The statement and result set are closed here, but the connection is
	 * left to the caller.
	 */
	private List<Map<Object, Object>> executeQuery(Connection con, String query, boolean main) throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet         rs    = null;

		List<Map<Object, Object>> rows = new ArrayList<Map<Object, Object>>(maxRows);

		try {
			System.out.println("\nExecuting query:\n" + query);
			pstmt = JdbcUtils.prepareStatement(con, query, null);
			pstmt.setMaxRows(maxRows);

			rs = pstmt.executeQuery();

			ResultSetMetaData rsmd = rs.getMetaData();

			String[] columnNames = null;

			if( main ) {
				// Called before getColumnNames so that the names are read after the mapping info
				// has received this result set's metadata.
				job.getDataMappingInfo().setMetaData(rsmd);
				columnNames = job.getDataMappingInfo().getColumnNames();
			} else {
				columnNames = getColumnNames(rsmd);
			}

			// The size check also stops the loop if the driver returns more rows than setMaxRows
			// allowed.
			while( rs.next() && rows.size() < maxRows ) {
				Map<Object, Object> row = new HashMap<Object, Object>();

				// JDBC columns are 1-based while columnNames is 0-based, so the names array must
				// hold at least getColumnCount() entries.
				for(int i=0; i < rsmd.getColumnCount(); i++) {
					Object obj = JdbcUtils.getObject(rsmd.getColumnType(i + 1), i + 1, rs);
					row.put(columnNames[i], obj);
				}

				rows.add(row);
			}

			return rows;
		} finally {
			JdbcUtils.closeQuietly(rs);
			JdbcUtils.closeQuietly(pstmt);
		}
	}

	/**
	 * Uses labels, so a column selected with an alias is keyed by that alias.
	 */
	private String[] getColumnNames(ResultSetMetaData rsmd) throws SQLException {
		int noOfColumns = rsmd.getColumnCount();
		String[] columnLabels = new String[noOfColumns];

		for (int i = 0; i < noOfColumns; ++i) {
			columnLabels[i] = rsmd.getColumnLabel(i + 1);
		}
		return columnLabels;
	}
}
