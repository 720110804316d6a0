/*
 * Holds one review record as plain mutable fields: a title, body, author name, approval flag, two
 * timestamps, ten category ratings, two totals, an average rating and ids for the record, the
 * forum and the school. Each field is read and written only through its own getter and setter,
 * with no checks, derived values or required call order, so callers must keep related fields
 * consistent themselves.
 */
package com.gardemex.jambite.domain.gist;

import java.util.Date;

public class DiscussionForum {

    private String reviewTitle;
    private String reviewBody;
    private String username;
    /**
     * A primitive, so a new instance starts unapproved (false) until setApproved is called.
     */
    private boolean approved;
    /**
     * Both dates are kept by reference: the setters store the caller's Date object and the getters
     * return that same object, so mutating it later changes this record.
     */
    private Date dateCreated;
    private Date lastUpdated;
    /**
     * The category ratings are boxed Integers with no range check, so each is null until set and
     * callers that unbox them must handle null.
     */
    private Integer faculties;
    private Integer teachingStaff;
    private Integer coursesOffered;
    private Integer extraCurricular;
    private Integer corruption;
    private Integer schoolFees;
    private Integer surroundingAreas;
    private Integer dormsAndhostel;
    private Integer educationalStandard;
    private Integer offCampusHousing;
    /**
     * The two totals are stored only as given and are never computed from the category ratings
     * here.
     */
    private Integer totalRecommend;
    private Integer totalOpinion;
    /**
     * The primitive long ids start at 0 on a new instance, which looks the same as an id
     * deliberately set to 0.
     */
    private long id;
    private String forumName;
    private long schoolId;
    /**
     * Stored as given and never recomputed from the category ratings above, so it matches them
     * only if the caller sets it after changing them.
     */
    private Integer averageRating;

    public void setReviewTitle(String reviewTitle) {
        this.reviewTitle = reviewTitle;
    }


    public String getReviewTitle() {
        return this.reviewTitle;
    }

    public void setReviewBody(String reviewBody) {
        this.reviewBody = reviewBody;
    }

    public String getReviewBody() {
        return this.reviewBody;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }


    /**
     * Returns the primitive flag, so unlike the Integer getters it never yields null.
     */
    public boolean getApproved() {
        return approved;
    }


    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }


    public Date getDateCreated() {
        return dateCreated;
    }


    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }


    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setFaculties(Integer faculties) {
        this.faculties = faculties;
    }

    public Integer getFaculties() {
        return faculties;
    }

    public void setTeachingStaff(Integer teachingStaff) {
        this.teachingStaff = teachingStaff;
    }

    public Integer getTeachingStaff() {
        return teachingStaff;
    }

    public void setCoursesOffered(Integer coursesOffered) {
        this.coursesOffered = coursesOffered;
    }

    public Integer getCoursesOffered() {
        return coursesOffered;
    }

    public void setExtraCurricular(Integer extraCurricular) {
        this.extraCurricular = extraCurricular;
    }

    public Integer getExtraCurricular() {
        return extraCurricular;
    }

    public void setCorruption(Integer corruption) {
        this.corruption = corruption;
    }

    public Integer getCorruption() {
        return corruption;
    }

    public void setSchoolFees(Integer schoolFees) {
        this.schoolFees = schoolFees;
    }

    public Integer getSchoolFees() {
        return schoolFees;
    }

    public void setSurroundingAreas(Integer surroundingAreas) {
        this.surroundingAreas = surroundingAreas;
    }

    public Integer getSurroundingAreas() {
        return surroundingAreas;
    }

    public void setDormsAndhostel(Integer dormsAndhostel) {
        this.dormsAndhostel = dormsAndhostel;
    }

    public Integer getDormsAndhostel() {
        return dormsAndhostel;
    }

    public void setEducationalStandard(Integer educationalStandard) {
        this.educationalStandard = educationalStandard;
    }

    public Integer getEducationalStandard() {
        return educationalStandard;
    }

    public void setOffCampusHousing(Integer offCampusHousing) {
        this.offCampusHousing = offCampusHousing;
    }

    public Integer getOffCampusHousing() {
        return offCampusHousing;
    }

    /**
     * Accepts any long, including 0 or negative values, with no uniqueness check.
     */
    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setForumName(String forumName) {
        this.forumName = forumName;
    }

    public String getForumName() {
        return forumName;
    }

    public void setSchoolId(long schoolId) {
        this.schoolId = schoolId;
    }

    public long getSchoolId() {
        return schoolId;
    }

    public void setTotalRecommend(Integer totalRecommend) {
        this.totalRecommend = totalRecommend;
    }

    public Integer getTotalRecommend() {
        return totalRecommend;
    }

    public Integer getTotalOpinion() {
        return totalOpinion;
    }

    public void setTotalOpinion(final Integer totalOpinion) {
        this.totalOpinion = totalOpinion;
    }

    public Integer getAverageRating() {
        return averageRating;
    }

    /**
     * Being an Integer, it holds no fractional part, so a caller averaging ratings 4 and 5 must
     * round or truncate 4.5 before passing it here.
     */
    public void setAverageRating(final Integer averageRating) {
        this.averageRating = averageRating;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Null and empty names are stored as given.
     */
    public void setUsername(final String username) {
        this.username = username;
    }

}
