/*
 * Stores and reads questions in questiontbl through DbHelper. generateContent maps a Question's
 * fields to columns and fromCursor maps a row back, so a column added to one must be added to the
 * other. insertQuestion adds the question's id as _id. updateQuestion matches rows on that id and
 * has no effect when no row has it, so a new question must be inserted first. subjectID holds
 * examId and links each row to its exam for the list and count queries. Boolean flags are stored
 * as 1 or 0.
 */
package com.gardemex.jambite.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.gardemex.jambite.DbHelper;
import com.gardemex.jambite.messaging.QuestionItemRS;

import java.util.ArrayList;

/**
 * A question stored in questiontbl for offline tests. _id is the server's question id and
 * subjectID the exam (subject) it belongs to.
 */
public class Question extends QuestionItemRS {

    /**
     * Written to subjectID by generateContent and filled from it by fromCursor. It must be set
     * before insert or update, or subjectID is written as NULL and the row matches no exam query.
     */
    private Long examId;

    public void setExamId(Long examId) {
        this.examId = examId;
    }

    /**
     * Writes a new row under the question's own id.
     */
    public static void insertQuestion(Question q, DbHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = generateContent(q);
        // generateContent leaves _id out, so updateQuestion never rewrites the key; only an insert
        // sets it.
        values.put("_id", q.getId());
        db.insert("questiontbl", null, values);
    }

    /**
     * Rewrites every column of the row with the question's id.
     */
    public static void updateQuestion(Question q, DbHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update("questiontbl", generateContent(q), "_id = ?", new String[]{String.valueOf(q.getId())});
    }

    /**
     * Returns the stored question with this id, or null when there is none.
     */
    public static Question getQuestion(Long id, DbHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // A null column list selects every column, which fromCursor needs because it reads each
        // one by name.
        Cursor cursor = db.query("questiontbl", null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        Question q = null;
        // Only the first matching row is read; when nothing matches, q stays null.
        if (cursor.moveToFirst()) {
            q = fromCursor(cursor);
        }
        cursor.close();
        return q;
    }

    /**
     * The exam's questions in id order; an empty list when none are stored.
     */
    public static ArrayList<Question> getQuestionsByExam(Long examId, DbHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Orders by _id ascending. moveToNext below starts before the first row, so each row is
        // read once.
        Cursor cursor = db.query("questiontbl", null, "subjectID = ?", new String[]{String.valueOf(examId)}, null, null, "_id");
        ArrayList<Question> questions = new ArrayList<Question>();
        while (cursor.moveToNext()) {
            questions.add(fromCursor(cursor));
        }
        cursor.close();
        return questions;
    }

    public static int getQuestionsCountByExam(Long examId, DbHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Counts matching rows in the database without loading them; the long result is narrowed
        // to int.
        return (int) DatabaseUtils.queryNumEntries(db, "questiontbl", "subjectID = ?", new String[]{String.valueOf(examId)});
    }

    /**
     * Question text, options A to D and the answer are NOT NULL in questiontbl; a missing one (an
     * option shown as an image, a question that is only an image) is stored as "".
     */
    private static ContentValues generateContent(Question q) {
        ContentValues c = new ContentValues();
        // The five options and the answer go through notNull, but optionE and the image and
        // explanation columns are written as they are, null included.
        c.put("question", notNull(q.getQuestion()));
        c.put("optionA", notNull(q.getOptionA()));
        c.put("optionB", notNull(q.getOptionB()));
        c.put("optionC", notNull(q.getOptionC()));
        c.put("optionD", notNull(q.getOptionD()));
        c.put("optionE", q.getOptionE());
        c.put("answer", notNull(q.getAnswer()));
        c.put("imagePath", q.getImagePath());
        c.put("subjectID", q.examId);
        c.put("comprehension", q.getComprehension());
        c.put("instruction", q.getInstruction());
        // Each has-image flag and reportQuestion is written as 1 for true and 0 for false, which
        // fromCursor reads back with == 1.
        c.put("ahasImage", q.getAhasImage() ? 1 : 0);
        c.put("aimagePath", q.getAimagePath());
        c.put("bhasImage", q.getBhasImage() ? 1 : 0);
        c.put("bimagePath", q.getBimagePath());
        c.put("chasImage", q.getChasImage() ? 1 : 0);
        c.put("cimagePath", q.getCimagePath());
        c.put("dhasImage", q.getDhasImage() ? 1 : 0);
        c.put("dimagePath", q.getDimagePath());
        c.put("ehasImage", q.getEhasImage() ? 1 : 0);
        c.put("eimagePath", q.getEimagePath());
        c.put("explanationText", q.getExplanationText());
        c.put("explanationImagePath", q.getExplanationImagePath());
        c.put("explanationTag", q.getExplanationTag());
        c.put("explanationTagImagePath", q.getExplanationTagImagePath());
        c.put("explanationRating", q.getExplanationRating());
        c.put("svg", q.getImageSvg());
        c.put("asvg", q.getAimageSvg());
        c.put("bsvg", q.getBimageSvg());
        c.put("csvg", q.getCimageSvg());
        c.put("dsvg", q.getDimageSvg());
        c.put("esvg", q.getEimageSvg());
        c.put("reportQuestion", q.getReportQuestion() ? 1 : 0);
        return c;
    }

    private static String notNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Reads the row the cursor is on. A flag is true only when its stored value is 1.
     */
    private static Question fromCursor(Cursor c) {
        Question q = new Question();
        q.setId(c.getLong(c.getColumnIndex("_id")));
        // examId is restored here, so a question read back can be written again under the same
        // exam.
        q.examId = c.getLong(c.getColumnIndex("subjectID"));
        q.setQuestion(c.getString(c.getColumnIndex("question")));
        q.setOptionA(c.getString(c.getColumnIndex("optionA")));
        q.setOptionB(c.getString(c.getColumnIndex("optionB")));
        q.setOptionC(c.getString(c.getColumnIndex("optionC")));
        q.setOptionD(c.getString(c.getColumnIndex("optionD")));
        q.setOptionE(c.getString(c.getColumnIndex("optionE")));
        q.setAnswer(c.getString(c.getColumnIndex("answer")));
        q.setImagePath(c.getString(c.getColumnIndex("imagePath")));
        q.setComprehension(c.getString(c.getColumnIndex("comprehension")));
        q.setInstruction(c.getString(c.getColumnIndex("instruction")));
        // Any stored value other than 1 reads as false; for example, 0 or 2 both give false.
        q.setAhasImage(c.getInt(c.getColumnIndex("ahasImage")) == 1);
        q.setAimagePath(c.getString(c.getColumnIndex("aimagePath")));
        q.setBhasImage(c.getInt(c.getColumnIndex("bhasImage")) == 1);
        q.setBimagePath(c.getString(c.getColumnIndex("bimagePath")));
        q.setChasImage(c.getInt(c.getColumnIndex("chasImage")) == 1);
        q.setCimagePath(c.getString(c.getColumnIndex("cimagePath")));
        q.setDhasImage(c.getInt(c.getColumnIndex("dhasImage")) == 1);
        q.setDimagePath(c.getString(c.getColumnIndex("dimagePath")));
        q.setEhasImage(c.getInt(c.getColumnIndex("ehasImage")) == 1);
        q.setEimagePath(c.getString(c.getColumnIndex("eimagePath")));
        q.setExplanationText(c.getString(c.getColumnIndex("explanationText")));
        q.setExplanationImagePath(c.getString(c.getColumnIndex("explanationImagePath")));
        q.setExplanationTag(c.getString(c.getColumnIndex("explanationTag")));
        q.setExplanationTagImagePath(c.getString(c.getColumnIndex("explanationTagImagePath")));
        q.setExplanationRating(c.getInt(c.getColumnIndex("explanationRating")));
        q.setImageSvg(c.getString(c.getColumnIndex("svg")));
        q.setAimageSvg(c.getString(c.getColumnIndex("asvg")));
        q.setBimageSvg(c.getString(c.getColumnIndex("bsvg")));
        q.setCimageSvg(c.getString(c.getColumnIndex("csvg")));
        q.setDimageSvg(c.getString(c.getColumnIndex("dsvg")));
        q.setEimageSvg(c.getString(c.getColumnIndex("esvg")));
        q.setReportQuestion(c.getInt(c.getColumnIndex("reportQuestion")) == 1);
        return q;
    }
}
