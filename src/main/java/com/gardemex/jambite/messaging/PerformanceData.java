package com.gardemex.jambite.messaging;

/**
 * Extends PerformanceReportDataRS with a subject name and an isTitle flag, both settable.
 */
public class PerformanceData extends PerformanceReportDataRS {
    private String subject;
    private boolean isTitle;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public boolean isTitle() {
        return isTitle;
    }

    public void setIsTitle(boolean isTitle) {
        this.isTitle = isTitle;
    }

    /**
     * Exposes the inherited hasPaid under an is-prefixed name by delegating to getHasPaid.
     */
    public boolean isHasPaid() {
        return getHasPaid();
    }
}
