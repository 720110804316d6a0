// Part of the stand-in for the app's REST server: the flashcard subjects, card sets and words, and each user's progress and purchases.
package com.gardemex.jambite.server;

import com.gardemex.jambite.messaging.FlashSubjectCardsRS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FlashcardStore {
    /** An exam type, listed with its subjects on the flashcard landing page. */
    public static class Exam {
        public long id;
        public String name;
        public List<Subject> subjects = new ArrayList<>();
    }

    public static class Subject {
        public long id;
        public String name;
        public List<CardSet> sets = new ArrayList<>();
    }

    /** A card set: free, or bought from the wallet for amount. Its words carry the batch they are studied in. */
    public static class CardSet {
        public long id;
        public String name;
        public boolean isFree;
        public int amount;
        public List<FlashSubjectCardsRS> words = new ArrayList<>();
    }

    /** One user's state: words seen, saved (not known), known, learnt from the saved list; sets bought; where each set was left. */
    public static class Progress {
        public final Set<Long> seen = new HashSet<>();
        public final Set<Long> saved = new HashSet<>();
        public final Set<Long> known = new HashSet<>();
        public final Set<Long> learnt = new HashSet<>();
        public final Set<Long> bought = new HashSet<>();
        /** Set id to {batch, word index}. */
        public final Map<Long, long[]> position = new HashMap<>();
    }

    public List<Exam> exams = new ArrayList<>();
    /** By account id. */
    public final Map<Long, Progress> progress = new HashMap<>();

    public Progress of(ServerStore.Account user) {
        return progress.computeIfAbsent(user.id, id -> new Progress());
    }

    public Subject subject(long id) throws JambiteServer.Failure {
        for (Exam e : exams) {
            for (Subject s : e.subjects) {
                if (s.id == id) {
                    return s;
                }
            }
        }
        throw new JambiteServer.Failure(404, "No such flashcard subject");
    }

    public CardSet set(long id) throws JambiteServer.Failure {
        for (Exam e : exams) {
            for (Subject s : e.subjects) {
                for (CardSet c : s.sets) {
                    if (c.id == id) {
                        return c;
                    }
                }
            }
        }
        throw new JambiteServer.Failure(404, "No such card set");
    }
}
