/*
 * Feeds a database job's changed rows to a queue by replaying a change-log table. run() first
 * records the newest log event time, then reads log rows ordered by key and event time and
 * collapses each key's consecutive rows into one insert/update/delete decision for the inner
 * FeedJob. FeedJob either re-reads the current source row by its key or builds a key-only delete
 * map, tags it with "-IUD-" and puts it on the shared queue. after() must follow run(): it deletes
 * log rows older than the recorded time, or in dumpOnly mode only stores that time.
 */
package com.alsarel.connector.dbg;

import com.alsarel.connector.core.Feeder;
import com.alsarel.connector.job.DataMapping;
import com.alsarel.connector.job.DataMappingInfo;
import com.alsarel.connector.job.DatabaseJob;
import com.alsarel.connector.util.Config;
import com.alsarel.connector.util.ConnectorUtils;
import com.alsarel.connector.util.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 로그 테이블에 쌓인 변경 이력을 기준으로 데이터를 feed 한다.
 *
 */
public class JdbcLogTableFeeder implements Feeder {
	
	private static Logger log = LoggerFactory.getLogger(JdbcLogTableFeeder.class);
	
	private DataSource dataSource = null;
	private DatabaseJob job = null;
	private BlockingQueue<Map<Object,Object>> queue = null;
	private int totalCount = UNKNOWN;
	private int feedCount = 0;
	private int fetchCount = 0;
	/**
	 * Max event_time captured before the log is read; with the default delete query, events logged
	 * later than this during run() stay in the table for the next run.
	 */
	private long lastEventTime = -1;
	
	public JdbcLogTableFeeder(DatabaseJob job, BlockingQueue<Map<Object,Object>> queue) {
		this.job = job;
		this.queue = queue;
		this.dataSource = JdbcUtils.getDataSource("_self");
	}
	
	@Override
	public void run() {
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			FeedJob feeder = new FeedJob();
			// Must come before the log query, because a time taken afterwards could cover rows
			// logged after the read, and after() would then delete them unfed.
			saveLatestEventTime();
			con = dataSource.getConnection();
			setTotalCount(-1);
			String query = getLogTableStrategy(job).getSql();
			pstmt = JdbcUtils.prepareStatement(con, query, null);
			// The job ID is bound only when the log query has exactly one placeholder, so a custom
			// query without one runs unbound.
			if (StringUtils.countMatches(query, "?") == 1)
				pstmt.setString(1, job.getID());
			long t1 = System.currentTimeMillis();
			log.debug("Executing SQL query:\n{}", query);
			rs = pstmt.executeQuery();
			log.debug("Elapsed: {} ms", (System.currentTimeMillis() - t1));
			
			String preK = null;
			String curK = null;
			String firstIud = null;
			String lastIud = null;
			
			// Rows arrive sorted by key, then event time, so each key's rows are contiguous;
			// firstIud keeps the oldest type and lastIud the newest. Example: rows (A,I), (A,U),
			// (B,D) give A with I/U, then B with D.
			while (rs.next()) {
				curK = rs.getString(1);
				if (StringUtils.equals(curK, preK)) {
					lastIud = rs.getString(2);
				} else {
					// Flushes the previous key's group on a key change; on the first row preK is
					// still null, so FeedJob ignores the call.
					feeder.executeQuery(firstIud, lastIud, preK);
					preK = curK;
					firstIud = rs.getString(2);
					lastIud = firstIud;
				}
			}
			
			// Flushes the last group, which no key change follows; on an empty result preK is null
			// and nothing is fed.
			feeder.executeQuery(firstIud, lastIud, preK);
			
		} catch (Exception e) {
			log.error("", e);
			ConnectorUtils.exit(JdbcLogTableFeeder.class, e);
		} finally {
			JdbcUtils.closeQuietly(rs);
			JdbcUtils.closeQuietly(pstmt);
			JdbcUtils.closeQuietly(con);
		}
	}
	
	@Override
	public int getTotalCount() {
		return totalCount;
	}
	
	@Override
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
	
	@Override
	public int getFeedCount() {
		return feedCount;
	}
	
	@Override
	public int getFetchCount() {
		return fetchCount;
	}
	
	@Override
	public void after() throws Exception {
		if (Config.hasOption("dumpOnly")) {
			Config.setVariable("last_event_time", lastEventTime);
		} else {
			removeLogsBefore(dataSource, job, lastEventTime);
		}
	}

	private void saveLatestEventTime() throws SQLException {
		lastEventTime = getLatestEventTime(dataSource, job);
	}
	
	/**
	 * Returns max(event_time) for the job, or the current time when the table has no rows or the
	 * value is null; a failing query throws.
	 */
	public static long getLatestEventTime(DataSource dataSource, DatabaseJob job) throws SQLException {
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = dataSource.getConnection();
			String query = getLogTableStrategy(job).getEventTimeSql();
			pstmt = con.prepareStatement(query);
			if (StringUtils.countMatches(query, "?") == 1)
				pstmt.setString(1, job.getID());
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				Timestamp ts = rs.getTimestamp(1);
				if (ts != null) return ts.getTime();
			}
		} finally {
			JdbcUtils.closeQuietly(pstmt);
			JdbcUtils.closeQuietly(con);
		}
		return System.currentTimeMillis();
	}

	public static void removeLogsBefore(DataSource dataSource, DatabaseJob job, long time) throws SQLException {
		Connection con = null;
		PreparedStatement pstmt = null;
		int paramIndex = 1;
		try {
			con = dataSource.getConnection();
			con.setAutoCommit(true);
			String query = getLogTableStrategy(job).getDeleteSql();
			pstmt = con.prepareStatement(query);
			if (StringUtils.countMatches(query, "?") > 1)
				pstmt.setString(paramIndex++, job.getID());
			// With the default query only rows strictly older than the cutoff go, so rows at
			// exactly the captured max event_time remain and are fed again next run.
			pstmt.setTimestamp(paramIndex, new Timestamp(time));
			long t1 = System.currentTimeMillis();
			log.debug("Executing SQL delete:\n{}", query);
			int rows = pstmt.executeUpdate();
			log.debug("Elapsed: {} ms, {} rows deleted", (System.currentTimeMillis() - t1), rows);
		} catch (SQLException ex) {
			// With debug logging on, the failure is logged and rethrown; otherwise it is dropped
			// and the method returns as if the delete had succeeded.
			if (log.isDebugEnabled())
				log.error(ex.getMessage());
			else
				return;
			throw ex;
		} finally {
			JdbcUtils.closeQuietly(pstmt);
			JdbcUtils.closeQuietly(con);
		}
	}

	/**
	 * 저장된 job별 last_event_time 값을 기준으로 그 이전 로그를 지운다.
	 * dumpOnly 모드로 실행할 경우 로그를 삭제하지 않고 이벤트 시간만 저장하므로,
	 * 이 메서드로 따로 삭제해야 한다.
	 */
	public void removeLogsBefore() throws Exception {
		try {
			// Long.parseLong also throws NumberFormatException on null, so a missing variable gets
			// the same hint.
			lastEventTime = Long.parseLong(Config.getVariable("last_event_time"));
		} catch (NumberFormatException e) {
			throw new NumberFormatException(e.getMessage() + "\nInvalid value for last_event_time, check " + job.getID() + ".status file from data folder!");
		}
		removeLogsBefore(dataSource, job, lastEventTime);
	}
	
	private static LogTableStrategy getLogTableStrategy(DatabaseJob job) {
		// Throws ClassCastException if the job uses any other incremental strategy.
		return (LogTableStrategy) job.getIncrementalStrategy();
	}
	
	/**
	 * Turns one key's collapsed log types into at most one queue entry, re-reading rows with the
	 * job's SQL plus the strategy's extra condition.
	 */
	class FeedJob {
		
		private String[] primaryColumns = null;
		private String sql;
		private boolean optimize;
		
		public FeedJob() {
			LogTableStrategy strategy = (LogTableStrategy) job.getIncrementalStrategy();
			List<String> params = new ArrayList<String>();
			String condition = Utils.replaceParams(strategy.getConditionToAdd(), params);
			// executeQuery binds the key parts to positions 1..n of this combined SQL, the count
			// validate() checks for the condition.
			sql = job.getSql() + " " + condition;
			
			List<DataMapping> pmaps = job.getDataMappingInfo().getPrimaryMappings();
			primaryColumns = new String[pmaps.size()];
			for (int i = 0; i < pmaps.size(); i++) {
				primaryColumns[i] = pmaps.get(i).getColumnName();
			}
			optimize = strategy.isOptimize();
		}
		
		public void executeQuery(String firstIUD, String lastIUD, String primaryKey) throws InterruptedException {
			if (primaryKey == null)
				return;
			// Optimization collapses a key's history: inserted then deleted sends nothing,
			// inserted then later changed sends one insert, otherwise the newest type wins.
			// Example: I..U sends I, U..D sends D, I..D sends nothing.
			if (optimize) {
				if ("I".equalsIgnoreCase(firstIUD)) {
					if ("D".equalsIgnoreCase(lastIUD))
						return;
					executeQuery(firstIUD, primaryKey);
				} else {
					executeQuery(lastIUD, primaryKey);
				}
			} else {
				executeQuery(lastIUD, primaryKey);
			}
		}
		
		private void executeQuery(String iud, String pval) throws InterruptedException {
			// StringUtils.split drops empty tokens, so a value such as "a||c" yields two parts and
			// fails the count check against three columns.
			String[] keys = StringUtils.split(pval, '|');
			if (keys.length != primaryColumns.length) {
				log.warn("Invalid primary key '{}'", pval);
				return;
			}
			// Case-sensitive, unlike the checks in the public executeQuery, so a lowercase "d" is
			// re-read as a row.
			if ("D".equals(iud)) {
				executeDelete(keys);
			} else {
				executeQuery(iud, keys);
			}
		}
		
		private void executeQuery(String iud, String[] keys) throws InterruptedException {
			Connection con = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				con = dataSource.getConnection();
				pstmt = con.prepareStatement(sql);
				for (int i = 0; i < keys.length; i++) {
					pstmt.setString(i + 1, keys[i]);
				}
				rs = pstmt.executeQuery();
				// Only the first matching row is fed; a row no longer in the source is logged and
				// skipped, not turned into a delete.
				if (rs.next()) {
					DataMappingInfo dmi = job.getDataMappingInfo();
					int noOfColumns = getColumnCount(rs, dmi);
					String[] columnNames = dmi.getColumnNames();
					// Room for every column plus the "-IUD-" entry without rehashing.
					Map<Object, Object> columnMap = new HashMap<Object, Object>(noOfColumns * 2 + 2);
					for (int i = 0; i < noOfColumns; i++) {
						columnMap.put(columnNames[i], JdbcUtils.getObject(dmi.getColumnType(columnNames[i]), i + 1, rs));
					}
					columnMap.put("-IUD-", iud);
					// put blocks while the queue is full, pacing reads to the consumer.
					queue.put(columnMap);
					feedCount++;
				} else {
					log.error("{}: {} does not exist.", iud, StringUtils.join(keys, '|'));
					return;
				}
			} catch (SQLException ex) {
				// A failed read ends the run before after() removes the log rows.
				throw new RuntimeException("Unable to read " + StringUtils.join(keys, '|'), ex);
			} finally {
				JdbcUtils.closeQuietly(rs);
				JdbcUtils.closeQuietly(pstmt);
				JdbcUtils.closeQuietly(con);
			}
		}
		
		private void executeDelete(String[] keys) throws InterruptedException {
			// A delete carries only the primary key columns, since the source row is not read.
			Map<Object, Object> columnMap = new HashMap<Object, Object>();
			for (int i = 0; i < keys.length; i++) {
				columnMap.put(primaryColumns[i], keys[i]);
			}
			columnMap.put("-IUD-", "D");
			queue.put(columnMap);
			feedCount++;
		}
		
		/**
		 * When the mapping knows no columns yet, its metadata is filled from this result set, and
		 * later calls reuse that count.
		 */
		private int getColumnCount(ResultSet rs, DataMappingInfo dmi) throws SQLException {
			int noOfColumns = dmi.getColumnCount();
			if (noOfColumns == 0) {
				dmi.setMetaData(rs.getMetaData());
				return dmi.getColumnCount();
			} else {
				return noOfColumns;
			}
		}
	}
}
