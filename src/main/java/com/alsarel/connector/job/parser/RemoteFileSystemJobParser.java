package com.alsarel.connector.job.parser;

import com.alsarel.connector.core.Constant;
import com.alsarel.connector.filefilter.WildcardFileFilter;
import com.alsarel.connector.job.DataMappingInfo;
import com.alsarel.connector.job.Job;
import com.alsarel.connector.job.RemoteFileSystemJob;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * 원격 파일시스템 작업 파서.
 */
public class RemoteFileSystemJobParser extends FileSystemJobParser implements Constant {

	public RemoteFileSystemJobParser() {
		ignoreCase = false;
	}

	/**
	 * 작업 정의 파일로부터 작업 인스턴스를 생성한다.
	 * 
	 * @param jobId 작업 아이디
	 * @param mode 작업 모드
	 * @return 작업 인스턴스
	 * @throws IOException
	 */
	public Job parse(String jobId, String mode) throws IOException {
		DST doc = parse(jobId);
		RemoteFileSystemJob job = new RemoteFileSystemJob(jobId, mode);
		parseGeneral(job, doc);

		// 소스디렉토리 설정.
		parseSources(job, doc.getString("source_dir"));

		// 금지디렉토리 설정.
		String forbidden = doc.getString("deny_dirs");
		if (StringUtils.isNotBlank(forbidden)) {
			WildcardFileFilter wff = new WildcardFileFilter(forbidden);
			job.setDeniedDirectoryFilter(wff);
		}

		// 파일 필터링 기준 데이터매핑 설정.
		DataMappingInfo dmi = job.getDataMappingInfo();
		if (dmi == null) {
			parseDataMappingInfo(job, doc.getString("filter_method"));
		} else {
			dmi.setPrimaryFields(new String[] { "FILEPATH" });
		}
		
		// RTM 호스트 URL 및 포트 설정.
		String rtmUrl = doc.getString("rtm_url");
		rtmUrl = StringUtils.removeStart(rtmUrl, "rtm://");
        String[] tokens = StringUtils.split(rtmUrl, ":");
        if (tokens == null || tokens.length != 2)
            throw new IllegalArgumentException("Missing or invalid option 'rtm_url', expected rtm://host:port");
        job.setRtmUrl(tokens[0]);
        job.setRtmPort(Integer.parseInt(tokens[1]));

		return job;
	}
}
