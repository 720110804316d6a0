/*
 * Maps rows of the school_course table to Course objects. A static method lists one faculty's
 * courses, an instance method fills itself from a single row by id, and another static method
 * returns course names. All three read columns by fixed position, so they depend on the table's
 * column order; code and courseYear are never set from the database here.
 */
package com.gardemex.jambite.domain.directory;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;
import java.util.List;

public class Course {

	private Long id;
	private String name;
	private SchoolFaculty schoolFaculty;
	private String directEntry;
	private String utme;
	private String utmeSubject;
	private String courseYear;
	private String code;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCourseYear() {
		return courseYear;
	}

	public void setCourseYear(String year) {
		this.courseYear = year;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SchoolFaculty getSchoolFaculty() {
		return schoolFaculty;
	}

	public void setSchoolFaculty(SchoolFaculty schoolFaculty) {
		this.schoolFaculty = schoolFaculty;
	}

	public String getDirectEntry() {
		return directEntry;
	}

	public void setDirectEntry(String directEntry) {
		this.directEntry = directEntry;
	}

	public String getUtme() {
		return utme;
	}

	public void setUtme(String utme) {
		this.utme = utme;
	}

	public String getUtmeSubject() {
		return utmeSubject;
	}

	public void setUtmeSubject(String utmeSubject) {
		this.utmeSubject = utmeSubject;
	}

	public static LinkedList<Course> getCourses(SchoolFaculty sf,
			SQLiteDatabase db) {
		LinkedList<Course> courses = new LinkedList<Course>();
		// Selects every column of the faculty's courses, sorted by name, for the index-based reads
		// below; the same sf object is attached to each course, so all results share one
		// SchoolFaculty instance.
		Cursor c = db.query("school_course", null,
				"school_faculty_id = " + sf.getId(), null, null, null, "name");

		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			Course cou = new Course();
			cou.setId(c.getLong(0));
			cou.setSchoolFaculty(sf);
			cou.setName(c.getString(8));
			cou.setDirectEntry(c.getString(6));
			cou.setUtme(c.getString(11));
			cou.setUtmeSubject(c.getString(12));
			courses.add(cou);
		}
		c.close();
		return courses;
	}
	
	/**
	 * Fills this object from the row whose id equals courseId and returns it, or returns null when
	 * no row matches; schoolFaculty is left as it was. Example: new Course().getCourse(5L, db)
	 * yields that instance filled, or null if no row has id 5.
	 */
	public Course getCourse(Long courseId, SQLiteDatabase db){
		Course course = this;
		Cursor c = db.query("school_course", null, "id = "+courseId, null, null, null, null);
		if(c.getCount() > 0){
			if(c.moveToPosition(0)){
				course.setId(c.getLong(0));
				course.setName(c.getString(8));
				course.setDirectEntry(c.getString(6));
				course.setUtme(c.getString(11));
				course.setUtmeSubject(c.getString(12));
				c.close();
			}else{
				c.close();
				course = null;
			}
		}else{
			c.close();
			course = null;
		}
		return course;
	}

	public static List<String> getAllCourseNames(SQLiteDatabase db) {
		List<String> courses = new LinkedList<String>();
		// Grouping by name gives one entry per distinct name value, so two rows sharing a name
		// produce a single list item; with no order argument, the output order is whatever SQLite
		// returns.
		Cursor c = db.query("school_course", null, null, null, "name", null,
				null);
		
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			courses.add(c.getString(8));
		}
		c.close();
		return courses;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
