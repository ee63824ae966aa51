package com.ixvatro.common.util.storage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A cache whose files belong to links (e.g. the saved cycle paths whose tiles they are, by id).
 * A file stays as long as one link holds it; removeAllFiles(link) deletes the files that only
 * that link held. The links are kept in the file "links" of the cache folder, one
 * "name<TAB>link" a line.
 * 
 * @param <T> type of the links, stored as their text
 */
public abstract class LinkedCache<T> extends MapTilesCache {

	private static final String INDEX = "links";

	private Map<String, Set<String>> links = null;

	protected LinkedCache(String folder) {
		super(folder, true);
	}

	/**
	 * Writes the file and adds the link to it.
	 */
	public synchronized void writeFile(String name, byte[] data, T link) throws IOException {
		writeFile(name, data);
		if (loadFile(name) == null)
			return;
		Set<String> holders = index().get(name);
		if (holders == null) {
			holders = new HashSet<String>();
			index().put(name, holders);
		}
		if (holders.add(String.valueOf(link)))
			saveIndex();
	}

	/**
	 * Takes the link from all its files and deletes those that no other link holds.
	 */
	public synchronized void removeAllFiles(T link) throws IOException {
		String key = String.valueOf(link);
		boolean changed = false;
		for (Iterator<Map.Entry<String, Set<String>>> it = index().entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Set<String>> e = it.next();
			if (e.getValue().remove(key)) {
				changed = true;
				if (e.getValue().isEmpty()) {
					super.removeFile(e.getKey());
					it.remove();
				}
			}
		}
		if (changed)
			saveIndex();
	}

	@Override
	public synchronized void removeFile(String name) {
		super.removeFile(name);
		if (index().remove(name) != null) {
			try {
				saveIndex();
			} catch (IOException e) {
				// the index names a file that is gone; harmless
			}
		}
	}

	@Override
	public synchronized void clear() {
		super.clear();
		links = new HashMap<String, Set<String>>();
	}

	@Override
	public synchronized void forceCleanCache() {
		super.forceCleanCache();
		links = new HashMap<String, Set<String>>();
	}

	private Map<String, Set<String>> index() {
		if (links == null) {
			links = new HashMap<String, Set<String>>();
			File f = fileOf(INDEX);
			if (f != null && f.isFile()) {
				try {
					BufferedReader in = new BufferedReader(new FileReader(f));
					try {
						String line;
						while ((line = in.readLine()) != null) {
							int tab = line.lastIndexOf('\t');
							if (tab <= 0)
								continue;
							String name = line.substring(0, tab);
							Set<String> holders = links.get(name);
							if (holders == null) {
								holders = new HashSet<String>();
								links.put(name, holders);
							}
							holders.add(line.substring(tab + 1));
						}
					} finally {
						in.close();
					}
				} catch (IOException e) {
					// start with no links
				}
			}
		}
		return links;
	}

	private void saveIndex() throws IOException {
		File f = fileOf(INDEX);
		if (f == null)
			return;
		f.getParentFile().mkdirs();
		Writer out = new FileWriter(f);
		try {
			for (Map.Entry<String, Set<String>> e : links.entrySet()) {
				for (String link : e.getValue())
					out.write(e.getKey() + "\t" + link + "\n");
			}
		} finally {
			out.close();
		}
	}
}
