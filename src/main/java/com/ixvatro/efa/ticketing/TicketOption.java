/*
 * Models one field of a ticket form, such as zone, origin, destination, via route, user type or a
 * validity date, and writes the user's choice into a shared Ticket. An initAs method fixes the
 * field type and its title resource, falling back to a default string when given a negative id.
 * dataSelected then maps the picked value into selectedData and, for most types, into the Ticket,
 * while getVisualLine turns selectedData back into display text. getOrder sorts fields by their
 * position in the fixed order list.
 */
package com.ixvatro.efa.ticketing;

import android.content.Context;
import android.text.format.DateFormat;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Ticket;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TicketOption {

	public final static String TYPE_ZONE = "zone";
	public final static String TYPE_USER = "user";
	public final static String TYPE_ORIGIN = "origin";
	public final static String TYPE_DESTINATION = "destination";
	public final static String TYPE_VALID_DATE_FROM = "validDateFrom";
	public final static String TYPE_VALID_DATE_TO = "validDateTo";
	public final static String TYPE_TIME = "time";
	public final static String TYPE_VIA = "via";
	public String type;
	public int titleResId;
	public String value;
	/**
	 * Holds a String, an Odv or a Date depending on type; null means nothing chosen yet, which
	 * isValid reports.
	 */
	public Object selectedData;
	public Map<String, String> data;
	public Ticket ticket = null;
	/**
	 * Choices for a via field; dataSelected looks up the chosen title here.
	 */
	public List<TicketOptionViaRoute> routeTitles = null;
	/**
	 * Candidates for origin or destination when complexSearchEnabled is set; dataSelected picks
	 * from it by index.
	 */
	public List<Odv> odvs;
	public List<String> order = Arrays.asList(TYPE_ZONE, TYPE_ORIGIN,
			TYPE_DESTINATION, TYPE_VIA, TYPE_USER, TYPE_VALID_DATE_FROM,
			TYPE_VALID_DATE_TO);
	public boolean complexSearchEnabled = false;

	public TicketOption(Ticket ticket, String value) {
		this.ticket = ticket;
		this.value = value;
	}

	/**
	 * Copies the option onto another ticket; route and odv lists are new lists holding the same
	 * elements, while selectedData is shared and data is not copied.
	 */
	public TicketOption(TicketOption to, Ticket ticket) {
		this.type = to.type;
		this.titleResId = to.titleResId;
		this.value = to.value;
		this.ticket = ticket;
		this.complexSearchEnabled = to.complexSearchEnabled;
		this.selectedData = to.selectedData;
		if (to.routeTitles != null) {
			this.routeTitles = new ArrayList<TicketOption.TicketOptionViaRoute>(
					to.routeTitles);
		}
		if (to.odvs != null) {
			this.odvs = new ArrayList<Odv>(to.odvs);
		}
	}

	public void addOdv(Odv odv) {
		if (odvs == null) {
			odvs = new ArrayList<Odv>();
		}
		odvs.add(odv);
	}

	public void addRoute(String title, String via) {
		if (routeTitles == null) {
			routeTitles = new ArrayList<TicketOption.TicketOptionViaRoute>();
		}
		routeTitles.add(new TicketOptionViaRoute(title, via));
	}

	/**
	 * type must be set by an initAs method first. Zone, origin, destination, user and the
	 * month-year date update the ticket; via and other types only change selectedData.
	 */
	public void dataSelected(String data, int dataId) {
		if (type.equals(TYPE_ZONE)) {
			ticket.setTariffArea(data);
			selectedData = data;
		} else if (type.equals(TYPE_ORIGIN)
				|| type.equals(TYPE_DESTINATION)) {
			Odv odv = new Odv();
			if (complexSearchEnabled) {
				// dataId indexes odvs, so it must lie within the candidates added through addOdv.
				odv = odvs.get(dataId);
			} else {
				// Without complex search the typed text becomes a place name with an empty stop
				// name.
				odv.setName("");
				odv.setPlaceName(data);
			}
			selectedData = odv;
			if (type.equals(TYPE_ORIGIN)) {
				ticket.setOrigin(odv);
			} else {
				ticket.setDestination(odv);
			}
		} else if (type.equals(TYPE_VIA)) {
			// Requires addRoute to have been called; if no title matches, selectedData is left
			// unchanged.
			for (TicketOptionViaRoute route : routeTitles) {
				if (route.title.equals(data)) {
					selectedData = route.via;
					return;
				}
			}
		} else if (type.equals(TYPE_USER)) {
			ticket.setOwnerType(data);
			selectedData = data;
		} else if (type.equals(TYPE_VALID_DATE_FROM)
				&& value.equals("fieldDateYearMonthDay")) {
			// Parses a month name and year; on failure date stays null, so the ticket gets a null
			// start date while selectedData still holds the text.
			SimpleDateFormat sdf = new SimpleDateFormat("MMMMM yyyy");
			Date date = null;
			try {
				date = sdf.parse(data);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			selectedData = data;
			ticket.setValidFrom(date);
		} else {
			selectedData = data;
		}
	}

	/**
	 * Gives the index in order, e.g. zone is 0 and via is 3; TYPE_TIME is not listed and yields
	 * -1.
	 */
	public Integer getOrder() {
		return order.indexOf(type);
	}

	public String getVisualLine(Context context) {
		String res;
		if (selectedData == null) {
			res = context.getString(R.string.select);
		} else if (selectedData instanceof Odv) {
			Odv odv = (Odv) selectedData;
			res = odv.getFullName();
		} else if (selectedData instanceof String) {
			res = (String)selectedData;
		} else if (selectedData instanceof Date) {
			Calendar cal = Calendar.getInstance();
			cal.setTime((Date) selectedData);
			if (type.equals(TYPE_TIME))
				res = DateFormat
						.getTimeFormat(context).format(cal.getTime());
			else
				res = DateFormat
						.getDateFormat(context).format(cal.getTime());
		} else {
			res = "";
		}
		return res;
	}

	public TicketOption initAsDestination(int titleId) {
		// Every initAs method treats 0 and above as a valid resource id and anything below as a
		// request for the default title.
		type = TicketOption.TYPE_DESTINATION;
		if (titleId > -1)
			this.titleResId = titleId;
		else
			this.titleResId = R.string.to;
		return this;
	}

	public TicketOption initAsOrigin(int titleId) {
		type = TicketOption.TYPE_ORIGIN;
		if (titleId > -1)
			this.titleResId = titleId;
		else
			this.titleResId = R.string.from;
		return this;
	}

	public TicketOption initAsUser(int titleId) {
		type = TicketOption.TYPE_USER;
		if (titleId > -1)
			this.titleResId = titleId;
		else
			this.titleResId = R.string.user;
		return this;
	}

	public TicketOption initAsValidDateFrom(int titleId) {
		type = TicketOption.TYPE_VALID_DATE_FROM;
		if (titleId > -1)
			this.titleResId = titleId;
		else
			this.titleResId = R.string.date;
		return this;
	}

	public TicketOption initAsValidTimeFrom(int titleId) {
		type = TicketOption.TYPE_TIME;
		if (titleId > -1)
			this.titleResId = titleId;
		else
			this.titleResId = R.string.date;
		return this;
	}

	public TicketOption initAsValidTimeTo(int titleId) {
		// Sets the valid-date-to type despite the time-to name.
		type = TicketOption.TYPE_VALID_DATE_TO;
		if (titleId > -1)
			this.titleResId = titleId;
		else
			this.titleResId = R.string.date;
		return this;
	}

	public TicketOption initAsVia(int titleId) {
		type = TicketOption.TYPE_VIA;
		if (titleId > -1)
			this.titleResId = titleId;
		else
			this.titleResId = R.string.via;
		return this;
	}

	public TicketOption initAsZone(int titleId) {
		type = TicketOption.TYPE_ZONE;
		if (titleId > -1)
			this.titleResId = titleId;
		else
			this.titleResId = R.string.zone;
		return this;
	}

	public boolean isValid() {
		return selectedData != null;
	}

	public void reset() {
		selectedData = null;
	}

	public void setGenericData(Map<String, String> data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "TicketOption [type=" + type + ", value=" + value
				+ ", selectedData=" + selectedData + ", complexSearchEnabled="
				+ complexSearchEnabled + "]";
	}

	public class TicketOptionViaRoute {
		public String title;
		public String via;
		public TicketOptionViaRoute(String title, String via) {
			this.title = title;
			this.via = via;
		}
	}

}
