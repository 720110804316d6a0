package com.gardemex.jambite.domain.directory;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Row of the faculty table (id, name).
 */
public class Faculty {

    private Long id;
    private String name;

    public String getName() {
        return name;
    }

    /**
     * Fills this instance from the row with the given id and returns it, or returns null when no
     * row matches.
     */
    public Faculty getFaculty(Long facultyId, SQLiteDatabase db) {
        Faculty faculty = null;
        Cursor c = db.query("faculty", null, "id = ?", new String[]{String.valueOf(facultyId)}, null, null, null);
        if (c.moveToFirst()) {
            faculty = this;
            faculty.id = c.getLong(c.getColumnIndex("id"));
            faculty.name = c.getString(c.getColumnIndex("name"));
        }
        c.close();
        return faculty;
    }
}
