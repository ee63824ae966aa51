/*
 * Checked exception with no message constructor; only its type signals the failure.
 */
package de.rendavia.ticketkauf.productlist.view;

public class ProductListStateException extends Exception {

	private static final long serialVersionUID = 3841309147657838221L;

}
