/*
 * Runs the base conversion and then adds SPS source settings, which are looked up under
 * config/sps/sources by the job's spssource name. After those come the thread count, the
 * data-mapping name and an "after" advise. The result of the base conversion is ignored, and
 * convert always returns true.
 */
package com.alsarel.connector.support;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.Pointer;

public class SpsJobConverter extends AbstractJobConverter {

	protected SpsJobConverter(String name, JXPathContext root) {
		super(name, root);
	}

	@Override
	public boolean convert(String type, JXPathContext context) {
		super.convert(type, context);
		
		String spsSource = getString(context, "spssource");
		Pointer pointer = root.getPointer("config/sps/sources/" + spsSource);
		// The include and exclude site and list values are read relative to the named source's
		// node, not the job's node.
		convertSpsSource(spsSource, root.getRelativeContext(pointer));

		doc.define("thread_count", getString(context, "bulk-mode/@max"));
		// Unlike the reprocessing converter, this stores the mapping name as a plain string.
		doc.define("field_mapping", getString(context, "data-mapping"));
		
		convertAdvise("after", context);
		
		return true;
	}

	private void convertSpsSource(String spsSource, JXPathContext ctx) {
		doc.define("sps_source", spsSource);
		doc.define("include_site", getString(ctx, "includeSite"));
		doc.define("exclude_site", getString(ctx, "excludeSite"));
		doc.define("include_list", getString(ctx, "includeList"));
		doc.define("exclude_list", getString(ctx, "excludeList"));
	}

}
