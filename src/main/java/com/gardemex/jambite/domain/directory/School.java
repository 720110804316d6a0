/*
 * Represents a row of the school table and handles its storage: inserting a school, loading one by
 * id, building filtered and sorted lists, and switching the favorite flag. Queries go through
 * either a DbHelper or a raw SQLiteDatabase, and the loaders read columns by fixed position, so
 * they rely on the column order each query returns. List loading also attaches locations through
 * Location.getLocationBySchool, which costs one extra query per school. Ordering and display both
 * use the name field.
 */
package com.gardemex.jambite.domain.directory;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardemex.jambite.DbHelper;

import java.util.LinkedList;

public class School implements Comparable{

	private static final String TAG = "school";
	private long id;
	private String abbreviationName;
	private Boolean favorite;
	private int cost;
	private String email;
	private int hostelAccomodation;
	private String ownership;
	private String name;
	private String telephone;
	private String type;
	private String website;
	private Integer reviewCount;
	private Integer reviewRating;
	/**
	 * Starts as an empty list, so getLocations returns null only if setLocations was given null.
	 */
	private LinkedList<Location> locations = new LinkedList<Location>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getAbbreviationName() {
		return abbreviationName;
	}

	public void setAbbreviationName(String abbreviationName) {
		this.abbreviationName = abbreviationName;
	}

	public Boolean getFavorite() {
		return favorite;
	}

	public void setFavorite(Boolean version) {
		this.favorite = version;
	}

	public int getCost() {
		return cost;
	}

	public void setCost(int cost) {
		this.cost = cost;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getHostelAccomodation() {
		return hostelAccomodation;
	}

	public void setHostelAccomodation(int hostelAccomodation) {
		this.hostelAccomodation = hostelAccomodation;
	}

	public String getOwnership() {
		return ownership;
	}

	public void setOwnership(String ownership) {
		this.ownership = ownership;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public LinkedList<Location> getLocations() {
		return locations;
	}

	public void setLocations(LinkedList<Location> locations) {
		this.locations = locations;
	}

	/**
	 * Writes one school row from the object's scalar fields; locations are not stored, and null
	 * Integer or Boolean values are stored as SQL NULL. The row id returned by insert, which is -1
	 * on failure, is not used.
	 */
	public static void insertSchool(School school, DbHelper helper) {
		ContentValues values = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		values = new ContentValues();
		values.put("id", school.getId());
		values.put("abbreviationName", school.getAbbreviationName());
		values.put("favorite", school.getFavorite());
		values.put("cost", school.getCost());
		values.put("email", school.getEmail());
		values.put("ownership", school.getOwnership());
		values.put("hostelAccomodation", school.getHostelAccomodation());
		values.put("type", school.getType());
		values.put("name", school.getName());
		values.put("website", school.getWebsite());
		values.put("telephone", school.getTelephone());
		values.put("reviewCount", school.getReviewCount());
		values.put("reviewRating", school.getReviewRating());
		
		db.insert("school", null, values);
	}

	/**
	 * Returns a new School filled from the matching row, or null when no row has that id; only id,
	 * name, type, ownership, telephone, email and website are set, and locations stay empty.
	 */
	public static School getSchool(Long schoolId, DbHelper db) {
		School school = null;
		
		SQLiteDatabase database = db.getReadableDatabase();
		Cursor c = database.query("school", null, "id = " + schoolId, null,
				null, null, null);

		if (c.getCount() > 0) {
			if (c.moveToPosition(0)) {
				school = new School();
				school.setId(c.getLong(0));
				school.setName(c.getString(4));
				school.setType(c.getString(5));
				school.setOwnership(c.getString(2));
				school.setTelephone(c.getString(7));
				school.setEmail(c.getString(3));
				school.setWebsite(c.getString(6));
				c.close();
			} else {
				c.close();
				school = null;
			}
		} else {
			c.close();
			school = null;
		}
		return school;
	}

	/**
	 * Chooses one of three query shapes. With qurey null and order "state", it joins school and
	 * location, groups by school name and sorts by state. With qurey null and any other order,
	 * schoolType becomes the WHERE clause and order the ORDER BY. With qurey given, it runs the
	 * caller's SQL plus an ORDER BY on alias l for "state" or s otherwise, so that SQL must alias
	 * the school table as s and location as l. order must be non-null. Example: order "name"
	 * appends " order by s.name".
	 */
	public static LinkedList<School> setSchoolList(String qurey,
			SQLiteDatabase db, String schoolType, String order) {
		School s;
		LinkedList<School> schools = new LinkedList<School>();
		Cursor c = null;
		if (qurey == null) {
			if (order.equalsIgnoreCase("state")) {
				String query = "select school.* from school, location where location.school_id = school.id group by school.name order by location.state";
				c = db.rawQuery(query, null);
			} else {
				c = db.query("school", null, schoolType, null, null, null, order);
			}
		} else {
			if (order.equalsIgnoreCase("state")) {
				c = db.rawQuery(qurey + " order by l." + order, null);
			} else {
				c = db.rawQuery(qurey + " order by s." + order, null);
			}
		}

		// The same fixed indexes are read for every query shape, so each shape must return the
		// school columns starting at index 0 in table order.
		if (c.getCount() > 0)
			for (int i = 0; i < c.getCount(); i++) {
				if (c.moveToPosition(i)) {
					s = new School();
					s.setId(c.getLong(0));
					s.setName(c.getString(6));
					s.setType(c.getString(9));
					s.setOwnership(c.getString(7));
					s.setTelephone(c.getString(8));
					s.setEmail(c.getString(4));
					s.setWebsite(c.getString(11));
					// Runs a further query for each school to load its locations, so a list of n
					// schools costs n + 1 queries.
					s.setLocations(Location.getLocationBySchool(s, db));
					schools.add(s);
				}
			}
		c.close();
		return schools;
	}

	public static void addSchoolToFavoriteList(Long s, DbHelper dbHelper) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// favorite is stored as 1 here and as 0 in removeSchoolFromFavoriteList; no School object
		// in memory is updated.
		db.execSQL("update school set favorite = 1 where id = " + s);
	}

	public static void removeSchoolFromFavoriteList(Long s, DbHelper dbHelper) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		db.execSQL("update school set favorite = 0 where id = " + s);
	}
	
	public void setReviewCount(Integer totalReviewCount){
		this.reviewCount = totalReviewCount;
	}
	public Integer getReviewCount(){
		return this.reviewCount;
	}
	
	public void setReviewRating(Integer totalReviewRating){
		this.reviewRating = totalReviewRating;
	}
	public Integer getReviewRating(){
		return this.reviewRating;
	}
	
	@Override
	public String toString() {
		return this.name;
	}

	@Override
	public int compareTo(Object another) {
		String str1 = this.name.toUpperCase();
		String str2 = ((School) another).getName().toUpperCase();
		return str1.compareTo(str2);
	}
}
