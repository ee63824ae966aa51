package com.ixvatro.common.util.storage;

import java.io.IOException;

/**
 * Files kept by name in a folder of the app's external storage.
 */
public interface ICache {
	/**
	 * The file's content, null when it is not cached.
	 */
	byte[] loadFile(String name) throws IOException;

	void writeFile(String name, byte[] data) throws IOException;

	void removeFile(String name);

	/**
	 * Deletes every file of the cache.
	 */
	void clear();

	/**
	 * Bytes the cache occupies.
	 */
	long size();
}
