/*
 * Maps answer records to and from the SQLite table "answertbl" through a DbHelper. Static methods
 * turn an Answer's fields into ContentValues for insert and update, and read matching rows back
 * into new Answer objects by summary, by question, or by both. Every query closes its cursor
 * before returning, and the single-answer lookups return null when no row matches and otherwise
 * use only the first row.
 */
package com.gardemex.jambite.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardemex.jambite.DbHelper;

import java.util.ArrayList;

public class Answer {

    private static final String TAG = "answer";
    /**
     * Mirrors the table's _id column; updateAnswer uses it to pick the row, so it must be set, for
     * example by one of the read methods, before an update.
     */
    private Long id;
    private String answer;
    private Long questionId;
    private Long summaryId;
    private String userPhone;

    

	public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public Long getQuestionId() {
        return questionId;
    }

    public void setQuestionId(Long questionId) {
        this.questionId = questionId;
    }

    public Long getSummaryId() {
        return summaryId;
    }

    public void setSummaryId(Long summaryId) {
        this.summaryId = summaryId;
    }

    public String getUserPhone() {
		return userPhone;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

	/**
	 * Writes the answer text, question, phone and summary columns; id is not written, so the
	 * database assigns _id, and the row id that insert returns is not passed back to the caller.
	 */
	public static void insertAnswer(Answer answer, DbHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ContentValues c = new ContentValues();
        c.put("answer", answer.answer);
        c.put("questionId", answer.questionId);

        c.put("user_phone", answer.userPhone);

        c.put("summaryId", answer.summaryId);

        db.insert("answertbl", null, c);

    }

    /**
     * Overwrites the four columns insertAnswer writes on the row whose _id equals answer.id; with
     * id 7 the where clause becomes "_id=7".
     */
    public static void updateAnswer(Answer answer, DbHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ContentValues c = new ContentValues();
        c.put("answer", answer.answer);
        c.put("questionId", answer.questionId);

        c.put("user_phone", answer.userPhone);

        c.put("summaryId", answer.summaryId);

        db.update("answertbl", c, "_id="+answer.id, null);

    }

    /**
     * Collects one Answer per row whose summaryId equals id, in cursor order, and returns an empty
     * list when none match; user_phone is not read, so getUserPhone is null on these objects.
     */
    public static ArrayList<Answer> getAnswerBySummary(Long id, DbHelper dbHelper) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList<Answer> answers = new ArrayList<Answer>();

            Cursor cursor = db.query("answertbl", null, "summaryId" + " = " + id, null, null, null, null);

        // Each row is reached by absolute position, so the loop visits rows 0 to getCount() - 1
        // exactly once.
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            Answer answer = new Answer();
            answer.id = cursor.getLong(cursor.getColumnIndex("_id"));
            answer.answer = cursor.getString(cursor.getColumnIndex("answer"));
            answer.summaryId = cursor.getLong(cursor.getColumnIndex("summaryId"));
            answer.questionId = cursor.getLong(cursor.getColumnIndex("questionId"));
            
            answers.add(answer);
        }


        cursor.close();
        return answers;
    }

    /**
     * Returns the first row whose questionId equals id, or null when there is none; later rows for
     * the same question are ignored.
     */
    public static Answer getAnswerByQuestion(Long id, DbHelper dbHelper) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Answer answer = null;

            Cursor cursor = db.query("answertbl", null, "questionId" + " = " + id, null, null, null, null);

        if (cursor.getCount() > 0 && cursor.moveToPosition(0)) {
            answer = new Answer();
            answer.id = cursor.getLong(cursor.getColumnIndex("_id"));
            answer.answer = cursor.getString(cursor.getColumnIndex("answer"));
            answer.summaryId = cursor.getLong(cursor.getColumnIndex("summaryId"));
            answer.questionId = cursor.getLong(cursor.getColumnIndex("questionId"));

            cursor.close();
        } else {
            cursor.close();
        }
        return answer;
    }
    
    /**
     * Matches both keys at once; qid 3 and sumId 5 give the clause "questionId = 3 and summaryId =
     * 5".
     */
    public static Answer getAnswerByQuestionAndSummary(Long qid, Long sumId, DbHelper dbHelper) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Answer answer = null;
        
        String query = "questionId" + " = " + qid +" and "+ "summaryId" +" = "+sumId;
        
            Cursor cursor = db.query("answertbl", null, query, null, null, null, null);

        if (cursor.getCount() > 0 && cursor.moveToPosition(0)) {
            answer = new Answer();
            answer.id = cursor.getLong(cursor.getColumnIndex("_id"));
            answer.answer = cursor.getString(cursor.getColumnIndex("answer"));
            answer.summaryId = cursor.getLong(cursor.getColumnIndex("summaryId"));
            answer.questionId = cursor.getLong(cursor.getColumnIndex("questionId"));

            cursor.close();
        } else {
            cursor.close();
        }
        return answer;
    }
}
