/*
 * One suggested option: a description plus the parameters it carries, read through getters.
 */
package de.rendavia.ticketkauf.customerdata;

import java.util.List;

public class SuggestionOption {

	private String description;
	
	List<SuggestionOptionParameter> parameters;

	public String getDescription() {
		return description;
	}

	public List<SuggestionOptionParameter> getParameters() {
		return parameters;
	}
}
