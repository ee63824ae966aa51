package com.ixvatro.common.util.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A plain cache in the folder cache/<type> of the external storage ("map" by default): map
 * tiles and other downloaded files that can be fetched again. It reads and writes nothing while
 * the external storage is switched off (ExternalStorageManager.setExternalStoragePresent).
 */
public class MapTilesCache implements ICache {

	private final String folder;

	public MapTilesCache() {
		this("map");
	}

	public MapTilesCache(String type) {
		this.folder = "cache/" + type;
	}

	protected MapTilesCache(String folder, boolean exactFolder) {
		this.folder = folder;
	}

	/**
	 * Folder of the cache, null while the storage manager knows no storage.
	 */
	protected File getDirectory() {
		File root = ExternalStorageManager.getInstance().getRoot();
		return root == null ? null : new File(root, folder);
	}

	protected File fileOf(String name) {
		File dir = getDirectory();
		return dir == null ? null : new File(dir, name);
	}

	private boolean usable() {
		return ExternalStorageManager.getInstance().isExternalStoragePresent() && getDirectory() != null;
	}

	@Override
	public byte[] loadFile(String name) throws IOException {
		if (!usable())
			return null;
		File f = fileOf(name);
		if (!f.isFile())
			return null;
		RandomAccessFile in = new RandomAccessFile(f, "r");
		try {
			byte[] data = new byte[(int) in.length()];
			in.readFully(data);
			return data;
		} finally {
			in.close();
		}
	}

	@Override
	public void writeFile(String name, byte[] data) throws IOException {
		if (!usable() || data == null)
			return;
		File f = fileOf(name);
		f.getParentFile().mkdirs();
		File tmp = new File(f.getPath() + ".part");
		FileOutputStream out = new FileOutputStream(tmp);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		if (!tmp.renameTo(f))
			throw new IOException("Could not store " + f);
	}

	@Override
	public void removeFile(String name) {
		File f = fileOf(name);
		if (f != null)
			f.delete();
	}

	@Override
	public void clear() {
		delete(getDirectory(), false);
	}

	/**
	 * Deletes the cache's files whether or not the storage is switched on.
	 */
	public void forceCleanCache() {
		delete(getDirectory(), false);
	}

	@Override
	public long size() {
		return size(getDirectory());
	}

	/**
	 * Creates the folder.
	 */
	void init() {
		File dir = getDirectory();
		if (dir != null)
			dir.mkdirs();
	}

	String getFolder() {
		return folder;
	}

	static long size(File f) {
		if (f == null || !f.exists())
			return 0;
		if (f.isFile())
			return f.length();
		long sum = 0;
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children)
				sum += size(c);
		}
		return sum;
	}

	static void delete(File f, boolean self) {
		if (f == null || !f.exists())
			return;
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children)
				delete(c, true);
		}
		if (self)
			f.delete();
	}
}
