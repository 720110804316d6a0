// Part of the stand-in for the app's REST server: the quiz sections (a subject's questions of one tag, sold by bank
// transfer or recharge card), loaded from quizzes.json.
package com.gardemex.jambite.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Quizzes {
    /** The quiz of one tag of a subject: its questions are the past questions of the subject with that tag. */
    public static class Section {
        public long id;
        public String subject;
        public long subjectId;
        public long tag;
        public String name;
        public int amount;
        public int plan;
    }

    public List<Section> sections = new ArrayList<>();

    public Section section(long id) {
        for (Section s : sections) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    /** The section of the subject and tag; null for none. */
    Section section(long subjectId, long tag) {
        for (Section s : sections) {
            if (s.subjectId == subjectId && s.tag == tag) {
                return s;
            }
        }
        return null;
    }

    /** The section's questions, in the order of the papers. */
    List<ExamStore.Question> questions(ExamStore exams, Section s) {
        List<ExamStore.Question> out = new ArrayList<>();
        for (ExamStore.Question q : exams.questions) {
            if (exams.paper(q.exam).subjectId == s.subjectId && tags(q).contains(s.tag)) {
                out.add(q);
            }
        }
        return out;
    }

    static List<Long> tags(ExamStore.Question q) {
        List<Long> out = new ArrayList<>();
        for (Map<String, Object> t : q.item.getTags()) {
            out.add(((Number) t.get("id")).longValue());
        }
        return out;
    }

    /** Whether a bank or recharge-card payment for the section has been confirmed for the account. */
    boolean paid(Payments payments, ServerStore.Account a, Section s) {
        for (Payments.Payment p : payments.payments) {
            if (p.account == a.id && p.item.equals("quiz") && p.itemId == s.id && p.confirmed) {
                return true;
            }
        }
        return false;
    }
}
