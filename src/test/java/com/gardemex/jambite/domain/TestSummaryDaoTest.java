/*
 * Checks that a finished quiz summary and its answers are stored and read back, and that the
 * server id set after upload finds the summary again. saveQuiz adds the summary first and uses the
 * id it returns as the summaryId of each answer, so the summary must be inserted before its
 * answers.
 */
package com.gardemex.jambite.domain;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

public class TestSummaryDaoTest extends DaoTestBase {

    /** Saves a finished quiz the way QuizFragment.saveAnswers does and returns the summary id. */
    private long saveQuiz(String... answers) {
        TestSummary ts = new TestSummary();
        ts.setExamId(5L);
        ts.setExamName("Chemistry");
        ts.setType("quiz");
        ts.setSchool("");
        ts.setYear("");
        ts.setTimeOfExam(1000L);
        ts.setTotalTimeExamLasted(60000L);
        ts.setTotalQuestions(answers.length);
        ts.setScore(1);
        long summary = TestSummary.addSummary(ts, db);
        for (int i = 0; i < answers.length; i++) {
            Answer an = new Answer();
            an.setSummaryId(summary);
            an.setAnswer(answers[i]);
            // Question ids run 100, 101 and on by position, so the second answer belongs to
            // question 101.
            an.setQuestionId(100L + i);
            an.setUserPhone("--");
            Answer.insertAnswer(an, db);
        }
        return summary;
    }

    @Test
    public void savedQuizReadsBackWithItsAnswers() {
        // A first quiz is saved so that the second summary's answers must be told apart from it by
        // summary id.
        saveQuiz("Option A");
        long summary = saveQuiz("Option C", "");

        TestSummary ts = TestSummary.getSummary(summary, db);
        assertEquals("Chemistry", ts.getExamName());
        assertEquals(Long.valueOf(5), ts.getExamId());
        assertEquals(Integer.valueOf(1), ts.getScore());
        assertEquals(Long.valueOf(60000), ts.getTotalTimeExamLasted());
        ArrayList<Answer> answers = Answer.getAnswerBySummary(summary, db);
        assertEquals(2, answers.size());
        assertEquals("Option C", answers.get(0).getAnswer());
        assertEquals(Long.valueOf(101), answers.get(1).getQuestionId());
        // An empty answer string is stored and read back as empty, not null.
        assertEquals("", Answer.getAnswerByQuestionAndSummary(101L, summary, db).getAnswer());
    }

    @Test
    public void serverIdRecordedAfterUploadFindsTheSummary() {
        long summary = saveQuiz("Option A");
        TestSummary.updateServerId(77L, TestSummary.getSummary(summary, db), db);

        assertEquals(Long.valueOf(summary), TestSummary.getSummaryByExamServerId(77L, db).getId());
        assertEquals(Long.valueOf(77), TestSummary.getSummary(summary, db).getExamServerId());
    }
}
