package com.gardemex.jambite.messaging;

/**
 * Extends QuizTagRS with an id, an isSubject flag, a subject name and a paid flag. isSubject and
 * subjectName have setters, while id and hasPaid are read-only. Code can therefore mark an item as
 * a subject and name it, but id and hasPaid keep whatever a reflective reader put there.
 */
public class QuizViewItem extends QuizTagRS {
    private Long id;
    private boolean isSubject;
    private String subjectName;
    private boolean hasPaid;

    public Long getId() {
        return id;
    }

    public boolean getIsSubject() {
        return isSubject;
    }

    public void setIsSubject(boolean isSubject) {
        this.isSubject = isSubject;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public boolean getHasPaid() {
        return hasPaid;
    }
}
