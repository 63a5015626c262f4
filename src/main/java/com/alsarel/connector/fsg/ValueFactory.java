/*
 * Builds the value map for one file line. Example: dirpath "/d" and line "\ta.txt\t10\t1000" split
 * to a.txt, 10 and 1000, giving FILEPATH "/d/a.txt" where the separator is '/'. A null iud adds no
 * -IUD- key.
 */
package com.alsarel.connector.fsg;

import com.alsarel.connector.util.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ValueFactory {
	public static Map<Object, Object> getValues(String iud, String dirpath, String line) {
		Map<Object, Object> values = new HashMap<Object, Object>();

		String[] tokens = StringUtils.split(line, '\t');

		String path = new StringBuffer(dirpath).append(File.separator).append(tokens[0]).toString();
		values.put("FILEPATH", path);
		values.put("FILENAME", tokens[0]);
		values.put("FILESIZE", tokens[1]);
		values.put("FILEDATE", Utils.formatDateSimple(Long.parseLong(tokens[2])));

		if (iud != null)
			values.put("-IUD-", iud);
		
		return values;
	}
}
