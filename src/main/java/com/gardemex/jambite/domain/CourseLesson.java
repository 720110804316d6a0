/*
 * Keeps per-user lesson records in the table "courselessontbl", each found by server_id and user
 * and tied to a module through mod_server_id and to a course through ms_server_id. generateContent
 * writes the lesson fields as column values and getNotification reads them back from the cursor's
 * current row, with booleans stored as 1 or 0 and read as true only for 1. The static insert,
 * update, delete, find and list methods all build on these two converters, so a new column must be
 * added to both. Single lookups return null and list queries an empty list when nothing matches.
 */
package com.gardemex.jambite.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardemex.jambite.DbHelper;

import java.util.ArrayList;
import java.util.List;

public class CourseLesson {

	private static final String TAG = "course_lesson";
	private String user;
	/**
	 * The lesson's own server id, which update, delete and find use together with user to pick the
	 * row.
	 */
	long serverId;
	/**
	 * Stored in the q_index column.
	 */
	int index;
	
	/**
	 * Read from _id but never written by generateContent, so on insert the database assigns it and
	 * on update it is left unchanged.
	 */
	private long id;
	private String title;
	private String type;
	private String quiz;
	private String fileSize;
	private boolean hasQuiz;
	private Long quizId;
	private boolean seen;
	private boolean canPreview;
	private String folderPath;
	private long moduleServerId;
	/**
	 * Stored as ms_server_id; deleteByCourse and getLessonsDownloaded select a course's lessons
	 * through this column.
	 */
	private long courseServerId;
	/**
	 * The only value the shown queries interpret is 2, which getLessonsDownloaded takes as
	 * downloaded.
	 */
	private int downloadStatus;
	private boolean downloaded;
	/**
	 * Persisted in the seen_on_server column as 1 or 0.
	 */
	private boolean setSeenOnServer;
	
	
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public long getServerId() {
		return serverId;
	}
	public void setServerId(long serverId) {
		this.serverId = serverId;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getQuiz() {
		return quiz;
	}
	public void setQuiz(String quiz) {
		this.quiz = quiz;
	}
	public String getFileSize() {
		return fileSize;
	}
	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}
	public boolean isHasQuiz() {
		return hasQuiz;
	}
	public void setHasQuiz(boolean hasQuiz) {
		this.hasQuiz = hasQuiz;
	}
	public Long getQuizId() {
		return quizId;
	}
	public void setQuizId(Long quizId) {
		this.quizId = quizId;
	}
	public boolean isSeen() {
		return seen;
	}
	public void setSeen(boolean seen) {
		this.seen = seen;
	}
	public boolean isCanPreview() {
		return canPreview;
	}
	public void setCanPreview(boolean canPreview) {
		this.canPreview = canPreview;
	}
	public String getFolderPath() {
		return folderPath;
	}
	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}
	public long getModuleServerId() {
		return moduleServerId;
	}
	public void setModuleServerId(long moduleServerId) {
		this.moduleServerId = moduleServerId;
	}
	
	public boolean isDownloaded() {
		return downloaded;
	}
	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}
	public long getCourseServerId() {
		return courseServerId;
	}
	public void setCourseServerId(long courseServerId) {
		this.courseServerId = courseServerId;
	}
	public int getDownloadStatus() {
		return downloadStatus;
	}


    public boolean isSetSeenOnServer() {
        return setSeenOnServer;
    }

    public void setSetSeenOnServer(boolean setSeenOnServer) {
        this.setSeenOnServer = setSeenOnServer;
    }

    public void setDownloadStatus(int downloadStatus){
		this.downloadStatus = downloadStatus;
	}
	
	/**
	 * Rewrites all generated columns on the rows matching the object's serverId and user; the user
	 * is bound as the ? argument.
	 */
	public static void update(CourseLesson object,DbHelper dbHelper){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ContentValues c = generateContent(object);
		db.update("courselessontbl", c, "server_id"+"="+object.serverId+" and "+"user"+" = ?", new String[]{String.valueOf(object.user)});
	}
	
	/**
	 * Deletes by the same serverId and user pair that update uses.
	 */
	public static void delete(CourseLesson object,DbHelper dbHelper){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("courselessontbl", "server_id"+"="+object.serverId+" and "+"user"+" = ?", new String[]{String.valueOf(object.user)});
	}
	
	/**
	 * Removes every lesson of one course for the user, matching serverId against ms_server_id
	 * rather than the lesson's own server_id.
	 */
	public static void deleteByCourse(long serverId, String cred, DbHelper dbHelper){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("courselessontbl", "ms_server_id"
                +"="+serverId+" and "+"user"+" = ?", new String[]{String.valueOf(cred)});
	}
	
	
	/**
	 * Returns the lesson with server_id equal to id for user cred, built from the first matching
	 * row, or null.
	 */
	public static CourseLesson find(int id, String cred, DbHelper dbHelper){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query("courselessontbl", null, "server_id" 
												+ " = "+id +" and "+"user"+" = ?", new String[]{String.valueOf(cred)}, null, null, null);
		
		CourseLesson notification = null;
		
		if(cursor.getCount() > 0 && cursor.moveToPosition(0) ){
			notification = getNotification(cursor);			
			cursor.close();
		}else{
			cursor.close();
		}
		
		return notification;
	}
	
	
	/**
	 * Lists one course's lessons whose download_status is 2; courseServerId 12 gives the clause
	 * "download_status = 2 and ms_server_id = 12 and user = ?".
	 */
	public static List<CourseLesson> getLessonsDownloaded(DbHelper dbHelper,
                                                          int courseServerId, String cred ){
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		List<CourseLesson> lessons = new ArrayList<CourseLesson>();
		
		
		Cursor cursor = db.query("courselessontbl", null, 
				"download_status" 
                + " = 2  and "+"ms_server_id"
                +" = "+courseServerId+" and "+"user"+" = ?", new String[]{String.valueOf(cred)}, null, null, null);
		
		if(cursor.getCount() > 0){
			for(int i=0; i<cursor.getCount(); i++){
				cursor.moveToPosition(i);
				CourseLesson question = getNotification(cursor);
				lessons.add(question);
			}
		}
		
		cursor.close();
		
		return lessons;
	}
	
	/**
	 * Returns the new row id from SQLiteDatabase.insert, which is -1 on failure.
	 */
	public static long insert(CourseLesson object, DbHelper dbHelper){
		long rowId = 0;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ContentValues c = generateContent(object);
		
		rowId = db.insert("courselessontbl", null, c);
		
		
		return rowId;
	}

	/**
	 * Covers every persisted field except id; the downloaded flag and download_status are stored
	 * separately, so setting one does not change the other.
	 */
	private static ContentValues generateContent(CourseLesson object) {
		ContentValues c = new ContentValues();
		c.put("title", object.title);
		c.put("q_index", object.index);
		c.put("server_id", object.serverId);
		
		
		c.put("type", object.type);
		c.put("quiz", object.quiz);
		c.put("size", object.fileSize);
		c.put("has_quiz", object.isHasQuiz()?1:0);
		c.put("quiz_id", object.quizId);
		c.put("seen", object.isSeen()?1:0);
		c.put("can_preview", object.isCanPreview()?1:0);
		c.put("folder_path", object.folderPath);
		c.put("mod_server_id", object.moduleServerId);
		c.put("ms_server_id", object.courseServerId);
		c.put("download_status", object.downloadStatus);
		c.put("downloaded", object.isDownloaded()?1:0);
		c.put("seen_on_server", object.setSeenOnServer?1:0);
		c.put("user", object.user);
		
		return c;
	}
	
	/**
	 * Reads the cursor's current row, so the caller must position it first; because getLong
	 * returns a primitive, quizId always comes back as a non-null Long.
	 */
	private static CourseLesson getNotification(Cursor cursor){
		CourseLesson object = new CourseLesson();
		object.id = cursor.getLong(cursor.getColumnIndex("_id"));
		object.title = cursor.getString(cursor.getColumnIndex("title"));
		object.index = cursor.getInt(cursor.getColumnIndex("q_index"));
		object.serverId = cursor.getLong(cursor.getColumnIndex("server_id"));
		
		object.type = cursor.getString(cursor.getColumnIndex("type"));
		object.quiz = cursor.getString(cursor.getColumnIndex("quiz"));
		object.fileSize = cursor.getString(cursor.getColumnIndex("size"));
		object.hasQuiz = cursor.getInt(cursor.getColumnIndex("has_quiz"))==1?true:false;
		object.quizId = cursor.getLong(cursor.getColumnIndex("quiz_id"));
		object.seen = cursor.getInt(cursor.getColumnIndex("seen"))==1?true:false;
		object.canPreview = cursor.getInt(cursor.getColumnIndex("can_preview"))==1?true:false;
		object.folderPath = cursor.getString(cursor.getColumnIndex("folder_path"));
		object.moduleServerId = cursor.getLong(cursor.getColumnIndex("mod_server_id"));
		object.courseServerId = cursor.getLong(cursor.getColumnIndex("ms_server_id"));
		object.downloadStatus = cursor.getInt(cursor.getColumnIndex("download_status"));
		object.user = cursor.getString(cursor.getColumnIndex("user"));
		object.downloaded = cursor.getInt(cursor.getColumnIndex("downloaded"))==1?true:false;
        object.setSeenOnServer = cursor.getInt(cursor.getColumnIndex("seen_on_server"))==1?true:false;

		return object;
		
	}

    /**
     * Includes only the identifying fields and title, not status or flags.
     */
    @Override
    public String toString() {
        return "CourseLesson{" +
                "user='" + user + '\'' +
                ", courseServerId=" + courseServerId +
                ", moduleServerId=" + moduleServerId +
                ", serverId=" + serverId +
                ", id=" + id +
                ", title='" + title + '\'' +
                '}';
    }
}
