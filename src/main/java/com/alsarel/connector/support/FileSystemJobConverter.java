/*
 * Turns one file-system job element into definitions on the job's doc, after the base conversion
 * has run. It copies the thread count, joins the source directories into one value, turns an
 * optional forbidden pattern into a deny_dirs filter string, and copies the filter method. It
 * returns true whatever the input.
 */
package com.alsarel.connector.support;

import com.alsarel.connector.filefilter.WildcardFileFilter;

import java.io.FilenameFilter;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;

public class FileSystemJobConverter extends AbstractJobConverter {

	public FileSystemJobConverter(String jobId, JXPathContext root) {
		super(jobId, root);
	}

	public boolean convert(String type, JXPathContext context) {
		super.convert(type, context);

		//	<work-thread>10</work-thread>  thread_count
		doc.define("thread_count", getString(context, "work-thread") );

		//	<dirs>
		//	    <dir>D:\__temp\from-hdd_50mb</dir>
		//	</dirs>
		List nodes = context.selectNodes("dirs/dir");
		// If there are no dirs/dir elements, no source_dir is defined.
		convertSources( nodes );

		//	<access-forbidden type="suffix">bak</access-forbidden>
		String forbidden = getString(context, "access-forbidden");
		// A blank forbidden value defines no deny_dirs.
		if( StringUtils.isNotBlank(forbidden) ) {
			convertForbidden(getString(context, "access-forbidden/@type"), forbidden);
		}

		// <groovy-method>convert.fsg.AAA</groovy-method> --> filter_method
		doc.define("filter_method", getString(context, "groovy-method") );

		// Always true, even when elements are missing.
		return true;
	}

	/**
	 * Each directory's text content is joined with " \n\t", so directories A and B become "A
	 * \n\tB".
	 */
	private void convertSources(List nodes) {
		if( CollectionUtils.isNotEmpty(nodes) ) {
			String[] sources = new String[ nodes.size() ];

			for(int i=0; i < nodes.size(); i++) {
				sources[i] = ((Node) nodes.get(i)).getTextContent();
			}

			doc.define("source_dir", StringUtils.join(sources, " \n\t"));
		}
	}

	private void convertForbidden(String type, String forbidden) {
		// Any type other than prefix or suffix, including a missing one, is treated as CONTAINS.
		char matcher = "prefix".equals(type) ? WildcardFileFilter.PREFIX : "suffix".equals(type) ? WildcardFileFilter.SUFFIX : WildcardFileFilter.CONTAINS;
		// The filter is not kept; only its toString() form is stored as deny_dirs.
		FilenameFilter filter = new WildcardFileFilter(matcher, forbidden);

		doc.define("deny_dirs", filter.toString());
	}
}
