/*
 * Sorts payments into categories by whether they are stored, using two category names from string
 * resources. All changes go to mCategories, and each public mutator returns that same list so
 * callers can pass it to the list adapter. In standalone mode, payments that are neither storable
 * standalone nor stored are skipped. A category is created with its first payment and removed when
 * its last payment is removed.
 */
package de.rendavia.mticket.buyticket.payment;

import android.content.Context;

import de.rendavia.ticketkauf.productprice.Payment;
import de.rentero.mobile.android.mvv.R;

import java.util.ArrayList;

public class PaymentCategorieCreator {
    /**
     * Defaults to false, which accepts every non-null payment; changing it later does not
     * re-filter payments already added.
     */
    boolean mCalledStandalone = false;
    Context mContext;
    ArrayList<PaymentCategorie> mCategories;

    public PaymentCategorieCreator(Context context) {
        mContext = context;
        mCategories = new ArrayList<PaymentCategorie>();
    }

    public void setCalledStandalone(boolean called_standalone) {
        mCalledStandalone = called_standalone;
    }

    public void clearCategories() {
        mCategories.clear();
    }

    public boolean isEmpty() {
        return (mCategories == null || mCategories.size() == 0);
    }

    public ArrayList<PaymentCategorie> getPaymentCategories() {
        return mCategories;
    }

    public ArrayList<PaymentCategorie> addPayment(Payment payment) {
        addPaymentToCategorie(payment);
        return mCategories;
    }

    public ArrayList<PaymentCategorie> addPayments(ArrayList<Payment> payments) {
        if (payments != null && payments.size() > 0) {
            if (payments != null && payments.size() > 0) {
                for (Payment payment : payments) {
                    addPaymentToCategorie(payment);
                }
            }
        }
        return mCategories;
    }

    /**
     * Replaces all content, e.g. with one stored and one unstored payment the result is two
     * categories, each holding one payment.
     */
    public ArrayList<PaymentCategorie> setPayments(ArrayList<Payment> payments) {
        clearCategories();
        return addPayments(payments);
    }

    private boolean isPaymentAddable(Payment payment) {
        // Example: standalone mode with a payment that is not stored and not storable standalone
        // gives false, and the payment is skipped.
        return !mCalledStandalone || payment.isStorableStandalone() || payment.isStored();
    }

    private void addPaymentToCategorie(Payment payment) {
        if (payment != null && isPaymentAddable(payment)) {
            String cat_name = getCategorieName(payment);
            for (PaymentCategorie paycat : mCategories) {
                // Categories are matched by their resource name, so each name appears at most
                // once, and the first payment added decides which category comes first.
                if (paycat.getCategorieName().equals(cat_name)) {
                    paycat.addPayment(payment);
                    return;
                }
            }
            PaymentCategorie new_categorie = new PaymentCategorie(cat_name);
            new_categorie.addPayment(payment);
            mCategories.add(new_categorie);
        }
    }

    private String getCategorieName(Payment payment) {
        String categorie;
        if (payment.isStored()) {
            categorie = mContext.getString(R.string.stored_payments);
        } else {
            categorie = mContext.getString(R.string.possible_payments);
        }
        return categorie;
    }

    /**
     * Stops at the first category that removed a payment with a matching id, and drops that
     * category if it is now empty.
     */
    public ArrayList<PaymentCategorie> remove(Payment payment) {
        for (int i = 0; i < mCategories.size(); i++) {
            PaymentCategorie paycat = mCategories.get(i);
            if (paycat.removePayment(payment)) {
                if (paycat.size() == 0) {
                    mCategories.remove(i);
                }
                break;
            }
        }

        return mCategories;
    }

    public ArrayList<PaymentCategorie> setDefault(Payment payment) {
        // Every category is updated, so across all categories only payments with the given id stay
        // marked as default.
        for (PaymentCategorie paycat : mCategories) {
            paycat.setPaymentAsDefault(payment);
        }

        return mCategories;
    }
}
