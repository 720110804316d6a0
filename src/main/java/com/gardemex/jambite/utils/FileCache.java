package com.gardemex.jambite.utils;

import android.content.Context;

import java.io.File;

/**
 * The folder in the app's cache where ImageLoader keeps downloaded images, one file per URL.
 */
public class FileCache {

    private final File cacheDir;

    public FileCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    /**
     * @return the cache file for the URL; it exists only once the image has been saved there
     */
    public File getFile(String url) {
        return new File(cacheDir, String.valueOf(url.hashCode()));
    }
}
