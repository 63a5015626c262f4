/*
 * Static helpers for Domino objects: converting a Domino DateTime to a Java Date, and recycling
 * objects while swallowing the NotesException that recycle can throw.
 */
package com.alsarel.connector.notes.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import lotus.domino.ACL;
import lotus.domino.ACLEntry;
import lotus.domino.Base;
import lotus.domino.DateTime;
import lotus.domino.NotesException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotesUtils {

	private static Logger log = LoggerFactory.getLogger(NotesUtils.class);

	public static Date toJavaDate(String pattern, DateTime base) throws NotesException {

		if (pattern == null)
			return base.toJavaDate();

		try {
			// The GMT text is parsed in GMT, so the resulting instant does not shift with the JVM
			// time zone. The pattern must match that text.
			SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.getDefault());
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			return df.parse(base.getGMTTime());
		} catch (ParseException e) {
			throw new NotesException(4000, e.getMessage());
		}
	}

	public static void recycleQuietly(Base base) {
		if (base != null) {
			try {
				base.recycle();
			} catch (NotesException e) {
			}
		}
	}

	public static void destroy(ACL acl) {
		if (acl != null) {
			ACLEntry entry = null;
			try {
				for(entry = acl.getFirstEntry(); entry != null; entry = acl.getNextEntry())
					recycleQuietly(entry);
			} catch (NotesException e) {
				log.error("", e);
			} finally {
				// After a full loop, entry is null and this call does nothing. After an exception,
				// it recycles the entry that was in use.
				recycleQuietly(entry);
				recycleQuietly(acl);
			}
		}
	}

}
