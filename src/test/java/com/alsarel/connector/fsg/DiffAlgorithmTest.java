/*
 * Feeds two folder listings to DiffAlgorithm and checks the change records it queues and its feed
 * count, and that listings of different roots are refused.
 */
package com.alsarel.connector.fsg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alsarel.connector.util.RollingReader;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiffAlgorithmTest {

	@TempDir
	Path dir;

	/**
	 * Writes the listing as part name.0 and points a RollingReader at the base name.
	 */
	private RollingReader listing(String name, String text) throws Exception {
		FileUtils.writeStringToFile(new File(dir.toFile(), name + ".0"), text, "UTF-8");
		RollingReader reader = new RollingReader();
		reader.setFile(dir.resolve(name).toString());
		return reader;
	}

	@Test
	void filesOfAddedAndRemovedFoldersAreInsertedAndDeleted() throws Exception {
		// A folder line is followed by tab-led file lines; size.txt differs only in its first
		// number, so it is the one changed file under /r.
		RollingReader org = listing("old", "/r\n\tkeep.txt\t1\t1000\n\tsize.txt\t1\t1000\n/r/gone\n\tg.txt\t1\t1000\n");
		RollingReader rev = listing("new", "/r\n\tkeep.txt\t1\t1000\n\tsize.txt\t2\t1000\n/r/new\n\tn.txt\t1\t1000\n");
		LinkedBlockingQueue<Map<Object, Object>> queue = new LinkedBlockingQueue<Map<Object, Object>>();

		DiffAlgorithm diff = new DiffAlgorithm(queue);
		diff.diff(org, rev);

		List<String> changes = new ArrayList<String>();
		for (Map<Object, Object> values : queue) {
			changes.add(values.get("-IUD-") + " " + values.get("FILEPATH"));
		}
		// Changes come in listing order, each path joining folder and name with File.separator;
		// keep.txt gives none.
		assertEquals("[U /r" + File.separator + "size.txt, D /r/gone" + File.separator + "g.txt, I /r/new" + File.separator + "n.txt]",
				changes.toString());
		assertEquals(3, diff.getFeedCount());
	}

	@Test
	void listingsOfDifferentRootsAreRefused() throws Exception {
		DiffAlgorithm diff = new DiffAlgorithm(new LinkedBlockingQueue<Map<Object, Object>>());
		try {
			// The catch returns on the expected message, so reaching the final throw means no
			// exception was raised.
			diff.diff(listing("a", "/one\n"), listing("b", "/two\n"));
		} catch (IllegalStateException e) {
			assertEquals("\"/one\" does not match \"/two\"", e.getMessage());
			return;
		}
		throw new AssertionError("no exception");
	}
}
