package com.alsarel.connector.job.parser;

import com.alsarel.connector.core.Constant;
import com.alsarel.connector.filefilter.WildcardFileFilter;
import com.alsarel.connector.job.DataMapping;
import com.alsarel.connector.job.DataMapping.Method;
import com.alsarel.connector.job.DataMappingInfo;
import com.alsarel.connector.job.FileSystemJob;
import com.alsarel.connector.job.Job;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 파일시스템 작업 파서.
 */
public class FileSystemJobParser extends AbstractJobParser implements Constant {

	public FileSystemJobParser() {
		// File paths are case-sensitive, so names and arguments keep their case.
		this.ignoreCase = false;
	}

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
		FileSystemJob job = new FileSystemJob(jobId, mode);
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
			// Any user-defined mapping is forced to use FILEPATH as its key.
			dmi.setPrimaryFields(new String[] { "FILEPATH" });
		}

		return job;
	}

	/**
	 * 소스 디렉토리를 파서한다.
	 * 
	 * @param job 작업
	 * @param value 설정값
	 */
	protected void parseSources(FileSystemJob job, String value) {
		// Each line is one source directory; surrounding whitespace is stripped.
		String[] tokens = StringUtils.split(value, '\n');

		if (ArrayUtils.isNotEmpty(tokens)) {
			List<String> sources = new ArrayList<String>();

			for (String token : tokens) {
				sources.add(StringUtils.strip(token));
			}

			job.setSources(sources);
		}
	}

	/**
	 * 작업 정의 파일로부터 필터 메소드를 읽어와서 데이터 매핑 정보를 설정한다.
	 * 
	 * @param signature 메소드 시그니쳐 / 소스
	 */
	protected void parseDataMappingInfo(FileSystemJob job, String signature) {
		DataMappingInfo dmi = newDefaultDataMappingInfo();
		job.setDataMappingInfo(dmi);

		// Loose mode accepts a bare "pkg.Class.method"; its arguments are always replaced with the
		// file path below.
		Method method = parseGroovyMethod(signature, false);
		if (method == null) {
			return;
		}

		// 파싱된 Groovy 메소드를 설정.
		List<Method> methods = new ArrayList<Method>(1);
		method.setArgs(new String[] { "@FILEPATH@" });
		methods.add(method);

		// This depends on the FILEBODY mapping created by newDefaultDataMappingInfo.
		dmi.getMappingByColumnName("FILEBODY").setMethods(methods);
	}

	static private DataMappingInfo newDefaultDataMappingInfo() {
		DataMappingInfo dmi = new DataMappingInfo();

		dmi.add(new DataMapping("FILEPATH", "FILEPATH"));
		dmi.add(new DataMapping("FILENAME", "FILENAME"));
		dmi.add(new DataMapping("FILEBODY", "FILEBODY"));
		dmi.add(new DataMapping("FILESIZE", "FILESIZE"));
		dmi.add(new DataMapping("FILEDATE", "FILEDATE"));

		dmi.setPrimaryFields(new String[] { "FILEPATH" });

		return dmi;
	}
}
