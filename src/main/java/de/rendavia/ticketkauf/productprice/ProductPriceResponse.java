/*
 * Holds the result of a price query: price, tariff text, transaction key, validation and account
 * errors, offered payment methods, and customer consent and account field blocks. The has* methods
 * test these lists through ListUtils, and the get* methods return them as ArrayLists built by
 * ListUtils. setAccountErrorsCorrected and setCustomerConsentAgreed clear their lists in place, so
 * later checks on those lists see them empty. That in turn can change the answer of hasErrors and
 * requiresCustomerConsent.
 */
package de.rendavia.ticketkauf.productprice;

import de.rendavia.mticket.common.FormatUtils;
import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.model.product.BaseLayoutBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProductPriceResponse {
    private double price;
    private String tariff_text;
    private String transaction_key;

    private List<ValidationError> errors;
    private List<ValidationError> account_errors;
    private List<Payment> payment_methods;
    private List<BaseLayoutBlock> customer_consent;
    private List<BaseLayoutBlock> account_fields;

    public ProductPriceResponse() {
    }

    /**
     * All three checks run. The result is true if there are validation errors, account errors, or
     * no payment methods at all. For example, empty errors, empty account_errors and a null
     * payment_methods still give true.
     */
    public boolean hasErrors() {
        boolean result = false;

        if (hasValidationErrors())  result = true;
        if (hasAccountErrors())     result = true;
        if (! hasPaymentMethods())  result = true;

        return result;
    }

    public boolean hasValidationErrors () {
        return ! ListUtils.isListEmpty(errors);
    }

    public ArrayList<ValidationError> getValidationErrors() {
        return ListUtils.getValidationErrorListAsArrayList(errors);
    }

    /**
     * Builds a new list holding only the errors whose request block is "personalization". A null
     * errors list yields an empty list, and calling equals on the literal also copes with a null
     * request block.
     */
    public ArrayList<ValidationError> getPersonalizationErrors() {
        ArrayList<ValidationError> personalizationErrors = new ArrayList<>();

        for (ValidationError validationError: errors != null ? errors : new ArrayList<ValidationError>()) {
            if ("personalization".equals(validationError.getRequestBlock())) {
                personalizationErrors.add(validationError);
            }
        }

        return personalizationErrors;
    }

    public boolean hasAccountErrors() {
        return ! ListUtils.isListEmpty(account_errors);
    }

    public ArrayList<ValidationError> getAccountErrors() {
        return ListUtils.getValidationErrorListAsArrayList(account_errors);
    }

    /**
     * Clears the list in place rather than replacing it; a null list stays null.
     */
    public void setAccountErrorsCorrected() {
        if (account_errors != null) {
            account_errors.clear();
        }
    }

    public boolean hasAccountFields() {
        return ! ListUtils.isLayoutBlockListEmpty(account_fields);
    }

    public ArrayList<BaseLayoutBlock> getAccountFields() {
        return ListUtils.getBaseLayoutBlockListAsArrayList(account_fields);
    }

    public boolean requiresCustomerConsent() {
        return ! ListUtils.isLayoutBlockListEmpty(customer_consent);
    }

    public ArrayList<BaseLayoutBlock> getCustomerConsentData() {
        return ListUtils.getBaseLayoutBlockListAsArrayList(customer_consent);
    }

    /**
     * Clears the consent blocks in place, after which requiresCustomerConsent works on an empty
     * list. A null list is left as is.
     */
    public void setCustomerConsentAgreed() {
        if (customer_consent != null) {
            customer_consent.clear();
        }
    }

    public double getPrice () {
        return price;
    }

    /**
     * Formatting of the double price is left to FormatUtils with the given locale.
     */
    public String getPriceAsString(Locale locale) {
        return FormatUtils.formatPrice(getPrice(), locale);
    }

    public String getTariffText() {
        return tariff_text;
    }

    public boolean hasPaymentMethods () {
        return ! ListUtils.isListEmpty(payment_methods);
    }

    public ArrayList<Payment> getPaymentMethods () {
        return ListUtils.getPaymentListAsArrayList(payment_methods);
    }

    /**
     * True only when getDefaultPaymentMethod finds a payment whose default flag is set.
     */
    public boolean hasDefaultPaymentMethod() {
        return getDefaultPaymentMethod() != null;
    }

    /**
     * The first flagged payment wins and the loop stops there. For [A(false), B(true), C(true)]
     * the result is B. A null list, or one with no flagged payment, gives null.
     */
    public Payment getDefaultPaymentMethod() {
        Payment result = null;
        for (Payment payment: payment_methods != null ? payment_methods : new ArrayList<Payment>()) {
            if (payment.isDefault()) {
                result = payment;
                break;
            }
        }

        return result;
    }

    public String getTransactionKey() {
        return transaction_key;
    }
}
