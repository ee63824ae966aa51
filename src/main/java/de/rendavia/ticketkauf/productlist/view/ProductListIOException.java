/*
 * Checked exception with no message constructor; only its type signals the failure.
 */
package de.rendavia.ticketkauf.productlist.view;

public class ProductListIOException extends Exception {

	private static final long serialVersionUID = 8535750460607727000L;

}
