/*
 * Groups a list of suggestion options under a title and a description, read through getters only.
 */
package de.rendavia.ticketkauf.customerdata;

import java.util.List;

public class Suggestion {

	private List<SuggestionOption> options;

	private String title;

	private String description;

	public List<SuggestionOption> getOptions() {
		return options;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
