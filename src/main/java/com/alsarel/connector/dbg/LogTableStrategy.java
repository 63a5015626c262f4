/*
 * Holds the settings of the log-table incremental strategy: the table to read, the condition that
 * re-reads a source row by key, optional custom log, max-time and delete queries, and whether a
 * key's log types are collapsed. Each query getter returns the custom text when it is non-empty,
 * else the default template filled with the table name.
 */
package com.alsarel.connector.dbg;

import com.alsarel.connector.util.Utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * 로그 테이블을 사용하는 증분 전략
 *
 */
public class LogTableStrategy implements IncrementalStrategy {
	
	private static final String DEFAULT_TABLE = "kc_job_log";
	/**
	 * Ordering by pk_value, then event_time keeps each key's rows contiguous and oldest first,
	 * which the feeder's grouping relies on.
	 */
	private static final String LOG_SQL = "SELECT pk_value, iud_type FROM {0} WHERE job_id=? ORDER BY pk_value, event_time";
	private static final String EVENT_TIME_SQL = "SELECT max(event_time) FROM {0} WHERE job_id=?";
	/**
	 * Two placeholders, job ID then cutoff; the feeder binds the job ID only when a delete query
	 * has more than one.
	 */
	private static final String DELETE_SQL = "DELETE FROM {0} WHERE job_id=? AND event_time < ?";
	
	private int threadCount;
	private String tableName;
	private String conditionToAdd;
	private String sql;
	private String eventTimeSql;
	private String deleteSql;
	private boolean optimize;
	
	@Override
	public String getType() {
		return LOG;
	}
	
	@Override
	public int getThreadCount() {
		return threadCount;
	}
	
	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}
	
	public String getTableName() {
		return tableName;
	}
	
	public void setTableName(String tableName) {
		// Null or empty falls back to kc_job_log.
		this.tableName = StringUtils.defaultIfEmpty(tableName, DEFAULT_TABLE);
	}
	
	public String getConditionToAdd() {
		return conditionToAdd;
	}
	
	public void setConditionToAdd(String conditionToAdd) {
		this.conditionToAdd = conditionToAdd;
	}

	public String getSql() {
		return StringUtils.defaultIfEmpty(sql, MessageFormat.format(LOG_SQL, tableName));
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getEventTimeSql() {
		return StringUtils.defaultIfEmpty(eventTimeSql, MessageFormat.format(EVENT_TIME_SQL, tableName));
	}

	public void setEventTimeSql(String sql) {
		this.eventTimeSql = sql;
	}

	public String getDeleteSql() {
		return StringUtils.defaultIfEmpty(deleteSql, MessageFormat.format(DELETE_SQL, tableName));
	}

	public void setDeleteSql(String sql) {
		this.deleteSql = sql;
	}

	public boolean isOptimize() {
		return optimize;
	}
	
	public void setOptimize(boolean optimize) {
		this.optimize = optimize;
	}
	
	@Override
	public void validate(String[] args) {
		if (StringUtils.isEmpty(conditionToAdd))
			throw new IllegalArgumentException("Incremental requirement validation failed: Additional conditions not exist!");
		List<String> params = new ArrayList<String>();
		Utils.replaceParams(conditionToAdd, params);
		// One parameter per primary key, because the feeder binds key parts by position; a
		// two-column key needs exactly two.
		if (params.size() != args.length)
			throw new IllegalArgumentException("Incremental requirement validation failed: Parameter count of additional conditions does not match the number of primary keys in data mapping!");
		// A custom delete query may take only the cutoff time, since the job ID is bound only when
		// there are more placeholders.
		if (StringUtils.isNotEmpty(deleteSql) && StringUtils.countMatches(deleteSql, "?") != 1)
			throw new IllegalArgumentException("Incremental requirement validation failed: Log delete query should include exactly one parameter.");
	}
	
	@Override
	public Properties toProperties() {
		Properties props = new Properties();
		props.setProperty("log_table", getTableName());
		return props;
	}
}
