/*
 * Installed as the default handler, it logs any uncaught throwable, echoes its message to the
 * console and ends the whole process with status -1.
 */
package com.alsarel.connector.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static Logger log = LoggerFactory.getLogger(ConnectorExceptionHandler.class);

	public void uncaughtException(Thread t, Throwable e) {
		log.error(e.getMessage(), e);
		System.out.println("\n" + e.getMessage());
		System.exit(-1);
	}
}
