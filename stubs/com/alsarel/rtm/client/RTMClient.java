/*
 * Stand-in for the remote task manager client (com.alsarel.rtm). The remote task manager is a
 * server that commands other machines and can't be had here, so this client runs the one command
 * the connector sends, ls "<dir>", on this machine and answers the JSON array of
 * {name, type ("d" or "f"), length, lastModified} that the manager would; a missing folder is an
 * error.
 */
package com.alsarel.rtm.client;

import com.alsarel.rtm.rmi.TcpConnectionSource;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;

public class RTMClient {

	private TcpConnectionSource connectionSource;

	public void setConnectionSource(TcpConnectionSource connectionSource) {
		this.connectionSource = connectionSource;
	}

	public String execute(String command, Object... args) throws IOException {
		if (!command.startsWith("ls ")) {
			throw new IOException(connectionSource + ": unsupported command '" + command + "'");
		}

		File dir = new File(unquote(command.substring(3).trim()));
		File[] files = dir.listFiles();
		if (files == null) {
			throw new IOException(connectionSource + ": ls: cannot access '" + dir + "': No such directory");
		}

		ObjectMapper mapper = new ObjectMapper();
		ArrayNode result = mapper.createArrayNode();
		for (File file : files) {
			ObjectNode entry = result.addObject();
			entry.put("name", file.getName());
			entry.put("type", file.isDirectory() ? "d" : "f");
			entry.put("length", file.length());
			entry.put("lastModified", file.lastModified());
		}
		return mapper.writeValueAsString(result);
	}

	/**
	 * Reads one shell word in double quotes, where a backslash escapes the next character.
	 */
	private static String unquote(String word) {
		if (word.length() < 2 || word.charAt(0) != '"' || word.charAt(word.length() - 1) != '"') {
			return word;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < word.length() - 1; i++) {
			char c = word.charAt(i);
			if (c == '\\' && i + 1 < word.length() - 1) {
				c = word.charAt(++i);
			}
			sb.append(c);
		}
		return sb.toString();
	}

}
