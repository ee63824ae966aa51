package de.rendavia.ticketkauf.helper;

import de.rendavia.ticketkauf.paymentmethod.PaymentMethodAddResponse;
import de.rendavia.ticketkauf.paymentmethod.PaymentMethodListResponse;
import de.rendavia.ticketkauf.productprice.Payment;
import de.rendavia.ticketkauf.productprice.ProductPriceResponse;
import de.rendavia.ticketkauf.productpurchase.ProductPurchaseResponse;
import de.rendavia.ticketkauf.requestclient.HttpResponseStatus;

import org.apache.http.cookie.Cookie;

/**
 * Contains all interfaces used for callbacks.
 */
public class EosInterfaces {

	// interfaces

	/**
	 * This interface is notified when the product price response is available.
	 */
	@SuppressWarnings("WeakerAccess")
	public interface OnProductPriceAvailableListener {
		/**
		 * This method is called when the product price response is available.
		 *
		 * @param productPriceResponse The product price response.
		 */
		void onProductPriceAvailable(ProductPriceResponse productPriceResponse);
	}

	/**
	 * This interface is notified when the product validity response is available.
	 */
	@SuppressWarnings("WeakerAccess")
	public interface OnProductValidityInfoAvailableListener {
		/**
		 * This method is called when the product validity response is available.
		 *
		 * @param productPriceResponse The product validity response.
		 */
		void onProductValidityInfoAvailable(ProductPriceResponse productPriceResponse);
	}

	/**
	 * This interface is notified when the product purchase info response is available.
	 */
	@SuppressWarnings("WeakerAccess")
	public interface OnProductPurchaseInfoAvailableListener {
		/**
		 * This method is called when the product purchase info response is available.
		 *
		 * @param productPurchaseResponse The product purchase response.
		 * @param productPurchaseCookie   A new session cookie, if any is available.
		 */
		void OnProductPurchaseInfoAvailable(ProductPurchaseResponse productPurchaseResponse, Cookie productPurchaseCookie);
	}

	/**
	 * This interface is notified if any backend error occurred.
	 */
	@SuppressWarnings("WeakerAccess")
	public interface OnErrorOccuredListener {
		/**
		 * This method is called if any backend error occurred.
		 *
		 * @param httpResponseStatus The received HttpResponseStatus.
		 */
		void onErrorOccured(HttpResponseStatus httpResponseStatus);
	}

	/**
	 * This interface is notified when the backend requires an authenticated user
	 * session.
	 */
	@SuppressWarnings("WeakerAccess")
	public interface OnUserAuthentificationRequiredListener {
		/**
		 * This method is called when the backend requires an authenticated
		 * user session.
		 */
		void onUserAuthentificationRequired();
	}

	/**
	 * This interface is notified when user authentication is confirmed to be
	 * pending in the backend.
	 */
	@SuppressWarnings("WeakerAccess")
	public interface OnUserAuthentificationConfirmationRequiredListener {
		/**
		 * This method is called when user authentication is
		 * confirmed to be pending in the backend.
		 */
		void onUserAuthentificationConfirmationRequired();
	}

	/**
	 * This interface is notified when the user session is valid.
	 */
	@SuppressWarnings("WeakerAccess")
	public interface OnUserAuthentificationCorrectListener {
		/**
		 * This method is called when the user session is valid.
		 */
		void onUserAuthentificationCorrect();
	}

	/**
	 * This interface is notified when backend has detected an invalid user
	 * session.
	 */
	@SuppressWarnings("WeakerAccess")
	public interface OnUserAuthentificationWrongListener {
		/**
		 * This method is called when backend has detected an
		 * invalid user session.
		 */
		void onUserAuthentificationWrong();
	}


	/**
	 * This interface is notified when the payment method list info response is available.
	 */
	@SuppressWarnings("WeakerAccess")
	public interface OnPaymentMethodListListener {
		/**
		 * This method is called when the payment method list info response is available.
		 *
		 * @param paymentMethodListResponse The payment method list response.
		 */
		void onPaymentListAvailable(PaymentMethodListResponse paymentMethodListResponse);
	}

	/**
	 * This interface is notified when payment method edit results are available.
	 */
	@SuppressWarnings("WeakerAccess")
	public interface OnPaymentMethodEditListener {
		/**
		 * This method is called when the payment method add info response is available.
		 *
		 * @param paymentMethodAddResponse The payment method add response.
		 * @param paymentMethodAddCookie   A new session cookie, if any is available.
		 */
		void onPaymentAddInfoAvailable(PaymentMethodAddResponse paymentMethodAddResponse, Cookie paymentMethodAddCookie);

		/**
		 * Receives a Payment instead of a response object, and, unlike onPaymentAddInfoAvailable,
		 * no session cookie is passed.
		 */
		void onPaymentRemoveInfoAvailable(Payment payment);

		/**
		 * Like the remove callback, it receives only a Payment and no cookie; implementers of this
		 * interface must provide all three methods, since none has a body.
		 */
		void onPaymentSetDefaultInfoAvailable(Payment payment);
	}
}
