/*
 * Maps course modules to and from rows of the local coursemoduletbl SQLite table, with each row
 * scoped by a user string. Callers fill a CourseModule through its setters and pass it with a
 * DbHelper to insert, update or delete. find and getModulesForCourse both rebuild objects through
 * getNotification. generateContent and getNotification share one column mapping, so a new field
 * has to be added to both to survive a round trip.
 */
package com.gardemex.jambite.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardemex.jambite.DbHelper;

import java.util.ArrayList;
import java.util.List;

public class CourseModule {
 private static final String TAG = "course_module";

 long serverId;
 long courseId;
 String moduleBody;
 private String user;

 public long getServerId() {
  return serverId;
 }

 public void setServerId(long serverId) {
  this.serverId = serverId;
 }


 public long getCourseId() {
  return courseId;
 }

 public void setCourseId(long courseId) {
  this.courseId = courseId;
 }

 public String getModuleBody() {
  return moduleBody;
 }

 public void setModuleBody(String moduleBody) {
  this.moduleBody = moduleBody;
 }

 public String getUser() {
  return user;
 }

 public void setUser(String user) {
  this.user = user;
 }

 /**
  * Rewrites every column of the rows that match both server_id and user. String.valueOf turns a
  * null user into the text "null", so a null user matches only rows that store that text, never
  * SQL NULL.
  */
 public static void update(CourseModule object, DbHelper dbHelper) {
  SQLiteDatabase db = dbHelper.getReadableDatabase();
  ContentValues values = generateContent(object);
  db.update("coursemoduletbl", values, "server_id=" + object.serverId + " and user = ?", new String[]{String.valueOf(object.user)});
 }

 public static void delete(CourseModule object, DbHelper dbHelper) {
  SQLiteDatabase db = dbHelper.getWritableDatabase();
  db.delete("coursemoduletbl", "server_id=" + object.serverId + " and user = ?", new String[]{String.valueOf(object.user)});
 }

 /**
  * Removes rows of courselessontbl whose course_server_id and user match; coursemoduletbl itself
  * is not touched by this method.
  */
 public static void deleteByCourse(long serverId, String cred, DbHelper dbHelper) {
  SQLiteDatabase db = dbHelper.getWritableDatabase();
  db.delete("courselessontbl", "course_server_id=" + serverId + " and user = ?", new String[]{String.valueOf(cred)});
 }

 /**
  * Returns the first row for the server id and user, or null when none matches; the cursor is
  * closed on both branches before returning.
  */
 public static CourseModule find(int id, DbHelper dbHelper, String cred) {
  SQLiteDatabase db = dbHelper.getReadableDatabase();
  Cursor cursor = db.query("coursemoduletbl", null, "server_id = " + id + " and user = ?", new String[]{String.valueOf(cred)}, null, null, null);
  CourseModule object;
  if (cursor.getCount() > 0 && cursor.moveToPosition(0)) {
   object = getNotification(cursor);
   cursor.close();
  } else {
   cursor.close();
   object = null;
  }
  return object;
 }


 /**
  * Builds one CourseModule per matching row, in cursor order; with no match the result is an empty
  * list, not null.
  */
 public static List<CourseModule> getModulesForCourse(DbHelper dbHelper, int courseServerId, String cred) {
  SQLiteDatabase db = dbHelper.getReadableDatabase();
  List<CourseModule> lessons = new ArrayList<CourseModule>();
  Cursor cursor = db.query("coursemoduletbl", null, "course_server_id = " + courseServerId + " and user = ?", new String[]{String.valueOf(cred)}, null, null, null);
  if (cursor.getCount() > 0) {
   for (int i = 0; i < cursor.getCount(); i++) {
    cursor.moveToPosition(i);
    CourseModule question = getNotification(cursor);
    lessons.add(question);
   }
  }
  cursor.close();

  return lessons;
 }

 /**
  * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails.
  */
 public static long insert(CourseModule object, DbHelper dbHelper) {
  long rowId = 0;
  SQLiteDatabase db = dbHelper.getReadableDatabase();
  ContentValues values = generateContent(object);
  rowId = db.insert("coursemoduletbl", null, values);
  return rowId;
 }

 private static ContentValues generateContent(CourseModule object) {
  ContentValues values = new ContentValues();
  values.put("server_id", object.serverId);
  values.put("course_server_id", object.courseId);
  values.put("module_body", object.moduleBody);
  values.put("user", object.user);

  return values;
 }


 /**
  * Reads columns by name, so the table's column order does not matter, but every named column has
  * to exist.
  */
 private static CourseModule getNotification(Cursor cursor) {
  CourseModule object = new CourseModule();
  object.user = cursor.getString(cursor.getColumnIndex("user"));
  object.serverId = cursor.getLong(cursor.getColumnIndex("server_id"));
  object.courseId = cursor.getLong(cursor.getColumnIndex("course_server_id"));
  object.moduleBody = cursor.getString(cursor.getColumnIndex("module_body"));
  return object;
 }
}
