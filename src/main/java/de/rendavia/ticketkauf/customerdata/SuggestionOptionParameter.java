/*
 * A named value for a suggestion option, tagged with the name of its request block.
 */
package de.rendavia.ticketkauf.customerdata;

public class SuggestionOptionParameter {

	private String name;

	private String request_block;
	
	private String value;

	public String getName() {
		return name;
	}

	public String getRequestBlockName() {
		return request_block;
	}

	public String getValue() {
		return value;
	}
}
