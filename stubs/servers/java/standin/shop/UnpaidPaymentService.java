package standin.shop;

/**
 * The stand-in shop's payment service: no payment goes through, so every purchase ends in its
 * payment error.
 */
public final class UnpaidPaymentService implements PaymentService {

    @Override
    public boolean pay(String user, String paymentMethodId, double amount, String orderNumber) {
        return false;
    }
}
