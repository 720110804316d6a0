/*
 * Tracks phone numbers in the SQLite table import_contact, one row per number. Static helpers look
 * a number up, list or count all numbers, insert a number, and rewrite a row's number by its id.
 */
package com.gardemex.jambite.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardemex.jambite.DbHelper;

import java.util.ArrayList;

public class ImportContact {
	
	private Long id;
	private String phoneNumber;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	
	public static ImportContact getImportedContact(String phoneNumber, DbHelper dbHelper){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// The number is bound as an argument, and only the first match is used, so duplicate rows
		// are not reported.
		Cursor allrows = db.query("import_contact", null, "phoneNumber = ?", new String[]{String.valueOf(phoneNumber)}, null, null,
		null);
		
		ImportContact contact;
		if (allrows.getCount()>0 && allrows.moveToPosition(0)){
			contact = new ImportContact();
			contact.setId(allrows.getLong(allrows.getColumnIndex("_id")));
			contact.setPhoneNumber(allrows.getString(allrows.getColumnIndex("phoneNumber")));
			allrows.close();
			
		 }else{
			contact = null;
			allrows.close();
		}
		return contact;
	}
	
	public static ArrayList<String> getAllContact(DbHelper dbHelper){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor allrows = db.query("import_contact", null, null, null, null, null,
		null);
		
		ArrayList<String> importedContacts =new ArrayList<String>();;
		// moveToNext starts from before the first row, so every row is visited, and an empty table
		// yields an empty list.
		while (allrows.moveToNext()){
			ImportContact contact = new ImportContact();
			contact.setPhoneNumber(allrows.getString(allrows.getColumnIndex("phoneNumber")));
			importedContacts.add(contact.getPhoneNumber());
		}
		allrows.close();
		return importedContacts;
	}
	
	public static int getContactCount(DbHelper dbHelper){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The count is taken by fetching every row and asking the cursor for its size.
		String countQuery = "SELECT  * FROM import_contact";
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		 
		// return count
		return count;
	}
	public static void insertPhoneNumber(DbHelper dbHelper, String number){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("phoneNumber", number);
		// No _id is supplied, so the table's definition decides the key.
		db.insert("import_contact", null, values);
	}
	
	public static void updateUser(ImportContact user, DbHelper dbHelper) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ContentValues values = new ContentValues();
		
		values.put("phoneNumber", user.getPhoneNumber());
		
		String [] params = new String[1];
		// getId must be non-null here, because unboxing a null Long throws NullPointerException.
		params[0] = Long.toString(user.getId());
		
		// updating row
		db.update("import_contact", values, "_id = ?", params);
	}
}
