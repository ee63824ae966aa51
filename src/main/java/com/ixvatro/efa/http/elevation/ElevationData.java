/*
 * Holds the elevation profile of one path: its numeric figures, the image URLs and the rendered
 * profile and axis bitmaps. Values arrive as strings through fillFromAttributes, which parses only
 * the keys that are present, and are read back through plain getters. The bitmaps are set
 * separately by their setters. The object is Serializable, so the bitmaps are held in
 * SerializableBitmap wrappers rather than in raw Bitmap fields.
 */
package com.ixvatro.efa.http.elevation;

import android.graphics.Bitmap;

import com.ixvatro.common.ui.SerializableBitmap;
import com.ixvatro.common.util.AppConfig;

import java.io.Serializable;
import java.util.HashMap;

public class ElevationData implements Serializable {

	/**
	 * Fixed value; changing it makes instances serialized earlier fail to deserialize with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 4847363403097189462L;
	
	
	/**
	 * When the config flag is on, totalUpwardMeters starts at Double.MAX_VALUE instead of 0. It
	 * keeps that value unless fillFromAttributes or the setter later supplies one. Every other
	 * number starts at 0.
	 */
	public ElevationData() {
		if (AppConfig.getInstance().CyclePaths_TreatZeroUpwardsMetersAsMaxElevation){
			totalUpwardMeters = Double.MAX_VALUE;
		}
	}
	
	
	/**
	 * Parses each known key that is present and leaves absent keys at their current values; a null
	 * map changes nothing. Keys are case-sensitive and do not always match field names:
	 * AddYAxisImage fills ddYAxisImage and SmallElevationFile fills smallElevationUrl. A malformed
	 * number throws from parseInt or parseDouble, and any fields set before that key keep their
	 * new values.
	 */
	public void fillFromAttributes(HashMap<String, String> attrs){
		if (attrs != null){
			// The sizes are parsed as integers, so "345.0" throws a NumberFormatException here.
			// The double fields below accept both "345" and "345.0".
			if (attrs.containsKey("pixelWidth"))
				this.setPixelWidth(Integer.parseInt(attrs.get("pixelWidth")));
			if (attrs.containsKey("pixelHeight"))
				this.setPixelHeight(Integer.parseInt(attrs.get("pixelHeight")));


			if (attrs.containsKey("Length"))
				this.setLength(Double.parseDouble(attrs.get("Length")));
			if (attrs.containsKey("TotalUpwardMeters"))
				this.setTotalUpwardMeters(Double.parseDouble(attrs.get("TotalUpwardMeters")));
			if (attrs.containsKey("TotalDownwardMeters"))
				this.setTotalDownwardMeters(Double.parseDouble(attrs.get("TotalDownwardMeters")));
			if (attrs.containsKey("MaxHeightMeters"))
				this.setMaxHeightMeters(Double.parseDouble(attrs.get("MaxHeightMeters")));
			if (attrs.containsKey("MinHeightMeters"))
				this.setMinHeightMeters(Double.parseDouble(attrs.get("MinHeightMeters")));
			if (attrs.containsKey("MaxInclinePercent"))
				this.setMaxInclinePercent(Double.parseDouble(attrs.get("MaxInclinePercent")));
			if (attrs.containsKey("MaxDeclinePercent"))
				this.setMaxDeclinePercent(Double.parseDouble(attrs.get("MaxDeclinePercent")));
			if (attrs.containsKey("OrigHeightMeter"))
				this.setOrigHeightMeter(Double.parseDouble(attrs.get("OrigHeightMeter")));
			if (attrs.containsKey("DestHeightMeter"))
				this.setDestHeightMeter(Double.parseDouble(attrs.get("DestHeightMeter")));
			if (attrs.containsKey("TotalInclineMeter"))
				this.setTotalInclineMeter(Double.parseDouble(attrs.get("TotalInclineMeter")));
			if (attrs.containsKey("TotalDeclineMeters"))
				this.setTotalDeclineMeters(Double.parseDouble(attrs.get("TotalDeclineMeters")));
			// String values are stored exactly as given, with no parsing or check.
			if (attrs.containsKey("AddYAxisImage"))
				this.setDdYAxisImage(attrs.get("AddYAxisImage"));
			if (attrs.containsKey("SmallElevationFile"))
				this.setSmallElevationUrl(attrs.get("SmallElevationFile"));
		}
	}
	
	/**
	 * fillFromAttributes does not fill this; only setElevationUrl sets it. smallElevationUrl, by
	 * contrast, comes from the SmallElevationFile key.
	 */
	String elevationUrl = null;
	/**
	 * The setters create both wrappers on first use, so they stay null, and their getters return
	 * null, until an image is first set.
	 */
	private SerializableBitmap elevationImage = null;	
	private SerializableBitmap elevationAxis = null;
	
	String smallElevationUrl;
	
	public String getSmallElevationUrl() {
		return smallElevationUrl;
	}

	public void setSmallElevationUrl(String smallElevationUrl) {
		this.smallElevationUrl = smallElevationUrl;
	}

	int pixelWidth;
	int pixelHeight;
	public int getPixelWidth() {
		return pixelWidth;
	}

	public void setPixelWidth(int pixelWidth) {
		this.pixelWidth = pixelWidth;
	}

	public int getPixelHeight() {
		return pixelHeight;
	}

	public void setPixelHeight(int pixelHeight) {
		this.pixelHeight = pixelHeight;
	}

	String ddYAxisImage;
	
	public String getDdYAxisImage() {
		return ddYAxisImage;
	}

	public void setDdYAxisImage(String ddYAxisImage) {
		this.ddYAxisImage = ddYAxisImage;
	}

	
	public Bitmap getElevationImage() {
		return elevationImage==null ? null : elevationImage.getBitmap();
	}

	/**
	 * Later calls reuse the existing wrapper and only replace the bitmap inside it.
	 */
	public void setElevationImage(Bitmap elevationImage) {
		if (this.elevationImage == null)
			this.elevationImage = new SerializableBitmap();
		this.elevationImage.setBitmap(elevationImage);
	}

	public String getElevationUrl() {
		return elevationUrl;
	}
	
	public void setElevationUrl(String elevationUrl) {
		this.elevationUrl = elevationUrl;
	}
	
	
	double length;
	public double getLength() {
		return length;
	}

	public void setLength(double length) {
		this.length = length;
	}

	public double getTotalUpwardMeters() {
		return totalUpwardMeters;
	}

	public void setTotalUpwardMeters(double totalUpwardMeters) {
		this.totalUpwardMeters = totalUpwardMeters;
	}

	/**
	 * Its starting value depends on the constructor's config check, not just the field default.
	 */
	double totalUpwardMeters;

	public double getTotalDownwardMeters() {
		return totalDownwardMeters;
	}

	public void setTotalDownwardMeters(double totalDownwardMeters) {
		this.totalDownwardMeters = totalDownwardMeters;
	}

	public double getMaxHeightMeters() {
		return maxHeightMeters;
	}

	public void setMaxHeightMeters(double maxHeightMeters) {
		this.maxHeightMeters = maxHeightMeters;
	}

	public double getMinHeightMeters() {
		return minHeightMeters;
	}

	public void setMinHeightMeters(double minHeightMeters) {
		this.minHeightMeters = minHeightMeters;
	}

	public double getMaxInclinePercent() {
		return maxInclinePercent;
	}

	public void setMaxInclinePercent(double maxInclinePercent) {
		this.maxInclinePercent = maxInclinePercent;
	}

	public double getMaxDeclinePercent() {
		return maxDeclinePercent;
	}

	public void setMaxDeclinePercent(double maxDeclinePercent) {
		this.maxDeclinePercent = maxDeclinePercent;
	}

	double totalDownwardMeters;
	double maxHeightMeters;
	double minHeightMeters;
	double maxInclinePercent;
	double maxDeclinePercent;
	
	
	public double getOrigHeightMeter() {
		return origHeightMeter;
	}

	public void setOrigHeightMeter(double origHeightMeter) {
		this.origHeightMeter = origHeightMeter;
	}

	public double getDestHeightMeter() {
		return destHeightMeter;
	}

	public void setDestHeightMeter(double destHeightMeter) {
		this.destHeightMeter = destHeightMeter;
	}

	public double getTotalInclineMeter() {
		return totalInclineMeter;
	}

	public void setTotalInclineMeter(double totalInclineMeter) {
		this.totalInclineMeter = totalInclineMeter;
	}

	public double getTotalDeclineMeters() {
		return totalDeclineMeters;
	}

	public void setTotalDeclineMeters(double totalDeclineMeters) {
		this.totalDeclineMeters = totalDeclineMeters;
	}



	double origHeightMeter;
	double destHeightMeter;
	double totalInclineMeter;
	double totalDeclineMeters;
	
	
	/**
	 * Uses the same first-use wrapper pattern as the elevation image, so it returns null until
	 * setElevationAxis has been called.
	 */
	public Bitmap getElevationAxis() {
		return elevationAxis == null ? null : elevationAxis.getBitmap();
	}

	public void setElevationAxis(Bitmap elevationAxis) {
		if (this.elevationAxis == null)
			this.elevationAxis = new SerializableBitmap();
		this.elevationAxis.setBitmap(elevationAxis);
	}
	

}
