/*
 * Writes only each field's value on its own line, dropping the field name, and calls rollover on
 * the writer at the end of every record.
 */
package com.alsarel.connector.core.format;

import com.alsarel.connector.util.RollingWriter;

public class TextFormatter implements Formatter {

	@Override
	public void writeStartRecord(RollingWriter writer) {
	}

	@Override
	public void writeField(RollingWriter writer, String fieldName, String value) {
		writer.writeln(value);
	}

	@Override
	public void writeEndRecord(RollingWriter writer) {
		writer.rollover();
	}
}
