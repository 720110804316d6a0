/*
 * Maps exam years to rows of the SQLite table yeartbl, each holding an id and a year string.
 * Static helpers insert one row, fetch one row by id or by year text, or list every row. Each read
 * opens a cursor, copies its columns by position into fresh objects, and closes the cursor before
 * returning.
 */
package com.gardemex.jambite.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardemex.jambite.DbHelper;

import java.util.ArrayList;

public class ExamYear {
    private static final String TAG="exam_year";
    
	private Long id;
	private String year;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getYear() {
		return year;
	}
	public void setYear(String year) {
		this.year = year;
	}
	
	public static void insertExamYear(ExamYear year, DbHelper dbHelper){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ContentValues values = new ContentValues();
		// The caller chooses the row id, and it is written to _id together with the year text.
		values.put("_id", year.id);
		values.put("year", year.year);
		db.insert("yeartbl",null,values);
	}
	public static ExamYear getExamYear(Long id, DbHelper dbHelper){
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor allrows = db.query("yeartbl", null, "_id = "+id, null, null, null,
				null);
		ExamYear year;
		if (allrows.getCount()>0 && allrows.moveToPosition(0)){
			year = new ExamYear();
			int col = 0;
			// Columns are read by position, so _id must be the table's first column and year its
			// second.
			year.setId(allrows.getLong(col++));
			year.setYear(allrows.getString(col++));
			
			allrows.close();
			
		 }else{
			// When no row matches, the result is null rather than an empty object, so callers must
			// check for null.
			year = null;
			allrows.close();
		}
		return year;
	}
	
	public static ExamYear getExamYear(String examYear, DbHelper dbHelper){
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// The year is passed as a bound argument rather than spliced into the selection text, and
		// only the first matching row is returned.
		Cursor allrows = db.query("yeartbl", null, "year = ?", new String[]{String.valueOf(examYear)}, null, null,
				null);
		ExamYear year;
		if (allrows.getCount()>0 && allrows.moveToPosition(0)){
			year = new ExamYear();
			int col = 0;
			year.setId(allrows.getLong(col++));
			year.setYear(allrows.getString(col++));
			
			allrows.close();
			
		 }else{
			year = null;
			allrows.close();
		}
		return year;
	}
	
	public static ArrayList<ExamYear> getExamYears(DbHelper dbHelper){
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor allrows = db.query("yeartbl", null, null, null, null, null,
				null);
		ExamYear year;
		ArrayList<ExamYear> list=new ArrayList<ExamYear>();
		// An empty table gives an empty list, never null.
		for (int i = 0; i < allrows.getCount(); i++) {
			allrows.moveToPosition(i);
			year = new ExamYear();
			int col = 0;
			year.setId(allrows.getLong(col++));
			year.setYear(allrows.getString(col++));
			list.add(year);
		}
		allrows.close();
		return list;
	}
}
