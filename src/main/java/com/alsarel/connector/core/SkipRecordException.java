/*
 * Unchecked exception that drops the current record; ScriptNormalizer passes it through and
 * MappingPublisher counts it as skipped.
 */
package com.alsarel.connector.core;

public class SkipRecordException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SkipRecordException() {
		super();
	}

	public SkipRecordException(String message) {
		super(message);
	}

}
