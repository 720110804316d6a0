/*
 * Plain data holder for one school review. It holds free-text answers, ten Integer rating fields,
 * summary counts, an approval flag and two timestamps, each reached through a plain getter and
 * setter with no validation and no derived values. Nothing here reads or writes storage, so
 * whatever builds a review must fill every field that is later read.
 */
package com.gardemex.jambite.domain.directory;

import java.util.Date;

/**
 * Holds the ratings and comments of a review of a school.
 */
public class SchoolReview {

	/**
	 * Primitive ids default to 0 until set, so 0 cannot be told apart from an id that was never
	 * assigned.
	 */
	private long id;
	private long schoolId;
	private String schoolName;

	private String expectionsMet;
	private String expectionsNotMet;
	private String advice;
	private String reviewTitle;
	private String picture;
	private String username;

	/**
	 * Boxed Integers, so each rating stays null until set; callers that unbox them into int must
	 * check for null first or get NullPointerException.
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
	 * Summary values are stored exactly as given; nothing in this class computes averageRating
	 * from the ten ratings above or keeps the totals consistent with them.
	 */
	private Integer totalRecommend;
	private Integer totalOpinion;
	private Integer averageRating;
	/**
	 * Defaults to false, so a new review counts as unapproved until setApproved(true) is called.
	 */
	private boolean approved;

	/**
	 * Kept by reference: the setters store the caller's Date object itself, so later changes to
	 * that object also change the review's dates.
	 */
	private Date dateCreated;
	private Date lastUpdated;

	public void setReviewTitle(String reviewTitle) {
		this.reviewTitle = reviewTitle;
	}

	public String getReviewTitle() {
		return reviewTitle;
	}

	public String getExpectionsMet() {
		return expectionsMet;
	}

	public void setExpectionsMet(String expectionsMet) {
		this.expectionsMet = expectionsMet;
	}

	public String getExpectionsNotMet() {
		return expectionsNotMet;
	}

	public void setExpectionsNotMet(String expectionsNotMet) {
		this.expectionsNotMet = expectionsNotMet;
	}

	public String getAdvice() {
		return advice;
	}

	public void setAdvice(String advice) {
		this.advice = advice;
	}

	public void setApproved(boolean approved) {
		this.approved = approved;
	}

	public boolean getApproved() {
		return this.approved;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Date getDateCreated() {
		return this.dateCreated;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public Date getLastUpdated() {
		return this.lastUpdated;
	}

	public void setFaculties(Integer faculties) {
		this.faculties = faculties;
	}

	public Integer getFaculties() {
		return this.faculties;
	}

	public void setTeachingStaff(Integer teachingStaff) {
		this.teachingStaff = teachingStaff;
	}

	public Integer getTeachingStaff() {
		return this.teachingStaff;
	}

	public void setCoursesOffered(Integer coursesOffered) {
		this.coursesOffered = coursesOffered;
	}

	public Integer getCoursesOffered() {
		return this.coursesOffered;
	}

	public void setExtraCurricular(Integer extraCurricular) {
		this.extraCurricular = extraCurricular;
	}

	public Integer getExtraCurricular() {
		return this.extraCurricular;
	}

	public void setCorruption(Integer corruption) {
		this.corruption = corruption;
	}

	public Integer getCorruption() {
		return this.corruption;
	}

	public void setSchoolFees(Integer schoolFees) {
		this.schoolFees = schoolFees;
	}

	public Integer getSchoolFees() {
		return this.schoolFees;
	}

	public void setSurroundingAreas(Integer surroundingAreas) {
		this.surroundingAreas = surroundingAreas;
	}

	public Integer getSurroundingAreas() {
		return this.surroundingAreas;
	}

	public void setDormsAndhostel(Integer dormsAndhostel) {
		this.dormsAndhostel = dormsAndhostel;
	}

	public Integer getDormsAndhostel() {
		return this.dormsAndhostel;
	}

	public void setEducationalStandard(Integer educationalStandard) {
		this.educationalStandard = educationalStandard;
	}

	public Integer getEducationalStandard() {
		return this.educationalStandard;
	}

	public void setOffCampusHousing(Integer offCampusHousing) {
		this.offCampusHousing = offCampusHousing;
	}

	public Integer getOffCampusHousing() {
		return this.offCampusHousing;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return this.id;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	public String getSchoolName() {
		return this.schoolName;
	}

	/**
	 * schoolId and schoolName are set separately, and nothing checks that they describe the same
	 * school.
	 */
	public void setSchoolId(long schoolId) {
		this.schoolId = schoolId;
	}

	public long getSchoolId() {
		return this.schoolId;
	}

	public void setTotalRecommend(Integer totalRecommend) {
		this.totalRecommend = totalRecommend;
	}

	public Integer getTotalRecommend() {
		return this.totalRecommend;
	}

	public Integer getTotalOpinion() {
		return this.totalOpinion;
	}

	public void setTotalOpinion(Integer totalOpinion) {
		this.totalOpinion = totalOpinion;
	}

	public Integer getAverageRating() {
		return averageRating;
	}

	public void setAverageRating(Integer averageRating) {
		this.averageRating = averageRating;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPicture() {
		return picture;
	}

	/**
	 * picture is stored as an opaque String with no format check.
	 */
	public void setPicture(String picture) {
		this.picture = picture;
	}

}
