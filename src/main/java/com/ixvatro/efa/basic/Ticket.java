/*
 * Holds one fare offer or purchased ticket: its price and currency, validity and cancellation
 * dates, route (origin, via, destination), tariff area, ticketing backends and a list of
 * TicketOptions kept sorted by order. Both constructors seed the currency and unit name from
 * AppConfig. The copy constructor duplicates the fields and rebuilds the options so that they
 * point at the new ticket. As a ShoppingCartItem it offers its name as the title, its fare as the
 * price, a currency-formatted price and a description built from zone, route and owner type.
 * equals and hashCode use the same eleven fields, so the two stay consistent in hashed
 * collections.
 */
package com.ixvatro.efa.basic;

import android.content.Context;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.ticketing.ShoppingCart;
import com.ixvatro.efa.ticketing.TicketExtension;
import com.ixvatro.efa.ticketing.TicketOption;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.List;

public class Ticket implements Serializable, ShoppingCart.ShoppingCartItem {

	private String           uid;
	Date                     validFrom;
	Date                     validTo;
	Date                     cancellableTo;
    /**
     * Starts as "EUR" and is overwritten by the no-argument constructor only when AppConfig
     * supplies a non-null code.
     */
    private String           currencyCode 			= "EUR";   
	/**
	 * Stays -1 until setFare is called; getPrice and getFormattedFare return or format whatever
	 * value is stored here.
	 */
	private float            fare                   = -1;
	private String           name                   = null;

	private String details = null;

	Date                     purchasedAt;                               // Datum des Kaufs
	private boolean          purchasable;

	private String           key                    = null;

	private String           tariffArea             = null;
	private String           touchedZones           = null;
	private String           unitName             	= null;
	private String           units    				= null;
	/**
	 * Stored and returned as the same array reference; the copy constructor shares it too.
	 */
	int[] 			         ticketingBackendIconResIds = null;
	TicketExtension 		 ticketExtension        = null;
	/**
	 * A null value means no backend was chosen; getSelectedTicketingBackend then may fall back to
	 * a single entry of ticketingBackends.
	 */
	String                   selectedTicketingBackend = null;
	String[]                 ticketingBackends        = null;
	int                      viewHierarchyLevel = 0;
	String 					 ownerType = null;
	private String           orgId = null;
	private String 			 trafficNetworkId = null;
	private String 			 secondaryTrafficNetworkId = null;
	Odv 	 origin;
	Odv 	 destination;
	String	 via;
	private String tariffInfo;

	/**
	 * Null until addTicketOption or setTicketOptions runs, so callers of getTicketOptions must
	 * handle null as well as an empty list.
	 */
	List<TicketOption> 	 ticketOptions = null;

	
    /**
     * Looks up the key "Ticket." plus the name with spaces turned into underscores, e.g. "Day
     * Pass" gives "Ticket.Day_Pass". When I18n.get returns the key itself, no translation exists
     * and the raw name is returned. A null name throws from replaceAll.
     */
    public static String getTranslatedName(String name) {
        String translatedName =  "Ticket." + name.replaceAll(" ","_");
	    String translation = I18n.get(translatedName);
	    if (translation.equals(translatedName)) {
	        return name;
	    }
	    else {
	        return translation;
	    }
    }
	
    /**
     * Same lookup with ".Child" appended, e.g. "Day Pass" gives "Ticket.Day_Pass.Child". A miss
     * falls back to the plain untranslated name, not to the adult translation.
     */
    public static String getTranslatedNameChild(String name) {
        String translatedName =  "Ticket." + name.replaceAll(" ","_") + ".Child";
        String translation = I18n.get(translatedName);
        if (translation.equals(translatedName)) {
            return name;
        }
        else {
            return translation;
        }
    }
	
	/**
	 * The currency is replaced only when the config value is non-null, so the "EUR" default
	 * survives a missing entry. The unit name is assigned even when the config holds null.
	 */
	public Ticket () {
		// Do some basic setup from configuration
		final String currencyCode = AppConfig.getInstance().Ticket_CurrencyCode;
		if (currencyCode != null) {
			setCurrencyCode(currencyCode);
		}
		setUnitName(AppConfig.getInstance().Ticket_UnitName);
	}
	
	/** 
 	 * Copy contructor
	 */
	public Ticket(Ticket t) {
	    // Dates, Odv objects, the extension and the icon array are assigned by reference, so the
	    // copy and the source share those objects; a mutated Date shows up in both.
	    uid = t.uid;
	    cancellableTo = t.cancellableTo;
	    origin = t.origin;
	    destination = t.destination;
	    via = t.via;
	    currencyCode = t.currencyCode;
	    details = t.details;
	    fare = t.fare;
	    key = t.key;
	    name = t.name;
	    viewHierarchyLevel = t.viewHierarchyLevel;
	    purchasable = t.purchasable;
	    purchasedAt = t.purchasedAt;
	    selectedTicketingBackend = t.selectedTicketingBackend;
	    tariffArea = t.tariffArea;
	    ticketExtension = t.ticketExtension;
	    ticketingBackendIconResIds = t.ticketingBackendIconResIds;
	    ownerType = t.ownerType;
	    orgId = t.orgId;
	    validFrom = t.validFrom;
	    validTo = t.validTo;
	    trafficNetworkId = t.trafficNetworkId;
	    unitName = t.unitName;
	    units = t.units;
	    // Each option is rebuilt with this ticket as its owner, and the source list is left
	    // untouched. A null list in the source stays null here.
	    if (t.ticketOptions != null) {
	        ticketOptions = new ArrayList<TicketOption>();
	        for( TicketOption oldo : t.ticketOptions) {
	            TicketOption o = new TicketOption(oldo, this);
	            ticketOptions.add(o);
	        }
	    }
	}
	
	public boolean isPurchasable() {
		return purchasable;
	}

	public void setPurchasable(boolean purchasable) {
		this.purchasable = purchasable;
	}


	public int getViewHierarchyLevel() {
		return viewHierarchyLevel;
	} 

	public void setViewHierarchyLevel(int viewHierarchyLevel) {
		this.viewHierarchyLevel = viewHierarchyLevel;
	}

	public void setDetails(String details) {
		this.details = details;
	}
	
	
	public void setKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}
	
    public final float getFare() {
        return fare;
    }

	public final void setFare(float fareAdult) {
		this.fare = fareAdult;
	}

	public final String getUnits() {
		return units;
	}

	public final void setUnits(String unitsAdult) {
		this.units = unitsAdult;
	}


	public String getTariffArea() {
		return tariffArea;
	}

	public void setTariffArea(String tariffArea) {
		this.tariffArea = tariffArea;
	}
	
	public String getTouchedZones() {
		return touchedZones;
	}

	public void setTouchedZones(String touchedZones) {
		this.touchedZones = touchedZones;
	}

	public Date getPurchasedAt() {
		return purchasedAt;
	}

	public void setPurchasedAt(Date purchasedAt) {
		this.purchasedAt = purchasedAt;
	}	

    public Date getCancellableTo() {
        return cancellableTo;
    }

    public void setCancellableTo(Date cancellableTo) {
        this.cancellableTo = cancellableTo;
    }   
    
    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }  
    
    public Date getValidTo() {
        return validTo;
    } 
    
   
    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    } 
	
	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currency) {
		this.currencyCode = currency;
	}

	public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }
    
  
    public void setTariffInfo( String tariffInfo) {
        this.tariffInfo = tariffInfo;
    }

    public String getTariffInfo() {
        return tariffInfo;
    }
	
	@Override
	public String getTitle() {
		return name;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Route, via, currency, details and options are not compared, so tickets that differ only
		// there count as equal. The exact class check means a subclass instance never equals a
		// plain Ticket.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Ticket other = (Ticket) obj;
		// Comparing bit patterns makes NaN equal to NaN and tells 0.0 from -0.0, which matches how
		// hashCode mixes the fare.
		if (Float.floatToIntBits(fare) != Float.floatToIntBits(other.fare))
			return false;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (purchasable != other.purchasable)
			return false;
		if (purchasedAt == null) {
			if (other.purchasedAt != null)
				return false;
		} else if (!purchasedAt.equals(other.purchasedAt))
			return false;
		if (getTariffArea() == null) {
			if (other.getTariffArea() != null)
				return false;
		} else if (!getTariffArea().equals(other.getTariffArea()))
			return false;
		if (uid == null) {
			if (other.uid != null)
				return false;
		} else if (!uid.equals(other.uid))
			return false;
		if (unitName == null) {
			if (other.unitName != null)
				return false;
		} else if (!unitName.equals(other.unitName))
			return false;
		if (units == null) {
			if (other.units != null)
				return false;
		} else if (!units.equals(other.units))
			return false;
		if (validFrom == null) {
			if (other.validFrom != null)
				return false;
		} else if (!validFrom.equals(other.validFrom))
			return false;
		if (validTo == null) {
			if (other.validTo != null)
				return false;
		} else if (!validTo.equals(other.validTo))
			return false;
		return true;
	}


	@Override
	public int hashCode() {
		// Mixes the same eleven fields that equals compares, in the same order, with the
		// multiplier 31. 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(fare);
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + (purchasable ? 1231 : 1237);
		result = prime * result + ((purchasedAt == null) ? 0 : purchasedAt.hashCode());
		result = prime * result + ((getTariffArea() == null) ? 0 : getTariffArea().hashCode());
		result = prime * result + ((uid == null) ? 0 : uid.hashCode());
		result = prime * result + ((unitName == null) ? 0 : unitName.hashCode());
		result = prime * result + ((units == null) ? 0 : units.hashCode());
		result = prime * result + ((validFrom == null) ? 0 : validFrom.hashCode());
		result = prime * result + ((validTo == null) ? 0 : validTo.hashCode());
		return result;
	}

	/**
	 * The ticket's own currency, falling back to "EUR", is applied to the default-locale currency
	 * format. An unknown code makes Currency.getInstance throw.
	 */
	public String getFormattedFare() {
		// The currency instance takes separators and symbol placement from the default locale.
		// Only its currency is replaced below, so the same fare can print differently on devices
		// with different locales.
		NumberFormat formatter = NumberFormat.getCurrencyInstance();    
		String currencyCode = getCurrencyCode();
		if (currencyCode == null) {
			currencyCode = "EUR";    
		}
		Currency cur = Currency.getInstance(currencyCode);
		formatter.setCurrency(cur);    
		String ticketStr = formatter.format(getFare());
		return ticketStr;		
	}

	public String getUid() {
		return uid;
	}


	public void setUid(String uid) {
		this.uid = uid;
	}

    public int[] getTicketingBackendIconResId() {
        return ticketingBackendIconResIds;
    }

    public void setTicketingBackendIconResId(int[] ticketingBackendIconResId) {
        this.ticketingBackendIconResIds = ticketingBackendIconResId;
    }

    public TicketExtension getTicketExtension() {
        return ticketExtension;
    }

    public void setTicketExtension(TicketExtension ticketExtension) {
        this.ticketExtension = ticketExtension;
    }
    
    public String getSelectedTicketingBackend() {
            // If we've not set a ticketing backend but there is only one available, it's stupid
            // not to use it.
            if (selectedTicketingBackend == null) {
                // An explicit selection always wins. With no selection and zero or several
                // backends, the result is null.
                if (ticketingBackends != null) {
                    if (ticketingBackends.length == 1) {
                        return ticketingBackends[0];
                    }                   
                }
            }
            return selectedTicketingBackend;
    }

    public void setSelectedTicketingBackend(String selectedTicketingBackend) {
        this.selectedTicketingBackend = selectedTicketingBackend;
    }
    
    public String[] getTicketingBackends() {
        return ticketingBackends;
    }

    public void setTicketingBackends(String[] ticketingBackends) {
        this.ticketingBackends = ticketingBackends;
    }

    public String getVia() {
        return via;
    }

    public void setVia(String via) {
        this.via = via;
    }

    public Odv getOrigin() {
        return origin;
    }

    public void setOrigin(Odv origin) {
        this.origin = origin;
    }

    public Odv getDestination() {
        return destination;
    }

    public void setDestination(Odv destination) {
        this.destination = destination;
    }

    /**
     * Sets the option's back-reference before storing it, creates the list on first use and
     * re-sorts after every add. Collections.sort is stable, so options with equal order keep their
     * insertion order.
     */
    public void addTicketOption (TicketOption tickettOption) {
        tickettOption.ticket = this; 
        if (ticketOptions == null) {
            ticketOptions = new ArrayList<TicketOption>();
        }
        ticketOptions.add(tickettOption);
        // Keep the options sorted by their order
        Collections.sort(ticketOptions, new Comparator<TicketOption>() {
           @Override
        public int compare(TicketOption lhs, TicketOption rhs) {
               // A null order on the left-hand option throws a NullPointerException here.
               return lhs.getOrder().compareTo(rhs.getOrder());
           }
        });
    }

    public List<TicketOption> getTicketOptions() {
        return ticketOptions;
    }

    /**
     * The list is stored as given, without sorting it or setting the options' ticket references,
     * so the caller must provide both.
     */
    public void setTicketOptions(List<TicketOption> ticketOptions) {
        this.ticketOptions = ticketOptions;
    }

    public String getOwnerType() {
        return ownerType;
    }

    public void setOwnerType(String ownerType) {
        this.ownerType = ownerType;
    }

    public String getDetails() {
        return details;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    /**
     * Empties the existing list but keeps it non-null. A ticket that never had options keeps a
     * null list.
     */
    public void clearTicketOptions() {
        if (ticketOptions != null) {
            ticketOptions.clear();
        }     
    }

    public String getTrafficNetworkId() {
        return trafficNetworkId;
    }

    public void setTrafficNetworkId(String newtrafficNetworkId) {
        this.trafficNetworkId = newtrafficNetworkId;
    }

    public String getSecondaryTrafficNetworkId() {
        return secondaryTrafficNetworkId;
    }

    public void setSecondaryTrafficNetworkId(String secondaryTrafficNetworkId) {
        this.secondaryTrafficNetworkId = secondaryTrafficNetworkId;
    }

    /**
     * Returns the first option in sorted order whose type equals optionType. Returns null when
     * nothing matches or when the list is null. An option with a null type throws on this
     * comparison.
     */
    public TicketOption findTicketOptionByType(String optionType) {
        TicketOption retVal = null;
        if (ticketOptions != null) { 
            for (TicketOption t : ticketOptions) {
                if (t.type.equals(optionType)) {
                    retVal = t;                  
                    break;
                }
            }  
        }
        return retVal;     
    }

    @Override
	public String toString() {
		// Options are rendered through their own toString, and the label "purchdhasedAt" appears
		// in the output as written.
		return "Ticket [uid=" + uid + ", currencyCode=" + currencyCode + ", fare=" + fare + ", name=" + name
				+ ", tariffArea=" + tariffArea + ",  purchdhasedAt=" + purchasedAt + " validFrom="
				+ validFrom + ", origin=" + origin + ", destination=" + destination + ", via=" + via
				+ ", ticketOptions=" + ticketOptions + "]";
	}

	@Override
	public String getFormattedPrice() {
		return getFormattedFare();
	}

    @Override
    public float getPrice() {
        return fare;
    }

    @Override
    public String getDescription(Context rc) {
		// Without a Context the localized zone label becomes empty, but the tariff area is still
		// printed after a leading space. Each part is appended only when its field is non-null.
		// For example, area "3", origin "A", destination "B" and owner "Adult" give "<zone> 3, A →
		// B, Adult".
		String zone = (rc==null) ? "" : rc.getString(R.string.zone);
        String retVal = (tariffArea != null) ? (zone + " " + tariffArea + ", " ) : "";
        retVal += (origin != null) ? origin.getFullName() : "";
        // Add via
        retVal += (via != null) ? (" → " + via) : "";
        retVal += (destination != null) ? (" → " + destination.getFullName()) : "";
        retVal += (ownerType != null) ? (", " + ownerType) : "";
        // Collapse an arrow standing between two commas and double commas into a single comma
        retVal = retVal.replaceAll(", +→ +,",","); 
        retVal = retVal.replace(",,",",");
        return retVal;
    }
}
