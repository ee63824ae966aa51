package standin.shop;

/**
 * The payment step of the stand-in shop: takes the money for an order. Payment is a service that
 * is not rebuilt here; the stand-in asks the one set with {@link ShopStandIn#setPaymentService}.
 */
public interface PaymentService {

    /** Whether the amount was paid with the customer's payment method. */
    boolean pay(String user, String paymentMethodId, double amount, String orderNumber);
}
