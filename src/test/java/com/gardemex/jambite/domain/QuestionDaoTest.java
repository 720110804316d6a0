/*
 * Checks that questions are stored and read back through the Question DAO, and that a stored
 * question plus its tags becomes a QuestionItemRS. A shared builder, also used by DbHelperTest,
 * makes a question with all five options, an image on option A and a comprehension. Each test then
 * changes only the fields it checks.
 */
package com.gardemex.jambite.domain;

import com.gardemex.jambite.messaging.QuestionItemRS;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class QuestionDaoTest extends DaoTestBase {

    /** A question as the screens build it from the server: option A is an image, E is text. */
    static Question question(Long id, Long examId) {
        Question q = new Question();
        q.setId(id);
        q.setExamId(examId);
        q.setQuestion("Which is a noble gas?");
        q.setOptionA("");
        q.setAhasImage(true);
        q.setAimagePath("a.png");
        q.setAimageSvg("a.svg");
        q.setOptionB("Oxygen");
        q.setOptionC("Neon");
        q.setOptionD("Iron");
        q.setOptionE("Zinc");
        q.setAnswer("Option C");
        q.setComprehension("Read this");
        q.setExplanationRating(4);
        return q;
    }

    @Test
    public void storedQuestionReadsBackWithOptionsAndImages() {
        Question.insertQuestion(question(11L, 2L), db);

        Question q = Question.getQuestion(11L, db);
        assertEquals("Which is a noble gas?", q.getQuestion());
        assertEquals("Neon", q.getOptionC());
        assertEquals("Zinc", q.getOptionE());
        assertEquals("Option C", q.getAnswer());
        assertTrue(q.getAhasImage());
        // Only option A was given image fields, so B reads back without an image.
        assertFalse(q.getBhasImage());
        assertEquals("a.png", q.getAimagePath());
        assertEquals("a.svg", q.getAimageSvg());
        assertEquals("Read this", q.getComprehension());
        assertEquals(4, q.getExplanationRating());
        // An id that was never inserted gives null rather than an empty question.
        assertNull(Question.getQuestion(12L, db));
    }

    @Test
    public void savingAgainAsTheScreensDoUpdatesTheRow() {
        Question.insertQuestion(question(11L, 2L), db);
        Question changed = question(11L, 2L);
        changed.setAnswer("Option B");
        changed.setReportQuestion(true);
        // The lookup by id decides insert or update, so a second save of id 11 must change the
        // row, not add one; the count of 1 below checks that.
        if (Question.getQuestion(changed.getId(), db) == null) {
            Question.insertQuestion(changed, db);
        } else {
            Question.updateQuestion(changed, db);
        }

        assertEquals("Option B", Question.getQuestion(11L, db).getAnswer());
        assertTrue(Question.getQuestion(11L, db).getReportQuestion());
        assertEquals(1, Question.getQuestionsCountByExam(2L, db));
    }

    @Test
    public void questionsAreListedAndCountedPerExam() {
        // Inserted out of id order and across two exams, so the list must be filtered by exam and
        // sorted by ascending id: 30 and 20 come back as 20, 30.
        Question.insertQuestion(question(30L, 5L), db);
        Question.insertQuestion(question(20L, 5L), db);
        Question.insertQuestion(question(25L, 6L), db);

        ArrayList<Question> exam5 = Question.getQuestionsByExam(5L, db);
        assertEquals(2, exam5.size());
        assertEquals(Long.valueOf(20), exam5.get(0).getId());
        assertEquals(Long.valueOf(30), exam5.get(1).getId());
        assertEquals(2, Question.getQuestionsCountByExam(5L, db));
        assertEquals(0, Question.getQuestionsCountByExam(7L, db));
    }

    @Test
    public void questionThatIsOnlyAnImageIsStillStored() {
        Question q = question(40L, 5L);
        // With the text null and only an image path, the insert must still succeed and keep the
        // path.
        q.setQuestion(null);
        q.setImagePath("q.png");
        Question.insertQuestion(q, db);

        assertEquals("q.png", Question.getQuestion(40L, db).getImagePath());
    }

    @Test
    public void storedQuestionGivesTheServerItemWithItsTags() {
        Question.insertQuestion(question(11L, 2L), db);
        QuestionTag tag = new QuestionTag();
        tag.setTagId(9L);
        tag.setQuestionId(11L);
        tag.setName("Gases");
        QuestionTag.insertTag(tag, db);

        QuestionItemRS item = new QuestionItemRS();
        // setItems takes the question's fields and turns each tag into a map.
        item.setItems(Question.getQuestion(11L, db), QuestionTag.getTagByQuestion(11L, db));

        assertEquals("Neon", item.getOptionC());
        assertEquals(1, item.getTags().size());
        // Numeric tag fields are held as Double in the map, so they are cast and narrowed to long
        // before comparing.
        assertEquals(9L, ((Double) item.getTags().get(0).get("id")).longValue());
        assertEquals(11L, ((Double) item.getTags().get(0).get("question")).longValue());
        assertEquals("Gases", item.getTags().get(0).get("name"));
    }
}
