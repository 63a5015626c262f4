/*
 * Opens a Domino session. With IIOP it connects to the configured server using the username and
 * password; otherwise it creates a local session. Failures are logged and rethrown.
 */
package com.alsarel.connector.notes.app;

import com.alsarel.connector.notes.util.NotesConfig;

import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

import org.slf4j.LoggerFactory;

public class NotesSession {

	public static Session create(NotesConfig config) throws NotesException {
		try {
			if (config.isIiop()) {
				return NotesFactory.createSession(config.getServer(), config.getUsername(), config.getPassword());
			} else {
				return NotesFactory.createSession();
			}
		} catch (NotesException e) {
			LoggerFactory.getLogger(NotesSession.class).error(e.getMessage(), e);
			throw e;
		}
	}

}
