/*
 * Contract for testing a job by type and id, with shared status strings.
 */
package com.alsarel.connector.support;

public interface JobTester {
	String OK   = "OK";
	String FAILED = "Failed";

	boolean test(String type, String jobId);
}
