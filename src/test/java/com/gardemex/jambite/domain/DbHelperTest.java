/*
 * Checks the schema DbHelper builds, both on a fresh install and when it opens an older database
 * file. The second test writes a version-20 file by hand, holding only the old question table and
 * one row, then lets DbHelper open it. DbHelper must then keep that row, accept questions with the
 * new image columns and create the tables the old file lacked.
 */
package com.gardemex.jambite.domain;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardemex.jambite.DbHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DbHelperTest {

    /**
     * Set by each test rather than in a setup method, because the upgrade test must create the old
     * file before the helper opens it; tearDown closes whichever helper was made.
     */
    private DbHelper helper;

    @After
    public void tearDown() {
        helper.close();
    }

    private static boolean tableExists(SQLiteDatabase db, String table) {
        // sqlite_master has a row of type table only for a created table.
        Cursor c = db.rawQuery("select 1 from sqlite_master where type = 'table' and name = ?", new String[]{table});
        boolean found = c.moveToFirst();
        c.close();
        return found;
    }

    @Test
    public void freshInstallCreatesEveryTable() {
        helper = new DbHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        for (String t : new String[]{"exam_loaded", "user", "user_contact", "school", "import_contact", "yeartbl",
                "subjecttbl", "questiontbl", "directmessagingtbl", "answertbl", "examtypetbl", "summmarytbl",
                "tagtbl", "notificationtbl", "flashCardPref", "courselessontbl", "coursetbl", "coursemoduletbl"}) {
            assertTrue(t, tableExists(db, t));
        }
    }

    @Test
    public void upgradeKeepsOldQuestionsAndAddsNewColumnsAndTables() {
        Application app = RuntimeEnvironment.getApplication();
        // The databases folder may not exist yet in the Robolectric sandbox, and
        // openOrCreateDatabase needs it.
        app.getDatabasePath("jamb.jpg").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("jamb.jpg"), null);
        old.execSQL("create table questiontbl(_id integer primary key autoincrement, question text not null, optionA text not null,"
                + " optionB text not null, optionC text not null, optionD text not null, answer text not null,"
                + " imagePath text null, subjectID integer not null)");
        old.execSQL("insert into questiontbl values (7, 'Old?', 'a', 'b', 'c', 'd', 'Option A', null, 3)");
        // The version stored in the file is what SQLiteOpenHelper compares with its own to choose
        // between upgrade and create.
        old.setVersion(20);
        old.close();

        helper = new DbHelper(app);
        Question q = QuestionDaoTest.question(8L, 3L);
        Question.insertQuestion(q, helper);

        assertEquals("Old?", Question.getQuestion(7L, helper).getQuestion());
        assertTrue(Question.getQuestion(8L, helper).getAhasImage());
        assertEquals("a.svg", Question.getQuestion(8L, helper).getAimageSvg());
        // The count of 2 includes the old row, whose only link to exam 3 was its subjectID of 3.
        assertEquals(2, Question.getQuestionsCountByExam(3L, helper));
        assertTrue(tableExists(helper.getReadableDatabase(), "notificationtbl"));
    }
}
