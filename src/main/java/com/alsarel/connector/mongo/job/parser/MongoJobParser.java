/*
 * Builds a MongoJob from the job's config file conf/<jobId>.rc. The file is parsed with DSTParser,
 * then general settings, the mongo_source connection block, the fetch size and the query are
 * copied onto the job. A high-value-mark incremental strategy is attached only when inc_strategy
 * is "HVM", in any letter case. A missing file yields null instead of a job, so callers must
 * handle that.
 */
package com.alsarel.connector.mongo.job.parser;

import com.alsarel.connector.job.DataMapping;
import com.alsarel.connector.job.Job;
import com.alsarel.connector.job.parser.AbstractJobParser;
import com.alsarel.connector.job.parser.DST;
import com.alsarel.connector.job.parser.DSTParser;
import com.alsarel.connector.mongo.HighValueMarkStrategy;
import com.alsarel.connector.mongo.job.MongoJob;
import com.alsarel.connector.util.Config;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class MongoJobParser extends AbstractJobParser {
	public MongoJobParser() {
		ignoreCase = false;
	}

	@Override
	public Job parse(String jobId, String mode) throws IOException {
		File file = Config.getFile("conf/" + jobId + ".rc");

		if (!file.isFile()) {
			// A path that is absent or is not a regular file returns null rather than throwing.
			return null;
		}

		DSTParser parser = new DSTParser();

		DST doc = parser.parse(file);

		MongoJob job = new MongoJob(jobId, mode);

		parseGeneral(job, doc);
		parseMongoSource(job, doc);

		job.setFetchSize(doc.getInt("fetch_size"));

		// For Mongo this holds "database.collection{filter}", which the tester later splits at the
		// first brace.
		job.setSql(doc.getString("query"));

		// Incremental processor
		String incremental = doc.getString("inc_strategy");

		// Any other inc_strategy value, or none at all, leaves the job without an incremental
		// strategy.
		if ("HVM".equalsIgnoreCase(incremental)) {
			HighValueMarkStrategy strategy = parseHighValueMarkStrategy(doc);
			job.setIncrementalStrategy(strategy);
		}

		return job;
	}

	private void parseMongoSource(MongoJob job, DST doc) {
		// If the mongo_source block is absent, the user, password and URL stay unset on the job.
		Properties props = doc.getProperties("mongo_source");
		if (props != null) {
			job.setUsername(props.getProperty("user"));
			job.setPassword(props.getProperty("password"));
			job.setUrl(props.getProperty("url"));
		}
	}

	private HighValueMarkStrategy parseHighValueMarkStrategy(DST doc) {
		HighValueMarkStrategy strategy = new HighValueMarkStrategy();

		strategy.setThreadCount(doc.getInt("inc_thread_count"));

		strategy.setColumnName(doc.getString("hvm_column"));
		strategy.setConditionToAdd(doc.getString("hvm_add_condition"));

		// Decide whether incremental type is insert or update
		String hvmIUD = doc.getString("hvm_iud_method");
		// The decision method is attached only when hvm_iud_method is in Class.method(...) form,
		// and it is always run through the groovy mapper.
		if (StringUtils.isNotEmpty(hvmIUD)) {
			DataMapping.Method method = parseGroovyMethod(hvmIUD, true);
			if (method != null) {
				method.setMapper("groovy");
				strategy.setDecisionMethod(method);
			}
		}

		return strategy;
	}
}
