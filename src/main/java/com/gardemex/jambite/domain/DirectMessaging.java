/*
 * Caches direct messages as JSON in the local directmessagingtbl table, one row per message id and
 * user. generateContent serializes the whole DirectMessageRS with Gson and also copies its id,
 * topic id, user and a formatted creation time into their own columns, which are used only for
 * lookup and ordering. getDirectMessage rebuilds the object from the JSON alone. update and delete
 * call find first, so update acts as insert-or-update and delete does nothing for an unknown
 * message.
 */
package com.gardemex.jambite.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardemex.jambite.DbHelper;
import com.gardemex.jambite.messaging.DirectMessageRS;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class DirectMessaging {
    private static final String TAG = "direct_messaging";

    long id;
    long topicId;
    String datetime;
    String messageContent;
    private String user;
    private static Gson gson = new Gson();
    /**
     * Produces text in a form SQLite's datetime() accepts, which list relies on to sort by
     * update_time.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /**
     * Looks the message up by its id and the user. With no match the row is inserted; otherwise
     * every column, including the JSON, is overwritten.
     */
    public static void update(DirectMessageRS object, String user,
                              DbHelper dbHelper) {
        DirectMessageRS existing = find(object, user, dbHelper);
        if (existing == null) {
            insert(object, user, dbHelper);
        } else {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            ContentValues values = generateContent(object, user);
            db.update("directmessagingtbl", values,
                    "_id=" + object.getId() + " and user = ?",
                    new String[]{String.valueOf(user)});
        }
    }

    public static void delete(DirectMessageRS object, String user,
                              DbHelper dbHelper) {
        DirectMessageRS existing = find(object, user, dbHelper);
        if (existing != null) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            db.delete("directmessagingtbl",
                    "_id=" + object.getId() + " and user = ?",
                    new String[]{String.valueOf(user)});
        }
    }

    /**
     * Only the id of the passed object is used for matching. The result is a new object parsed
     * from the stored JSON, or null when no row matches.
     */
    public static DirectMessageRS find(DirectMessageRS object, String user,
                                       DbHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("directmessagingtbl", null, "_id="
                        + object.getId() + " and user = ?",
                new String[]{String.valueOf(user)},
                null, null, null);
        DirectMessageRS directMessage;
        if (cursor.getCount() > 0 && cursor.moveToPosition(0)) {
            directMessage = getDirectMessage(cursor);
            cursor.close();
        } else {
            cursor.close();
            directMessage = null;
        }
        return directMessage;
    }

    /**
     * Returns all of the user's messages, newest first by the stored creation time. Rows whose
     * update_time datetime() cannot parse give NULL, which SQLite sorts last in descending order.
     */
    public static List<DirectMessageRS> list(DbHelper dbHelper, String user) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<DirectMessageRS> lessons = new ArrayList<DirectMessageRS>();
        Cursor cursor = db.query("directmessagingtbl", null, "user = ?",
                new String[]{String.valueOf(user)}, null, null, "datetime(update_time) DESC");
        if (cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                DirectMessageRS question = getDirectMessage(cursor);
                lessons.add(question);
            }
        }
        cursor.close();

        return lessons;
    }

    public static long insert(DirectMessageRS object, String user,
                              DbHelper dbHelper) {
        long rowId = 0;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ContentValues values = generateContent(object, user);
        rowId = db.insert("directmessagingtbl", null, values);
        return rowId;
    }

    private static ContentValues generateContent(DirectMessageRS object,
                                                 String user) {
        ContentValues values = new ContentValues();
        String jsonString = gson.toJson(object);
        // The column name is spelled messgae_content, and getDirectMessage reads the same
        // spelling, so both have to change together.
        values.put("messgae_content", jsonString);
        values.put("_id", object.getId());
        // getComment() has to return non-null here, since its created date supplies the
        // update_time sort key; a null throws NullPointerException.
        values.put("update_time", sdf.format(object.getComment()
                .generateCreatedDate()));
        values.put("user", user);
        values.put("topic_id", object.getTopicId());
        return values;
    }

    private static DirectMessageRS getDirectMessage(Cursor cursor) {
        String content  = cursor.getString(cursor.getColumnIndex("messgae_content"));
        DirectMessageRS object = gson.fromJson(content,DirectMessageRS.class) ;
        return object;
    }
}
