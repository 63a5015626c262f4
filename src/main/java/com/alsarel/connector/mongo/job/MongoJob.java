/*
 * Holds the Mongo job settings: the source url, credentials, the query text in
 * database.collection-plus-filter form, the fetch size and an optional incremental strategy.
 * validate checks the mapping, source and query, and for incremental jobs also requires a strategy
 * and primary fields, which it hands to the strategy's own check. toProperties exports the
 * settings, adding the strategy's properties or marking the strategy off. MongoFeeder rewrites the
 * sql field in place at run time.
 */
package com.alsarel.connector.mongo.job;

import com.alsarel.connector.job.AbstractJob;
import com.alsarel.connector.mongo.IncrementalStrategy;
import com.alsarel.connector.util.OrderedProperties;

import java.util.Properties;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class MongoJob extends AbstractJob {

	private static final long serialVersionUID = -8319176136031558000L;
	
	private String url;
	private String username;
	private String password;
	private String sql;
	/**
	 * Used by MongoFeeder as the cursor batch size.
	 */
	private int fetchSize = 100;

	private IncrementalStrategy strategy;
	
	public MongoJob(String id, String mode) {
		super(MONGO, id, mode);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}
	
	public int getFetchSize() {
		return fetchSize;
	}

	public void setFetchSize(int size) {
		// -1 keeps the current size, e.g. setFetchSize(-1) leaves it at 100.
		if (size != -1) this.fetchSize = size;
	}
	
	public IncrementalStrategy getIncrementalStrategy() {
		return strategy;
	}

	public void setIncrementalStrategy(IncrementalStrategy strategy) {
		this.strategy = strategy;
	}

	public boolean isIncrementalType(String type) {
		// Returns false when no strategy is set; type must not be null.
		if (strategy != null && type.equals(strategy.getType())) return true;
		return false;
	}
	
	@Override
	public void validate() {
		super.validate();

		if (dmi == null) {
			throw new IllegalArgumentException("Field mapping is not properly defined");
		}
		
		if (url == null) {
			throw new IllegalArgumentException("Mongo source is not properly defined");
		}

		if (sql == null) {
			throw new IllegalArgumentException("Missing mandatory option 'query'");
		}
		
		if (isIncremental()) {
			if (strategy == null) {
				throw new IllegalArgumentException("Cannot find incremental requirement settings");
			}
			
			// The strategy check receives these primary fields, so they must be present first.
			if (ArrayUtils.isEmpty(dmi.getPrimaryFields())) {
				throw new IllegalArgumentException("Primary fields are not specified in data mapping");
			}
			
			strategy.validate(dmi.getPrimaryFields());
		}

	}

	@Override
	public Properties toProperties() {
		Properties props = new OrderedProperties();
		// Base properties go in first, followed by the Mongo entries.
		props.putAll(super.toProperties());
		
		props.setProperty("mongo_source", StringUtils.defaultString(url));

		props.setProperty("fetch_size", String.valueOf(fetchSize));

		if (strategy != null) {
			props.setProperty("inc_strategy", strategy.getType());
			props.setProperty("inc_thread", String.valueOf(strategy.getThreadCount()));
			props.putAll(strategy.toProperties());
		} else {
			// "off" marks a job with no incremental strategy.
			props.setProperty("inc_strategy", "off");
		}
		
		return props;
	}
}
