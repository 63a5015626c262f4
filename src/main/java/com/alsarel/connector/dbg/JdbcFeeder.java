/*
 * Runs a job's SQL on its own connection and puts each row, as a map from column name to value,
 * onto the shared queue. run loads the starting mark and rewrites the query, counts total rows,
 * and records the latest log event time. It then runs the query on one of three paths: a base
 * query whose rows fill in the job query, the single job query, or sub-queries. While rows stream
 * it tracks the largest mark, and after prunes log rows up to the recorded time.
 */
package com.alsarel.connector.dbg;

import com.alsarel.connector.core.Feeder;
import com.alsarel.connector.job.DataMappingInfo;
import com.alsarel.connector.job.DatabaseJob;
import com.alsarel.connector.util.Config;
import com.alsarel.connector.util.ConnectorUtils;
import com.alsarel.connector.util.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcFeeder implements Feeder {

	private static Logger log = LoggerFactory.getLogger(JdbcFeeder.class);

	private DataSource dataSource = null;
	private DatabaseJob job = null;
	private BlockingQueue<Map<Object, Object>> queue = null;
	/**
	 * -1 means no assigned sub-query, so run executes every sub-query in sequence; 0 or above runs
	 * only that index.
	 */
	private int iSubsql = -1;

	private int totalCount = UNKNOWN;
	private int feedCount = 0;

	private String hvmColumn = null;
	/**
	 * Largest mark seen so far in string order; it stays null unless the job uses the HVM
	 * strategy, and null turns off per-row tracking.
	 */
	private String hvm = null;
	/**
	 * Log event time captured before reading; only a positive value makes after prune log rows up
	 * to it.
	 */
	private long lastEventTime = -1L;

	public JdbcFeeder(DatabaseJob job, BlockingQueue<Map<Object, Object>> queue) {
		this(job, queue, -1);
	}

	public JdbcFeeder(DatabaseJob job, BlockingQueue<Map<Object, Object>> queue, int iSubsql) {
		this.job = job;
		this.queue = queue;
		this.iSubsql = iSubsql;

		this.dataSource = JdbcUtils.getDataSource("_self");
	}

	@Override
	public void run() {
		Connection con = null;
		try {
			// Must run before the queries, because it may rewrite the job SQL with the stored
			// mark.
			prepareHVM();

			con = dataSource.getConnection();

			getTotalCount(con, iSubsql);

			saveLatestEventTime();

			if (job.getBasesql() != null) {
				executeBaseQuery(con, job.getBasesql());
			} else if (job.getSubsqlCount() == 0 || job.isIncremental()) {
				executeQuery(con, job.getSql(), null);
			} else {
				if (iSubsql >= 0) {
					executeQuery(con, job.getSubsql(iSubsql), job.getSubparam(iSubsql));
				} else {
					for (int i = 0; i < job.getSubsqlCount(); i++) {
						executeQuery(con, job.getSubsql(i), job.getSubparam(i));
					}
				}
			}
		} catch (Throwable e) {
			log.error("", e);
			// Any error, including an interrupt while waiting on a full queue, ends the run
			// through ConnectorUtils.exit.
			ConnectorUtils.exit(JdbcFeeder.class, e);
		} finally {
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

	/**
	 * Equals the feed count because every fetched row is queued.
	 */
	@Override
	public int getFetchCount() {
		return feedCount;
	}

	@Override
	public void after() throws Exception {
		if (lastEventTime > 0L) {
			JdbcLogTableFeeder.removeLogsBefore(dataSource, job, lastEventTime);
		}
	}

	public String getHighValue() {
		return hvm;
	}

	private void executeBaseQuery(Connection con, String baseQuery) throws SQLException, InterruptedException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		Properties props = new Properties();
		try {
			pstmt = con.prepareStatement(baseQuery);
			rs = pstmt.executeQuery();

			String[] columnNames = JdbcUtils.getColumnNames(rs.getMetaData());
			while (rs.next()) {
				for (int i = 0; i < columnNames.length; i++) {
					// Null column values are stored as empty strings, since Properties rejects
					// null values.
					props.setProperty(columnNames[i], StringUtils.defaultString(rs.getString(i + 1)));
				}

				Connection cn = null;
				try {
					// Each base row's column values fill the job query's parameters, and that
					// query runs on a second connection while the base result set stays open on
					// the first.
					String query = Utils.replaceParams(job.getSql(), props);
					cn = dataSource.getConnection();
					executeQuery(cn, query, null);
				} finally {
					// Cleared even on failure, so the next base row starts with no leftover
					// parameters.
					props.clear();
					JdbcUtils.closeQuietly(cn);
				}
			}
		} finally {
			JdbcUtils.closeQuietly(rs);
			JdbcUtils.closeQuietly(pstmt);
		}
	}

	private void executeQuery(Connection con, String query, Object subparam) throws SQLException, InterruptedException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			DataMappingInfo dmi = job.getDataMappingInfo();

			pstmt = JdbcUtils.prepareStatement(con, query, subparam);
			pstmt.setFetchSize(job.getFetchSize());

			long t1 = System.currentTimeMillis();
			log.debug("Executing SQL query:\n{}", JdbcUtils.fillParameter(query, subparam));
			rs = pstmt.executeQuery();
			log.debug("Elapsed: {} ms", System.currentTimeMillis() - t1);

			dmi.setMetaData(rs.getMetaData());
			int noOfColumns = dmi.getColumnCount();
			String[] columnNames = dmi.getColumnNames();

			while (rs.next()) {
				// A capacity of twice the column count keeps the map under the default 0.75 load
				// factor, so it never rehashes while filling.
				Map<Object, Object> columnMap = new HashMap<Object, Object>(noOfColumns * 2);
				for (int i = 0; i < noOfColumns; i++) {
					columnMap.put(columnNames[i], JdbcUtils.getObject(dmi.getColumnType(columnNames[i]), i + 1, rs));
				}
				if (hvm != null) {
					resetHVM(columnMap);
				}

				// put blocks while the queue is full, which paces the feeder to the publishers.
				queue.put(columnMap);
				feedCount++;
			}
		} finally {
			JdbcUtils.closeQuietly(rs);
			JdbcUtils.closeQuietly(pstmt);
		}
	}

	private void getTotalCount(Connection con, int iSubsql) {
		// 스레드를 사용하는 경우 map되는 countSql, totalCount를 여러번 불러도 한번만 수행해야한다.
		if (totalCount < 0 && iSubsql <= 0) {
			// Set before querying so that a missing count SQL or a failed count leaves it at -1.
			totalCount = -1;
			if (StringUtils.isEmpty(job.getCountSql())) {
				return;
			}

			PreparedStatement pstmt = null;
			ResultSet rs = null;

			try {
				// The count statement is derived from both the job SQL and the configured count
				// SQL.
				String sql = JdbcUtils.getCountSql(job.getSql(), job.getCountSql());
				pstmt = JdbcUtils.prepareStatement(con, sql, null);

				long t1 = System.currentTimeMillis();
				log.debug("Executing SQL query:\n{}", sql);
				rs = pstmt.executeQuery();
				log.debug("Elapsed: {} ms", System.currentTimeMillis() - t1);

				if (rs.next()) {
					totalCount = rs.getInt(1);
				}
			} catch (SQLException e) {
				// A failed count only logs a warning; feeding goes on with totalCount at -1.
				log.warn("", e);
			} finally {
				JdbcUtils.closeQuietly(rs);
				JdbcUtils.closeQuietly(pstmt);
			}
		}
	}

	private void prepareHVM() {
		if (job.isIncrementalType(IncrementalStrategy.HVM)) {
			HighValueMarkStrategy strategy = (HighValueMarkStrategy) job.getIncrementalStrategy();

			hvmColumn = strategy.getColumnName();

			// The previous run's last_hvm is the starting mark; when it is absent, INITIAL_HVM is
			// stored so that the variable substitution below finds a value.
			hvm = Config.getVariable(HighValueMarkStrategy.LAST_HVM);
			if (hvm == null) {
				hvm = HighValueMarkStrategy.INITIAL_HVM;
				Config.setVariable(HighValueMarkStrategy.LAST_HVM, hvm);
			}

			if (job.isIncremental()) {
				// Config variables such as last_hvm are substituted after the strategy fragments
				// are applied, so added fragments can reference them.
				String sql = strategy.getSql(job.getSql());
				job.setSql(Utils.replaceParams(sql, Config.getVariables()));
			}
			log.debug("Initial HVM = {}", hvm);
		}
	}

	private void resetHVM(Map<Object, Object> columnMap) {
		// A row whose mark column is missing or null keeps the current mark; the comparison is
		// lexical, so "10" sorts before "9".
		String value = (String) columnMap.get(hvmColumn);
		if (value != null) {
			if (hvm.compareTo(value) < 0) {
				hvm = value;
			}
		}
	}

	private void saveLatestEventTime() throws SQLException {
		// Only the feeder with index -1 or 0 records the cutoff, and it does so before any rows
		// are read.
		if (job.isIncrementalType(IncrementalStrategy.LOG) && iSubsql <= 0) {
			lastEventTime = JdbcLogTableFeeder.getLatestEventTime(dataSource, job);
		}
	}
}
