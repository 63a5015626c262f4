/*
 * Normalizer backed by a ScriptRunner: each mapping method runs with arguments drawn from the
 * record, and its result is written back into the record map, where normalize later reads values
 * by column name.
 */
package com.alsarel.connector.core;

import com.alsarel.connector.job.DataMapping;
import com.alsarel.connector.scripting.ScriptRunner;
import com.alsarel.connector.scripting.ScriptUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptNormalizer implements Normalizer {

	protected static Logger log = LoggerFactory.getLogger(Normalizer.class);

	private ScriptRunner scriptRunner = null;

	private boolean ignoreCase = true;
	private StringBuffer error = new StringBuffer();

	public ScriptNormalizer(ScriptRunner scriptRunner) {
		this(scriptRunner, true);
	}

	public ScriptNormalizer(ScriptRunner scriptRunner, boolean ignoreCase) {
		this.scriptRunner = scriptRunner;
		this.ignoreCase = ignoreCase;
	}

	/**
	 * Returns false if any method failed; the remaining methods still run. Only
	 * SkipRecordException escapes, so a script can drop the whole record.
	 */
	public boolean evaluate(List<DataMapping> mappings, Map<Object, Object> values, boolean remember) {
		boolean result = true;

		Object[] args;

		for (DataMapping mapping : mappings) {

			if(CollectionUtils.isEmpty(mapping.getMethods())) continue;

			for(DataMapping.Method method : mapping.getMethods()){

				// map object values to script values
				args = ScriptUtils.mapArgs(method.getArgs(), values);

				// run script method and get normalized values as map
				try{
					Object object = scriptRunner.invokeMethod(method.getSource(), method.getMethod(), args);

					// A map result can set several columns at once, its keys lowercased when
					// ignoring case; any other result, null included, is stored under the
					// mapping's column name.
					if(object instanceof Map){
						// overwrite normalized map values
						for(Map.Entry<String, Object> entry : ((Map<String, Object>)object).entrySet()){
							String key = entry.getKey();
							values.put(ignoreCase ? key.toLowerCase() : key, entry.getValue());
						}
					} else {
						values.put(mapping.getColumnName(), object);
					}

				} catch(SkipRecordException e){
					throw e;
				} catch(Throwable e){
					// skip field mapping and continue
					if (remember) {
						// result is still true at the first failure, so the buffer is cleared;
						// later failures in the same call append, e.g. "x|y".
						rememberError(e, result);
					}
					result = false;
				}

			}

		}
		return result;
	}

	public boolean evaluate(List<DataMapping> mappings, Map<Object, Object> values) {
		return evaluate(mappings, values, true);
	}

	public Object evaluate(DataMapping.Method method, Map<Object, Object> values) {

		// map object values to script values
		Object[] args = ScriptUtils.mapArgs(method.getArgs(), values);

		// run script method and return its result
		try{
			// Exceptions return null, which callers cannot tell apart from a script that returned
			// null; Errors still propagate.
			return scriptRunner.invokeMethod(method.getSource(), method.getMethod(), args);
		} catch(Exception e){
			return null;
		}

	}

	public String normalize(DataMapping mapping, Map<Object, Object> values){
		final Object object = values.get(mapping.getColumnName());
		if(object != null) return object.toString();
		// Missing values become an empty string; columns named null in any case are not traced.
		if(!"null".equalsIgnoreCase(mapping.getColumnName())){
			log.trace("Unknown column '{}'", mapping.getColumnName());
		}
		return "";
	}

	public String getLastError() {
		return error.toString();
	}


	protected void rememberError(Throwable e, boolean init) {
		if (init) {
			error.setLength(0);
		}
		else {
			error.append("|");
		}
		error.append(e.getMessage());
	}

}
