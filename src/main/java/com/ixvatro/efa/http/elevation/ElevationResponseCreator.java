/*
 * Serializes an ElevationData into an XmlElement tree shaped like the elevation answer: an efa
 * root holding elevation, which holds an attrs list of n/v pairs followed by a url element. The
 * outer efa root does not disturb the reading handler, which only checks that attrs and url sit
 * directly under elevation.
 */
package com.ixvatro.efa.http.elevation;

import com.ixvatro.common.xml.serializer.XmlElement;

/**
 * Writes ElevationData in the form of an elevation answer, so that ElevationRequestResponseHandler
 * reads it back (saved cycle paths keep their profile this way).
 */
public class ElevationResponseCreator {

	private final ElevationData data;

	public ElevationResponseCreator(ElevationData data) {
		this.data = data;
	}

	public XmlElement toXml() {
		XmlElement attrs = new XmlElement("attrs");
		add(attrs, "pixelWidth", String.valueOf(data.getPixelWidth()));
		add(attrs, "pixelHeight", String.valueOf(data.getPixelHeight()));
		add(attrs, "Length", String.valueOf(data.getLength()));
		add(attrs, "TotalUpwardMeters", String.valueOf(data.getTotalUpwardMeters()));
		add(attrs, "TotalDownwardMeters", String.valueOf(data.getTotalDownwardMeters()));
		add(attrs, "MaxHeightMeters", String.valueOf(data.getMaxHeightMeters()));
		add(attrs, "MinHeightMeters", String.valueOf(data.getMinHeightMeters()));
		add(attrs, "MaxInclinePercent", String.valueOf(data.getMaxInclinePercent()));
		add(attrs, "MaxDeclinePercent", String.valueOf(data.getMaxDeclinePercent()));
		add(attrs, "OrigHeightMeter", String.valueOf(data.getOrigHeightMeter()));
		add(attrs, "DestHeightMeter", String.valueOf(data.getDestHeightMeter()));
		add(attrs, "TotalInclineMeter", String.valueOf(data.getTotalInclineMeter()));
		add(attrs, "TotalDeclineMeters", String.valueOf(data.getTotalDeclineMeters()));
		// The numeric values are always written through String.valueOf. These two string values
		// are written only when set, so an unset one simply leaves its key out of the map.
		if (data.getDdYAxisImage() != null)
			add(attrs, "AddYAxisImage", data.getDdYAxisImage());
		if (data.getSmallElevationUrl() != null)
			add(attrs, "SmallElevationFile", data.getSmallElevationUrl());
		XmlElement url = new XmlElement("url");
		// String.valueOf turns a null URL into the text "null", which the handler maps back to
		// null, so a missing image survives the round trip.
		url.setContent(String.valueOf(data.getElevationUrl()));
		XmlElement elevation = new XmlElement("elevation");
		elevation.addChild(attrs);
		elevation.addChild(url);
		XmlElement root = new XmlElement("efa", "UTF-8");
		root.addChild(elevation);
		return root;
	}

	/**
	 * Appends one <attr><n>key</n><v>value</v></attr> entry, the pair shape the handler collects
	 * into its map. Entries keep the order of the calls.
	 */
	private static void add(XmlElement attrs, String key, String value) {
		XmlElement n = new XmlElement("n");
		n.setContent(key);
		XmlElement v = new XmlElement("v");
		v.setContent(value);
		XmlElement attr = new XmlElement("attr");
		attr.addChild(n);
		attr.addChild(v);
		attrs.addChild(attr);
	}
}
