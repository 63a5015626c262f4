/*
 * Consumer task that writes records with a given formatter and exposes completed, error, skip and
 * per-operation counts.
 */
package com.alsarel.connector.core;

import com.alsarel.connector.core.format.Formatter;

public interface Publisher extends Runnable {

	void setFormatter(Formatter formatter);

	int getCompletedCount();

	int getErrorCount();

	int getSkipCount();

	int[] getIUDCounts();

}
