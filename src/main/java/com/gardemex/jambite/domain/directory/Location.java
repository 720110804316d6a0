package com.gardemex.jambite.domain.directory;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;

/**
 * A campus address of a school: a row of the location table, linked to the school by school_id,
 * or an entry of a school's locations in the server's JSON.
 */
public class Location {

    private String address;
    private String city;
    private String state;

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    /**
     * The school's locations in table order; an empty list when it has none.
     */
    public static LinkedList<Location> getLocationBySchool(School school, SQLiteDatabase db) {
        LinkedList<Location> locations = new LinkedList<Location>();
        Cursor c = db.query("location", null, "school_id = ?", new String[]{String.valueOf(school.getId())}, null, null, null);
        while (c.moveToNext()) {
            Location l = new Location();
            l.address = c.getString(c.getColumnIndex("address"));
            l.city = c.getString(c.getColumnIndex("city"));
            l.state = c.getString(c.getColumnIndex("state"));
            locations.add(l);
        }
        c.close();
        return locations;
    }
}
