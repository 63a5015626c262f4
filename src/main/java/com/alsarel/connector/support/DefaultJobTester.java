/*
 * Base tester that finds a job through a type-specific parser in "bulk" mode, validates it, and
 * records the outcome in the passed flag. Subclasses reuse its helpers: fail() reports errors,
 * testScripts() runs the job's mapping scripts over sample rows, and prettyPrint()/printResult()
 * print rows with a count and elapsed time. Only fail() clears passed, and nothing resets it.
 */
package com.alsarel.connector.support;

import com.alsarel.connector.core.ScriptNormalizer;
import com.alsarel.connector.job.DataMappingInfo;
import com.alsarel.connector.job.Job;
import com.alsarel.connector.job.parser.JobParser;
import com.alsarel.connector.scripting.ScriptRunner;
import com.alsarel.connector.scripting.ScriptUtils;
import com.alsarel.connector.util.Utils;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class DefaultJobTester implements JobTester {
	protected Job job;
	protected boolean passed = true;

	/**
	 * Exceptions from parsing, a missing job or validation are caught, so this returns false
	 * rather than throwing.
	 */
	public boolean test(String type, String jobId) {
		try {
			this.job = findJob(type, jobId);
			job.validate();
		} catch(Exception e) {
			fail(e);
		}

		return passed;
	}

	private Job findJob(String type, String jobId) throws Exception {
		JobParser parser = getParser(type);
		// The job is always parsed in "bulk" mode.
		Job job = parser.parse(jobId, "bulk");

		if( job == null ) {
			// An IllegalArgumentException is not a plain Exception, so fail() prints it with its
			// class name.
			throw new IllegalArgumentException("Cannot find job '" + jobId + "'!");	
		}

		return job;
	}

	/**
	 * The job type picks which parser class gets instantiated.
	 */
	protected JobParser getParser(String type) {
		return (JobParser) Utils.newInstance(type, "JobParser");
	}

	/**
	 * A plain Exception prints only its message, such as the script error thrown by testScripts().
	 * Any subclass is printed with toString(), which includes the class name.
	 */
	protected void fail(Exception e) {
		System.out.println(FAILED);
		passed = false;
		
		if( Exception.class.equals( e.getClass() ) ) {
			System.out.println( e.getMessage() );
		} else {
			System.out.println(e);
		}
	}

	/**
	 * One script runner and normalizer are shared by all rows. The first row that fails evaluation
	 * throws with the normalizer's last error, and later rows are not evaluated. Empty input does
	 * nothing.
	 */
	protected void testScripts(DataMappingInfo dmi, Collection<Map<Object, Object>> rows) throws Exception {
		if( CollectionUtils.isEmpty(rows) ) {
			return;
		}

		ScriptRunner scriptRunner = ScriptUtils.newScriptRunner(dmi);
		ScriptNormalizer normalizer = new ScriptNormalizer(scriptRunner);

		for(Map<Object, Object> values : rows) {
			if( ! normalizer.evaluate(dmi.getMappings(), values, true) ) {
				throw new Exception( normalizer.getLastError() );
			}
		}
	}

	/**
	 * The column width is computed from the first row's keys only, so all rows are expected to
	 * share those keys. A 70-dash separator goes before each row and once at the end, so an empty
	 * list prints one separator and then "No rows".
	 */
	protected void prettyPrint(long tstart, Collection<Map<Object, Object>> rows, int maxRows) {
		int width = -1;
		String separator = StringUtils.rightPad("", 70, "-");

		for(Map<Object, Object> values : rows) {
			System.out.println(separator);

			if( width < 0 ) {
				width = getMaxLength( values.keySet() );
			}

			printRow(values, width);
		}

		System.out.println(separator);
		printResult(tstart, rows.size(), maxRows);
	}

	/**
	 * The count decides the wording, with the checks made in order. For example, with maxRows 3,
	 * three rows fetched in 12 ms print "First 3 rows in set (12 ms)...OK", which signals a
	 * possibly truncated result. One row always prints "1 row", even when maxRows is 1.
	 */
	protected static void printResult(long tstart, int rows, int maxRows) {
		StringBuilder buffer = new StringBuilder(32);

		if( rows == 0 ) {
			buffer.append("No rows");
		} else if( rows == 1 ) {
			buffer.append("1 row");
		} else if( rows == maxRows ) {
			buffer.append("First " + rows + " rows");
		} else {
			buffer.append(rows + " rows");
		}

		buffer.append(" in set (").append(System.currentTimeMillis() - tstart).append(" ms)...").append(OK);

		System.out.println( buffer.toString() );
	}

	/**
	 * Every key must be a String. A null collection gives 0.
	 */
	private static int getMaxLength(Collection<Object> keys) {
		int len = 0, max = 0;

		if( keys != null ) {
			for(Object key : keys) {
				if( (len = ((String) key).length()) > max ) {
					max = len;
				}
			}
		}

		return max;
	}

	private void printRow(Map<Object, Object> values, int width) {
		for(Map.Entry<Object, Object> entry : values.entrySet()) {
			Object obj = entry.getValue();

			// Entries under the "-IUD-" key are never printed.
			if( "-IUD-".equals( entry.getKey() ) ) {
				continue;
			}

			// Keys are right-padded to the widest key so the colons line up. A null value is shown
			// as <NULL>.
			System.out.println( StringUtils.rightPad(((String) entry.getKey()), width) + ": " + (obj != null ? obj.toString() : "<NULL>") );
		}
	}
}
