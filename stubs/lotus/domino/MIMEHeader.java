/*
 * Stand-in for the Lotus Notes/Domino Java API (lotus.domino), which no registry serves and whose
 * server can't be had here. It serves databases from this machine: the server is a local folder
 * and each database a JSON file in it (see Database). Only the members the connector calls.
 */
package lotus.domino;

public class MIMEHeader {

	private final String name;
	private final String value;

	MIMEHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getHeaderName() {
		return name;
	}

	/**
	 * The value without its parameters, e.g. "attachment" of "attachment; filename=a.pdf".
	 */
	public String getHeaderVal() {
		int index = value.indexOf(';');
		return (index == -1 ? value : value.substring(0, index)).trim();
	}

}
