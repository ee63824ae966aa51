/*
 * Product-list manifest data: IDs of updated and of all products, lists of semesters keyed by an
 * integer, holiday values, an anonymous type string, and two settings with defaults. It holds no
 * logic of its own; each accessor only reads or replaces a field. The setters keep the list or map
 * reference they receive and the getters hand that same reference back, so changes made through
 * either side show up here.
 */
package de.rendavia.mticket.model.productlist;

import de.rendavia.mticket.model.BaseModel;

import java.util.HashMap;
import java.util.List;

public class BaseManifest extends BaseModel
{

    private List<Integer> products_updated;
    private List<Integer> products_all;
    /**
     * Keys are integers and each maps to its own list of semesters; nothing here checks or orders
     * the keys.
     */
    private HashMap<Integer, List<BaseSemester>> semester;
    /**
     * Boxed longs, so any element may be null.
     */
    private List<Long> holidays;
    private String anonymous_type;

    /**
     * Stays false until setDefaultPaymentMethodSettable assigns another value.
     */
    private boolean default_payment_method_settable = false;
    /**
     * A duration in seconds; it stays 0 until a setter assigns another value.
     */
    private int keep_invalid_tickets_in_seconds = 0;

    public List<Integer> getProductsUpdated()
    {
        return products_updated;
    }

    public void setProductsUpdated(List<Integer> updated)
    {
        this.products_updated = updated;
    }

    public List<Integer> getAllProducts()
    {
        return products_all;
    }

    public void setAllProducts(List<Integer> all)
    {
        this.products_all = all;
    }

    public HashMap<Integer, List<BaseSemester>> getSemester()
    {
        return semester;
    }

    public void setSemester(HashMap<Integer, List<BaseSemester>> semester)
    {
        this.semester = semester;
    }

    public List<Long> getHolidays()
    {
        return holidays;
    }

    public void setHolidays(List<Long> holidays)
    {
        this.holidays = holidays;
    }

    public String getAnonymousType()
    {
        return anonymous_type;
    }

    public void setAnonymousType(String anonymous_type)
    {
        this.anonymous_type = anonymous_type;
    }

	public boolean isDefaultPaymentMethodSettable() {
		return default_payment_method_settable;
	}

	public void setDefaultPaymentMethodSettable(
			boolean default_payment_method_settable) {
		this.default_payment_method_settable = default_payment_method_settable;
	}

	public int getKeepInvalidTicketsInSeconds() {
		return keep_invalid_tickets_in_seconds;
	}

	public void setKeepInvalidTicketsInSeconds(int keep_invalid_tickets_in_seconds) {
		this.keep_invalid_tickets_in_seconds = keep_invalid_tickets_in_seconds;
	}
}
