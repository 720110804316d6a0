package com.gardemex.jambite.utils;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ImageLoader's in-memory bitmaps by URL. It holds at most a quarter of the heap and drops the
 * least recently used bitmaps first. Safe to use from the loader threads.
 */
public class MemoryCache {

    private final Map<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true);
    private final long limit = Runtime.getRuntime().maxMemory() / 4;
    private long size = 0;

    public synchronized Bitmap get(String id) {
        return cache.get(id);
    }

    /**
     * A null bitmap is not stored.
     */
    public synchronized void put(String id, Bitmap bitmap) {
        if (id == null || bitmap == null) {
            return;
        }
        Bitmap old = cache.put(id, bitmap);
        if (old != null) {
            size -= sizeOf(old);
        }
        size += sizeOf(bitmap);
        Iterator<Map.Entry<String, Bitmap>> it = cache.entrySet().iterator();
        while (size > limit && it.hasNext()) {
            Map.Entry<String, Bitmap> eldest = it.next();
            if (eldest.getValue() == bitmap) {
                continue;
            }
            size -= sizeOf(eldest.getValue());
            it.remove();
        }
    }

    public synchronized void clear() {
        cache.clear();
        size = 0;
    }

    private static long sizeOf(Bitmap bitmap) {
        return (long) bitmap.getRowBytes() * bitmap.getHeight();
    }
}
