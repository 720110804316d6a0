/*
 * Maps rows of the SQLite table tagtbl, each linking a question id to a tag id and a tag name, to
 * and from QuestionTag objects. Static helpers take a DbHelper and open its database. They either
 * insert one row or query by row id, by question, or by question and tag, copying the columns _id,
 * name, question_id and tagID into the matching fields. Each query closes its cursor before
 * returning. Equality and hashing look only at tagId, so objects from different questions that
 * share a tag id compare equal.
 */
package com.gardemex.jambite.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardemex.jambite.DbHelper;

import java.util.ArrayList;

public class QuestionTag {

    private final static String TAG = "test_summary";
    private Long id;
    private String name;
    private Long tagId;
    private Long questionId;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getTagId() {
        return tagId;
    }

    public void setTagId(Long tagId) {
        this.tagId = tagId;
    }

    public Long getQuestionId() {
        return questionId;
    }

    public void setQuestionId(Long questionId) {
        this.questionId = questionId;
    }

    public static void insertTag(QuestionTag questionTag, DbHelper dbHelper){

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        ContentValues values = new ContentValues();
        values.put("_id", questionTag.id);
        values.put("name", questionTag.name);
        values.put("question_id", questionTag.questionId);
        values.put("tagID", questionTag.tagId);

        db.insert("tagtbl", null, values);
    }

    /**
     * Matches the argument against _id, the column insertTag fills from the id field, and not
     * against tagID. Returns null when no row matches.
     */
    public static QuestionTag getTag(Long tagId, DbHelper dbHelper){

        SQLiteDatabase db = dbHelper.getReadableDatabase();

       String select = "_id = " + tagId;

        Cursor cursor = db.query("tagtbl", null ,
                select, null, null, null, null);

        QuestionTag questionTag = null;

        // Only position 0 is read, so when several rows match, just the first is copied. The
        // cursor is closed on both branches.
        if (cursor.getCount() > 0 && cursor.moveToPosition(0)){

                questionTag = new QuestionTag();
                questionTag.id = cursor.getLong(cursor.
                        getColumnIndex("_id"));
                questionTag.name = cursor.getString(cursor.
                        getColumnIndex("name"));
                questionTag.questionId = cursor.getLong(cursor.
                        getColumnIndex("question_id"));
                questionTag.tagId = cursor.getLong(cursor.
                        getColumnIndex("tagID"));

                cursor.close();
        }else{
            cursor.close();
        }

        return questionTag;
    }

    /**
     * Finds the row linking one tag to one question. Returns null if there is none, and only the
     * first row if the same pair was inserted more than once.
     */
    public static QuestionTag getTagByQuestionAndTagId(Long tagId, Long questionId, DbHelper dbHelper){

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String select = "tagID = " + tagId + " and " +
                "question_id = " + questionId;


        Cursor cursor = db.query("tagtbl", null,
                select, null, null, null, null);

        QuestionTag questionTag = null;

        if (cursor.getCount() > 0 && cursor.moveToPosition(0)) {

                questionTag = new QuestionTag();

                questionTag.id = cursor.getLong(cursor.
                        getColumnIndex("_id"));
                questionTag.name = cursor.getString(cursor.
                        getColumnIndex("name"));
                questionTag.questionId = cursor.getLong(cursor.
                        getColumnIndex("question_id"));
                questionTag.tagId = cursor.getLong(cursor.
                        getColumnIndex("tagID"));


                cursor.close();
        }else {
            cursor.close();
        }

        return questionTag;
    }

    public static ArrayList<QuestionTag> getTagByQuestion(Long questionId, DbHelper dbHelper){

        ArrayList<QuestionTag> questionTags = new ArrayList<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String select = "question_id = " + questionId;

        // Grouping by tagID yields one row per distinct tag id for the question, so a tag inserted
        // twice comes back once. Which duplicate supplies _id and name is left to SQLite.
        Cursor cursor = db.query("tagtbl", null,
                select, null, "tagID", null, null);

        // A question with no rows gives an empty list, never null.
        for(int i = 0; i < cursor.getCount(); i++){

            cursor.moveToPosition(i);

            QuestionTag questionTag = new QuestionTag();

            questionTag.id = cursor.getLong(cursor.
                    getColumnIndex("_id"));
            questionTag.name = cursor.getString(cursor.
                    getColumnIndex("name"));
            questionTag.questionId = cursor.getLong(cursor.
                    getColumnIndex("question_id"));
            questionTag.tagId = cursor.getLong(cursor.
                    getColumnIndex("tagID"));

            questionTags.add(questionTag);


        }
        cursor.close();

        return questionTags;
    }

    /**
     * Counts every row for the question without grouping, so duplicates count each time. For
     * example, tag 5 inserted twice plus tag 7 once gives 3 here but a list of 2 from
     * getTagByQuestion.
     */
    public static int getTagCountByQuestion(Long questionId, DbHelper dbHelper){

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String select = "question_id = " + questionId;

        Cursor cursor = db.query("tagtbl", null,
                select, null, null, null, null);

        int count = cursor.getCount();

        cursor.close();

        return count;
    }

    /**
     * The tag name is bound through a ? selection argument, while the question id is concatenated
     * into the clause. A null tagName becomes the text "null" through String.valueOf(Object).
     */
    public static int getTagCountByQuestionAndTagName(String tagName,Long questionId, DbHelper dbHelper){

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String select = "question_id = " + questionId +
                " and " + "name = ?";

        Cursor cursor = db.query("tagtbl", null,
                select, new String[]{String.valueOf(tagName)}, null, null, null);



        int count = cursor.getCount();
        cursor.close();

        return count;
    }



    /**
     * Compares tagId alone, so this object's tagId must be non-null or a NullPointerException
     * follows.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QuestionTag that = (QuestionTag) o;
        return tagId.equals(that.tagId);
    }

    /**
     * Consistent with equals because it hashes tagId alone, which lets a HashSet keep one
     * QuestionTag per tag id.
     */
    @Override
    public int hashCode() {
        return tagId.hashCode();
    }
}
