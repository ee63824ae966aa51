package com.ixvatro.efa.http.point;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.Odv;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * Reads the points of a stop finder or coord answer: each <p> with name <n>, place <pc>, type
 * <ty>, <id>, coordinates <r><c>x,y</c></r>, match quality <q> and attributes
 * <attrs><attr><n/><v/></attr></attrs>. Each point is added to the list and handed at once to the
 * progress listener (source: this handler) and to the listener (source: the request).
 */
public class StopFinderResponseHandler extends DefaultHandler {

	private final ArrayList<Odv> matches;
	private final HttpRequest request;
	private final LiveUpdateListener progress;
	private LiveUpdateListener listener = null;
	private boolean active = true;

	private final ArrayList<String> path = new ArrayList<String>();
	private StringBuilder text = new StringBuilder();
	private Odv current = null;
	private String attributeName = null;

	public StopFinderResponseHandler(ArrayList<Odv> matches, HttpRequest request, LiveUpdateListener progress) {
		this.matches = matches;
		this.request = request;
		this.progress = progress;
	}

	public void setListener(LiveUpdateListener listener) {
		this.listener = listener;
	}

	/**
	 * Stops reading: no further point is added or handed on.
	 */
	public void abort() {
		active = false;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		path.add(localName);
		text = new StringBuilder();
		if (localName.equals("p") && current == null)
			current = new Odv();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String parent = path.size() > 1 ? path.get(path.size() - 2) : "";
		String value = text.toString().trim();
		path.remove(path.size() - 1);
		if (current == null || !active)
			return;
		if (parent.equals("p")) {
			if (localName.equals("n"))
				current.setName(value);
			else if (localName.equals("pc"))
				current.setPlaceName(value);
			else if (localName.equals("ty"))
				current.setType(value);
			else if (localName.equals("id"))
				current.setID(value);
			else if (localName.equals("q"))
				current.setMatchQuality(parseInt(value));
			else if (localName.equals("mot"))
				current.setMajorMot(parseInt(value));
		} else if (parent.equals("r") && localName.equals("c")) {
			String[] xy = value.split(",");
			if (xy.length == 2) {
				try {
					current.setCoords(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
				} catch (NumberFormatException e) {
					// point without coordinates
				}
			}
		} else if (parent.equals("attr")) {
			if (localName.equals("n"))
				attributeName = value;
			else if (localName.equals("v") && attributeName != null)
				current.getAttributes().put(attributeName, value);
		} else if (localName.equals("p")) {
			Odv odv = current;
			current = null;
			matches.add(odv);
			if (progress != null)
				progress.onContentUpdate(this, odv);
			if (listener != null)
				listener.onContentUpdate(request, odv);
		}
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
