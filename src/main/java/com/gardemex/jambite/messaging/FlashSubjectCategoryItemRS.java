package com.gardemex.jambite.messaging;

public class FlashSubjectCategoryItemRS {
    private Long id;
    private Long exam;
    private String name;
    /**
     * totalWords (long) and totalWord (int) are separate fields with separate accessors; setting
     * one never updates the other.
     */
    private long totalWords;
    private int totalWord;
    /**
     * amount is a boxed Integer and reads null until setAmount is called, while the numeric totals
     * default to 0.
     */
    private Integer amount;
    /**
     * status is a free-form String; no set of allowed values is enforced here.
     */
    private String status;
    /**
     * Nothing here checks that totalKnown plus totalUnknown matches totalWords, so e.g. totalKnown
     * 3 and totalUnknown 4 may sit beside totalWords 5.
     */
    private long totalKnown;
    private long totalUnknown;
    /**
     * Exposed as getIsFree and setIsFree rather than isFree, so the bean property name is isFree.
     */
    private boolean isFree;
    private int totalSeen;

    public void setId(final Long id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setTotalWords(final long totalWords) {
        this.totalWords = totalWords;
    }

    public void setTotalKnown(final long totalKnown) {
        this.totalKnown = totalKnown;
    }

    public void setTotalUnknown(final long totalUnknown) {
        this.totalUnknown = totalUnknown;
    }

    /**
     * gets Id
     *
     * @return element Id
     */
    public Long getId() {
        return id;
    }

    /**
     * gets name
     *
     * @return element name
     */
    public String getName() {
        return name;
    }

    /**
     * gets totalWords
     *
     * @return element totalWords
     */
    public long getTotalWords() {
        return totalWords;
    }

    /**
     * gets totalKnown
     *
     * @return element totalKnown
     */
    public long getTotalKnown() {
        return totalKnown;
    }

    /**
     * gets totalUnknown
     *
     * @return element totalUnknown
     */
    public long getTotalUnknown() {
        return totalUnknown;
    }

    /**
     * gets isFree
     *
     * @return element isFree
     */
    public boolean getIsFree() {
        return isFree;
    }

    /**
     * sets isFree
     *
     * @param isFree the element isFree to set
     */
    public void setIsFree(final boolean isFree) {
        this.isFree = isFree;
    }

    /**
     * gets totalSeen
     *
     * @return element totalSeen
     */
    public int getTotalSeen() {
        return totalSeen;
    }

    /**
     * sets totalSeen
     *
     * @param totalSeen the element totalSeen to set
     */
    public void setTotalSeen(final int totalSeen) {
        this.totalSeen = totalSeen;
    }

    /**
     * gets amount
     *
     * @return element amount
     */
    public Integer getAmount() {
        return amount;
    }

    /**
     * sets amount
     *
     * @param amount the element amount to set
     */
    public void setAmount(final Integer amount) {
        this.amount = amount;
    }

    /**
     * gets status
     *
     * @return element status
     */
    public String getStatus() {
        return status;
    }

    /**
     * sets status
     *
     * @param status the element status to set
     */
    public void setStatus(final String status) {
        this.status = status;
    }

    /**
     * gets totalWord
     *
     * @return element totalWord
     */
    public int getTotalWord() {
        return totalWord;
    }

    /**
     * sets totalWord
     *
     * @param totalWord the element totalWord to set
     */
    public void setTotalWord(final int totalWord) {
        this.totalWord = totalWord;
    }
}
