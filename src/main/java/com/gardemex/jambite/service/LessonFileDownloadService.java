/*
 * Work runs on the IntentService worker thread. onHandleIntent looks the lesson up, marks it in
 * progress through setStatus, calls downloadFile and then reports the outcome. downloadFile
 * streams the HTTP body into a .part file and renames it to the final name only after the whole
 * body has arrived, so a failed transfer never leaves a truncated file under the final name.
 * DownloadRequest is the Parcelable that carries just the lesson id into the intent and back out
 * in the broadcasts.
 */
package com.gardemex.jambite.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.gardemex.jambite.R;
import com.gardemex.jambite.domain.CourseLesson;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one course lesson file, named by the DownloadRequest in the "download" extra, into the
 * app's files (lessons/lesson_ID). The lesson's database row follows it: download_status 1 while
 * downloading, then 2 with downloaded set and folder_path holding the file's path, or back to 0 on
 * failure. A local "download_success" or "download_failed" broadcast carries the request under
 * "download"; a failure also carries the error text under "message".
 */
public class LessonFileDownloadService extends IntentService {

    /**
     * Set in onCreate by casting the Application object, which must be a RestClient or the cast
     * throws; it supplies the database helper.
     */
    RestClient application;

    public LessonFileDownloadService() {
        super("LessonFileDownloadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = (RestClient) getApplication();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or a missing extra gives no lesson id, so the call ends without any
        // database write or broadcast.
        if (intent == null) {
            return;
        }
        DownloadRequest download = intent.getParcelableExtra("download");
        if (download == null) {
            return;
        }
        // The same stored credentials serve the database lookup and the Basic Authorization header
        // in downloadFile.
        String cred = Utils.loadCredentials(getApplicationContext());
        // If the lookup gives null, setStatus skips every database write, but the download and the
        // broadcasts still happen.
        CourseLesson lesson = CourseLesson.find(download.getId(), cred, application.getDbHelper());
        // Status 1 is written before the network call, so the row shows the download as under way
        // for its whole duration.
        setStatus(lesson, 1, null);
        try {
            File file = downloadFile(download.getId(), cred);
            setStatus(lesson, 2, file.getAbsolutePath());
            Intent result = new Intent("download_success");
            result.putExtra("download", download);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(result);
        } catch (Exception e) {
            e.printStackTrace();
            // Resetting to 0 changes only download_status; downloaded and folder_path keep
            // whatever they held before.
            setStatus(lesson, 0, null);
            Intent result = new Intent("download_failed");
            result.putExtra("download", download);
            // Some exceptions carry no message, and toString then gives at least the class name,
            // so the extra is never null.
            result.putExtra("message", e.getMessage() != null ? e.getMessage() : e.toString());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(result);
        }
    }

    private File downloadFile(int id, String cred) throws IOException {
        // The id is appended as a query parameter; base_url must end with a slash for the path to
        // join correctly.
        URL url = new URL(getString(R.string.base_url) + "jambiteCourse/downloadLesson?id=" + id);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Authorization", "Basic " + cred);
        // Both timeouts are 30 seconds; a stalled connect or read throws an IOException, which
        // onHandleIntent turns into the failure broadcast.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        File dir = new File(getFilesDir(), "lessons");
        File file = new File(dir, "lesson_" + id);
        // The body goes to the .part name first. For example, id 42 writes lessons/lesson_42.part,
        // then renames it to lessons/lesson_42.
        File partial = new File(dir, "lesson_" + id + ".part");
        try {
            // getResponseCode sends the request. Any status but 200, even another 2xx, fails
            // before any file is touched.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server answered " + code + " for lesson " + id);
            }
            // The lessons folder is created on first use; if it is missing and mkdirs fails, the
            // download stops before anything is written.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Could not create " + dir);
            }
            InputStream input = new BufferedInputStream(connection.getInputStream());
            OutputStream output = new FileOutputStream(partial);
            try {
                // Copies in 8 KB chunks until read returns -1 at end of stream, so memory use
                // stays fixed whatever the file size.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            } finally {
                // Both streams are closed even when the copy throws, and the output is closed
                // before the rename below.
                output.close();
                input.close();
            }
            // An earlier copy is deleted before the rename; if either step fails, an IOException
            // reports the download as failed.
            if ((file.exists() && !file.delete()) || !partial.renameTo(file)) {
                throw new IOException("Could not save " + file);
            }
            return file;
        } finally {
            // Runs on every exit. After a successful rename the .part file no longer exists and
            // this delete does nothing; otherwise it removes the partial data.
            partial.delete();
            connection.disconnect();
        }
    }

    /**
     * Only status 2 records downloaded and the path; statuses 0 and 1 change only download_status.
     * Every call with a lesson writes the row through CourseLesson.update.
     */
    private void setStatus(CourseLesson lesson, int status, String path) {
        if (lesson == null) {
            return;
        }
        lesson.setDownloadStatus(status);
        if (status == 2) {
            lesson.setDownloaded(true);
            lesson.setFolderPath(path);
        }
        CourseLesson.update(lesson, application.getDbHelper());
    }

    /**
     * The lesson to download, identified by its server id.
     */
    public static class DownloadRequest implements Parcelable {

        /**
         * The lesson's server id, the only value written to and read from the Parcel.
         */
        private final int id;

        public DownloadRequest(int id) {
            this.id = id;
        }

        /**
         * Reads in the same order writeToParcel writes, so adding a field means changing both
         * together.
         */
        protected DownloadRequest(Parcel in) {
            id = in.readInt();
        }

        public int getId() {
            return id;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
        }

        /**
         * getParcelableExtra uses CREATOR to rebuild the request from the intent.
         */
        public static final Creator<DownloadRequest> CREATOR = new Creator<DownloadRequest>() {
            @Override
            public DownloadRequest createFromParcel(Parcel in) {
                return new DownloadRequest(in);
            }

            @Override
            public DownloadRequest[] newArray(int size) {
                return new DownloadRequest[size];
            }
        };
    }
}
