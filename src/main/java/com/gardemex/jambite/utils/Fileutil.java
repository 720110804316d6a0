/*
 * Chooses a storage folder and downloads or copies files into it. The folder is an external
 * "jambite" folder when storage is mounted, or the app's internal files directory otherwise. Every
 * method resolves that folder again on each call, so a file saved externally is not found if a
 * later call falls back to internal storage.
 */
package com.gardemex.jambite.utils;

import android.content.Context;
import android.os.Environment;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;

public class Fileutil {

private static final String TAG = "FileUtil";
    public String getDataFolderPath(Context context) {
        File data = getDataFolder(context);
        return data.getAbsolutePath();
    }

    /**
     * The internal fallback covers both unmounted storage and a failed mkdirs, because the
     * directory check runs again after the creation attempt.
     */
    public static File getDataFolder(Context context) {
        File data = null;

        // if external memory exists use a folder named jambite
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            data = new File(Environment.getExternalStorageDirectory(),
                    "jambite");

            // if folder does not exists
            if (!data.isDirectory()) {
                // create new folder
               data.mkdirs();
            }
        }

        if (data == null || !data.isDirectory()) {
            // we can not access external memory, stored in internal

            data = context.getFilesDir();
        }

        return data;
    }

    // save File to cache folder
    public void saveFileToCache(Context context, String fileURL,
                                String fileName)  {
        // Downloads only when no file of that name exists. An existing file, even one from an
        // earlier session, is kept as is.
        if(!fileExist(fileName,context)){
            downloadFileFromInternet(context,fileURL,fileName);
        }
    }

    public void downloadFileFromInternet(Context context, String fileURL, String fileName){

        HttpURLConnection connection = null;
        InputStream is = null;
        FileOutputStream fos = null;
        File f = null;
        try {
            // create url and connect
            URL url = new URL(fileURL);
            connection = (HttpURLConnection) FirebasePerfUrlConnection
                    .instrument(url.openConnection());
            // Both timeouts are 30000 ms, thirty seconds for connecting and thirty for each read.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            is = connection.getInputStream();

            File cacheDir = getDataFolder(context);

            f = new File(cacheDir, fileName);
            fos = new FileOutputStream(f);
            Utils.CopyStream(is, fos);
            // Closing and nulling fos here stops the finally block from closing it twice. It also
            // tells the catch block that writing had finished.
            fos.close();
            fos = null;
            // getContentLength is -1 when the server sends no length, which skips the check.
            // Otherwise a short file, say 1500 bytes written of an expected 2048, is deleted so
            // the next call downloads again.
            int expected = connection.getContentLength();
            if (expected >= 0 && f.length() != expected) {
                f.delete();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            // Deletes only when the error struck while fos was still open, that is during writing.
            // Errors before the file was opened, or after fos was nulled, leave it in place.
            if (f != null && fos != null) {
                f.delete();
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // returns whether the file exists in cache
    public boolean fileExist(String fileName, Context context) {
        File cacheDir = getDataFolder(context);
        File f = new File(cacheDir, fileName);
        return f.exists();
    }

    /**
     * Copies the contents of dirFrom into the data folder with commons-io. An IOException from the
     * copy reaches the caller.
     */
    public static void copyFiles(File dirFrom, Context context) throws IOException {
        File dirTo = getDataFolder(context);

        FileUtils.copyDirectory(dirFrom, dirTo);
    }
}
