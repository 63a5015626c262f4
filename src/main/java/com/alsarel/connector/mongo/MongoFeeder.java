/*
 * Runs the read side of a Mongo job: the query text has the form database.collection followed by a
 * filter, which run splits apart before counting and streaming matching documents. For
 * high-value-mark jobs prepareHVM first rewrites the filter with the mark condition, so the count
 * and the find use the same filter. While feeding, the largest value of the mark column seen so
 * far is kept in hvm, which MongoConnectorManager reads through getHighValue after the run.
 */
package com.alsarel.connector.mongo;

import com.alsarel.connector.core.Feeder;
import com.alsarel.connector.job.DataMappingInfo;
import com.alsarel.connector.mongo.job.MongoJob;
import com.alsarel.connector.mongo.util.MongoUtils;
import com.alsarel.connector.util.Config;
import com.alsarel.connector.util.ConnectorUtils;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Load data from mongo source, extract the fields named in the data mapping, 
 * and then put it on the queue.
 */
public class MongoFeeder implements Feeder {

	private static Logger log = LoggerFactory.getLogger( MongoFeeder.class );
	
	private MongoJob job = null;
	private BlockingQueue<Map<Object, Object>> queue = null;
	
	/**
	 * Stays UNKNOWN until counted; a non-negative value set through setTotalCount skips the count
	 * query.
	 */
	private int totalCount = UNKNOWN;
	private int feedCount = 0;
	
	private String hvmColumn = null;
	private String hvm = null;
	
	public MongoFeeder(MongoJob job, BlockingQueue<Map<Object, Object>> queue) {
		this.job = job;
		this.queue = queue;
	}
	
	@Override
	public void run() {
		String source = MongoUtils.getMongoSource(job);
		String database = null;
		String table = null;
		
		int index = -1;
		
		// Example: "sales.orders{'x':1}" has its brace at index 12, the prefix splits into sales
		// and orders, and the job's sql becomes "{'x':1}".
		if ((index = job.getSql().indexOf("{")) == -1) {
			log.error("Missing mongo schema.");
			ConnectorUtils.exit(MongoFeeder.class, new Exception("Missing mongo schema."));
		} else {
			String[] schema = job.getSql().substring(0, index).split("\\.");
			// A prefix with more dots, such as a.b.c, passes and only the first two parts are
			// used.
			if (schema.length < 2) {
				log.error("Missing mongo schema.");
				ConnectorUtils.exit(MongoFeeder.class, new Exception("Missing mongo schema."));
			} else if (StringUtils.isBlank(schema[0])) {
				log.error("Missing mongo database name.");
				ConnectorUtils.exit(MongoFeeder.class, new Exception("Missing mongo database name."));
			} else if (StringUtils.isBlank(schema[1])) {
				log.error("Missing mongo table name.");
				ConnectorUtils.exit(MongoFeeder.class, new Exception("Missing mongo table name."));
			} else {
				database = schema[0];
				table = schema[1];
				job.setSql(job.getSql().substring(index));
			}
		}
		
		MongoClient client = new MongoClient(new MongoClientURI(source));
		try {
			// Must run before the count and find, because it rewrites the job's sql they both
			// read.
			prepareHVM();
			
			MongoDatabase db = client.getDatabase(database);
			MongoCollection<Document> col = db.getCollection(table);
			
			getTotalCount(col);
			executeQuery(col, job.getSql());
		} catch (Exception e) {
			log.error("", e);
			ConnectorUtils.exit(MongoFeeder.class, e);
		} finally {
			client.close();
		}
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	@Override
	public int getFeedCount() {
		return feedCount;
	}

	@Override
	public int getFetchCount() {
		return feedCount;
	}

	@Override
	public void after() throws Exception {
		// do nothing
	}
	
	public String getHighValue() {
		return hvm;
	}

	private void executeQuery(MongoCollection<Document> col, String query) throws SQLException, InterruptedException {
		MongoCursor<Document> rs = null;
		
		try {
			DataMappingInfo dmi = job.getDataMappingInfo();
			String[] columnNames = dmi.findColumnNames();
			int noOfColumns = columnNames.length;
			
			long t1 = System.currentTimeMillis();
			log.debug("Executing SQL query:\n{}", query);
			// Documents are fetched from the server in batches of the job's fetch size.
			rs = col.find(MongoUtils.toBson(query)).batchSize(job.getFetchSize()).iterator();
			log.debug("Elapsed: {} ms", System.currentTimeMillis()-t1);
			
			while (rs.hasNext()) {
				Document doc = rs.next();
				
				// Sized at twice the column count so the map holds all mapped columns without
				// resizing.
				Map<Object, Object> columnMap = new HashMap<Object, Object>(noOfColumns*2);
				for (int i=0; i<noOfColumns; i++) {
					columnMap.put(columnNames[i], MongoUtils.getObject(columnNames[i], doc));
				}

				// hvm stays null for jobs without a high-value-mark strategy, so tracking happens
				// only for those.
				if (hvm != null) resetHVM(columnMap);

				// Blocks while the queue is full, which is where InterruptedException comes from.
				queue.put(columnMap);
				feedCount++;
			}

		} finally {
			if (rs != null) rs.close();
		}
	}
	
	private void getTotalCount(MongoCollection<Document> col) {
		if (totalCount >= 0) return;

		totalCount = -1;
		String sql = job.getSql();
		
		long t1 = System.currentTimeMillis();
		log.debug("Executing SQL query:\n{}", sql);
		// The count is narrowed to int.
		totalCount = (int)col.count(MongoUtils.toBson(sql)); 
		log.debug("Elapsed: {} ms", System.currentTimeMillis()-t1);
	}
	
	private void prepareHVM() throws ParseException {
		if (job.isIncrementalType(IncrementalStrategy.HVM)) {
			HighValueMarkStrategy strategy = (HighValueMarkStrategy)job.getIncrementalStrategy();
			hvmColumn = strategy.getColumnName();

			hvm = Config.getVariable(HighValueMarkStrategy.LAST_HVM);
			// On a first run the initial mark is stored so the #last_hvm# placeholder can be
			// filled.
			if (hvm == null) {
				hvm = HighValueMarkStrategy.INITIAL_HVM;
				Config.setVariable(HighValueMarkStrategy.LAST_HVM, hvm);
			}
			
			// The mark condition is added only for incremental jobs, though the mark is still
			// tracked for any HVM job.
			if (job.isIncremental()) {
				String sql = strategy.getSql(strategy.getConditionToAdd(), job.getSql(), hvmColumn);
				// Fills placeholders such as #last_hvm# from the current config variables.
				job.setSql(MongoUtils.replaceParams(sql, Config.getVariables()));
			}
			
			log.debug("Initial HVM = {}", hvm);
		}
	}
	
	private void resetHVM(Map<Object, Object> columnMap) {
		Object obj = columnMap.get(hvmColumn);
		// A document without the mark column leaves the mark unchanged.
		if (obj == null) return;
		
		// a date value is compared in its ISO text form
		String value = MongoUtils.getType(obj) == MongoUtils.MONGO_DATE ? 
				MongoUtils.ISO_DATETIME_FORMAT.format((Date)obj) : (String)obj;

		// Same string comparison as in MongoConnectorManager, so only a later ISO text replaces
		// the mark.
		if (value != null && hvm.compareTo(value) < 0) {
			hvm = value;
		}
	}
}
