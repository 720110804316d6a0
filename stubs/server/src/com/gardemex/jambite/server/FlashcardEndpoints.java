// Part of the stand-in for the app's REST server: the flashcard endpoints (subjects, card sets, words, progress, saved words, buying a set).
package com.gardemex.jambite.server;

import com.gardemex.jambite.messaging.FlashCardCategoryRS;
import com.gardemex.jambite.messaging.FlashCardRS;
import com.gardemex.jambite.messaging.FlashSubjectCardsRS;
import com.gardemex.jambite.messaging.FlashSubjectCategoryItemRS;
import com.gardemex.jambite.messaging.FlashSubjectItemRS;
import com.gardemex.jambite.messaging.FlashSubjectItemWrapperRS;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.SavedFlashCardRS;

import java.util.ArrayList;
import java.util.List;

import static com.gardemex.jambite.server.ServerStore.dto;
import static com.gardemex.jambite.server.ServerStore.message;

final class FlashcardEndpoints {
    /** The app takes a page of 10 as a sign that more may follow. */
    private static final String PAGE = "10";

    private FlashcardEndpoints() {
    }

    static void register(JambiteServer server) {
        FlashcardStore cards = server.store.flashcards;

        server.on("GET", "/flashcard/dict", call -> {
            List<FlashSubjectItemWrapperRS> page = new ArrayList<>();
            for (FlashcardStore.Exam e : ServerStore.page(cards.exams, ServerStore.number(call.param("offset")), PAGE)) {
                List<FlashSubjectItemRS> items = new ArrayList<>();
                for (FlashcardStore.Subject s : e.subjects) {
                    items.add(dto(FlashSubjectItemRS.class, "id", s.id, "name", s.name, "totalCards", (long) s.sets.size(), "exam", e.id));
                }
                page.add(dto(FlashSubjectItemWrapperRS.class, "name", e.name, "items", items));
            }
            return page;
        });

        server.on("GET", "/flashcard/listByDict", call -> {
            FlashcardStore.Subject subject = cards.subject(call.longParam("id"));
            FlashcardStore.Progress p = cards.of(call.user);
            List<FlashSubjectCategoryItemRS> cats = new ArrayList<>();
            for (FlashcardStore.CardSet set : ServerStore.page(subject.sets, ServerStore.number(call.param("offset")), PAGE)) {
                int seen = count(set.words, p.seen), saved = count(set.words, p.saved);
                cats.add(dto(FlashSubjectCategoryItemRS.class, "id", set.id, "name", set.name, "isFree", set.isFree,
                        "amount", set.amount, "status", p.bought.contains(set.id) ? "Active" : "Inactive",
                        "totalWords", (long) set.words.size(), "totalWord", set.words.size(), "totalSeen", seen,
                        "totalKnown", (long) count(set.words, p.known), "totalUnknown", (long) saved));
            }
            List<FlashSubjectCardsRS> all = words(subject);
            return dto(FlashCardCategoryRS.class, "subject", subject.name, "cats", cats, "totalSeen", count(all, p.seen),
                    "totalSaved", count(all, p.saved), "totalLearnt", count(all, p.learnt));
        });

        server.on("GET", "/flashcard/loadCards", call -> cardsReply(cards, call, false));
        server.on("GET", "/flashcard/reloadCards", call -> cardsReply(cards, call, true));

        // The words, seen and status fields are comma-separated lists in the same order; status 1 = saved.
        server.on("POST", "/flashcard/saveScore", call -> {
            FlashcardStore.CardSet set = cards.set(call.longParam("category"));
            FlashcardStore.Progress p = cards.of(call.user);
            if (!subscribed(p, set)) {
                throw new JambiteServer.Failure(403, "This card set has not been paid for");
            }
            String[] words = call.param("words").split(","), seen = call.param("seen").split(","),
                    status = call.param("status").split(",");
            for (int i = 0; i < words.length; i++) {
                Long id = Long.valueOf(words[i]);
                if (word(set.words, id) == null) {
                    continue;
                }
                if ("1".equals(seen[i])) {
                    p.seen.add(id);
                }
                boolean save = "1".equals(status[i]);
                (save ? p.saved : p.known).add(id);
                (save ? p.known : p.saved).remove(id);
            }
            call.user.takenFlashCard = true;
            if (call.param("currentBatch") != null) {
                p.position.put(set.id, new long[]{call.longParam("currentBatch"), ServerStore.number(call.param("currentIndex"))});
            }
            return message(true, "Saved");
        });

        // Saved words studied again: status 0 means the word is now known (learnt), 1 that it stays saved.
        server.on("POST", "/flashcard/updateSavedWords", call -> {
            FlashcardStore.Progress p = cards.of(call.user);
            String[] words = call.param("words").split(","), status = call.param("status").split(",");
            for (int i = 0; i < words.length; i++) {
                Long id = Long.valueOf(words[i]);
                if ("0".equals(status[i]) && p.saved.remove(id)) {
                    p.known.add(id);
                    p.learnt.add(id);
                }
            }
            return message(true, "Saved");
        });

        server.on("GET", "/flashcard/loadSavedWords", call -> {
            FlashcardStore.Subject subject = cards.subject(call.longParam("id"));
            FlashcardStore.Progress p = cards.of(call.user);
            List<FlashSubjectCardsRS> saved = new ArrayList<>();
            boolean subscribed = true;
            for (FlashcardStore.CardSet set : subject.sets) {
                for (FlashSubjectCardsRS w : set.words) {
                    if (p.saved.contains(w.getId())) {
                        saved.add(card(w, p));
                        subscribed &= subscribed(p, set);
                    }
                }
            }
            return dto(SavedFlashCardRS.class, "card", subject.name, "words", saved, "subscribed", subscribed);
        });

        // Buying a set from the wallet: status 1 bought (or already open), 0 the balance is short.
        server.on("POST", "/subscription/flashcardsubscribe", call -> {
            FlashcardStore.CardSet set = cards.set(call.longParam("card"));
            FlashcardStore.Progress p = cards.of(call.user);
            if (subscribed(p, set)) {
                return dto(MessageRS.class, "success", true, "status", 1, "message", "You already have this card set");
            }
            if (call.user.walletBalance < set.amount) {
                return dto(MessageRS.class, "success", false, "status", 0, "message", "Insufficient wallet balance");
            }
            call.user.walletBalance -= set.amount;
            p.bought.add(set.id);
            return dto(MessageRS.class, "success", true, "status", 1, "message", "Card set bought");
        });
    }

    /**
     * The batch the user is on (the one asked for, else where the set was left, moving on once every word of
     * it is seen), starting at the word where it was left. A reload first clears the set's progress. An unpaid
     * set gets its first words without definitions and subscribed false.
     */
    private static FlashCardRS cardsReply(FlashcardStore cards, JambiteServer.Call call, boolean reload) throws Exception {
        FlashcardStore.CardSet set = cards.set(call.longParam("id"));
        FlashcardStore.Progress p = cards.of(call.user);
        boolean subscribed = subscribed(p, set);
        if (subscribed && reload) {
            for (FlashSubjectCardsRS w : set.words) {
                p.seen.remove(w.getId());
                p.saved.remove(w.getId());
                p.known.remove(w.getId());
                p.learnt.remove(w.getId());
            }
            p.position.remove(set.id);
        }
        long[] at = p.position.getOrDefault(set.id, new long[]{set.words.get(0).getBatch(), 0});
        long batch = call.param("batch") != null ? call.longParam("batch") : at[0];
        int index = call.param("batch") != null && batch != at[0] ? 0 : (int) at[1];
        if (subscribed && call.param("batch") == null && count(batch(set, batch), p.seen) == batch(set, batch).size()) {
            for (FlashSubjectCardsRS w : set.words) {
                if (w.getBatch() > batch) {
                    batch = w.getBatch();
                    index = 0;
                    break;
                }
            }
        }
        List<FlashSubjectCardsRS> words = new ArrayList<>();
        for (FlashSubjectCardsRS w : batch(set, batch)) {
            words.add(subscribed ? card(w, p) : dto(FlashSubjectCardsRS.class, "id", w.getId(), "word", w.getWord(),
                    "status", "None", "batch", batch));
        }
        boolean more = false;
        for (FlashSubjectCardsRS w : set.words) {
            more |= w.getBatch() > batch;
        }
        return dto(FlashCardRS.class, "card", set.name, "words", words, "subscribed", subscribed, "batch", batch,
                "wordIndex", subscribed ? index : 0, "moreBatch", more);
    }

    private static boolean subscribed(FlashcardStore.Progress p, FlashcardStore.CardSet set) {
        return set.isFree || p.bought.contains(set.id);
    }

    private static List<FlashSubjectCardsRS> batch(FlashcardStore.CardSet set, long batch) {
        List<FlashSubjectCardsRS> out = new ArrayList<>();
        for (FlashSubjectCardsRS w : set.words) {
            if (w.getBatch() == batch) {
                out.add(w);
            }
        }
        return out;
    }

    private static FlashSubjectCardsRS card(FlashSubjectCardsRS w, FlashcardStore.Progress p) {
        String status = p.saved.contains(w.getId()) ? "Dontknow" : p.known.contains(w.getId()) ? "Know" : "None";
        return dto(FlashSubjectCardsRS.class, "id", w.getId(), "word", w.getWord(), "definition", w.getDefinition(),
                "definitions", w.getDefinitions(), "status", status, "seen", p.seen.contains(w.getId()),
                "batch", w.getBatch());
    }

    private static List<FlashSubjectCardsRS> words(FlashcardStore.Subject subject) {
        List<FlashSubjectCardsRS> all = new ArrayList<>();
        for (FlashcardStore.CardSet set : subject.sets) {
            all.addAll(set.words);
        }
        return all;
    }

    private static FlashSubjectCardsRS word(List<FlashSubjectCardsRS> words, Long id) {
        for (FlashSubjectCardsRS w : words) {
            if (w.getId().equals(id)) {
                return w;
            }
        }
        return null;
    }

    private static int count(List<FlashSubjectCardsRS> words, java.util.Set<Long> ids) {
        int n = 0;
        for (FlashSubjectCardsRS w : words) {
            n += ids.contains(w.getId()) ? 1 : 0;
        }
        return n;
    }
}
