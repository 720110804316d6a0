/*
 * Describes one purchasable plan of a course, with an id, a description and an int rate, and
 * renders it two ways: plain text from toString and an HTML block from getLabel.
 */
package com.gardemex.jambite.messaging;

public class JambiteCoursePlanItemRS {
    long id;
    String description;
    int rate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }


    @Override
    public String toString() {
        // Example: description "Monthly" and rate 500 give "Monthly : 500NGN"; a null description
        // is appended as "null".
        StringBuilder textBuilder = new StringBuilder();
        textBuilder.append(description).append(" : ")
                .append(rate).append("NGN");

        return textBuilder.toString();
    }

    public String getLabel() {
        StringBuilder textBuilder = new StringBuilder();
        // Builds a bordered div holding the description in gray, a line break, then a character
        // reference followed by the rate.
        textBuilder.append("<div style=\"margin-top: 10px;margin-bottom: 10px;border-top: 1px solid whitesmoke;padding-top: 10px;\">")
                .append("<span style=\"color: gray;\">").append(description).append("</span><br />")
                .append("<span style=\"font-size: 13px;\"> &#8358;").append(rate).append("</span>")
                .append("</div>");
        return textBuilder.toString();
    }
}
