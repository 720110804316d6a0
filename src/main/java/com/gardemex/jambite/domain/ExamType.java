/*
 * Stores exam types as _id and name pairs in the local examtypetbl table. insertExam writes each
 * pair by column name, while getExam and getExamTypes read it back by column position 0 and 1, so
 * those reads assume _id and name are the table's first two columns.
 */
package com.gardemex.jambite.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardemex.jambite.DbHelper;

import java.util.ArrayList;

public class ExamType {
    private static final String TAG = "exam";

    private Long id;
    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public static void insertExam(ExamType exam, DbHelper dbHelper) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("_id", exam.id);
        values.put("name", exam.name);
        db.insert("examtypetbl", null, values);

    }

    /**
     * Returns the first type whose _id matches, or null when none does. A null id becomes "_id =
     * null" in the selection and matches nothing.
     */
    public static ExamType getExam(Long id, DbHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("examtypetbl", null, "_id = " + id, null,
                null, null, null);
        ExamType exam;
        if (cursor.getCount() > 0 && cursor.moveToPosition(0)) {
            exam = new ExamType();
            exam.id = cursor.getLong(0);
            exam.name = cursor.getString(1);
            cursor.close();
        } else {
            cursor.close();
            exam = null;
        }
        return exam;
    }

    /**
     * Lists every stored type in cursor order; an empty table gives an empty list.
     */
    public static ArrayList<ExamType> getExamTypes(DbHelper dbHelper) {
        ArrayList<ExamType> exams = new ArrayList<ExamType>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("examtypetbl", null, null, null,
                null, null, null);
        ExamType exam = null;
        for (int i = 0; i < cursor.getCount(); i++) {

            cursor.moveToPosition(i);
            exam = new ExamType();
            exam.id = cursor.getLong(0);
            exam.name = cursor.getString(1);
            exams.add(exam);

        }
        cursor.close();
        return exams;
    }
}
