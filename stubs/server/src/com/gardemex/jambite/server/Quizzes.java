// Part of the stand-in for the app's REST server: the quiz sections (questions of one tag of a subject, sold by bank
// transfer or recharge card), loaded from quizzes.json.
package com.gardemex.jambite.server;

import java.util.ArrayList;
import java.util.List;

public class Quizzes {
    /**
     * The quiz of one tag of a subject, with questions of its own: the app keeps one row per question id, under
     * the quiz's id, so a quiz that shared a paper's questions would take them from that paper on the phone.
     */
    public static class Section {
        public long id;
        public String subject;
        public long subjectId;
        public long tag;
        public String name;
        public int amount;
        public int plan;
        public List<ExamStore.Question> questions = new ArrayList<>();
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
