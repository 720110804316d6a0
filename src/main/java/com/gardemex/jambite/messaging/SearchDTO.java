package com.gardemex.jambite.messaging;

/**
 * One learning result of /search/index (searchaction "learning"). For a past-question paper, id is
 * the paper (subject) id and examTypeId, schoolId and yearId place it in the test selection; for a
 * flash card set, id is the set (subject) id with its exam type and card count.
 */
public class SearchDTO {

    private Long id;
    private String title;
    private String description;
    private Long examTypeId;
    private String examType;
    private Long schoolId;
    private Long yearId;
    private Long totalCards;

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Long getExamTypeId() {
        return examTypeId;
    }

    public String getExamType() {
        return examType;
    }

    public Long getSchoolId() {
        return schoolId;
    }

    public Long getYearId() {
        return yearId;
    }

    public Long getTotalCards() {
        return totalCards;
    }
}
