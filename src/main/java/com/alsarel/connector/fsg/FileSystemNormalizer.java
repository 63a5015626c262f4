/*
 * Adds the file's extracted content as FILEBODY before the script-based mapping runs, when the
 * constructor's filter flag is set.
 */
package com.alsarel.connector.fsg;

import com.alsarel.connector.core.ScriptNormalizer;
import com.alsarel.connector.job.DataMapping;
import com.alsarel.connector.scripting.ScriptRunner;
import com.alsarel.connector.util.FilterUtils;

import java.util.List;
import java.util.Map;

public class FileSystemNormalizer extends ScriptNormalizer {
	private boolean filter = true;

	public FileSystemNormalizer(ScriptRunner scriptRunner, boolean filter) {
		super(scriptRunner, false);
		this.filter = filter;
	}

	@Override
	public boolean evaluate(List<DataMapping> mappings, Map<Object, Object> values, boolean remember) {
		if (filter) {
			try {
				String path = (String) values.get("FILEPATH");
				values.put("FILEBODY", FilterUtils.extractFiledata(path));
			} catch (Exception ex) {
				if (remember) {
					rememberError(ex, true);
				}
				values.put("FILEBODY", null);
			}
		}
		return super.evaluate(mappings, values, remember);
	}
}
