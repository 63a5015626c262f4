/*
 * Holds the settings of a high-value-mark incremental load: the column to track, an optional extra
 * condition, an optional decision method and a thread count. getSql wraps the base query in a
 * Mongo $and filter that either adds the given condition or keeps only documents whose column is
 * greater than the last mark. toProperties reports the column and method as strings, empty when
 * unset.
 */
package com.alsarel.connector.mongo;

import com.alsarel.connector.job.DataMapping;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class HighValueMarkStrategy implements IncrementalStrategy {
	/**
	 * Starting mark that MongoFeeder stores in the last_hvm variable when no mark has been saved
	 * yet.
	 */
	public final static String INITIAL_HVM = "2000-01-01T12:00:00.000Z";
	public final static String LAST_HVM = "last_hvm";

	/**
	 * Zero means no override, so MongoConnectorManager falls back to the job's own thread count.
	 */
	private int threadCount = 0;
	private String columnName;
	private String conditionToAdd;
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
		this.columnName = columnName;
	}

	public String getConditionToAdd() {
		return conditionToAdd;
	}

	public void setConditionToAdd(String condition) {
		this.conditionToAdd = condition;
	}
	
	public DataMapping.Method getDecisionMethod() {
		return decisionMethod;
	}

	public void setDecisionMethod(DataMapping.Method method) {
		this.decisionMethod = method;
	}
	
	/**
	 * Example: with incQuery null, query "{'a':1}" and column "ts" the result is {'$and':[{'a':1},
	 * {'ts':{'$gt':'#last_hvm#'}}]}; with incQuery set, that condition replaces the $gt clause.
	 */
	public String getSql(String incQuery, String query, String column) {
		if (incQuery != null) {
			return String.format("{'$and':[%s, %s]}", query, incQuery);
		} else {
			// "#last_hvm#" is a placeholder filled in later from the config variables
			return String.format("{'$and':[%s, {'%s':{'$gt':'#%s#'}}]}", query, column, LAST_HVM);
		}
	}

	@Override
	public void validate(String[] args) {
		// The args are not used; the check only needs a tracked column to be set.
		if (columnName == null) {
			throw new IllegalArgumentException("Incremental requirement validation failed: " + 
					"High value mark column does not exist!");
		}
	}

	@Override
	public Properties toProperties() {
		Properties props = new Properties();
		props.setProperty("hvm_column", StringUtils.defaultString(columnName));
		props.setProperty("hvm_iud_method", decisionMethod != null ? decisionMethod.toString() : "");
		
		return props;
	}
}
