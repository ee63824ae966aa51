/*
 * Holds the result of a purchase: five separate error lists (product, account, customer consent,
 * payment, general), the resulting order, account field blocks, browser data and a
 * transaction-repeated flag. Each error list has a has* check and a get* accessor, both routed
 * through ListUtils, while the order and browser map are returned as stored. No method combines
 * the error checks, so each list has to be tested separately.
 */
package de.rendavia.ticketkauf.productpurchase;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.ticketkauf.productprice.ValidationError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProductPurchaseResponse {
    private List<ValidationError> product_errors;
    private List<ValidationError> account_errors;
    private List<ValidationError> customer_consent_errors;
    private List<ValidationError> payment_errors;
    private List<ValidationError> errors;
    private Order order;
    private List<BaseLayoutBlock> account_fields;
    private HashMap<String, String> browser;
    private boolean transaction_repeated;

    public boolean hasProductErrors() {
        return ! ListUtils.isListEmpty(product_errors);
    }

    public ArrayList<ValidationError> getProductErrors () {
        return ListUtils.getValidationErrorListAsArrayList(product_errors);
    }

    public boolean hasAccountErrors() {
        return ! ListUtils.isListEmpty(account_errors);
    }

    public ArrayList<ValidationError> getAccountErrors () {
        return ListUtils.getValidationErrorListAsArrayList(account_errors);
    }

    /**
     * Unlike the error lists, account fields have no has* check here; null and empty handling is
     * left to ListUtils.
     */
    public ArrayList<BaseLayoutBlock> getAccountFields() {
        return ListUtils.getBaseLayoutBlockListAsArrayList(account_fields);
    }

    public boolean hasCustomerConsentErrors () {
        return ! ListUtils.isListEmpty(customer_consent_errors);
    }

    public ArrayList<ValidationError> getCustomerConsentErrors() {
        return ListUtils.getValidationErrorListAsArrayList(customer_consent_errors);
    }

    public boolean hasPaymentErrors () {
        return ! ListUtils.isListEmpty(payment_errors);
    }

    public ArrayList<ValidationError> getPaymentErrors() {
        return ListUtils.getValidationErrorListAsArrayList(payment_errors);
    }

    public boolean hasGeneralErrors () {
        return ! ListUtils.isListEmpty(errors);
    }

    public ArrayList<ValidationError> getGeneralErrors() {
        return ListUtils.getValidationErrorListAsArrayList(errors);
    }

    public Order getOrder () {
        return order;
    }

    /**
     * A browser request is signalled only when the map is non-null and holds at least one entry.
     */
    public boolean requiresBrowserRequest() {
        return (browser != null && browser.size() > 0);
    }

    /**
     * Returns the stored map itself, which may be null when requiresBrowserRequest is false.
     */
    public HashMap<String, String> getBrowserData() {
        return browser;
    }

    public boolean isTransactionRepeated() {
        return transaction_repeated;
    }
}
