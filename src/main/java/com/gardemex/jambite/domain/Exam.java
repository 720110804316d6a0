/*
 * Stores exam subject records in the local subjecttbl table and answers the lookups used to browse
 * them by year, exam type and school. insertExam and updateExam write the same column mapping,
 * with updateExam keyed on _id. The getExam and getExamsBy methods rebuild Exam objects from those
 * columns by name, returning null or an empty list when nothing matches. The getYears and
 * getSchools methods group rows and read a single column by its position instead, so they depend
 * on the physical column order of subjecttbl.
 */
package com.gardemex.jambite.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardemex.jambite.DbHelper;

import java.util.ArrayList;

public class Exam {
 private static final String TAG = "exam";

 /**
  * The Long fields are boxed, so they stay null until set or read back; each read method fills all
  * of them from the cursor.
  */
 private Long id;
 private String subject;
 private Long yearId;
 private Long schoolId;
 private Long examTypeId;
 private int totalQuestion;
 private int explanationCount;
 private Long updateTime;

 public Long getId() {
  return id;
 }

 public void setId(Long id) {
  this.id = id;
 }

 public String getSubject() {
  return subject;
 }

 public void setSubject(String subject) {
  this.subject = subject;
 }

 public Long getYearId() {
  return yearId;
 }

 public void setYearId(Long yearId) {
  this.yearId = yearId;
 }

 public Long getSchoolId() {
  return schoolId;
 }

 public void setSchoolId(Long schoolId) {
  this.schoolId = schoolId;
 }

 public Long getExamTypeId() {
  return examTypeId;
 }

 public void setExamTypeId(Long examTypeId) {
  this.examTypeId = examTypeId;
 }

 public int getTotalQuestion() {
  return totalQuestion;
 }

 public void setTotalQuestion(int totalQuestion) {
  this.totalQuestion = totalQuestion;
 }

 public Long getUpdateTime() {
  return updateTime;
 }

 public void setUpdateTime(Long updateTime) {
  this.updateTime = updateTime;
 }

 public int getExplanationCount() {
  return explanationCount;
 }

 public void setExplanationCount(int explanationCount) {
  this.explanationCount = explanationCount;
 }

 /**
  * Writes every field, including the caller-supplied _id, as one new row of subjecttbl.
  */
 public static void insertExam(Exam exam, DbHelper dbHelper) {

  SQLiteDatabase db = dbHelper.getReadableDatabase();
  ContentValues values = new ContentValues();
  values.put("_id", exam.id);
  values.put("subject", exam.subject);
  values.put("yearID", exam.yearId);
  values.put("examtypeID", exam.examTypeId);
  values.put("school", exam.schoolId);
  values.put("totalQuestion", exam.totalQuestion);
  values.put("explanationCount", exam.explanationCount);
  values.put("timeID", exam.updateTime);
  db.insert("subjecttbl", null, values);

 }

 /**
  * Writes every field except _id to the row whose _id equals the exam's id. Long.toString unboxes
  * getId(), so a null id throws NullPointerException before the database is touched.
  */
 public static void updateExam(Exam exam, DbHelper dbHelper) {

  SQLiteDatabase db = dbHelper.getReadableDatabase();
  ContentValues values = new ContentValues();
  values.put("subject", exam.subject);
  values.put("yearID", exam.yearId);
  values.put("examtypeID", exam.examTypeId);
  values.put("school", exam.schoolId);
  values.put("totalQuestion", exam.totalQuestion);
  values.put("explanationCount", exam.explanationCount);
  values.put("timeID", exam.updateTime);
  String[] id = {Long.toString(exam.getId())};
  db.update("subjecttbl", values, "_id=?", id);

 }

 /**
  * The id is concatenated into the selection, so a null id produces "_id = null", which matches no
  * row, and the method returns null.
  */
 public static Exam getExam(Long id, DbHelper dbHelper) {
  SQLiteDatabase db = dbHelper.getReadableDatabase();
  Cursor cursor = db.query("subjecttbl", null, "_id = " + id, null, null, null, null);
  Exam exam;
  if (cursor.getCount() > 0 && cursor.moveToPosition(0)) {
   exam = new Exam();
   // Columns are read by name here, so these lines do not depend on column order, unlike the
   // grouped queries further down.
   exam.id = cursor.getLong(cursor.getColumnIndex("_id"));
   exam.subject = cursor.getString(cursor.getColumnIndex("subject"));
   exam.yearId = cursor.getLong(cursor.getColumnIndex("yearID"));
   exam.examTypeId = cursor.getLong(cursor.getColumnIndex("examtypeID"));
   exam.schoolId = cursor.getLong(cursor.getColumnIndex("school"));
   exam.totalQuestion = cursor.getInt(cursor.getColumnIndex("totalQuestion"));
   exam.explanationCount = cursor.getInt(cursor.getColumnIndex("explanationCount"));
   // timeID is read back into updateTime, mirroring the timeID write in insertExam and updateExam.
   exam.updateTime = cursor.getLong(cursor.getColumnIndex("timeID"));
   cursor.close();
  } else {
   cursor.close();
   exam = null;
  }
  return exam;
 }

 /**
  * The year is matched as concatenated text and the subject as a bound argument. When several rows
  * share both, only the first in cursor order is returned.
  */
 public static Exam getExam(Long yearId, String subject, DbHelper dbHelper) {
  SQLiteDatabase db = dbHelper.getReadableDatabase();
  Cursor cursor = db.query("subjecttbl", null, "yearID = " + yearId + " and subject=?", new String[]{String.valueOf(subject)}, null, null, null);
  Exam exam;
  if (cursor.getCount() > 0 && cursor.moveToPosition(0)) {
   exam = new Exam();
   exam.id = cursor.getLong(cursor.getColumnIndex("_id"));
   exam.subject = cursor.getString(cursor.getColumnIndex("subject"));
   exam.yearId = cursor.getLong(cursor.getColumnIndex("yearID"));
   exam.examTypeId = cursor.getLong(cursor.getColumnIndex("examtypeID"));
   exam.schoolId = cursor.getLong(cursor.getColumnIndex("school"));
   exam.totalQuestion = cursor.getInt(cursor.getColumnIndex("totalQuestion"));
   exam.explanationCount = cursor.getInt(cursor.getColumnIndex("explanationCount"));
   exam.updateTime = cursor.getLong(cursor.getColumnIndex("timeID"));
   cursor.close();
  } else {
   cursor.close();
   exam = null;
  }
  return exam;
 }

 /**
  * Returns every subject row for the year in cursor order, or an empty list. Its column mapping
  * repeats getExam's and has to stay in step with it.
  */
 public static ArrayList<Exam> getExamsByYear(Long id, DbHelper dbHelper) {
  SQLiteDatabase db = dbHelper.getReadableDatabase();
  Cursor cursor = db.query("subjecttbl", null, "yearID = " + id, null, null, null, null);
  Exam exam = null;
  ArrayList<Exam> exams = new ArrayList<Exam>();
  for (int i = 0; i < cursor.getCount(); i++) {

   cursor.moveToPosition(i);
   exam = new Exam();
   exam.id = cursor.getLong(cursor.getColumnIndex("_id"));
   exam.subject = cursor.getString(cursor.getColumnIndex("subject"));
   exam.yearId = cursor.getLong(cursor.getColumnIndex("yearID"));
   exam.examTypeId = cursor.getLong(cursor.getColumnIndex("examtypeID"));
   exam.schoolId = cursor.getLong(cursor.getColumnIndex("school"));
   exam.totalQuestion = cursor.getInt(cursor.getColumnIndex("totalQuestion"));
   exam.explanationCount = cursor.getInt(cursor.getColumnIndex("explanationCount"));
   exam.updateTime = cursor.getLong(cursor.getColumnIndex("timeID"));
   exams.add(exam);
  }
  cursor.close();
  return exams;
 }

 /**
  * All three filters are concatenated into the selection, so any null argument becomes the SQL
  * keyword null and the result is an empty list.
  */
 public static ArrayList<Exam> getExamsByYearAndTypeAndSchool(Long id, Long type, Long school, DbHelper dbHelper) {
  SQLiteDatabase db = dbHelper.getReadableDatabase();
  Cursor cursor = db.query("subjecttbl", null, "yearID = " + id + " and examtypeID=" + type + " and school=" + school, null, null, null, null);
  Exam exam = null;
  ArrayList<Exam> exams = new ArrayList<Exam>();
  for (int i = 0; i < cursor.getCount(); i++) {

   cursor.moveToPosition(i);
   exam = new Exam();
   exam.id = cursor.getLong(cursor.getColumnIndex("_id"));
   exam.subject = cursor.getString(cursor.getColumnIndex("subject"));
   exam.yearId = cursor.getLong(cursor.getColumnIndex("yearID"));
   exam.examTypeId = cursor.getLong(cursor.getColumnIndex("examtypeID"));
   exam.schoolId = cursor.getLong(cursor.getColumnIndex("school"));
   exam.totalQuestion = cursor.getInt(cursor.getColumnIndex("totalQuestion"));
   exam.explanationCount = cursor.getInt(cursor.getColumnIndex("explanationCount"));
   exam.updateTime = cursor.getLong(cursor.getColumnIndex("timeID"));
   exams.add(exam);
  }
  cursor.close();
  return exams;
 }


 /**
  * Same as getExamsByYearAndTypeAndSchool without the school filter.
  */
 public static ArrayList<Exam> getExamsByYearAndType(Long id, Long type, DbHelper dbHelper) {
  SQLiteDatabase db = dbHelper.getReadableDatabase();
  Cursor cursor = db.query("subjecttbl", null, "yearID = " + id + " and examtypeID=" + type, null, null, null, null);
  Exam exam = null;
  ArrayList<Exam> exams = new ArrayList<Exam>();
  for (int i = 0; i < cursor.getCount(); i++) {

   cursor.moveToPosition(i);
   exam = new Exam();
   exam.id = cursor.getLong(cursor.getColumnIndex("_id"));
   exam.subject = cursor.getString(cursor.getColumnIndex("subject"));
   exam.yearId = cursor.getLong(cursor.getColumnIndex("yearID"));
   exam.examTypeId = cursor.getLong(cursor.getColumnIndex("examtypeID"));
   exam.schoolId = cursor.getLong(cursor.getColumnIndex("school"));
   exam.totalQuestion = cursor.getInt(cursor.getColumnIndex("totalQuestion"));
   exam.explanationCount = cursor.getInt(cursor.getColumnIndex("explanationCount"));
   exam.updateTime = cursor.getLong(cursor.getColumnIndex("timeID"));
   exams.add(exam);
  }
  cursor.close();
  return exams;
 }

 /**
  * Grouping by yearID collapses the exam type's rows to one per distinct year. The value taken is
  * whatever sits at column position 2 of the table, so reordering subjecttbl's columns changes
  * what this returns.
  */
 public static ArrayList<Long> getYearsThatHasExams(Long id, DbHelper dbHelper) {
  SQLiteDatabase db = dbHelper.getReadableDatabase();
  Cursor cursor = db.query("subjecttbl", null, "examtypeID = " + id, null, "yearID", null, null);
  ArrayList<Long> years = new ArrayList<Long>();
  for (int i = 0; i < cursor.getCount(); i++) {

   cursor.moveToPosition(i);
   years.add(cursor.getLong(2));
  }
  cursor.close();
  return years;
 }

 /**
  * Adds a school filter to getYearsThatHasExams and reads the same position 2, so it shares that
  * dependence on column order.
  */
 public static ArrayList<Long> getYearsThatHasExamsForSchoool(Long id, Long school, DbHelper dbHelper) {
  SQLiteDatabase db = dbHelper.getReadableDatabase();
  Cursor cursor = db.query("subjecttbl", null, "examtypeID = " + id + " and school = " + school, null, "yearID", null, null);
  ArrayList<Long> years = new ArrayList<Long>();
  for (int i = 0; i < cursor.getCount(); i++) {

   cursor.moveToPosition(i);
   years.add(cursor.getLong(2));
  }
  cursor.close();
  return years;
 }

 /**
  * Groups by school, giving one entry per distinct school for the exam type, and reads column
  * position 4 of the table.
  */
 public static ArrayList<Long> getSchoolsThatHasExams(Long id, DbHelper dbHelper) {
  SQLiteDatabase db = dbHelper.getReadableDatabase();
  Cursor cursor = db.query("subjecttbl", null, "examtypeID = " + id, null, "school", null, null);
  ArrayList<Long> schools = new ArrayList<Long>();
  for (int i = 0; i < cursor.getCount(); i++) {

   cursor.moveToPosition(i);
   schools.add(cursor.getLong(4));
  }
  cursor.close();
  return schools;
 }
}
