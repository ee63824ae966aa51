/*
 * A SAX handler that fills one ElevationData from an elevation answer. It keeps a stack of open
 * element names so each closing element is matched against its parent. It collects each leaf's
 * text and gathers the <n>/<v> pairs into a map, which it hands to fillFromAttributes once <attrs>
 * closes. The <url> text is set separately as the image path.
 */
package com.ixvatro.efa.http.elevation;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads an elevation answer into ElevationData:
 * <elevation><attrs><attr><n>key</n><v>value</v></attr>…</attrs><url>image path</url></elevation>
 * (the keys of ElevationData.fillFromAttributes; the url text "null" means no image).
 */
public class ElevationRequestResponseHandler extends DefaultHandler {

	private final ElevationData data;
	private final HashMap<String, String> attributes = new HashMap<String, String>();
	private final ArrayList<String> path = new ArrayList<String>();
	private StringBuilder text = new StringBuilder();
	private String name = null;

	public ElevationRequestResponseHandler(ElevationData data) {
		this.data = data;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		path.add(localName);
		text = new StringBuilder();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// The closing element is still on top of the stack, so its parent is the second-to-last
		// entry. For [efa, elevation, attrs] the parent is "elevation"; the root gets "".
		String parent = path.size() > 1 ? path.get(path.size() - 2) : "";
		String value = text.toString().trim();
		path.remove(path.size() - 1);
		if (parent.equals("attr") && localName.equals("n"))
			name = value;
		else if (parent.equals("attr") && localName.equals("v") && name != null)
			attributes.put(name, value);
		else if (parent.equals("elevation") && localName.equals("attrs"))
			data.fillFromAttributes(attributes);
		else if (parent.equals("elevation") && localName.equals("url"))
			data.setElevationUrl(value.length() == 0 || value.equals("null") ? null : value);
	}
}
