/*
 * Holds the high-value-mark settings for incremental loads: the mark column, a thread count, SQL
 * fragments to strip from or add to the job query, and an optional decision method. getSql
 * rewrites a query from those fragments, validate requires the column, and toProperties exports
 * the column and method.
 */
package com.alsarel.connector.dbg;

import com.alsarel.connector.job.DataMapping;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class HighValueMarkStrategy implements IncrementalStrategy {

	/**
	 * Starting mark used when no last_hvm variable is stored yet; marks are compared as strings,
	 * so stored values must use this same zero-padded layout to order correctly.
	 */
	public static final String INITIAL_HVM = "2000-01-01 12:00:00";
	public static final String LAST_HVM = "last_hvm";

	private int threadCount;
	private String columnName;
	private String conditionToAdd;
	private String conditionToRemove;

	private DataMapping.Method decisionMethod;

	@Override
	public String getType() {
		return HVM;
	}

	@Override
	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		// StringUtils.lowerCase leaves null as null, so validate can still report a missing
		// column.
		this.columnName = StringUtils.lowerCase(columnName);
	}

	public String getConditionToAdd() {
		return conditionToAdd;
	}

	public void setConditionToAdd(String condition) {
		this.conditionToAdd = condition;
	}

	public String getConditionToRemove() {
		return conditionToRemove;
	}

	public void setConditionToRemove(String condition) {
		this.conditionToRemove = condition;
	}

	public DataMapping.Method getDecisionMethod() {
		return decisionMethod;
	}

	public void setDecisionMethod(DataMapping.Method method) {
		this.decisionMethod = method;
	}

	public String getSql(String sql) {
		if (StringUtils.isNotEmpty(conditionToRemove)) {
			// Fragments are split on '&' characters and each piece is deleted wherever it appears
			// verbatim, e.g. "a=1&&b=2" removes both "a=1" and "b=2" from the query.
			String[] conds = StringUtils.split(conditionToRemove, "&&");
			for (String cond : conds) {
				sql = StringUtils.remove(sql, cond);
			}
		}

		if (StringUtils.isNotEmpty(conditionToAdd)) {
			// A fragment starting with "SELECT " in any case replaces the whole query, discarding
			// the removals above, instead of being appended after a space.
			if (conditionToAdd.toUpperCase().startsWith("SELECT ")) {
				return conditionToAdd;
			} else {
				sql += " " + conditionToAdd;
			}
		}
		return sql;
	}

	@Override
	public void validate(String[] args) {
		if (columnName == null) {
			throw new IllegalArgumentException("Incremental requirement validation failed: High value mark column does not exist!");
		}
	}

	@Override
	public Properties toProperties() {
		Properties props = new Properties();
		props.setProperty("hvm_column", StringUtils.defaultString(columnName));
		props.setProperty("hvm_iud_method", decisionMethod != null ? decisionMethod.toString(): "");
		return props;
	}
}
