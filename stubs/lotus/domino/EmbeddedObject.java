/*
 * Stand-in for the Lotus Notes/Domino Java API (lotus.domino), which no registry serves and whose
 * server can't be had here. It serves databases from this machine: the server is a local folder
 * and each database a JSON file in it (see Database). Only the members the connector calls.
 */
package lotus.domino;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * An attachment: a file beside the database file.
 */
public class EmbeddedObject implements Base {

	private final File file;

	EmbeddedObject(File file) {
		this.file = file;
	}

	public void extractFile(String path) throws NotesException {
		try {
			FileUtils.copyFile(file, new File(path));
		} catch (IOException e) {
			throw new NotesException(4000, e.getMessage());
		}
	}

	@Override
	public void recycle() {
	}

}
