/*
 * Checks TextFilter.accept by file name.
 */
package com.alsarel.connector.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsarel.connector.filefilter.FileExtensionFilter;

import org.junit.jupiter.api.Test;

class TextFilterTest {

	@Test
	void acceptsByFileNameAllowedTypesUnlessDenied() {
		TextFilter filter = new TextFilter("TextFilter");
		assertTrue(filter.accept("/any/file.bin"));

		filter.setAcceptedFilenameFilter(new FileExtensionFilter("txt, DOC"));
		filter.setDeniedFilenameFilter(new FileExtensionFilter("doc"));
		// Only the name after the last separator counts, so the folder's extension is ignored; TXT
		// passes the txt entry, and a.doc passes the accepted list only to be denied.
		assertTrue(filter.accept("/dir.doc/a.TXT"));
		assertFalse(filter.accept("/dir.txt/a.pdf"));
		assertFalse(filter.accept("/dir/a.doc"));
	}
}
