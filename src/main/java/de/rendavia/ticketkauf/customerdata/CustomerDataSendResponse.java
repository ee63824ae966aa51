/*
 * Holds the reply to sending customer data: validation errors, suggestions, credentials and a
 * message, with has-checks that treat null and empty alike.
 */
package de.rendavia.ticketkauf.customerdata;

import de.rendavia.ticketkauf.productprice.ValidationError;

import java.util.List;

public class CustomerDataSendResponse {

	private List<ValidationError> errors;

	private Suggestion suggestions;

	private String username;

	private String password;

	private String message;

	public List<ValidationError> getErrors() {
		return errors;
	}

	public Suggestion getSuggestions() {
		return suggestions;
	}

	public boolean hasSuggestions() {
		// True only when suggestions exist and hold at least one option; a suggestion with null or
		// empty options counts as none.
		return suggestions != null && suggestions.getOptions() != null && suggestions.getOptions().size() > 0;
	}

	public boolean hasErrors() {
		return errors != null && errors.size() > 0;
	}

	public String getPassword() {
		return password;
	}

	public String getUsername() {
		return username;
	}

	public boolean hasMessage() {
		return message != null && message.length() > 0;
	}

	public String getMessage() {
		return message;
	}
}
