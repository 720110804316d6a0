package com.gardemex.jambite.messaging;

/**
 * DTO for FlashSubjectItem object
 */
public class FlashSubjectItemRS {
    /**
     * Every field here defaults to null, not 0.
     */
    private Long id;
    private String name;
    /**
     * totalCards and exam are boxed Longs, so they read null until set; unboxing an unset
     * totalCards into a long throws NullPointerException.
     */
    private Long totalCards;
    private Long exam;

    public void setId(final Long id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setTotalCards(final Long totalCards) {
        this.totalCards = totalCards;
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
     * gets totalCards
     *
     * @return element totalCards
     */
    public Long getTotalCards() {
        return totalCards;
    }

    /**
     * gets exam
     *
     * @return element exam
     */
    public Long getExam() {
        return exam;
    }

    /**
     * sets exam
     *
     * @param exam the element exam to set
     */
    public void setExam(final Long exam) {
        this.exam = exam;
    }
}
