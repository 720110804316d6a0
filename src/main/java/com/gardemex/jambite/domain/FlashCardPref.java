/*
 * Stores flashcard progress in the SQLite table flashCardPref, where each row keeps an id, a batch
 * number and a word index. Static helpers insert, update, delete, find rows by id and list them.
 * Every write builds its columns through generateContent, and every read rebuilds an object
 * through get. The two must therefore agree on the column names _id, batch and word_index.
 */
package com.gardemex.jambite.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardemex.jambite.DbHelper;

import java.util.ArrayList;

public class FlashCardPref {
    private static final String TAG="flashcard";
    
	/**
	 * The word field is not among the columns that generateContent writes or that get reads back.
	 */
	String word;
	Long batch;
	Integer wordIndex;
	Long id;
	public String getWord() {
		return word;
	}
	public void setWord(String word) {
		this.word = word;
	}
	public Long getBatch() {
		return batch;
	}
	public void setBatch(Long batch) {
		this.batch = batch;
	}
	public Integer getWordIndex() {
		return wordIndex;
	}
	public void setWordIndex(Integer wordIndex) {
		this.wordIndex = wordIndex;
	}
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	
	public static void update(FlashCardPref object, DbHelper dbHelper){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ContentValues values = generateContent(object);
		// The row is matched by the object's id, so the id must be set before calling.
		db.update("flashCardPref", values, "_id="+object.id, null);
	}
	
	public static void delete(FlashCardPref object, DbHelper dbHelper){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("flashCardPref", "_id="+object.id, null);
	}
	
	public static FlashCardPref find(Long id, DbHelper dbHelper){
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor allrows = db.query("flashCardPref", null, "_id = "+id, null, null, null,
				null);
		FlashCardPref pref;
		// Only the first row is turned into an object, and the result is null when the id matches
		// nothing.
		if (allrows.getCount()>0 && allrows.moveToPosition(0)){
			pref = get(allrows);
			allrows.close();
			
		 }else{
			allrows.close();
			pref = null;
		}
		return pref;
	}
	
	public static ArrayList<FlashCardPref> list(DbHelper dbHelper){
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor allrows = db.query("flashCardPref", null, null, null, null, null,
				"notificationTime DESC");

		ArrayList<FlashCardPref> objects=new ArrayList<FlashCardPref>();
		for (int i = 0; i < allrows.getCount(); i++) {
			allrows.moveToPosition(i);
			FlashCardPref question = get(allrows);

			objects.add(question);
		}
		allrows.close();
		return objects;
	}
	
	public static long insert(FlashCardPref object, DbHelper dbHelper){
	SQLiteDatabase db = dbHelper.getReadableDatabase();
		ContentValues values = generateContent(object);
		// Returns the new row id, or -1 when SQLite reports that the insert failed.
		long rowId = db.insert("flashCardPref", null, values);
		return rowId;
	}
	
	private static ContentValues generateContent(FlashCardPref object){
		
		ContentValues values = new ContentValues();
		
		// Insert and update share this map, so update also rewrites _id with the object's own id.
		values.put("_id", object.id);
		values.put("batch", object.batch);
		values.put("word_index", object.wordIndex);
		
		return values;
	}
	
	private static FlashCardPref get(Cursor cursor){
		FlashCardPref object = new FlashCardPref();
		
		// Columns are looked up by name, so their order in the table does not matter here.
		object.id = cursor.getLong(cursor.getColumnIndex("_id"));
		object.batch = cursor.getLong(cursor.getColumnIndex("batch"));
		object.wordIndex = cursor.getInt(cursor.getColumnIndex("word_index"));
		
		return object;
	}
}
