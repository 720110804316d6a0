/*
 * Stores course records per user in the table "coursetbl", where a row is found by the pair of
 * server_id and user and holds a course body and a downloaded flag. generateContent turns a Course
 * into column values and getNotification turns the cursor's current row back into a Course, and
 * the static insert, update, find and list methods all go through these two. The flag is stored as
 * 1 or 0, and any stored value other than 1 reads back as false. Lookups return null or an empty
 * list when nothing matches.
 */
package com.gardemex.jambite.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardemex.jambite.DbHelper;

import java.util.ArrayList;
import java.util.List;

public class Course {

    private static final String TAG = "course";
    private String user;
    long serverId;
    String courseBody;
    boolean downloadedLesson;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public String getCourseBody() {
        return courseBody;
    }

    public void setCourseBody(String courseBody) {
        this.courseBody = courseBody;
    }

    public boolean isDownloadedLesson() {
        return downloadedLesson;
    }

    public void setDownloadedLesson(boolean downloadedLesson) {
        this.downloadedLesson = downloadedLesson;
    }

    /**
     * Rewrites every column of the rows matching the object's serverId and user; the id is joined
     * into the clause as text while the user is bound as the ? argument.
     */
    public static void update(Course object, DbHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ContentValues c = generateContent(object);
        db.update("coursetbl", c, "server_id" + "=" + object.serverId + " and " + "user" + " = ?",
                new String[]{String.valueOf(object.user)});
    }

    public static void delete(Course object, DbHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("coursetbl", "server_id" + "=" + object.serverId + " and " + "user" + " = ?",
                new String[]{String.valueOf(object.user)});
    }

    /**
     * Removes rows from courselessontbl, not coursetbl, whose server_id equals serverId for the
     * user cred.
     */
    public static void deleteByCourse(long serverId, String cred, DbHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("courselessontbl", "server_id"
                + "=" + serverId + " and " + "user" + " = ?", new String[]{String.valueOf(cred)});
    }

    /**
     * Returns the course with server_id equal to id for user cred, built from the first matching
     * row, or null when none matches.
     */
    public static Course find(int id, String cred, DbHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("coursetbl", null, "server_id"
                + " = " + id + " and " + "user" + " = ?", new String[]{String.valueOf(cred)}, null, null, null);

        Course notification = null;

        if (cursor.getCount() > 0 && cursor.moveToPosition(0)) {
            notification = getNotification(cursor);
            cursor.close();
        } else {
            cursor.close();
        }

        return notification;
    }

    /**
     * Lists the user's courses whose downloaded column is 1, in cursor order; an empty list when
     * none match.
     */
    public static List<Course> getCoursesThatHaveDownloadedLessons(String cred, DbHelper dbHelper) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<Course> lessons = new ArrayList<Course>();


        Cursor cursor = db.query("coursetbl", null, "downloaded" + " = 1 and "
                + "user" + " = ?", new String[]{String.valueOf(cred)}, null, null, null);

        if (cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                Course question = getNotification(cursor);
                lessons.add(question);
            }
        }

        cursor.close();

        return lessons;
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails.
     */
    public static long insert(Course object, DbHelper dbHelper) {
        long rowId = 0;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ContentValues c = generateContent(object);

        rowId = db.insert("coursetbl", null, c);


        return rowId;
    }

    /**
     * Stores downloadedLesson as 1 or 0 so that the "downloaded = 1" filter in
     * getCoursesThatHaveDownloadedLessons finds it.
     */
    private static ContentValues generateContent(Course object) {
        ContentValues c = new ContentValues();

        c.put("course_body", object.courseBody);

        c.put("server_id", object.serverId);

        c.put("downloaded", object.isDownloadedLesson() ? 1 : 0);

        c.put("user", object.user);

        return c;
    }

    /**
     * Reads the cursor's current row, so the caller must position the cursor first; downloaded is
     * true only when the stored value is exactly 1.
     */
    private static Course getNotification(Cursor cursor) {
        Course object = new Course();

        object.user = cursor.getString(cursor.getColumnIndex("user"));

        object.serverId = cursor.getLong(cursor.getColumnIndex("server_id"));

        object.courseBody = cursor.getString(cursor.getColumnIndex("course_body"));

        object.user = cursor.getString(cursor.getColumnIndex("user"));

        object.downloadedLesson = cursor.getInt(cursor.getColumnIndex("downloaded")) == 1 ? true : false;

        return object;

    }
}
