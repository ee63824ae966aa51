/*
 * Exposes two strings: the value and the value to validate.
 */
package de.rendavia.mticket.model.product;

public interface ViewTypeInterface {

    String getValue();

    String getValueToValidate();
}
