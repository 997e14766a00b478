/*
 * Shared constants: version and footer markup, and the context-attribute name holding the timing
 * table.
 */
package com.cj.timing;

public interface Timing_Const {

	public static final String VERSION = "ver. 1.3";
	public static final String CPR = "&copy; <a href=\"mailto:info@vendor.example\">ExampleSoft</a>&nbsp;&nbsp;";
	
	public static final String TIMING_FILTER = "tmgfltcj2008";
	
}
