/*
 * Maps ids to bitmaps through soft references, so the garbage collector may reclaim them under
 * memory pressure. get returns null both for unknown ids and for reclaimed entries.
 */
package com.ixvatro.cycleCommon.util.storage;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class MemoryCache {

	private HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	
	public Bitmap get(String id) {
		Bitmap bitmap = null;
        if (!cache.containsKey(id)) {
            return null;
        }
        
        SoftReference<Bitmap> ref = cache.get(id);
        bitmap = ref.get();
        
        return bitmap;
    }

    public void put(String id, Bitmap bitmap) {
        cache.put(id, new SoftReference<Bitmap>(bitmap));
    }

    public void clear() {
        cache.clear();
    }
}
