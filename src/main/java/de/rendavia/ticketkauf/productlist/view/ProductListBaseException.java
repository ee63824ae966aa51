/*
 * Abstract checked exception with no members beyond its serialization id.
 */
package de.rendavia.ticketkauf.productlist.view;

public abstract class ProductListBaseException extends Exception {

	private static final long serialVersionUID = -6680947977550962456L;

}
