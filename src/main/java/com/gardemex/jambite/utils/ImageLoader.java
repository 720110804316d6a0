/*
 * Loads bitmaps for ImageViews from a memory cache, a file cache, or the network or a local path,
 * on a five-thread pool, and hands results back to the thread that built the loader. DisplayImage
 * and DisplayImageWithResizing record each view's latest URL in imageViews, show a memory-cache
 * hit at once and otherwise queue a PhotosLoader. The worker runs getBitmap, caches the result and
 * posts a BitmapDisplayer through handler. Each stage checks imageViewReused, so a view rebound to
 * another URL is not given a stale image. A view's tag, when set, must be an integer string and is
 * used as the target width.
 */
package com.gardemex.jambite.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    private static final String TAG="ImageLoader";
    /**
     * Bitmaps keyed by URL, filled by PhotosLoader and downloadAndCahceBitmap, and emptied by
     * clearCache and when decoding runs out of memory.
     */
    MemoryCache memoryCache=new MemoryCache();
    FileCache fileCache;
    /**
     * Maps each view to the URL it was last asked to show. Weak keys let discarded views be
     * collected, and the synchronized wrapper matters because worker threads read it through
     * imageViewReused.
     */
    public Map<ImageView, String> imageViews= Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    ExecutorService executorService;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so BitmapDisplayer
     * runs on that thread, which must be the UI thread for view updates.
     */
    Handler handler=new Handler();//handler to display images in UI thread
    Context context;

    public ImageLoader(Context context){
        fileCache=new FileCache(context);
        this.context=context;
        // At most five loads run at once; further PhotosLoader tasks wait in the pool's queue.
        executorService=Executors.newFixedThreadPool(5);
        // clearCache empties only the memory cache and does not touch fileCache.
        clearCache();
    }

    /**
     * Records the view's URL first, so any load already queued for this view sees that it has been
     * rebound. A tag such as "300" scales a cached bitmap to width 300 before display, and a
     * non-numeric tag throws NumberFormatException. On a miss, or with a null view, the request
     * goes to queuePhoto, which drops it when the view is null.
     */
    public void DisplayImage(String url, ImageView imageView)
    {
        if(imageView!=null)
            imageViews.put(imageView, url);
        Bitmap bitmap=memoryCache.get(url);
        if(bitmap!=null && imageView!=null) {
            if (imageView.getTag() != null) {
                int width = Integer.parseInt(imageView.getTag().toString());
                bitmap = Utils.scaleBitmap(bitmap, width);
            }
            imageView.setImageBitmap(bitmap);
        }
        else
        {
            queuePhoto(url, imageView);
        }
    }

    /**
     * Works like DisplayImage, but a cache hit is scaled with the Context-taking scaleBitmap, and
     * a miss shows the progress bar until BitmapDisplayer hides it.
     */
    public void DisplayImageWithResizing(String url, ImageView imageView, ProgressBar progressBar)
    {
        if(imageView!=null)
            imageViews.put(imageView, url);
        Bitmap bitmap=memoryCache.get(url);
        if(bitmap!=null && imageView!=null) {
            if (imageView.getTag() != null) {
                int width = Integer.parseInt(imageView.getTag().toString());
                bitmap = Utils.scaleBitmap(context, bitmap, width);
            }
            imageView.setImageBitmap(bitmap);
        }
        else
            queuePhoto(url, imageView, progressBar);
    }

    public void queuePhoto(String url, ImageView imageView)
    {
        PhotoToLoad p=new PhotoToLoad(url, imageView);
        if(imageView!=null){
            Integer width = null;
            if(imageView.getTag()!=null)
                width = Integer.parseInt(imageView.getTag().toString());
            // The tag width is passed down as a decoding hint; null means there is no hint.
            executorService.submit(new PhotosLoader(p, width));
        }
    }

    public void queuePhoto(String url, ImageView imageView, ProgressBar progressBar)
    {
        PhotoToLoad p=new PhotoToLoad(url, imageView, progressBar);
        progressBar.setVisibility(View.VISIBLE);
        if(imageView!=null){
            Integer width = null;
            if(imageView.getTag()!=null)
                width = Integer.parseInt(imageView.getTag().toString());
            executorService.submit(new PhotosLoader(p, width));
        }
    }

    /**
     * Warms the memory cache for a URL without any view; nothing is stored when getBitmap returns
     * null.
     */
    public void downloadAndCahceBitmap(String url, Integer width) {
        Bitmap bitmap=memoryCache.get(url);
        if(bitmap==null) {
            bitmap = getBitmap(url, width);
            if(bitmap!=null)
                memoryCache.put(url, bitmap);
        }
    }

    /**
     * Tries the cached file first and fetches only when decoding it yields nothing. Fetched bytes
     * are written into that same cache file and then decoded from it, so the file cache fills as a
     * side effect. Any Throwable gives null.
     */
    public Bitmap getBitmap(String url, Integer width)
    {
        File f=fileCache.getFile(url);
        Bitmap bitmap = null;
        if(f!=null) {
            bitmap = Utils.decodeFileToBitmap(f.getAbsolutePath(), width);
            if (bitmap != null) return bitmap;
        }

        try {
            if(url.startsWith("http")) {
                URL imageUrl = new URL(url);
                // Wrapped by Firebase Performance monitoring so request timing is recorded; the
                // 30-second connect and read timeouts bound a stalled fetch.
                HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(imageUrl.openConnection());
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                InputStream is=conn.getInputStream();
                int expected=conn.getContentLength();
                try {
                    OutputStream os=new FileOutputStream(f);
                    try {
                        Utils.CopyStream(is, os);
                    } finally {
                        os.close();
                    }
                } finally {
                    is.close();
                    conn.disconnect();
                }
                // getContentLength is -1 when no length is sent, which skips this check. Otherwise
                // a size mismatch, such as 40,000 bytes written against 52,000 expected, marks a
                // cut-off transfer, and the file is removed.
                if(expected>=0 && f.length()!=expected)
                    f.delete();
            } else {
                //if url is a file path
                FileInputStream fis = new FileInputStream(url);
                try {
                    OutputStream os=new FileOutputStream(f);
                    try {
                        Utils.CopyStream(fis, os);
                    } finally {
                        os.close();
                    }
                } finally {
                    fis.close();
                }
            }

            bitmap = Utils.decodeFileToBitmap(f.getAbsolutePath(), width);
            return bitmap;

        } catch (Throwable ex){
            ex.printStackTrace();
            // Running out of memory empties the memory cache to give later decodes room; other
            // failures just yield null.
            if(ex instanceof OutOfMemoryError)
                memoryCache.clear();
            return null;
        }
    }

    /**
     * True when the view is now bound to another URL or is missing from the map. A request with no
     * view is never treated as reused.
     */
    boolean imageViewReused(PhotoToLoad photoToLoad){
        boolean reused = false;
        if(photoToLoad.imageView!= null) {
            String tag = imageViews.get(photoToLoad.imageView);
            if (tag == null || !tag.equals(photoToLoad.url))
                reused = true;
        }
        return reused;
    }

    //Task for the queue
    public class PhotoToLoad
    {
        public String url;
        public ImageView imageView;
        /**
         * Stays null for requests made without a progress bar; BitmapDisplayer checks for that.
         */
        public ProgressBar progressBar;

        public PhotoToLoad(String u, ImageView i, ProgressBar pb){
            url=u;
            imageView=i;
            progressBar = pb;
        }
        public PhotoToLoad(String u, ImageView i){
            url=u;
            imageView=i;
        }
    }

    class PhotosLoader implements Runnable {

        PhotoToLoad photoToLoad;
        Integer width;
        /**
         * Set only by the three-argument constructor. When true, the decoded bitmap is rescaled to
         * width with forceScaleBitmap.
         */
        boolean forcedResizing = false;
        PhotosLoader(PhotoToLoad photoToLoad, Integer width){
            this.photoToLoad=photoToLoad;
            this.width = width;
        }

        PhotosLoader(PhotoToLoad photoToLoad, Integer width, boolean forcedResizing){
            this.photoToLoad=photoToLoad;
            this.width = width;
            this.forcedResizing = forcedResizing;
        }

        @Override
        public void run() {
            try{
                // Skips the whole load if the view was rebound while the task waited in the queue.
                if(imageViewReused(photoToLoad))
                    return;
                Bitmap bmp = getBitmap(photoToLoad.url, width);
                if (forcedResizing && bmp != null)
                    bmp = Utils.forceScaleBitmap(bmp, width);
                // Caches even when the view has moved on, so the next request for this URL is a
                // memory hit.
                memoryCache.put(photoToLoad.url, bmp);
                // Checked again because the view may have been rebound during the download.
                if(imageViewReused(photoToLoad))
                    return;
                BitmapDisplayer bd=new BitmapDisplayer(bmp, photoToLoad);
                handler.post(bd);
            }catch(Throwable th){
                th.printStackTrace();
            }
        }
    }

    //Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;
        public BitmapDisplayer(Bitmap b, PhotoToLoad p){bitmap=b;photoToLoad=p;}
        public void run()
        {
            // A third check, because the view can be rebound between posting and running.
            if(imageViewReused(photoToLoad))
                return;

            if(photoToLoad.progressBar != null){
                // Hidden even when the bitmap is null, so a failed load does not leave the spinner
                // showing.
                photoToLoad.progressBar.setVisibility(View.GONE);
            }

            if(bitmap!=null && photoToLoad.imageView!=null) {
                if (photoToLoad.imageView.getTag() != null) {
                    int width = Integer.parseInt(photoToLoad.imageView.getTag().toString());
                    // Scales by the tag width again at display time, as the cache-hit path in
                    // DisplayImage does.
                    bitmap = Utils.scaleBitmap(bitmap, width);
                }

                photoToLoad.imageView.setImageBitmap(bitmap);
            }
        }
    }

    public void clearCache() {
        Log.d(TAG, "clearing cache");
        //clear memory cache
        memoryCache.clear();
    }

}
