/*
 * Links a school to a faculty as a row of school_faculty and takes its display name from the
 * faculty record. getSchoolFacultyList loads every such row for one school, and getSchoolFaculty
 * fills the current object from one row by id.
 */
package com.gardemex.jambite.domain.directory;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;

public class SchoolFaculty {

	private Long id;
	private School school;
	private Faculty faculty;
	private String name;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public School getSchool() {
		return school;
	}

	public void setSchool(School school) {
		this.school = school;
	}

	public void setFaculty(Faculty faculty) {
		this.faculty = faculty;
	}

	public Faculty getFaculty() {
		return faculty;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public static LinkedList<SchoolFaculty> getSchoolFacultyList(School school,
			SQLiteDatabase db) {
		LinkedList<SchoolFaculty> schoolFacultyList = new LinkedList<SchoolFaculty>();
		Cursor c = db.query("school_faculty", null, "school_id = "
				+ school.getId(), null, null, null, null);

		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			SchoolFaculty sf = new SchoolFaculty();
			sf.setId(c.getLong(0));
			// Column 4 is read as the faculty id, and the name comes from a separate Faculty query
			// per row; the faculty field itself stays null.
			sf.setName(new Faculty().getFaculty(c.getLong(4), db).getName());
			sf.setSchool(school);
			schoolFacultyList.add(sf);
		}
		c.close();
		return schoolFacultyList;
	}

	/**
	 * Requests three named columns, so index 0 is id and index 1 is faculty_id. Returns this
	 * object with only id and name set, or null when no row matches.
	 */
	public SchoolFaculty getSchoolFaculty(Long schoolFacultyId, Long facultyId,
			SQLiteDatabase db) {
		SchoolFaculty schoolFaculty = null;
		String[] columns = new String[] { "id", "faculty_id", "school_id" };
		Cursor c = db.query("school_faculty", columns, "id = " + schoolFacultyId,
				null, null, null, null);

		if (c.getCount() > 0) {
			if (c.moveToPosition(0)) {
				schoolFaculty = this;
				schoolFaculty.setId(c.getLong(0));
				schoolFaculty.setName(new Faculty().getFaculty(c.getLong(1), db)
						.getName());
				c.close();
			} else {
				c.close();
				schoolFaculty = null;
			}
		} else {
			c.close();
			schoolFaculty = null;
		}
		return schoolFaculty;
	}
}
