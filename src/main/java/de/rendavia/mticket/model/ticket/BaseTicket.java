/*
 * Ticket model that holds display data and a validity window, and works out which time phase the
 * ticket is in. Every phase check compares against the server-side clock from
 * ServiceUtils.getCurrentTimestamp. The "local" variants subtract ServiceUtils.getServerTimeOffset
 * to turn server instants into device time. getTimerTimestamp tries the phases in a fixed order:
 * warn, future, valid, then the fallback. For the matching phase it returns the instant at which
 * that phase changes.
 */
package de.rendavia.mticket.model.ticket;

import android.content.Context;

import com.google.gson.JsonObject;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.model.BaseModel;

public class BaseTicket extends BaseModel
{

    private String title;
    private String description;
    private String vu_name;
    private String vu_role;
    private String distribution_method;
    /**
     * Unboxed in getServerWarnTimeEnd, so a null here throws NullPointerException there;
     * validity_begin and validity_end are unboxed the same way in the validity methods.
     */
    private Long purchase_datetime;

    private Long validity_begin;
    private Long validity_end;

    private String valid_datetime_string;

    private String aztec_content;

    private BaseTicketTemplate template;

    /**
     * Stays "-1" until setPurchaseId assigns another value.
     */
    private String purchase_id = "-1";

	private JsonObject parameters;

    private boolean loading = false;
    private boolean hasTemplate = false;

    public BaseTicket() {
    }

    public String getPurchaseId()
    {
        return purchase_id;
    }

    public void setPurchaseId(String id)
    {
        this.purchase_id = id;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getVUName()
    {
        return vu_name;
    }

    public void setVUName(String vu_name)
    {
        this.vu_name = vu_name;
    }

    public String getVURole()
    {
        return vu_role;
    }

    public void setVURole(String vu_role)
    {
        this.vu_role = vu_role;
    }

    public Long getValidityBegin()
    {
        return validity_begin;
    }

    public void setValidityBegin(Long validity_begin)
    {
        this.validity_begin = validity_begin;
    }

    public Long getValidityEnd()
    {
        return validity_end;
    }

    public void setValidityEnd(Long validity_end)
    {
        this.validity_end = validity_end;
    }

    public String getValidDatetimeString()
    {
        return valid_datetime_string;
    }

    public void setValidDatetimeString(String valid_datetime_string)
    {
        this.valid_datetime_string = valid_datetime_string;
    }

    public void setHasTemplate(boolean hasTemplate)
    {
        this.hasTemplate = hasTemplate;
    }

    public String getDistributionMethod()
    {
        return distribution_method;
    }

    public void setDistributionMethod(String distribution_method)
    {
        this.distribution_method = distribution_method;
    }

    /**
     * The literal comes first in the equals call, so a null distribution method gives false
     * instead of an exception.
     */
    public boolean isPrintTicket() {
        return "print".equals(distribution_method);
    }

    public Long getPurchaseDatetime()
    {
        return purchase_datetime;
    }

    public void setPurchaseDatetime(Long purchase_datetime)
    {
        this.purchase_datetime = purchase_datetime;
    }

    public boolean isLoading()
    {
        return loading;
    }

    public void setLoading(boolean loading)
    {
        this.loading = loading;
    }

    public boolean hasTemplate()
    {
        return hasTemplate;
    }

    /**
     * The checks run in order, so the warn phase wins even when the ticket is also current or
     * future. Example: warntime 120 and a purchase at 1,000,000 ms put the warn end at 1,120,000.
     * At server time 1,050,000 this returns the local warn end, whatever the validity window is.
     * The valid branch returns a server-side end, while the warn and future branches return local
     * times.
     */
    public long getTimerTimestamp(Context c, int warntime) {
        long result;
        if (isWarn(c, warntime))
        {
            LogCat.v(this.getClass().getSimpleName(), "getTimerTimestamp WARN");
            result = getLocalWarnTimeEnd(warntime, c);
        }
        else if (isFuture(c))
        {
            LogCat.v(this.getClass().getSimpleName(), "getTimerTimestamp FUTURE");
            result = getLocalValidityTimeBegin(c);
        }
        else if (isCurrent(c))
        {
            LogCat.v(this.getClass().getSimpleName(), "getTimerTimestamp VALID");
            result = getServerValidityTimeEnd(c);
        }
        else
        {
            LogCat.v(this.getClass().getSimpleName(), "getTimerTimestamp INVALID");
            // Reached when the ticket is neither in warn, nor in the future, nor current, which
            // means it has expired.
            result = Long.MAX_VALUE;
        }
        return result;
    }

    public long getServerWarnTimeEnd(int warntime)
    {
        // warntime is in seconds and is turned into milliseconds. The product is worked out in int
        // before it is added to the long, so warntime must stay at or below 2,147,483 to fit.
        return purchase_datetime + (warntime * 1000);
    }

    public long getLocalWarnTimeEnd(int warntime, Context c)
    {
        long diff = ServiceUtils.getServerTimeOffset(c);
        // Moves the server instant to device time. With an offset of 5,000, a server warn end of
        // 1,120,000 becomes 1,115,000 locally.
        return getServerWarnTimeEnd(warntime) - diff;
    }

    public long getServerValidityTimeEnd(Context c) {
        // The end is pushed later by the current delay duration. Example: validity_end 2,000,000
        // with a delay of 60,000 gives 2,060,000; a delay of 0 leaves the end unchanged.
        long diff = ServiceUtils.getCurrentTicketDelayDuration(c);
        return validity_end + diff;
    }

    public long getLocalValidityTimeEnd(Context c)
    {
        long diff = ServiceUtils.getServerTimeOffset(c);
        return getServerValidityTimeEnd(c) - diff;
    }

    public long getServerValidityTimeBegin()
    {
        return validity_begin;
    }

    public long getLocalValidityTimeBegin(Context c)
    {
        long diff = ServiceUtils.getServerTimeOffset(c);
        return getServerValidityTimeBegin() - diff;
    }

    public boolean isExpired(Context c)
    {
        long time = ServiceUtils.getCurrentTimestamp(c);
        // Uses strict less-than, so a ticket whose end equals the current time is not yet expired.
        return (getServerValidityTimeEnd(c) < time);
    }

    public boolean isCurrent(Context c)
    {
        long time = ServiceUtils.getCurrentTimestamp(c);
        // Both bounds are inclusive, and the end includes the delay from getServerValidityTimeEnd.
        return (getServerValidityTimeBegin() <= time && getServerValidityTimeEnd(c) >= time);
    }

    public boolean isWarn(Context c, int warntime)
    {
        long time = ServiceUtils.getCurrentTimestamp(c);
        // Has no lower bound, so it is also true for any time before the purchase instant.
        return (getServerWarnTimeEnd(warntime) > time);
    }

    public boolean isFuture(Context c)
    {
        long time = ServiceUtils.getCurrentTimestamp(c);
        // Strict greater-than, so at exactly the begin instant isCurrent holds instead.
        return (getServerValidityTimeBegin() > time);
    }

    public BaseTicketTemplate getTemplate()
    {
        return template;
    }

    public void setTemplate(BaseTicketTemplate template)
    {
        this.template = template;
    }

	public String getAztecContent() {
		return aztec_content;
	}

    public void setAztecContent(String aztec_content) {
        this.aztec_content = aztec_content;
    }

	public JsonObject getParameters() {
		return parameters;
	}

	public void setParameters(JsonObject parameters) {
		this.parameters = parameters;
	}

}
