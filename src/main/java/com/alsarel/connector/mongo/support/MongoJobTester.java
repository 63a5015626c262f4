/*
 * Checks a Mongo job against a live server. After the inherited test parses the job, it loads the
 * job's config and splits the query "db.collection{filter}" into database, collection and filter.
 * It then connects and runs a count, the main query and, for HVM jobs, the incremental query,
 * printing at most maxRows rows for each. Failures go through fail, and the outcome is the
 * inherited passed flag. The job's stored query is rewritten to the bare filter before the later
 * steps read it.
 */
package com.alsarel.connector.mongo.support;

import com.alsarel.connector.job.parser.JobParser;
import com.alsarel.connector.mongo.HighValueMarkStrategy;
import com.alsarel.connector.mongo.IncrementalStrategy;
import com.alsarel.connector.mongo.job.MongoJob;
import com.alsarel.connector.mongo.job.parser.MongoJobParser;
import com.alsarel.connector.mongo.util.MongoUtils;
import com.alsarel.connector.support.DefaultJobTester;
import com.alsarel.connector.util.Config;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class MongoJobTester extends DefaultJobTester {
	/**
	 * Shadows the parent's job field and holds the same job as a MongoJob.
	 */
	private MongoJob job = null;

	/**
	 * Caps how many documents each query reads and prints; the count query is not capped.
	 */
	private int maxRows = 3;

	@Override
	protected JobParser getParser(String type) {
		return new MongoJobParser();
	}

	@Override
	public boolean test(String type, String jobId) {
		if (super.test(type, jobId)) {
			// Overwrite
			job = (MongoJob) super.job;
			// Loads this job's config before the checks, which read its options and variables.
			Config.load(jobId);
			test();
		}

		return passed;
	}

	private void test() {

		System.out.print("Connecting to '" + job.getUrl() + "'....");

		String source = MongoUtils.getMongoSource(job);

		String database = null;
		String table = null;
		int index = -1;

		// Example: "shop.orders{\"status\":\"A\"}" has its brace at index 11, so the prefix
		// "shop.orders" splits into database "shop" and collection "orders". A prefix such as
		// "shop" splits into one part and fails as a missing schema, and with "a.b.c" only "a" and
		// "b" are used.
		if ((index = job.getSql().indexOf("{")) == -1) {
			fail(new Exception("Missing mongo schema."));
		} else {
			String[] schema = job.getSql().substring(0, index).split("\\.");

			if (schema.length < 2) {
				fail(new Exception("Missing mongo schema."));
			} else if (StringUtils.isBlank(schema[0])) {
				fail(new Exception("Missing mongo database name."));
			} else if (StringUtils.isBlank(schema[1])) {
				fail(new Exception("Missing mongo table name."));
			} else {
				database = schema[0];
				table = schema[1];
				// Replaces the job's query with just the filter, so the count, main and
				// incremental queries all parse plain JSON.
				job.setSql(job.getSql().substring(index));
			}
		}

		// A schema failure above ends the test without connecting.
		if (database == null)
			return;

		MongoClient client = null;

		MongoDatabase db = null;
		MongoCollection<Document> col = null;

		try {
			// The client is closed in finally even when a query throws, and any exception is
			// reported through fail.
			client = new MongoClient(new MongoClientURI(source));
			db = client.getDatabase(database);
			col = db.getCollection(table);

			testCountQuery(col);

			testMainQuery(col);

			testIncrementalStrategy(col);

		} catch (Exception e) {
			fail(e);
		} finally {
			if (client != null) {
				client.close();
			}
		}
	}

	private void testCountQuery(MongoCollection<Document> col) throws SQLException {
		long tstart = System.currentTimeMillis();
		String query = job.getSql();
		// Counts every document matching the filter, independent of maxRows.
		int count = (int) col.count(MongoUtils.toBson(query));
		printResult(tstart, count, -1);
	}

	private void testMainQuery(MongoCollection<Document> col) throws Exception {
		long tstart = System.currentTimeMillis();
		List<Map<Object, Object>> rows = executeQuery(col, job.getSql(), true);

		// Mapping scripts run against the sampled rows only when the testScript option is set.
		if (Config.hasOption("testScript")) {
			testScripts(job.getDataMappingInfo(), rows);
		}

		prettyPrint(tstart, rows, maxRows);
	}

	private void testIncrementalStrategy(MongoCollection<Document> col) throws SQLException {
		if (!job.isIncrementalType(IncrementalStrategy.HVM)) {
			return;
		}

		HighValueMarkStrategy strategy = (HighValueMarkStrategy) job.getIncrementalStrategy();

		String hvmColumn = strategy.getColumnName();

		// Seeds LAST_HVM with the initial mark so the first run has a value for its placeholder.
		if (Config.getVariable(HighValueMarkStrategy.LAST_HVM) == null) {
			Config.setVariable(HighValueMarkStrategy.LAST_HVM, HighValueMarkStrategy.INITIAL_HVM);
		}

		long tstart = System.currentTimeMillis();
		String query = strategy.getSql(strategy.getConditionToAdd(), job.getSql(), hvmColumn);

		// #name# placeholders in the built query are filled from the config variables before it
		// runs.
		List<Map<Object, Object>> rows = executeQuery(col, MongoUtils.replaceParams(query, Config.getVariables()),
				false);

		prettyPrint(tstart, rows, maxRows);
	}

	private List<Map<Object, Object>> executeQuery(MongoCollection<Document> col, String query, boolean main)
			throws SQLException {
		MongoCursor<Document> rs = null;
		List<Map<Object, Object>> rows = new ArrayList<Map<Object, Object>>(maxRows);

		try {
			System.out.println("\nExecuting query:\n" + query);

			rs = col.find(MongoUtils.toBson(query)).iterator();

			// Only the columns named in the data mapping are copied. A column absent from a
			// document maps to null, because Document.get returns null for a missing key.
			String[] columnNames = job.getDataMappingInfo().findColumnNames();

			int noOfColumns = columnNames.length;

			// Stops after maxRows documents even if the cursor has more; the cursor is closed in
			// finally.
			while (rs.hasNext() && rows.size() < maxRows) {
				Document doc = rs.next();

				Map<Object, Object> row = new HashMap<Object, Object>();

				for (int i = 0; i < noOfColumns; i++) {
					Object obj = MongoUtils.getObject(columnNames[i], doc);
					row.put(columnNames[i], obj);
				}

				rows.add(row);
			}

			return rows;

		} finally {
			if (rs != null) {
				rs.close();
			}
		}
	}
}
