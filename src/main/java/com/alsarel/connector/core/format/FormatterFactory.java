package com.alsarel.connector.core.format;

public class FormatterFactory {

	/**
	 * Format names are matched case-sensitively, and a null format is rejected.
	 */
	public static Formatter getFormatter(String format) {
		if ("txt".equals(format)) {
			return new TextFormatter();
		} else if ("fgf".equals(format)) {
			return new FgfFormatter();
		} else {
			throw new IllegalArgumentException("Unsupported output format '" + format + "'");
		}
	}
}
