package com.alsarel.connector.job.parser;

import com.alsarel.connector.job.Job;
import com.alsarel.connector.job.ReprocessingJob;

import java.io.IOException;

/**
 * 재작업 작업 파서.
 */
public class ReprocessingJobParser extends AbstractJobParser {

	/**
	 * 작업 정의 파일로부터 작업 인스턴스를 생성한다.
	 * 
	 * @param jobId 작업 아이디
	 * @param mode  작업 모드
	 * @return 작업 인스턴스
	 * @throws IOException
	 */
	public Job parse(String jobId, String mode) throws IOException {
		DST doc = parse(jobId);
		ReprocessingJob job = new ReprocessingJob(jobId, mode);

		parseGeneral(job, doc);

		// 원본 문자셋 설정.
		job.setSourceCharset(doc.getString("source_charset"));

		// 재작업 대상 디렉토리 설정.
		job.setSource(doc.getString("source_dir"));

		return job;
	}

}
