package de.rendavia.ticketkauf.productlist.view;

/**
 * Extension of Exception.
 */
public class DecodeException extends Exception {
	
	private static final long serialVersionUID = 8592462801605171842L;

	/**
	 * Constant for overflow.
	 */
	public static String overflowMessage = "Overflow.";
	
	/**
	 * Constant for bad input.
	 */
	public static String badInputMessage = "Bad input.";
	
	/**
	 * Constructor with Exception string
	 * @param s Exception string
	 */
	public DecodeException(String s) {
		// Exception keeps the message, and getMessage() returns it.
		super(s);
	}

}
