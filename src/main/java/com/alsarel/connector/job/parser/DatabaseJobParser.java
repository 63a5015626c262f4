package com.alsarel.connector.job.parser;

import com.alsarel.connector.dbg.HighValueMarkStrategy;
import com.alsarel.connector.dbg.LogTableStrategy;
import com.alsarel.connector.job.DataMapping;
import com.alsarel.connector.job.DataMappingInfo;
import com.alsarel.connector.job.DatabaseJob;
import com.alsarel.connector.job.Job;
import com.alsarel.connector.util.CipherUtils;
import com.alsarel.connector.util.Config;
import com.alsarel.connector.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 데이터베이스 작업 파서.
 */
public class DatabaseJobParser extends AbstractJobParser {

	/**
	 * 작업 정의 파일로부터 작업 인스턴스를 생성한다.
	 * 
	 * @param jobId 작업 아이디
	 * @param mode  작업 모드
	 * @return 작업 인스턴스
	 * @throws IOException
	 */
	@Override
	public Job parse(String jobId, String mode) throws IOException {
		DST doc = parse(jobId);

		DatabaseJob job = new DatabaseJob(jobId, mode);
		parseGeneral(job, doc);

		// This ensures a non-null mapping for database jobs even without a field_mapping section.
		if (job.getDataMappingInfo() == null) {
			job.setDataMappingInfo(new DataMappingInfo());
		}

		parseDataSource(job, doc);

		job.setFetchSize(doc.getInt("fetch_size"));

		job.setBasesql(doc.getString("base_query"));
		job.setSql(doc.getString("query"));
		job.setCountSql(doc.getString("count_query"));
		parseSubJobs(job, doc.getProperties("sub_job"));

		String incremental = doc.getString("inc_strategy");

		if ("HVM".equalsIgnoreCase(incremental)) {
			HighValueMarkStrategy strategy = parseHighValueMarkStrategy(doc);
			job.setIncrementalStrategy(strategy);
		} else if ("LOG".equalsIgnoreCase(incremental)) {
			LogTableStrategy strategy = parseLogTableStrategy(doc);
			job.setIncrementalStrategy(strategy);
		}

		return job;
	}

	/**
	 * 작업 정의 파일을 읽어서 데이터 소스 정보를 설정한다.
	 * 
	 * @param job 작업
	 * @param doc DST
	 */
	@SuppressWarnings("unchecked")
	private void parseDataSource(DatabaseJob job, DST doc) {
		Properties props = doc.getProperties("data_source");
		if (props != null) {
			job.setUrl(CipherUtils.decryptIfEnc(props.getProperty("url")));
			job.setDataSourceProperties(props);
			// This relies on parseGeneral having already stored the data_source map; if that
			// option is null, put throws.
			Map map = (Map) Config.getOption("data_source");
			map.put("_self", props);
		}
	}

	/**
	 * 작업의 하위 작업 정보를 파서한다.
	 * 
	 * @param job
	 * @param props
	 */
	private void parseSubJobs(DatabaseJob job, Properties props) {
		if (props != null) {
			List<String> subsqls = DST.getList(props, "condition");

			if (CollectionUtils.isNotEmpty(subsqls)) {
				parseSubSqls(job, subsqls);
				// The parallel flag is read only when at least one condition is present, and
				// defaults to false.
				job.setParallel(MapUtils.getBoolean(props, "parallel", false));
			}
		}
	}

	/**
	 * 하위 작업 SQL 문장을 분석하여 설정한다.
	 * 
	 * @param job
	 * @param subsqls
	 */
	private void parseSubSqls(DatabaseJob job, List<String> subsqls) {
		List<String> conditions = new ArrayList<String>();
		List<Object> params = new ArrayList<Object>();

		Object[] range = null;

		for (String subsql : subsqls) {
			// A condition of the form "col = ?, <range>" is expanded into one copy of "col = ?"
			// per range value, with that value as its parameter.
			int index = subsql.indexOf("?,");

			if (index != -1) {
				String condition = subsql.substring(0, index + 1);
				range = Utils.range(subsql.substring(index + 2));

				for (Object param : range) {
					conditions.add(condition);
					params.add(param);
				}
			} else {
				conditions.add(subsql);
				params.add(null);
			}
		}

		job.setSubsqls(conditions);
		// Parameters are set only if the last expanded condition had a range; plain conditions
		// contribute null parameters.
		if (range != null) {
			job.setSubparams(params);
		}
	}

	/**
	 * HVM 증분 전략 설정을 파싱한다.
	 * 
	 * @param doc DST
	 * @return HVM 증분 전략
	 */
	private HighValueMarkStrategy parseHighValueMarkStrategy(DST doc) {
		HighValueMarkStrategy strategy = new HighValueMarkStrategy();

		strategy.setThreadCount(doc.getInt("inc_thread_count"));
		strategy.setColumnName(doc.getString("hvm_column"));
		strategy.setConditionToRemove(doc.getString("hvm_del_condition"));
		strategy.setConditionToAdd(doc.getString("hvm_add_condition"));

		String hvmIUD = doc.getString("hvm_iud_method");
		if (StringUtils.isNotEmpty(hvmIUD)) {
			// A strict parse returns null for malformed text, and no method is set.
			DataMapping.Method method = parseGroovyMethod(hvmIUD, true);
			if (method != null) {
				method.setMapper("groovy");

				strategy.setDecisionMethod(method);
			}
		}

		return strategy;
	}

	/**
	 * 로그 테이블 증분 전략 설정을 파싱한다.
	 * 
	 * @param doc DST
	 * @return 로그 테이블 증분 전략
	 */
	private LogTableStrategy parseLogTableStrategy(DST doc) {
		LogTableStrategy strategy = new LogTableStrategy();

		strategy.setThreadCount(doc.getInt("inc_thread_count"));
		strategy.setTableName(doc.getString("log_table"));
		strategy.setConditionToAdd(doc.getString("log_condition"));
		strategy.setSql(doc.getString("log_query"));
		strategy.setEventTimeSql(doc.getString("log_event_time_query"));
		strategy.setDeleteSql(doc.getString("log_delete_query"));
		// Log optimization defaults to true when log_optimize is absent.
		strategy.setOptimize(MapUtils.getBoolean(doc.definitions(), "log_optimize", true));

		return strategy;
	}
}
