/*
 * Stand-in for the text filter module client's value holder (com.alsarel.kmp), which no registry
 * serves. Only the fields FilterUtils reads.
 */
package com.alsarel.kmp;

public class JValue {

	public int v_int;

	public String v_string;

}
