package de.rendavia.mticket.buyticket.payment;

import de.rendavia.ticketkauf.productprice.Payment;

import java.util.ArrayList;

/**
 * This class represents one paymentCategorie
 */
public class PaymentCategorie {
    private String name = "";
    private ArrayList<Payment> mPayments = new ArrayList<Payment>();

    public PaymentCategorie() {
    }

    /**
     * Constructor for a new PaymentCategorie
     *
     * @param categorie_name the unique name of the categorie
     */
    public PaymentCategorie(String categorie_name) {
        setCategorieName(categorie_name);
    }

    /**
     * Set the categorie name
     *
     * @param categorie_name name of the categorie
     */
    public void setCategorieName(String categorie_name) {
        if (name != null) {
            name = categorie_name;
        }
    }

    /**
     * Return the name of the categorie
     *
     * @return the name of the categorie
     */
    public String getCategorieName() {
        return name;
    }

    /**
     * Return the payment at the position
     *
     * @param position
     * @return null at wrong position or the payment at the given position
     */
    public Payment getPayment(int position) {
        Payment payment = null;
        // Out-of-range positions, including negative ones, return null instead of throwing.
        if (position >= 0 && position < mPayments.size()) {
            payment = mPayments.get(position);
        }

        return payment;
    }

    /**
     * Return a List of all payments
     *
     * @return an array of all payments
     */
    public ArrayList<Payment> getPayments() {
        // Returns the backing list itself, so changes made through it change this category.
        return mPayments;
    }

    /**
     * Add a payment to the list
     *
     * @param payment new payment
     */
    public void addPayment(Payment payment) {
        // Null payments are ignored.
        if (payment != null) {
            mPayments.add(payment);
        }
    }

    /**
     * Removes a payment from the categorie
     *
     * @param payment the paymentmethod which has to be removed
     * @return True when operation was successful, False when not.
     */
    public boolean removePayment(Payment payment) {
        // Payments are compared by id, so the argument and every stored payment need a non-null
        // id.
        boolean successful = false;
        for (int i = 0; i < mPayments.size(); i++) {
            Payment p = mPayments.get(i);
            if (p.getId().equals(payment.getId())) {
                mPayments.remove(i);
                i--;
                successful = true;
            }
        }
        return successful;
    }

    /**
     * Marks the payment with the same id as default and all others as not default
     *
     * @param payment
     */
    public void setPaymentAsDefault(Payment payment) {
        // Every payment with the argument's id becomes default and every other is cleared; if none
        // matches, the category ends with no default.
        for (Payment p : mPayments) {
            if (p.getId().equals(payment.getId())) {
                p.setDefault(true);
            } else {
                p.setDefault(false);
            }
        }
    }

    /**
     * Return the size of this categorie
     *
     * @return the size of payments in this categorie
     */
    public int size() {
        return mPayments.size();
    }
}
