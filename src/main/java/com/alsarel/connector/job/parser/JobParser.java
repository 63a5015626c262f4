/*
 * Contract each job parser meets: build a configured Job from a job id and mode.
 */
package com.alsarel.connector.job.parser;

import com.alsarel.connector.job.Job;

import java.io.IOException;

/**
 * 색인 작업 파서 인터페이스.
 */
public interface JobParser {

	/**
	 * Every implementation shown throws FileNotFoundException when no definition file exists for
	 * jobId.
	 */
	public Job parse(String jobId, String mode) throws IOException;

}
