/*
 * Keeps one text value in the exam_loaded table and reads it back. save calls find first: with no
 * row it inserts one, and otherwise it overwrites the data column. find returns the data of the
 * first row, or null when the table is empty.
 */
package com.gardemex.jambite.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardemex.jambite.DbHelper;

public class ExamLoaded {
    public static void save(String object, DbHelper dbHelper) {
        String list = find(dbHelper);
        if (list == null) {
            insert(object, dbHelper);
        } else {
            update(object, dbHelper);
        }
    }

    public static String find(DbHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("exam_loaded", null, null, null, null, null,
                null);
        String list;
        if (cursor.getCount() > 0 && cursor.moveToPosition(0)) {
            list = cursor.getString(cursor.getColumnIndex("data"));
            cursor.close();
        } else {
            cursor.close();
            list = null;
        }
        return list;
    }

    private static void update(String object, DbHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ContentValues values = generateContent(object);
        // A null where clause updates every row in exam_loaded.
        db.update("exam_loaded", values, null, null);
    }

    private static long insert(String object, DbHelper dbHelper) {
        long rowId = 0;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ContentValues values = generateContent(object);
        rowId = db.insert("exam_loaded", null, values);
        return rowId;
    }

    private static ContentValues generateContent(String data) {
        ContentValues values = new ContentValues();
        values.put("data", data);

        return values;
    }
}
