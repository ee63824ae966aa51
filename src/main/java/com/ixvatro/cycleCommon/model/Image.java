package com.ixvatro.cycleCommon.model;

import com.ixvatro.common.util.AppConfig;

import java.io.Serializable;

/**
 * An image of an official cycle path: its path on the image server (under
 * CyclePaths_ImagesBaseUrl) and its type (e.g. "photo"). The images cache keeps a downloaded image
 * under its file name, the last part of the path, as ImageLoader stores it.
 */
@SuppressWarnings("serial")
public class Image implements Serializable {

	private final String path;
	private final String type;

	public Image(String path, String type) {
		this.path = path;
		this.type = type;
	}

	/**
	 * The path as the data server gives it, e.g. "/bike/images/101_1.png".
	 */
	public String getPath() {
		return path;
	}

	/**
	 * The file name under which the images cache keeps the image, e.g. "101_1.png".
	 */
	public String getFile() {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return AppConfig.getInstance().CyclePaths_ImagesBaseUrl + path;
	}

	/**
	 * The thumbnail of an official path without a thumbnail URI: "<officialId>.png" under
	 * CyclePaths_ThumbnailsBaseUrl, which is also its name in the images cache.
	 */
	public static String thumbnailPath(long officialId) {
		return officialId + ".png";
	}
}
