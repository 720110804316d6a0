// Part of the stand-in for the app's REST server: the past-question state (exam types, schools, years, papers,
// questions with their explanations, course papers) and what each user did with it (scores, explanations seen
// and rated, questions reported, papers bought for offline use).
package com.gardemex.jambite.server;

import com.gardemex.jambite.domain.TestSummary;
import com.gardemex.jambite.domain.directory.School;
import com.gardemex.jambite.messaging.ExamTypeItemRS;
import com.gardemex.jambite.messaging.ExplanationItemRS;
import com.gardemex.jambite.messaging.QuestionItemRS;
import com.gardemex.jambite.messaging.YearsItemRS;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExamStore {
    /** One past-question paper: a subject of one exam type, year and (for post-UTME types) school. */
    public static class Paper {
        public long id;
        public String subject;
        public long subjectId;
        public long type;
        public Long school;
        public long yearId;
        public long updateTime;
        public String fileSize;
        /** The forum where the paper is discussed; 0 for none. */
        public long forumId;
    }

    /** A question of a paper, in the form the app downloads, with its explanation (none when null). */
    public static class Question {
        public long exam;
        public QuestionItemRS item;
        public ExplanationItemRS explanation;
    }

    /** A course's past-question paper, kept as page images. */
    public static class CoursePaper {
        public long course;
        public long id;
        public String subjectName;
        public List<String> attachments = new ArrayList<>();
    }

    /** A test a user took, as saveScore kept it: the questions in order and the answer given to each. */
    public static class Score {
        public TestSummary summary;
        public List<Long> questions = new ArrayList<>();
        public List<String> answers = new ArrayList<>();
        public List<Long> answerIds = new ArrayList<>();
    }

    /** What one user did with past questions. */
    public static class UserExams {
        /** Questions whose explanation the user has opened on the free allowance. */
        public final Set<Long> explanationsSeen = new LinkedHashSet<>();
        /** Question id to the user's rating of its explanation (1 or -1). */
        public final Map<Long, Integer> ratings = new HashMap<>();
        public final Set<Long> reported = new LinkedHashSet<>();
        public final Set<Long> offlinePapers = new LinkedHashSet<>();
        /** Oldest first. */
        public final List<Score> scores = new ArrayList<>();
    }

    public int costPerExam;
    public int freeExplanations;
    public List<ExamTypeItemRS> examTypes = new ArrayList<>();
    public List<School> schools = new ArrayList<>();
    public List<YearsItemRS> years = new ArrayList<>();
    public List<Paper> papers = new ArrayList<>();
    public List<Question> questions = new ArrayList<>();
    public List<CoursePaper> coursePapers = new ArrayList<>();
    /** By account id. */
    public transient Map<Long, UserExams> users;
    /** The folder of the question and page images. */
    public transient File imageDir;
    private transient long nextId;

    public UserExams of(ServerStore.Account a) {
        if (users == null) {
            users = new HashMap<>();
        }
        UserExams u = users.get(a.id);
        if (u == null) {
            u = new UserExams();
            users.put(a.id, u);
        }
        return u;
    }

    public long nextId() {
        return ++nextId;
    }

    public Paper paper(long id) {
        for (Paper p : papers) {
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    public Question question(long id) {
        for (Question q : questions) {
            if (q.item.getId() == id) {
                return q;
            }
        }
        return null;
    }

    public List<Question> questionsOf(long paper) {
        List<Question> out = new ArrayList<>();
        for (Question q : questions) {
            if (q.exam == paper) {
                out.add(q);
            }
        }
        return out;
    }

    public ExamTypeItemRS type(long id) {
        for (ExamTypeItemRS t : examTypes) {
            if (t.getId() == id) {
                return t;
            }
        }
        return null;
    }

    /** The type with this name, ignoring case; null for none. */
    public ExamTypeItemRS type(String name) {
        for (ExamTypeItemRS t : examTypes) {
            if (t.getName().equalsIgnoreCase(name)) {
                return t;
            }
        }
        return null;
    }

    public School school(Long id) {
        for (School s : schools) {
            if (id != null && s.getId() == id) {
                return s;
            }
        }
        return null;
    }

    public YearsItemRS year(long id) {
        for (YearsItemRS y : years) {
            if (y.getId() == id) {
                return y;
            }
        }
        return null;
    }
}
