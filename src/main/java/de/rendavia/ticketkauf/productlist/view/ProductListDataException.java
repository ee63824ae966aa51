/*
 * Checked exception with no message constructor; only its type signals the failure.
 */
package de.rendavia.ticketkauf.productlist.view;

public class ProductListDataException extends Exception {

	private static final long serialVersionUID = 6678833774603862042L;

}
