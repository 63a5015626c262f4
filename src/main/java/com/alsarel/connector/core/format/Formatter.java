/*
 * Declares the start-record, per-field and end-record calls through which each output format
 * writes records to a RollingWriter.
 */
package com.alsarel.connector.core.format;

import com.alsarel.connector.util.RollingWriter;

public interface Formatter {

	void writeStartRecord(RollingWriter writer);

	void writeField(RollingWriter writer, String fieldName, String value);

	void writeEndRecord(RollingWriter writer);
}
