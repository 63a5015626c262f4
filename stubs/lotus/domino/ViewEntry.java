/*
 * Stand-in for the Lotus Notes/Domino Java API (lotus.domino), which no registry serves and whose
 * server can't be had here. It serves databases from this machine: the server is a local folder
 * and each database a JSON file in it (see Database). Only the members the connector calls.
 */
package lotus.domino;

import java.util.Vector;

public class ViewEntry implements Base {

	private final View view;
	private final Document document;

	ViewEntry(View view, Document document) {
		this.view = view;
		this.document = document;
	}

	/**
	 * Always true here; in Notes, false for a deletion stub.
	 */
	public boolean isValid() {
		return true;
	}

	/**
	 * The value of each column's item: one value as it is, several as a Vector.
	 */
	public Vector<Object> getColumnValues() {
		Vector<Object> values = new Vector<Object>();
		for (String column : view.getColumnNames()) {
			Vector<Object> value = document.getItemValue(column);
			values.add(value.size() == 1 ? value.get(0) : value);
		}
		return values;
	}

	public Document getDocument() {
		return document;
	}

	@Override
	public void recycle() {
	}

}
