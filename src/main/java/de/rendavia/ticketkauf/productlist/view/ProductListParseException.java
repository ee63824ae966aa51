/*
 * Checked exception with no message constructor; only its type signals the failure.
 */
package de.rendavia.ticketkauf.productlist.view;

public class ProductListParseException extends Exception {

	private static final long serialVersionUID = 2400443423909000753L;

}
