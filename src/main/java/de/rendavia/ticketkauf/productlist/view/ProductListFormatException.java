/*
 * Checked exception with no message constructor; only its type signals the failure.
 */
package de.rendavia.ticketkauf.productlist.view;

/**
 * Extension of Exception.
 */
public class ProductListFormatException extends Exception {

	private static final long serialVersionUID = -4685245693115968184L;

}
