/*
 * Persists exam-result summaries in a local SQLite table and reads them back as TestSummary
 * objects. Each instance is a plain holder whose fields map one-to-one onto the table's columns.
 * The static methods take a DbHelper and open its database. Writers copy an instance's fields into
 * ContentValues; readers build a selection, run a query and copy each cursor row back through the
 * setters. Single lookups return the first matching row or null, list queries return rows
 * newest-first by exam_time, and updateServerId is the one method that changes an existing row,
 * addressing it by the _id a lookup filled in.
 */
package com.gardemex.jambite.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardemex.jambite.DbHelper;

import java.util.ArrayList;

public class TestSummary {
 
    private static final String TAG = "test_summary";
 
    /**
     * Primary key from the _id column; it is set only when a row is read back, and updateServerId
     * uses it to address the row.
     */
    private Long id;
    private Integer score;
    /**
     * Stored in and read from the subjectID column.
     */
    private Long examId;
    /**
     * Stored as exam_duration; getSummary(TestSummary) matches on it exactly.
     */
    private Long totalTimeExamLasted;
    /**
     * Stored as exam_time, which every list query here sorts on, newest first;
     * getSummary(TestSummary) does not match on it.
     */
    private Long timeOfExam;
    /**
     * Stored as exam_name; the subject argument of the list queries is compared against this
     * column.
     */
    private String examName;
    private String year;
    private String school;
    private String type;
    private Integer totalQuestions;
    /**
     * Stored as exam_server_id; updateServerId fills it in on an existing row and
     * getSummaryByExamServerId looks rows up by it.
     */
    private Long examServerId;
 
    public Long getId() {
		return id;
	}
    
	public void setId(Long id) {
		this.id = id;
	}
	
    public Integer getScore() {
        return score;
    }
 
    public void setScore(Integer score) {
        this.score = score;
    }
 
    public Long getExamId() {
        return examId;
    }
 
    public void setExamId(Long examId) {
        this.examId = examId;
    }
 
    public Long getTotalTimeExamLasted() {
        return totalTimeExamLasted;
    }

    public void setTotalTimeExamLasted(Long totalTimeExamLasted) {
        this.totalTimeExamLasted = totalTimeExamLasted;
    }
    
    public Long getTimeOfExam() {
        return timeOfExam;
    }

    public void setTimeOfExam(Long timeOfExam) {
        this.timeOfExam = timeOfExam;
    }
    
    public String getExamName() {
        return examName;
    }

    public void setExamName(String examName) {
        this.examName = examName;
    }
    
    public String getYear() {
		return year;
	}

    public void setYear(String year) {
		this.year = year;
	}

	public String getSchool() {
		return school;
	}

    public void setSchool(String school) {
		this.school = school;
	}
	
	public String getType() {
		return type;
	}

    public void setType(String type) {
		this.type = type;
	}
	
	public Integer getTotalQuestions() {
		return totalQuestions;
	}

    public void setTotalQuestions(Integer totalQuestions) {
		this.totalQuestions = totalQuestions;
	}
	
    public Long getExamServerId() {
		return examServerId;
	}

    public void setExamServerId(Long examServerId) {
		this.examServerId = examServerId;
	}
    
    /**
     * Writes all ten data columns of the given summary as one new row, leaving _id for the
     * database to assign. The result of insert is discarded, so callers that need the new row id
     * use addSummary instead.
     */
    public static void insertSummary(TestSummary answer, DbHelper db_connect){
		
		SQLiteDatabase db = db_connect.getReadableDatabase();
		ContentValues values = new ContentValues();
		
		values.put("exam_duration", answer.getTotalTimeExamLasted());
		values.put("exam_time", answer.getTimeOfExam());
		values.put("subjectID", answer.getExamId());
		values.put("exam_name", answer.getExamName());
		values.put("exam_type", answer.getType());
		values.put("exam_school", answer.getSchool());
		values.put("exam_score", answer.getScore());
		values.put("year", answer.getYear());
		values.put("totalQuestion", answer.getTotalQuestions());
		values.put("exam_server_id", answer.getExamServerId());
	
		db.insert("summmarytbl", null, values);
	}
    
    /**
     * Sets exam_server_id to serverId on the row whose _id equals answer's id. Only answer's id is
     * read, and its own examServerId field is left unchanged. A null id turns the clause into
     * "_id=null", which SQLite matches against no row, so nothing is updated.
     */
    public static void updateServerId(Long serverId,  TestSummary answer, DbHelper db_connect){
    	
    	SQLiteDatabase db = db_connect.getReadableDatabase();
		ContentValues values = new ContentValues();
			
		values.put("exam_server_id", serverId);

		db.update("summmarytbl", values, "_id" + "=" + answer.getId(), null);
    }
    
    /**
     * Uses the same column mapping as insertSummary but returns the row id from
     * SQLiteDatabase.insert, which is -1 when the insert fails. That id can be passed to
     * getSummary(Long) or set on the object before calling updateServerId.
     */
    public static long addSummary(TestSummary answer, DbHelper db_connect){
		
		SQLiteDatabase db = db_connect.getReadableDatabase();
		ContentValues values = new ContentValues();
	

		values.put("exam_duration", answer.getTotalTimeExamLasted());
		values.put("exam_time", answer.getTimeOfExam());
		values.put("subjectID", answer.getExamId());
		values.put("exam_name", answer.getExamName());
		values.put("exam_type", answer.getType());
		values.put("exam_school", answer.getSchool());
		values.put("exam_score", answer.getScore());
		values.put("year", answer.getYear());
		values.put("totalQuestion", answer.getTotalQuestions());
		values.put("exam_server_id", answer.getExamServerId());
        long idx = db.insert("summmarytbl", null, values);
        
        return idx;
	}
    
    /**
     * Finds a stored row equal to ts on duration, subject id, name, type, school, score, year and
     * question count, ignoring exam_time, _id and exam_server_id. It returns the row as a new
     * object, or null. Numeric fields are written straight into the clause, so duration 1200,
     * examId 5 and score 30 give "exam_duration = 1200 and subjectID = 5 ... exam_score = 30 ...".
     * A null numeric field becomes "= null", which SQLite never matches.
     */
    public static TestSummary getSummary(TestSummary ts, DbHelper db_connect){
    	TestSummary answer;
    	Cursor cursor;
		SQLiteDatabase db = db_connect.getReadableDatabase();
		
		// Text values are bound as arguments; null ones compare against the text "null"
		String selection = "exam_duration" + " = " + ts.getTotalTimeExamLasted()
				+ " and " + "subjectID" + " = " + ts.getExamId()
				+ " and " + "exam_name" + " = ?"
				+ " and " + "exam_type" + " = ?"
				+ " and " + "exam_school" + " = ?"
				+ " and " + "exam_score" + " = " + ts.getScore()
				+ " and " + "year" + " = ?"
				+ " and " + "totalQuestion" + " = " + ts.getTotalQuestions();
		// These must follow the order of the four ? placeholders: name, type, school, year.
		String[] selectionArgs = {String.valueOf(ts.getExamName()), String.valueOf(ts.getType()),
				String.valueOf(ts.getSchool()), String.valueOf(ts.getYear())};
		cursor = db.query("summmarytbl", null, selection, selectionArgs, null, null, null);		
				
		// Only the first row is read even when several match; an empty result takes the else
		// branch and yields null.
		if((cursor.getCount() > 0) && cursor.moveToPosition(0)){
			answer = new TestSummary();
			answer.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			answer.setTotalTimeExamLasted(cursor.getLong(cursor.getColumnIndex("exam_duration")));
			answer.setTimeOfExam(cursor.getLong(cursor.getColumnIndex("exam_time")));
			answer.setExamId(cursor.getLong(cursor.getColumnIndex("subjectID")));
			answer.setExamName(cursor.getString(cursor.getColumnIndex("exam_name")));
			answer.setType(cursor.getString(cursor.getColumnIndex("exam_type")));
			answer.setSchool(cursor.getString(cursor.getColumnIndex("exam_school")));
			answer.setScore(cursor.getInt(cursor.getColumnIndex("exam_score")));
			answer.setYear(cursor.getString(cursor.getColumnIndex("year")));
			answer.setTotalQuestions(cursor.getInt(cursor.getColumnIndex("totalQuestion")));
			answer.setExamServerId(cursor.getLong(cursor.getColumnIndex("exam_server_id")));
		
			// The cursor is closed on both branches; the returned object holds copied values, not
			// the cursor.
			cursor.close();
		}
		else{
			cursor.close();
			answer = null;
		}
		
		return answer;
	}
    
    /**
     * Looks up the row carrying the given server id and returns the first match as a new object,
     * or null when none matches. The id is concatenated into the clause, so a null id gives
     * "exam_server_id = null" and always returns null.
     */
    public static TestSummary getSummaryByExamServerId(Long id, DbHelper db_connect){
    	TestSummary answer;
    	Cursor cursor;
		SQLiteDatabase db = db_connect.getReadableDatabase();
		
		String selection = "exam_server_id" + " = " + id;
		cursor = db.query("summmarytbl", null, selection, null, null, null, null);		
				
		if((cursor.getCount() > 0) && cursor.moveToPosition(0)){
			answer = new TestSummary();
			answer.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			answer.setTotalTimeExamLasted(cursor.getLong(cursor.getColumnIndex("exam_duration")));
			answer.setTimeOfExam(cursor.getLong(cursor.getColumnIndex("exam_time")));
			answer.setExamId(cursor.getLong(cursor.getColumnIndex("subjectID")));
			answer.setExamName(cursor.getString(cursor.getColumnIndex("exam_name")));
			answer.setType(cursor.getString(cursor.getColumnIndex("exam_type")));
			answer.setSchool(cursor.getString(cursor.getColumnIndex("exam_school")));
			answer.setScore(cursor.getInt(cursor.getColumnIndex("exam_score")));
			answer.setYear(cursor.getString(cursor.getColumnIndex("year")));
			answer.setTotalQuestions(cursor.getInt(cursor.getColumnIndex("totalQuestion")));
			answer.setExamServerId(cursor.getLong(cursor.getColumnIndex("exam_server_id")));
		
			cursor.close();
		}
		else{
			cursor.close();
			answer = null;
		}
		
		return answer;
	}

    
    /**
     * Loads one row by its local _id, such as the value returned by addSummary, and returns null
     * when no row has that id.
     */
    public static TestSummary getSummary(Long id, DbHelper db_connect){
    	TestSummary answer;
    	Cursor cursor;
		SQLiteDatabase db = db_connect.getReadableDatabase();
		
		String selection = "_id" + " = " + id;
		cursor = db.query("summmarytbl", null, selection, null, null, null, null);		
				
		if((cursor.getCount() > 0) && cursor.moveToPosition(0)){
			answer = new TestSummary();
			answer.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			answer.setTotalTimeExamLasted(cursor.getLong(cursor.getColumnIndex("exam_duration")));
			answer.setTimeOfExam(cursor.getLong(cursor.getColumnIndex("exam_time")));
			answer.setExamId(cursor.getLong(cursor.getColumnIndex("subjectID")));
			answer.setExamName(cursor.getString(cursor.getColumnIndex("exam_name")));
			answer.setType(cursor.getString(cursor.getColumnIndex("exam_type")));
			answer.setSchool(cursor.getString(cursor.getColumnIndex("exam_school")));
			answer.setScore(cursor.getInt(cursor.getColumnIndex("exam_score")));
			answer.setYear(cursor.getString(cursor.getColumnIndex("year")));
			answer.setTotalQuestions(cursor.getInt(cursor.getColumnIndex("totalQuestion")));
			answer.setExamServerId(cursor.getLong(cursor.getColumnIndex("exam_server_id")));
		
			cursor.close();
		}
		else{
			cursor.close();
			answer = null;
		}
		
		return answer;
	}
    

	/**
	 * Returns every stored summary, newest exam_time first; an empty table yields an empty list,
	 * not null.
	 */
	public static ArrayList<TestSummary> getTestSummary(DbHelper db_connect){
		ArrayList<TestSummary> list;
		Cursor cursor;
		
		
		SQLiteDatabase db = db_connect.getReadableDatabase();
		
        cursor = db.query("summmarytbl", null, null, null, null, null, "exam_time DESC");
        list = new ArrayList<TestSummary>();
        
		// Rows are visited by index, and each one is copied into a fresh object, so list entries
		// share no state.
		for(int i = 0; i < cursor.getCount(); i++){
			cursor.moveToPosition(i);
			TestSummary answer = new TestSummary();
			answer.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			answer.setTotalTimeExamLasted(cursor.getLong(cursor.getColumnIndex("exam_duration")));
			answer.setTimeOfExam(cursor.getLong(cursor.getColumnIndex("exam_time")));
			answer.setExamId(cursor.getLong(cursor.getColumnIndex("subjectID")));
			answer.setExamName(cursor.getString(cursor.getColumnIndex("exam_name")));
			answer.setType(cursor.getString(cursor.getColumnIndex("exam_type")));
			answer.setSchool(cursor.getString(cursor.getColumnIndex("exam_school")));
			answer.setScore(cursor.getInt(cursor.getColumnIndex("exam_score")));
			answer.setYear(cursor.getString(cursor.getColumnIndex("year")));
			answer.setTotalQuestions(cursor.getInt(cursor.getColumnIndex("totalQuestion")));
			answer.setExamServerId(cursor.getLong(cursor.getColumnIndex("exam_server_id")));
	        list.add(answer);
		}

        cursor.close();
        
        return list;
	}
	
	/**
	 * Returns full rows whose year, exam_name and exam_type equal the three arguments, newest
	 * first. Arguments are bound, so String.valueOf sends a null argument as the text "null",
	 * which matches only rows storing that text.
	 */
	public static ArrayList<TestSummary> getTestSummaryByYearAndSubjectAndType(String year, String subject, String type, DbHelper db_connect){
		ArrayList<TestSummary> list;
		Cursor cursor;
		
		SQLiteDatabase db = db_connect.getReadableDatabase();
		
		String selection = "year" + "=? and " + "exam_name" + " = ? and " + "exam_type" + " = ?";
		String[] selectionArgs = {String.valueOf(year), String.valueOf(subject), String.valueOf(type)};
		cursor = db.query("summmarytbl", null, selection, selectionArgs, null, null, "exam_time DESC");
		
        list = new ArrayList<TestSummary>();
        
		for(int i = 0; i < cursor.getCount(); i++){
			cursor.moveToPosition(i);
			TestSummary answer = new TestSummary();
			answer.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			answer.setTotalTimeExamLasted(cursor.getLong(cursor.getColumnIndex("exam_duration")));
			answer.setTimeOfExam(cursor.getLong(cursor.getColumnIndex("exam_time")));
			answer.setExamId(cursor.getLong(cursor.getColumnIndex("subjectID")));
			answer.setExamName(cursor.getString(cursor.getColumnIndex("exam_name")));
			answer.setType(cursor.getString(cursor.getColumnIndex("exam_type")));
			answer.setSchool(cursor.getString(cursor.getColumnIndex("exam_school")));
			answer.setScore(cursor.getInt(cursor.getColumnIndex("exam_score")));
			answer.setYear(cursor.getString(cursor.getColumnIndex("year")));
			answer.setTotalQuestions(cursor.getInt(cursor.getColumnIndex("totalQuestion")));
			answer.setExamServerId(cursor.getLong(cursor.getColumnIndex("exam_server_id")));
	        list.add(answer);
		}

        cursor.close();
        
        return list;
	}
	
	/**
	 * Collects the years that have results for one subject and type. Grouping by year collapses
	 * rows to one per distinct year, so three results from 2015 and one from 2016 give a two-entry
	 * list. The order follows exam_time DESC as SQLite evaluates it for each group.
	 */
	public static ArrayList<String> getTestSummaryYearBySubjectAndType(String subject, String type, DbHelper db_connect){
		ArrayList<String> list;
		Cursor cursor;
		
		SQLiteDatabase db = db_connect.getReadableDatabase();
		
		String selection = "exam_name" + " = ? and " + "exam_type" + " = ?";
		String[] selectionArgs = {String.valueOf(subject), String.valueOf(type)};
		cursor = db.query("summmarytbl", null, selection, selectionArgs, "year", null, "exam_time DESC");
		
        list = new ArrayList<String>();
        
		for(int i = 0; i < cursor.getCount(); i++){
			cursor.moveToPosition(i);
			list.add(cursor.getString(cursor.getColumnIndex("year")));
		}

        cursor.close();
        
        return list;
	}
	
	/**
	 * Works like getTestSummaryYearBySubjectAndType but filters on exam_school instead of
	 * exam_type, again giving one entry per distinct year.
	 */
	public static ArrayList<String> getTestSummaryYearBySubjectAndSchool(String subject, String school, DbHelper db_connect){
		ArrayList<String> list;
		Cursor cursor;
		
		SQLiteDatabase db = db_connect.getReadableDatabase();
		
		String selection = "exam_name" + " = ? and " + "exam_school" + " = ?";
		String[] selectionArgs = {String.valueOf(subject), String.valueOf(school)};
		cursor = db.query("summmarytbl", null, selection, selectionArgs, "year", null, "exam_time DESC");
		
        list = new ArrayList<String>();
        
		for(int i = 0; i < cursor.getCount(); i++){
			cursor.moveToPosition(i);
			list.add(cursor.getString(cursor.getColumnIndex("year")));
		}

        cursor.close();
        
        return list;
	}
	
	/**
	 * Works like getTestSummaryByYearAndSubjectAndType but filters on school in place of type; the
	 * placeholders take year, subject and school in that order.
	 */
	public static ArrayList<TestSummary> getTestSummaryByYearAndSubjectAndSchool(String year, String subject, String school, DbHelper db_connect){
		ArrayList<TestSummary> list;
		Cursor cursor;
		
		SQLiteDatabase db = db_connect.getReadableDatabase();
		
		String selection = "year" + "=? and " + "exam_name" + " = ? and " + "exam_school" + " = ?";
		String[] selectionArgs = {String.valueOf(year), String.valueOf(subject), String.valueOf(school)};
		cursor = db.query("summmarytbl", null, selection, selectionArgs, null, null, "exam_time DESC");
		
        list = new ArrayList<TestSummary>();
        
		for(int i = 0; i < cursor.getCount(); i++){
			cursor.moveToPosition(i);
			TestSummary answer = new TestSummary();
			answer.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			answer.setTotalTimeExamLasted(cursor.getLong(cursor.getColumnIndex("exam_duration")));
			answer.setTimeOfExam(cursor.getLong(cursor.getColumnIndex("exam_time")));
			answer.setExamId(cursor.getLong(cursor.getColumnIndex("subjectID")));
			answer.setExamName(cursor.getString(cursor.getColumnIndex("exam_name")));
			answer.setType(cursor.getString(cursor.getColumnIndex("exam_type")));
			answer.setSchool(cursor.getString(cursor.getColumnIndex("exam_school")));
			answer.setScore(cursor.getInt(cursor.getColumnIndex("exam_score")));
			answer.setYear(cursor.getString(cursor.getColumnIndex("year")));
			answer.setTotalQuestions(cursor.getInt(cursor.getColumnIndex("totalQuestion")));
			answer.setExamServerId(cursor.getLong(cursor.getColumnIndex("exam_server_id")));
	        list.add(answer);
		}

        cursor.close();
        
        return list;
	}
	
	/**
	 * Filters only on year and exam_name, so results of every type and school for that subject and
	 * year are returned, newest first.
	 */
	public static ArrayList<TestSummary> getTestSummaryByYearAndSubject(String year, String subject, DbHelper db_connect){
		ArrayList<TestSummary> list;
		Cursor cursor;
		
		SQLiteDatabase db = db_connect.getReadableDatabase();
		
		String selection = "year" + "=? and " + "exam_name" + " = ?";
		String[] selectionArgs = {String.valueOf(year), String.valueOf(subject)};
		cursor = db.query("summmarytbl", null, selection, selectionArgs, null, null, "exam_time DESC");
		
        list = new ArrayList<TestSummary>();
        
		for(int i = 0; i < cursor.getCount(); i++){
			cursor.moveToPosition(i);
			TestSummary answer = new TestSummary();
			answer.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			answer.setTotalTimeExamLasted(cursor.getLong(cursor.getColumnIndex("exam_duration")));
			answer.setTimeOfExam(cursor.getLong(cursor.getColumnIndex("exam_time")));
			answer.setExamId(cursor.getLong(cursor.getColumnIndex("subjectID")));
			answer.setExamName(cursor.getString(cursor.getColumnIndex("exam_name")));
			answer.setType(cursor.getString(cursor.getColumnIndex("exam_type")));
			answer.setSchool(cursor.getString(cursor.getColumnIndex("exam_school")));
			answer.setScore(cursor.getInt(cursor.getColumnIndex("exam_score")));
			answer.setYear(cursor.getString(cursor.getColumnIndex("year")));
			answer.setTotalQuestions(cursor.getInt(cursor.getColumnIndex("totalQuestion")));
			answer.setExamServerId(cursor.getLong(cursor.getColumnIndex("exam_server_id")));
	        list.add(answer);
		}

        cursor.close();
        
        return list;
	}
    
}
