/*
 * Stand-in for the Lotus Notes/Domino Java API (lotus.domino), which no registry serves and whose
 * server can't be had here. It serves databases from this machine: the server is a local folder
 * and each database a JSON file in it (see Database). Only the members the connector calls.
 */
package lotus.domino;

import java.util.Vector;

public class RichTextItem extends Item {

	RichTextItem(String name, String text) {
		super(name, RICHTEXT, new Vector<Object>(java.util.List.of(text)));
	}

	public String getUnformattedText() {
		return getText();
	}

}
