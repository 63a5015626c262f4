/*
 * Stand-in for the Lotus Notes/Domino Java API (lotus.domino), which no registry serves and whose
 * server can't be had here. It serves databases from this machine: the server is a local folder
 * and each database a JSON file in it (see Database). Only the members the connector calls.
 */
package lotus.domino;

import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class Item {

	public static final int RICHTEXT = 1;
	public static final int ATTACHMENT = 2;

	private final String name;
	private final int type;
	final Vector<Object> values;

	Item(String name, int type, Vector<Object> values) {
		this.name = name;
		this.type = type;
		this.values = values;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	/**
	 * Several values are joined with ";".
	 */
	public String getText() {
		return StringUtils.join(values, ";");
	}

	public String getValueString() {
		return values.isEmpty() ? "" : values.get(0).toString();
	}

}
