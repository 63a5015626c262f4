/*
 * Producer task that fills the shared queue and reports total, fed and fetched record counts.
 */
package com.alsarel.connector.core;

public interface Feeder extends Runnable {

	public static final int UNKNOWN = -2;

	int getTotalCount();

	void setTotalCount(int totalCount);

	int getFeedCount();

	int getFetchCount();

	void after() throws Exception;

}
