/*
 * Static helpers for the Mongo connector. They parse a JSON query into Bson, classify a Java value
 * into a type code, read a field from a document, build a connection string with credentials and
 * substitute #name# placeholders. The date formatter takes its time zone from the mongodb.timezone
 * system property, falling back to UTC when that is unset or empty. The time zone is read once,
 * when the class loads.
 */
package com.alsarel.connector.mongo.util;

import com.alsarel.connector.mongo.job.MongoJob;
import com.alsarel.connector.util.CipherUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;

public class MongoUtils {
	public static final FastDateFormat ISO_DATETIME_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
			TimeZone.getTimeZone(
					StringUtils.isEmpty(System.getProperty("mongodb.timezone")) ? "UTC" : System.getProperty("mongodb.timezone")));

	private static final String MONGO_NS = "mongodb://";

	public static final int MONGO_BOOLEAN = 1;
	public static final int MONGO_DATE = 2;
	public static final int MONGO_DOUBLE = 3;
	public static final int MONGO_INTEGER = 4;
	public static final int MONGO_LONG = 5;
	public static final int MONGO_STRING = 6;
	public static final int MONGO_OBJECT = 7;

	public static Bson toBson(String query) {
		return BsonDocument.parse(query);
	}

	/**
	 * Checks run in a fixed order, and anything unmatched, including null, returns MONGO_OBJECT.
	 */
	public static int getType(Object obj) {
		if (obj instanceof Boolean) {
			return MONGO_BOOLEAN;
		} else if (obj instanceof Date) {
			return MONGO_DATE;
		} else if (obj instanceof Double) {
			return MONGO_DOUBLE;
		} else if (obj instanceof Integer) {
			return MONGO_INTEGER;
		} else if (obj instanceof Long) {
			return MONGO_LONG;
		} else if (obj instanceof String) {
			return MONGO_STRING;
		} else {
			return MONGO_OBJECT;
		}
	}

	public static Object getObject(String column, Document doc) {
		return doc.get(column);
	}

	public static String getMongoSource(MongoJob job) {
		String username = CipherUtils.decryptIfEnc(job.getUsername());
		String password = CipherUtils.decryptIfEnc(job.getPassword());
		String url = CipherUtils.decryptIfEnc(job.getUrl());

		if (username != null && password != null) {
			int index = -1;

			if ((index = url.indexOf(MONGO_NS)) > -1) {
				// Reserved characters in the credentials are percent-encoded, as a connection string needs.
				return MONGO_NS + URLEncoder.encode(username, StandardCharsets.UTF_8) + ":"
						+ URLEncoder.encode(password, StandardCharsets.UTF_8) + "@" + url.substring(index + MONGO_NS.length());
			}
		}

		return url;
	}

	public static String replaceParams(String source, Properties props) {
		if (null == source) {
			return null;
		}
		// Example: "{x:{$gt:#LAST_HVM#}}" with LAST_HVM=5 becomes "{x:{$gt:5}}". A name with no
		// property set is written as "null", because StringBuffer appends a null String that way.
		int start = source.indexOf("#");
		if (-1 != start) {
			do {
				// Searching from start+2 means an empty "##" pair is not taken as a name.
				int end = source.indexOf("#", start + 2);
				// An unclosed # ends the scan, and the text is returned with the replacements made
				// so far.
				if (end <= 0) {
					return source;
				}
				String propName = source.substring(start + 1, end);
				source = new StringBuffer(source.length()).append(source.substring(0, start))
						.append(props.getProperty(propName))
						.append(source.substring(end + 1)).toString();
				// Scanning resumes just after the position of the last replacement, in the rebuilt
				// string.
				start = source.indexOf("#", start + 1);
			} while (-1 != start);
		}
		return source;
	}
}
