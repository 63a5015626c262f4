package com.alsarel.connector.job.parser;

import com.alsarel.connector.filefilter.WildcardFileFilter;
import com.alsarel.connector.job.DataMapping;
import com.alsarel.connector.job.Job;
import com.alsarel.connector.job.XMLJob;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * XML 작업 파서.
 */
public class XMLJobParser extends AbstractJobParser {

	public XMLJobParser() {
		// XML file names and fields keep their case.
		ignoreCase = false;
	}

	/**
	 * 작업 정의 파일로부터 작업 인스턴스를 생성한다.
	 * 
	 * @param jobId 작업 아이디
	 * @param mode  작업 모드
	 * @return 작업 인스턴스
	 */
	public Job parse(String jobId, String mode) throws IOException {
		DST doc = parse(jobId);

		XMLJob job = new XMLJob(jobId, mode);
		parseGeneral(job, doc);

		// 소스디렉토리 설정.
		parseSources(job, doc.getString("source_dir"));

		// 허용 XML 파일 필터.
		String allowed = doc.getString("allow_files");
		if (StringUtils.isNotBlank(allowed)) {
			WildcardFileFilter wff = new WildcardFileFilter(allowed);
			job.setAllowedFileFilter(wff);
		}

		// IUD (I: Insert, U: Update, D: Delete) 판단 메소드.
		String fnIUD = doc.getString("iud_method");

		if (StringUtils.isNotEmpty(fnIUD)) {
			// A strict parse yields null for text not in Class.method(...) form, and no method
			// is set.
			DataMapping.Method method = parseGroovyMethod(fnIUD, true);
			if (method != null) {
				method.setMapper("groovy");
				job.setDecisionMethod(method);
			}
		}

		return job;
	}

	private void parseSources(XMLJob job, String value) {
		String[] tokens = StringUtils.split(value, '\n');

		if (ArrayUtils.isNotEmpty(tokens)) {
			List<String> sources = new ArrayList<String>();

			for (String token : tokens) {
				sources.add(StringUtils.strip(token));
			}

			job.setSources(sources);
		}
	}
}
