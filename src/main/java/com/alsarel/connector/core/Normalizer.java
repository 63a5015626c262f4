/*
 * Runs a record's mapping scripts into the record map and turns mapped columns into field text;
 * after a failure getLastError gives the message.
 */
package com.alsarel.connector.core;

import com.alsarel.connector.job.DataMapping;

import java.util.List;
import java.util.Map;

public interface Normalizer {

	boolean evaluate(List<DataMapping> mappings, Map<Object, Object> values);

	Object evaluate(DataMapping.Method method, Map<Object, Object> values);

	String normalize(DataMapping mapping, Map<Object, Object> values);

	String getLastError();

}
