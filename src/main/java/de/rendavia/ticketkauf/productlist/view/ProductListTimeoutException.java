/*
 * Checked exception with no message constructor; only its type signals the failure.
 */
package de.rendavia.ticketkauf.productlist.view;

public class ProductListTimeoutException extends Exception {

	private static final long serialVersionUID = 5634025574375266909L;

}
