/*
 * Plain holder with no logic of its own: each of the nine fields is read and written through a
 * getter and setter pair, and nothing is checked or derived. The upload fields and the two running
 * totals share one object, so a caller that fills one group leaves the other at its defaults.
 */
package com.gardemex.jambite.utils;

/**
 * A flash card score upload, queued by FlashcardService (kept as JSON in the preferences until
 * sent), and the seen and saved counts of the last flash card set viewed.
 */
public class RequestObject {

    private long id;
    private String words;
    private String seen;
    private String status;
    /**
     * Boxed, unlike id, so it stays null until set, while the primitive fields start at 0 or
     * false; a caller must check for null before unboxing.
     */
    private Long batch;
    /**
     * Also boxed and null until set, so an unset index is not the same as index 0.
     */
    private Integer wordIndex;
    private boolean isSavedWordList;
    /**
     * The two totals are plain ints with no range check, so the setters accept any value,
     * negatives included.
     */
    private int totalSeen;
    private int totalSaved;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getWords() {
        return words;
    }

    public void setWords(String words) {
        this.words = words;
    }

    public String getSeen() {
        return seen;
    }

    public void setSeen(String seen) {
        this.seen = seen;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    public boolean isSavedWordList() {
        return isSavedWordList;
    }

    public void setIsSavedWordList(boolean isSavedWordList) {
        this.isSavedWordList = isSavedWordList;
    }

    public int getTotalSeen() {
        return totalSeen;
    }

    public void setTotalSeen(int totalSeen) {
        this.totalSeen = totalSeen;
    }

    public int getTotalSaved() {
        return totalSaved;
    }

    public void setTotalSaved(int totalSaved) {
        this.totalSaved = totalSaved;
    }
}
