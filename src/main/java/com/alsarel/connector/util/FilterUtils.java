/*
 * Extracts text by sending a JSON request to a filter module through the KMP library. Byte arrays
 * are sent hex-encoded in B2B mode, and file paths are sent with forward slashes in F2B mode. Most
 * overloads resolve a TextFilter from Config by id, "TextFilter" by default, for its address and
 * charset. The path overloads return "" without a call when the filter rejects the path. filter
 * parses the reply's rc, msg and content fields.
 */
package com.alsarel.connector.util;

import com.alsarel.connector.core.TextFilter;
import com.alsarel.kmp.JValue;
import com.alsarel.kmp.KJSON;
import com.alsarel.kmp.KMP;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterUtils {
	private static Logger log = LoggerFactory.getLogger(FilterUtils.class);
	
	public static final String DEFAULT_FILTER = "TextFilter";
	
	private FilterUtils() { /* prevent from instantiation */ }

	public static String extractFiledata(byte[] binary) throws Exception {
		return extractFiledata(binary, "AUTO");
	}

	public static String extractFiledata(byte[] binary, String type) throws Exception {
		return extractFiledata(DEFAULT_FILTER, binary, type);
	}

	public static String extractFiledata(String filterId, byte[] binary, String type) throws Exception {
		// Config must already be instantiated, since getFilter reads its static instance.
		TextFilter tf = Config.getFilter(filterId);
		
		if (tf == null) {
			throw new Exception("Tilter '" + filterId + "' does not exist");
		}
		
		// For an empty array toHex returns an empty string, so bin<> is sent empty.
		String in_json = "{\"function\":\"filter\", \"type\":\"" 
				+ StringUtils.defaultIfEmpty(type, "AUTO") 
				+ "\", \"mode\":\"B2B\", \"source\":bin<" + toHex(binary)+ ">}";
		
		return filter(tf.getAddress(), in_json, tf.getCharset());
	}
	
	public static String extractFiledata(File file) throws Exception {
		if (file == null) {
			throw new NullPointerException("Parameter 'file' must not be null");
		}

		return extractFiledata(file.getAbsolutePath());
	}
	
	public static String extractFiledata(String path) throws Exception {
		return extractFiledata(DEFAULT_FILTER, path);
	}
	
	public static String extractFiledata(String filterId, String path) throws Exception {
		if (path == null) {
			throw new NullPointerException("Parameter 'path' must not be null");
		}

		TextFilter tf = Config.getFilter(filterId);
		
		if (tf == null) {
			throw new Exception("Filter '" + filterId + "' does not exist");
		}

		// The path is trimmed before the accept check, so the check and the request see the same
		// value.
		path = path.trim();
		
		if (! tf.accept(path)) {
			return "";
		}

		// request filtering
		String in_json = "{\"function\":\"filter\", \"type\":\"AUTO\", \"mode\":\"F2B\", \"source\":\""
				+ normalize(path) + "\"}";

		return filter(tf.getAddress(), in_json, tf.getCharset());
	}
	
	/**
	 * Takes address and charset directly, so there is no Config lookup and no accept check.
	 */
	public static String extractFiledata(String address, String charset, String path) throws Exception {
		if (path == null) {
			throw new NullPointerException("Parameter 'path' must not be null");
		}

		path = path.trim();

		// request filtering
		String in_json = "{\"function\":\"filter\", \"type\":\"AUTO\", \"mode\":\"F2B\", \"source\":\""
				+ normalize(path) + "\"}";

		return filter(address, in_json, charset);
	}

	public static boolean accept(String path) {
		TextFilter tf = Config.getFilter(DEFAULT_FILTER);
		
		// With no default filter registered, every path is accepted.
		return tf == null ? true : tf.accept(path);
	}

	private static String toHex(byte[] bytes) {
		if (ArrayUtils.isEmpty(bytes)) {
			return "";
		}
	
		StringBuffer buffer = new StringBuffer(bytes.length * 2);
		
		for (int x = 0; x < bytes.length; x++) {
			// Masking gives 0 to 255, and the prepended zero pads to two digits: byte 10 gives
			// "0a", while byte -1 gives "0ff" and is cut to "ff".
			String hex = "0" + Integer.toHexString(0xff & bytes[x]);
			buffer.append(hex.substring(hex.length() - 2));
		}
		
		return buffer.toString();
	}

	private static String normalize(String path) {
		// The regex matches one backslash, so C:\docs\a.txt becomes C:/docs/a.txt.
		return path.replaceAll("\\\\", "/");
	}

	private static String filter(String host, String in_json, String charset) throws Exception {
		@SuppressWarnings("resource")
		KMP kmp = null; 

		long handle = 0L;
		
		try {
			kmp = new KMP();
			handle = kmp.CreateHandle();
			kmp.SetRequestCharset(handle, charset);
			
			String out_json = kmp.CallModuleAPI(handle, host, in_json);
			
			// A blank reply is treated as a transport failure: the request is logged and the
			// module's error message is thrown as an IOException.
			if (! StringUtils.isNotBlank(out_json)) {
				String msg = kmp.GetErrorMessage(handle);
				log.error("{}", in_json);
				throw new IOException(msg);
			}

			KJSON js = new KJSON();
			JValue value = new JValue();

			// A nonzero result from parse means the reply was not valid JSON.
			int rc = js.parse(out_json);

			if (0 != rc) {
				log.warn("{}\n{}", in_json, out_json);
				throw new Exception(kmp.GetErrorMessage(handle));
			}

			KJSON jrc = js.getObjectByName("rc");
			jrc.getValue(value);
			rc = value.v_int;

			// A nonzero rc in the reply turns its trimmed msg into the exception message.
			if (0 != rc) {
				log.warn("{}\n{}\n{}", new Object[] {
					in_json, out_json, kmp.GetErrorMessage(handle)
				});
				
				KJSON jmsg = js.getObjectByName("msg");
				jmsg.getValue(value);
				
				throw new Exception(value.v_string.trim());
			}

			KJSON jcontent = js.getObjectByName("content");
			jcontent.getValue(value);
			
			return value.v_string.trim();

		} finally {
			// The handle is released after a request whether content was returned or an exception
			// was thrown.
			kmp.DestroyHandle(handle);
		}
	}

}
