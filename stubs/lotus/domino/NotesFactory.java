/*
 * Stand-in for the Lotus Notes/Domino Java API (lotus.domino), which no registry serves and whose
 * server can't be had here. It serves databases from this machine: the server is a local folder
 * and each database a JSON file in it (see Database). Only the members the connector calls.
 */
package lotus.domino;

public class NotesFactory {

	/**
	 * A local session: each call names its server folder.
	 */
	public static Session createSession() throws NotesException {
		return new Session(null, System.getProperty("user.name"));
	}

	/**
	 * A remote session: the server folder is given here and the password is not checked.
	 */
	public static Session createSession(String server, String user, String password) throws NotesException {
		return new Session(server, user);
	}

}
