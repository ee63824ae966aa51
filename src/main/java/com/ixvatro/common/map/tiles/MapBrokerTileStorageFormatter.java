package com.ixvatro.common.map.tiles;

/**
 * Tiles at "<base URL><zoomlevel>/<row>_<column>.<extension>", stored under the same relative
 * name. Tiles that change over time (the traffic layer) are asked for at a reference time, which
 * the URL then carries as the parameter "referenceTime" (milliseconds).
 */
public class MapBrokerTileStorageFormatter implements ITiletStorageFormatter {

	private volatile long referenceTime = -1;

	/**
	 * @param referenceTime milliseconds, -1 for none
	 */
	public void setReferenceTime(long referenceTime) {
		this.referenceTime = referenceTime;
	}

	@Override
	public String getTileUrl(String baseUrl, String extension, int row, int column, int zoomlevel) {
		String url = baseUrl + getTileFileName(extension, row, column, zoomlevel);
		long time = referenceTime;
		return time == -1 ? url : url + "?referenceTime=" + time;
	}

	@Override
	public String getTileFileName(String extension, int row, int column, int zoomlevel) {
		return zoomlevel + "/" + row + "_" + column + "." + extension;
	}
}
