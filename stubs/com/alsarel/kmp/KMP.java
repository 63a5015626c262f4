/*
 * Stand-in for the text filter module client (com.alsarel.kmp), whose filter server can't be had
 * here. It filters by itself, without a server: it reads the file named by "source" (mode F2B) or
 * the bytes in bin<hex> (mode B2B), decodes them in the request charset and answers
 * {"rc":0,"content":...}; a source it cannot read gives a non-zero rc and a message.
 */
package com.alsarel.kmp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;

public class KMP {

	private static final Pattern MODE = Pattern.compile("\"mode\"\\s*:\\s*\"(\\w+)\"");
	private static final Pattern FILE_SOURCE = Pattern.compile("\"source\"\\s*:\\s*\"(.*)\"\\s*\\}\\s*$", Pattern.DOTALL);
	private static final Pattern BIN_SOURCE = Pattern.compile("\"source\"\\s*:\\s*bin<(\\w*)>");

	private static final AtomicLong handles = new AtomicLong();

	private final Map<Long, String> charsets = new ConcurrentHashMap<Long, String>();
	private final Map<Long, String> errors = new ConcurrentHashMap<Long, String>();

	public long CreateHandle() {
		return handles.incrementAndGet();
	}

	public void SetRequestCharset(long handle, String charset) {
		if (charset != null) {
			charsets.put(handle, charset);
		}
	}

	public String CallModuleAPI(long handle, String host, String in_json) {
		ObjectNode out = new ObjectMapper().createObjectNode();
		try {
			Charset charset = Charset.forName(charsets.getOrDefault(handle, "UTF-8"));
			out.put("rc", 0);
			out.put("content", new String(read(in_json), charset));
		} catch (Exception e) {
			String msg = "Cannot filter: " + e.getMessage();
			errors.put(handle, msg);
			out.put("rc", 1);
			out.put("msg", msg);
		}
		return out.toString();
	}

	public String GetErrorMessage(long handle) {
		return errors.getOrDefault(handle, "");
	}

	public void DestroyHandle(long handle) {
		charsets.remove(handle);
		errors.remove(handle);
	}

	private static byte[] read(String in_json) throws Exception {
		Matcher mode = MODE.matcher(in_json);
		if (!mode.find()) {
			throw new IllegalArgumentException("missing mode");
		}

		if ("F2B".equals(mode.group(1))) {
			Matcher source = FILE_SOURCE.matcher(in_json);
			if (source.find()) {
				return Files.readAllBytes(new File(source.group(1)).toPath());
			}
		} else if ("B2B".equals(mode.group(1))) {
			Matcher source = BIN_SOURCE.matcher(in_json);
			if (source.find()) {
				return Hex.decodeHex(source.group(1));
			}
		}
		throw new IllegalArgumentException("unsupported request " + in_json);
	}

}
