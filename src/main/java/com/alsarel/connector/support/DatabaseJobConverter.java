/*
 * Converts a database job element into DST keys. On top of the common keys it writes the thread
 * count, before and after advice, datasource, fetch size and query. It adds count_query only when
 * the SQL is marked countable, and sub-job conditions only for performance type "all" or "one". It
 * then writes the field mapping, plus extra keys for the HVM or LOG incremental strategy.
 */
package com.alsarel.connector.support;

import com.alsarel.connector.util.OrderedProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;

public class DatabaseJobConverter extends AbstractJobConverter {

    public DatabaseJobConverter(String name, JXPathContext root) {
		super(name, root);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean convert(String type, JXPathContext context) {
		super.convert(type, context);

		doc.define("thread_count", getString(context, "bulk-mode/@max"));
		
		convertAdvise("before", context);
		convertAdvise("after", context);

		// import job configuration
		doc.define("data_source", getString(context, "datasource"));
		doc.define("fetch_size", getString(context, "fetch-size"));
		doc.define("query", getString(context, "sql"));
		String bool = getString(context, "sql/@countable");
		// Boolean.valueOf is true only for "true" in any case, so a value such as "yes" adds no
		// count query.
		if (StringUtils.isNotEmpty(bool) && Boolean.valueOf(bool)) {
			doc.define("count_query", "auto");
		}

		// performance
		String pt = getString(context, "performance/@type");
		if ("all".equalsIgnoreCase(pt) || "one".equalsIgnoreCase(pt)) {
			// Each sub-job node's text becomes one condition; "all" sets parallel to "true" and
			// "one" sets it to "false".
			convertSubsql(pt, context.selectNodes("sub-jobs/sub-job"));
		}

		doc.define("field_mapping", getString(context, "data-mapping"));

		String incremental = getString(context, "inc-mode/@type");
		doc.define("inc_strategy", incremental);
		// The strategy name is compared without regard to case, and any other value stores only
		// inc_strategy.
		if ("HVM".equalsIgnoreCase(incremental)) {
			convertHighValueMarkStrategy(context);
		} else if ("LOG".equalsIgnoreCase(incremental)) {
			convertLogTableStrategy(context);
		}

		return true;
	}

	private void convertSubsql(String pt, List<Node> nodes) {
		if (CollectionUtils.isNotEmpty(nodes)) {
			Properties props = new OrderedProperties();
			List<String> arr = new ArrayList<String>(nodes.size());
			for (int i = 0; i < nodes.size(); i++) {
				arr.add(nodes.get(i).getTextContent());
			}
			// put is used because the value is a List, which setProperty cannot hold.
			props.put("condition", arr);
			props.setProperty("parallel", String.valueOf("all".equalsIgnoreCase(pt)));
			doc.define("sub_job", props);
		}
	}

	private void convertHighValueMarkStrategy(JXPathContext ctx) {
		doc.define("inc_thread_count", getString(ctx, "inc-mode/@max"));
		// The high value mark column is the text of inc-mode, and its remCon and addCon attributes
		// give the delete and add conditions.
		doc.define("hvm_column", getString(ctx, "inc-mode"));

		doc.define("hvm_del_condition", getString(ctx, "inc-mode/@remCon"));
		doc.define("hvm_add_condition", getString(ctx, "inc-mode/@addCon"));

		doc.define("hvm_iud_method", getString(ctx, "hvm-iud"));
	}

	private void convertLogTableStrategy(JXPathContext ctx) {
		doc.define("inc_thread_count", getString(ctx, "inc-mode/@max"));
		// For the log strategy, the text of inc-mode names the log table.
		doc.define("log_table", getString(ctx, "inc-mode"));
		doc.define("log_condition", getString(ctx, "inc-mode/@addCon"));
	}
}
