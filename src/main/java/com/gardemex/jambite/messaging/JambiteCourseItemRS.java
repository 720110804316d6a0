/*
 * Holds one course as a plain data object: its identity and descriptive text, tutor, price and
 * rate id, the user's follow and subscription state, ratings, availability flags and local
 * timestamps. The accessors only read or assign their field, with no checks or conversions between
 * related values. Two nested lists hang off it, the course's plans and its related courses of this
 * same type, so one object can carry a tree of courses and their plans.
 */
package com.gardemex.jambite.messaging;

import java.util.ArrayList;

public class JambiteCourseItemRS {
    /**
     * id and tutorUid are separate int identifiers, both 0 until set.
     */
    private int id;
    private String title;
    private String description;
    private String tutor;
    /**
     * rateId is stored on its own; nothing here ties it to amount or to an entry in plans.
     */
    private int rateId;
    private String tutorPicture;
    /**
     * amount is an int, so it holds whole units only, and no currency is stored with it.
     */
    private int amount;
    /**
     * Primitive flags default to false until set, so an unset course reads as not followed, not
     * free, not previewable and not unavailable.
     */
    private boolean following;
    private String subscriptionStatus;
    private boolean isFree;
    /**
     * rating and several later fields have no private modifier, so classes in this package can
     * read or assign them directly without the accessors.
     */
    int rating;
    private String requirements;
    private String whatWouldYouLearn;
    private String courseDuration;
    private String startDate;
    private String imageUrl;
    private String series;
    private String level;
    private boolean hasExams;
    /**
     * ratingOriginal is a String kept apart from the int rating; nothing here converts one into
     * the other, so a caller that changes one must update the other itself.
     */
    String ratingOriginal;
    String formattedTitle;

    private String source;


    private String paymentBenefitDescription;
    private String followBenefitDescription;


    private boolean canPreview;
    private boolean notAvailable;

    private boolean disableAutoRenewSubscription;

    private int tutorUid;
    private boolean registeredForNotAvailableCourse;


    /**
     * subscriptionTimeLeft and subscriptionType are stored apart from subscriptionStatus and are
     * not derived from it.
     */
    long subscriptionTimeLeft;
    String subscriptionType;


    /**
     * totalUserRatings counts ratings, while yourRating and yourRatingText hold the user's own
     * rating as a number and as text, each set independently.
     */
    int totalUserRatings;
    int yourRating;
    String yourRatingText;


    /**
     * plans starts as an empty list, so getPlans never returns null unless setPlans(null) is
     * called; the getter returns the stored list itself, so adding to it changes this course.
     */
    private ArrayList<JambiteCoursePlanItemRS> plans = new ArrayList<>();


    /**
     * These are Long wrappers, so they default to null rather than 0; unboxing a null into a long
     * throws NullPointerException.
     */
    Long localExpiryDate;
    Long localLastViewDate;



    /**
     * Each related course is again a JambiteCourseItemRS with its own plans and related courses,
     * so the structure can nest to any depth.
     */
    private ArrayList<JambiteCourseItemRS> relatedCourses = new ArrayList<>();


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }


    public String getPaymentBenefitDescription() {
        return paymentBenefitDescription;
    }

    public void setPaymentBenefitDescription(String paymentBenefitDescription) {
        this.paymentBenefitDescription = paymentBenefitDescription;
    }


    public String getFollowBenefitDescription() {
        return followBenefitDescription;
    }

    public void setFollowBenefitDescription(String followBenefitDescription) {
        this.followBenefitDescription = followBenefitDescription;
    }



    public boolean isCanPreview() {
        return canPreview;
    }

    public void setCanPreview(boolean canPreview) {
        this.canPreview = canPreview;
    }




    public String getTutor() {
        return tutor;
    }

    public void setTutor(String tutor) {
        this.tutor = tutor;
    }

    public String getTutorPicture() {
        return tutorPicture;
    }

    public void setTutorPicture(String tutorPicture) {
        this.tutorPicture = tutorPicture;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }


    public int getRateId() {
        return rateId;
    }

    public void setRateId(int rateId) {
        this.rateId = rateId;
    }


    public boolean getFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }




    public String getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public void setSubscriptionStatus(String subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
    }

    public boolean getIsFree() {
        return isFree;
    }

    public void setIsFree(boolean isFree) {
        this.isFree = isFree;
    }

    public String getRequirements() {
        return requirements;
    }

    public void setRequirements(String requirements) {
        this.requirements = requirements;
    }

    public String getWhatWouldYouLearn() {
        return whatWouldYouLearn;
    }

    public void setWhatWouldYouLearn(String whatWouldYouLearn) {
        this.whatWouldYouLearn = whatWouldYouLearn;
    }

    public String getCourseDuration() {
        return courseDuration;
    }

    public void setCourseDuration(String courseDuration) {
        this.courseDuration = courseDuration;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public ArrayList<JambiteCourseItemRS> getRelatedCourses() {
        return relatedCourses;
    }

    /**
     * Stores the caller's list object itself, so later changes the caller makes to that list show
     * up here, and passing null makes getRelatedCourses return null.
     */
    public void setRelatedCourses(ArrayList<JambiteCourseItemRS> relatedCourses) {
        this.relatedCourses = relatedCourses;
    }


    public String getSeries() {
        return series;
    }

    public void setSeries(String series) {
        this.series = series;
    }


    public String getFormattedTitle() {
        return formattedTitle;
    }

    public void setFormattedTitle(String formattedTitle) {
        this.formattedTitle = formattedTitle;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }


    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }


    public String getYourRatingText() {
        return yourRatingText;
    }

    public void setYourRatingText(String yourRatingText) {
        this.yourRatingText = yourRatingText;
    }


    public int getYourRating() {
        return yourRating;
    }

    public void setYourRating(int yourRating) {
        this.yourRating = yourRating;
    }


    public int getTotalUserRatings() {
        return totalUserRatings;
    }

    public void setTotalUserRatings(int totalUserRatings) {
        this.totalUserRatings = totalUserRatings;
    }


    public int getTutorUid() {
        return tutorUid;
    }

    public void setTutorUid(int tutorUid) {
        this.tutorUid = tutorUid;
    }


    public boolean getNotAvailable() {
        return notAvailable;
    }

    public void setNotAvailable(boolean notAvailable) {
        this.notAvailable = notAvailable;
    }


    public boolean getRegisteredForNotAvailableCourse() {
        return registeredForNotAvailableCourse;
    }

    public void setRegisteredForNotAvailableCourse(boolean registeredForNotAvailableCourse) {
        this.registeredForNotAvailableCourse = registeredForNotAvailableCourse;
    }



    public long getSubscriptionTimeLeft() {
        return subscriptionTimeLeft;
    }

    public void setSubscriptionTimeLeft(long subscriptionTimeLeft) {
        this.subscriptionTimeLeft = subscriptionTimeLeft;
    }


    public String getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }


    public ArrayList<JambiteCoursePlanItemRS> getPlans() {
        return plans;
    }

    /**
     * Same as relatedCourses: the given list is kept by reference, not copied.
     */
    public void setPlans(ArrayList<JambiteCoursePlanItemRS> plans) {
        this.plans = plans;
    }


    public Long getLocalExpiryDate() {
        return localExpiryDate;
    }

    public void setLocalExpiryDate(Long localExpiryDate) {
        this.localExpiryDate = localExpiryDate;
    }



    public Long getLocalLastViewDate() {
        return localLastViewDate;
    }

    public void setLocalLastViewDate(Long localLastViewDate) {
        this.localLastViewDate = localLastViewDate;
    }


    public boolean isDisableAutoRenewSubscription() {
        return disableAutoRenewSubscription;
    }

    public void setDisableAutoRenewSubscription(boolean disableAutoRenewSubscription) {
        this.disableAutoRenewSubscription = disableAutoRenewSubscription;
    }




    public boolean isHasExams() {
        return hasExams;
    }

    public void setHasExams(boolean hasExams) {
        this.hasExams = hasExams;
    }

    public String getRatingOriginal() {
        return ratingOriginal;
    }

    public void setRatingOriginal(String ratingOriginal) {
        this.ratingOriginal = ratingOriginal;
    }
}
