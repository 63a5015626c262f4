/*
 * Stand-in for the text filter module client's JSON reader (com.alsarel.kmp), which no registry
 * serves. It reads through Jackson, with only the members FilterUtils calls.
 */
package com.alsarel.kmp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;

public class KJSON {

	private JsonNode node = MissingNode.getInstance();

	/**
	 * Returns 0 when the text is JSON, non-zero otherwise.
	 */
	public int parse(String json) {
		try {
			node = new ObjectMapper().readTree(json);
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	public KJSON getObjectByName(String name) {
		KJSON child = new KJSON();
		child.node = node.path(name);
		return child;
	}

	public int getValue(JValue value) {
		value.v_int = node.asInt();
		value.v_string = node.asText();
		return 0;
	}

}
