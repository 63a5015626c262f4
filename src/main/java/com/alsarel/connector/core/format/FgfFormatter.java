/*
 * Writes each field as one line holding the field name wrapped in "<__" and "__>" followed by the
 * value, and calls rollover on the writer once a record ends.
 */
package com.alsarel.connector.core.format;

import com.alsarel.connector.util.RollingWriter;

public class FgfFormatter implements Formatter {

	private static final String TAG_PREFIX = "<__";
	private static final String TAG_POSTFIX = "__>";

	@Override
	public void writeStartRecord(RollingWriter writer) {
	}

	@Override
	public void writeField(RollingWriter writer, String fieldName, String value) {
		writer.write(TAG_PREFIX);
		writer.write(fieldName);
		writer.write(TAG_POSTFIX);
		writer.write(value);
		writer.newLine();
	}

	@Override
	public void writeEndRecord(RollingWriter writer) {
		writer.rollover();
	}

}
