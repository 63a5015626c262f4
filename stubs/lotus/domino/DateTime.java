/*
 * Stand-in for the Lotus Notes/Domino Java API (lotus.domino), which no registry serves and whose
 * server can't be had here. It serves databases from this machine: the server is a local folder
 * and each database a JSON file in it (see Database). Only the members the connector calls.
 */
package lotus.domino;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Times print as "MM/dd/yyyy hh:mm:ss a z", the pattern a job's datetime_pattern names to parse
 * the GMT time.
 */
public class DateTime {

	private static final String PATTERN = "MM/dd/yyyy hh:mm:ss a z";

	private final Date date;

	DateTime(Date date) {
		this.date = date;
	}

	public String getLocalTime() {
		return FastDateFormat.getInstance(PATTERN, Locale.US).format(date);
	}

	public String getGMTTime() {
		return FastDateFormat.getInstance(PATTERN, TimeZone.getTimeZone("GMT"), Locale.US).format(date);
	}

	public Date toJavaDate() {
		return date;
	}

}
