/*
 * Carries one batch of flash card words for a card string, together with the batch number, a word
 * index, a subscription flag and a flag for more batches.
 */
package com.gardemex.jambite.messaging;

import java.util.ArrayList;

public class FlashCardRS {
    String card;
    /**
     * Starts empty, so getWords returns null only if setWords has been passed null.
     */
    ArrayList<FlashSubjectCardsRS> words = new ArrayList<FlashSubjectCardsRS>();
    boolean subscribed;
    /**
     * batch and wordIndex are boxed and stay null until set, whereas subscribed and moreBatch are
     * primitives that default to false.
     */
    Long batch;
    Integer wordIndex;
    boolean moreBatch;

    public String getCard() {
        return card;
    }

    public void setCard(String card) {
        this.card = card;
    }

    public ArrayList<FlashSubjectCardsRS> getWords() {
        return words;
    }

    public void setWords(ArrayList<FlashSubjectCardsRS> words) {
        this.words = words;
    }

    public boolean getSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public Long getBatch() {
        return batch;
    }

    public void setBatch(Long batch) {
        this.batch = batch;
    }

    public Integer getWordIndex() {
        return wordIndex;
    }

    public void setWordIndex(Integer wordIndex) {
        this.wordIndex = wordIndex;
    }

    public boolean isMoreBatch() {
        return moreBatch;
    }

    public void setMoreBatch(boolean moreBatch) {
        this.moreBatch = moreBatch;
    }
}
