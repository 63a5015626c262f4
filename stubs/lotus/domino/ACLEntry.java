/*
 * Stand-in for the Lotus Notes/Domino Java API (lotus.domino), which no registry serves and whose
 * server can't be had here. It serves databases from this machine: the server is a local folder
 * and each database a JSON file in it (see Database). Only the members the connector calls.
 */
package lotus.domino;

import java.util.Vector;

public class ACLEntry implements Base {

	private final String name;
	private final int level;
	private final Vector<String> roles;

	ACLEntry(String name, int level, Vector<String> roles) {
		this.name = name;
		this.level = level;
		this.roles = roles;
	}

	public String getName() {
		return name;
	}

	public int getLevel() {
		return level;
	}

	public Vector<String> getRoles() {
		return roles;
	}

	/**
	 * Does nothing here; in Domino, recycle frees the native object behind the entry.
	 */
	@Override
	public void recycle() {
	}

}
