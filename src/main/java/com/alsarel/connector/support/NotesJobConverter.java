/*
 * Converts a notes job after the base conversion. It looks up the named note source under
 * config/note/sources in the whole document and copies that source's include, exclude, formula,
 * view and form settings. It then sets the thread count from bulk-mode/@max and the data-mapping
 * name, and adds the "after" advice. It always returns true.
 */
package com.alsarel.connector.support;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.Pointer;

public class NotesJobConverter extends AbstractJobConverter {

	/**
	 * Protected, so it is created from within this package, as KaegisConverter does.
	 */
	protected NotesJobConverter(String id, JXPathContext root) {
		super(id, root);
	}

	public boolean convert(String type, JXPathContext context) {
		super.convert(type, context);

		//  notesource --> notes_source
		String notesSource = getString(context, "notesource");

		// Looked up from root rather than the job context, because sources sit outside the job
		// element; the notesource text is used as the path step.
		Pointer pointer = root.getPointer("config/note/sources/" + notesSource);
		convertNotesSource(notesSource, root.getRelativeContext(pointer));

		// The thread count comes from the max attribute of bulk-mode.
		doc.define("thread_count", getString(context, "bulk-mode/@max"));

		doc.define("field_mapping", getString(context, "data-mapping"));

		convertAdvise("after", context);

		return true;
	}

	/**
	 * notes_source gets only the source's name, and the five settings read from the source element
	 * are each defined under their own key.
	 */
	private void convertNotesSource(String notesSource, JXPathContext ctx) {
		doc.define("notes_source", notesSource);

		//	notes_source.include = include
		doc.define("include",    getString(ctx, "include"));
		//	notes_source.exclude = exclude
		doc.define("exclude",    getString(ctx,"exclude"));
		//	notes_source.formula = formula
		doc.define("formula",    getString(ctx, "formula"));
		//	notes_source.view = view
		doc.define("view",       getString(ctx, "view"));
		//	notes_source.form = form
		doc.define("form",       getString(ctx, "form"));
	}

}
