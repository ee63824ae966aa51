package de.rendavia.mticket;

/**
 * Interface definition for a callback to be invoked, when something happend from the RenteroLibrary.
 * 
 */
public interface RenteroLibraryEventListener {

    /**
     * Invoked, when the sync of the products finished.
     */
    public void onProductUpdateFinished();

    /**
     * Invoked, when some product has beend purchased from the user.
     */
    public void onPurchaseFinished();

    /**
     * Invoked when an exception occured in the course of product synchronization.
     *
     * @param httpStatusCode
     *            the HTTP status code
     */
    public void onProductUpdateFailed(int httpStatusCode);

    /**
     * Invoked, when the synd of the purchases finished.
     */
    public void onPurchaseUpdateFinished();

    /**
     * Invoked, when an exception occured in the course of purchase synchronisation.
     *
     * @param httpStatusCode
     *            the HTTP status code
     */
    public void onPurchaseUpdateFailed(int httpStatusCode);

    /**
     * Invoked, when a user has logged in.
     *
     */
    public void onUserLoggedIn();

    /**
     * Invoked, when a user has logged out.
     *
     */
    public void onUserLoggedOut();
}
