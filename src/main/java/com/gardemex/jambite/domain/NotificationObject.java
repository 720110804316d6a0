/*
 * Caches notifications in the SQLite table notificationtbl and hands them to callers as objects.
 * Writes go through generateContent and reads through getNotification, which map fields to columns
 * such as notificationType, userName and userPic, so both must change together. Lookups use either
 * the local row id (_id) or notificationId. The list queries filter by owning phone number, by the
 * seen flag and by whether the type is a direct message, and every one returns rows newest first
 * by notificationTime.
 */
package com.gardemex.jambite.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardemex.jambite.DbHelper;

import java.util.ArrayList;

public class NotificationObject {
    private static final String TAG="notification";

    /**
     * These strings are stored in notificationType, and the direct-message queries compare against
     * DIRECT_MESSAGE exactly.
     */
    public static final String COMMENT_TYPE="COMMENT";
    public static final String DIRECT_MESSAGE="DIRECT_MESSAGE";
    public static final String FOLLOWING="FOLLOWING";
    public static final String USER_POST_TYPE="USER_POST";
    public static final String COURSE_DISCUSSION="COURSE_DISCUSSION";
    public static final String LIKE_TYPE="LIKE";
    public static final String LOAD_WALLET="LOAD_WALLET";
    public static final String GLOBAL_TOPIC_TYPE = "GLOBAL_TOPIC";

	String message;
	String title;
	String bundle;
	Long notificationTime;
	Long id;
	Long notificationId;
	String type;
	String user;
	String profilePic;
	String phoneNumber;
	Long userId;
	/**
	 * Stored in the table as 1 or 0. It must be set before insert or update, because
	 * generateContent unboxes it.
	 */
	private Boolean seen;
	/**
	 * Selection state held only in memory; it is never written to the table.
	 */
	private boolean checkboxSelected = false;
	
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getBundle() {
		return bundle;
	}
	public void setBundle(String bundle) {
		this.bundle = bundle;
	}
	public Boolean getSeen() {
		return seen;
	}
	public void setSeen(Boolean seen) {
		this.seen = seen;
	}
	public boolean getSelected() {
		return checkboxSelected;
	}
	public void setSelected(boolean b) {
		checkboxSelected = b;
	}
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getProfilePic() {
		return profilePic;
	}
	public void setProfilePic(String profilePic) {
		this.profilePic = profilePic;
	}
	public Long getUserId() {
		return userId;
	}
	public void setUserId(Long userId) {
		this.userId = userId;
	}
	public Long getNotificationTime() {
		return notificationTime;
	}
	public void setNotificationTime(Long notificationTime) {
		this.notificationTime = notificationTime;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public Long getNotificationId() {
		return notificationId;
	}
	public void setNotificationId(Long notificationId) {
		this.notificationId = notificationId;
	}
	
	public static void update(NotificationObject object, DbHelper dbHelper){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ContentValues values = generateContent(object);
		// Matches on the local _id, so the object needs an id from insert or from a read.
		db.update("notificationtbl", values, "_id="+object.id, null);
	}
	
	public static void delete(NotificationObject object, DbHelper dbHelper){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("notificationtbl", "_id="+object.id, null);
	}
	
	public static NotificationObject find(Long id, DbHelper dbHelper){
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// Looks up by notificationId rather than _id; findById handles the local key. If several
		// rows share a notificationId, only the first is returned, and the result is null when
		// none match.
		Cursor allrows = db.query("notificationtbl", null, "notificationId = "+id, null, null, null,
				null);
		NotificationObject notification;
		if (allrows.getCount()>0 && allrows.moveToPosition(0)){
			notification = getNotification(allrows);
			allrows.close();
			
		 }else{
			allrows.close();
			notification = null;
		}
		return notification;
	}
    /**
     * Looks up by the local row key, which is the value insert returns and stores on the object.
     */
    public static NotificationObject findById(Long id, DbHelper dbHelper){
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor allrows = db.query("notificationtbl", null, "_id = "+id, null, null, null,
                null);
        NotificationObject notification;
        if (allrows.getCount()>0 && allrows.moveToPosition(0)){
            notification = getNotification(allrows);
            allrows.close();

        }else{
            allrows.close();
            notification = null;
        }
        return notification;
    }
    public static NotificationObject findByCourse(Long id, DbHelper dbHelper){
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor allrows = db.query("notificationtbl", null,
                "notificationId = "+id+" and notificationType='NEW_COURSE_DISCUSSION'", null, null, null,
                null);
        NotificationObject notification;
        if (allrows.getCount()>0 && allrows.moveToPosition(0)){
            notification = getNotification(allrows);
            allrows.close();

        }else{
            allrows.close();
            notification = null;
        }
        return notification;
    }
	public static void updateAllWithoutPhone(String phone, DbHelper dbHelper){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("phoneNumber", phone);
		// Assigns the given phone to rows whose phoneNumber is null or an empty string, so later
		// list(phone) calls include those rows.
		db.update("notificationtbl", values, "phoneNumber is null or "
		+"phoneNumber = ?", new String[]{""});
	}
	public static ArrayList<NotificationObject> list(String phone, DbHelper dbHelper){
        NotificationObject notification = new NotificationObject();
        notification.setPhoneNumber(phone);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// Returns only rows owned by this phone, newest first, or an empty list when there are
		// none.
		Cursor allrows = db.query("notificationtbl", null, "phoneNumber=?", new String[]{String.valueOf(phone)}, null, null,
				"notificationTime DESC");

		ArrayList<NotificationObject> objects=new ArrayList<NotificationObject>();
		for (int i = 0; i < allrows.getCount(); i++) {
			allrows.moveToPosition(i);
			NotificationObject question = getNotification(allrows);

			objects.add(question);
		}
		allrows.close();
		return objects;
	}
	public static ArrayList<NotificationObject> dmListNotSeen(String phone, DbHelper dbHelper){
        NotificationObject notification = new NotificationObject();
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// Picks unread direct messages for one phone; because seen is stored as 0 or 1, seen=0
		// selects unseen rows.
		Cursor allrows = db.query("notificationtbl", null, "seen="+
		0+" and notificationType='"+DIRECT_MESSAGE+"' and "+
		"phoneNumber=?", new String[]{String.valueOf(phone)}, null, null, "notificationTime DESC");

		ArrayList<NotificationObject> objects=new ArrayList<NotificationObject>();
		for (int i = 0; i < allrows.getCount(); i++) {
			allrows.moveToPosition(i);
			NotificationObject question = getNotification(allrows);

			objects.add(question);
		}
		allrows.close();
		return objects;
	}
    public static ArrayList<NotificationObject> dmListNotSeen(DbHelper dbHelper){
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Works like the phone variant but covers rows of every owner.
        Cursor allrows = db.query("notificationtbl", null, "seen="+
                0+" and notificationType='"+DIRECT_MESSAGE+"'", null, null,
                null, "notificationTime DESC");

        ArrayList<NotificationObject> objects=new ArrayList<NotificationObject>();
        for (int i = 0; i < allrows.getCount(); i++) {
            allrows.moveToPosition(i);
            NotificationObject question = getNotification(allrows);

            objects.add(question);
        }
        allrows.close();
        return objects;
    }
	public static ArrayList<NotificationObject> notdmListNotSeen(String phone, DbHelper dbHelper){
        NotificationObject notification = new NotificationObject();
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// Returns unseen rows for one phone whose type is anything other than DIRECT_MESSAGE. Rows
		// with a null notificationType fail the != test in SQL and are left out.
		Cursor allrows = db.query("notificationtbl", null, "seen="+
		0+" and notificationType!='"+DIRECT_MESSAGE+"' and "
		+"phoneNumber=?", new String[]{String.valueOf(phone)}, null, null, "notificationTime DESC");

		ArrayList<NotificationObject> objects=new ArrayList<NotificationObject>();
		for (int i = 0; i < allrows.getCount(); i++) {
			allrows.moveToPosition(i);
			NotificationObject question = getNotification(allrows);

			objects.add(question);
		}
		allrows.close();
		return objects;
	}	
	
	public static long insert(NotificationObject object, DbHelper dbHelper){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ContentValues values = generateContent(object);
		long rowId = db.insert("notificationtbl", null, values);
        // The new row id, or -1 on failure, is stored on the object so that later update or delete
        // calls can match it by _id.
        object.setId(rowId);
		return rowId;
	}
	
	private static ContentValues generateContent(NotificationObject object){
		
		ContentValues values = new ContentValues();
		
		// The local id is never written, so update keeps the row's key and insert leaves the key
		// to the table.
		values.put("title", object.title);
		values.put("message", object.message);
		values.put("bundle", object.bundle);
		// Example: seen true is stored as 1 and false as 0; getNotification turns 1 back into true
		// and any other value into false.
		values.put("seen", object.getSeen()?1:0);
		values.put("notificationId", object.notificationId);
		values.put("notificationTime", object.notificationTime);
		values.put("notificationType", object.type);
		values.put("userName", object.user);
		values.put("phoneNumber", object.phoneNumber);
		values.put("userPic", object.profilePic);
		values.put("userId", object.userId);
		
		return values;
	}
	
	private static NotificationObject getNotification(Cursor cursor){
		NotificationObject object = new NotificationObject();
		
		// The id is read by position, so _id must be the table's first column, while the other
		// columns are found by name.
		object.id = cursor.getLong(0);
		object.title = cursor.getString(cursor.getColumnIndex("title"));
		object.message = cursor.getString(cursor.getColumnIndex("message"));
		object.bundle = cursor.getString(cursor.getColumnIndex("bundle"));
		object.seen = cursor.getInt(cursor.getColumnIndex("seen"))==1;
		object.notificationId = cursor.getLong(cursor.getColumnIndex("notificationId"));
		object.notificationTime = cursor.getLong(cursor.getColumnIndex("notificationTime"));
		object.type = cursor.getString(cursor.getColumnIndex("notificationType"));
		object.user = cursor.getString(cursor.getColumnIndex("userName"));
		object.profilePic = cursor.getString(cursor.getColumnIndex("userPic"));
		object.phoneNumber = cursor.getString(cursor.getColumnIndex("phoneNumber"));
		object.userId = cursor.getLong(cursor.getColumnIndex("userId"));
		
		return object;
	}
}
