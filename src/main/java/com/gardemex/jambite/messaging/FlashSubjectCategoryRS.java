package com.gardemex.jambite.messaging;

/**
 * DTO for FlashSubjectCategory object
 */
public class FlashSubjectCategoryRS {
    /**
     * id is boxed and reads null until set, while the totals and isFree are primitives that start
     * at 0 and false.
     */
    private Long id;
    private String name;
    private long totalWords;
    /**
     * Nothing here ties totalKnown and totalUnknown to totalWords; e.g. known 2 and unknown 2 with
     * totalWords 5 is accepted as given.
     */
    private long totalKnown;
    private long totalUnknown;
    /**
     * getIsFree and setIsFree give the bean property the name isFree.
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
}
