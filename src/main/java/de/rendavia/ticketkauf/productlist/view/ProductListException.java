package de.rendavia.ticketkauf.productlist.view;

/**
 * Checked exception, so callers must catch or declare it.
 */
public class ProductListException extends Exception {

	private static final long serialVersionUID = -8552999512566919164L;

	/**
	 * The given message is passed to the parent exception.
	 */
	public ProductListException(String string) {
		super(string);
	}
}
