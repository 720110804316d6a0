/*
 * Gathers the data for a home page response: a list of update items, a list of School domain
 * objects, success and more flags, and a set of boolean progress flags. Both lists start empty and
 * every flag defaults to false, so an object left unset reports no completed steps, no success and
 * more as false. Every member is reached through a plain accessor pair with no logic.
 */
package com.gardemex.jambite.messaging;

import com.gardemex.jambite.domain.directory.School;
import com.gardemex.jambite.messaging.gist.UpdatesItemRS;

import java.util.ArrayList;

public class HomePageDataRS {

    private ArrayList<UpdatesItemRS> nodes = new ArrayList<>();

    /**
     * Holds School objects from the domain package directly rather than a messaging type, so this
     * response carries whatever that class holds.
     */
    private ArrayList<School> schoolInstanceList = new ArrayList<>();

    private boolean success;

    private boolean more;

    /**
     * Several booleans share one declaration here and on the next field line, yet each still has
     * its own is and set pair below.
     */
    private boolean takenTest, registeredForCourse, takenIntroCourse;

    private boolean earnedFreeCredit, takenFlashCard, disableShowingGoalsCompletedMesssage;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isMore() {
        return more;
    }

    public void setMore(boolean more) {
        this.more = more;
    }

    public boolean isTakenTest() {
        return takenTest;
    }

    public void setTakenTest(boolean takenTest) {
        this.takenTest = takenTest;
    }

    public boolean isRegisteredForCourse() {
        return registeredForCourse;
    }

    public void setRegisteredForCourse(boolean registeredForCourse) {
        this.registeredForCourse = registeredForCourse;
    }

    public boolean isTakenIntroCourse() {
        return takenIntroCourse;
    }

    public void setTakenIntroCourse(boolean takenIntroCourse) {
        this.takenIntroCourse = takenIntroCourse;
    }

    public boolean isEarnedFreeCredit() {
        return earnedFreeCredit;
    }

    public void setEarnedFreeCredit(boolean earnedFreeCredit) {
        this.earnedFreeCredit = earnedFreeCredit;
    }

    public boolean isTakenFlashCard() {
        return takenFlashCard;
    }

    public void setTakenFlashCard(boolean takenFlashCard) {
        this.takenFlashCard = takenFlashCard;
    }

    /**
     * The three-s spelling in Messsage is carried into both accessor names, so anything matching
     * this property by name must use that exact spelling.
     */
    public boolean isDisableShowingGoalsCompletedMesssage() {
        return disableShowingGoalsCompletedMesssage;
    }

    public void setDisableShowingGoalsCompletedMesssage(boolean disableShowingGoalsCompletedMesssage) {
        this.disableShowingGoalsCompletedMesssage = disableShowingGoalsCompletedMesssage;
    }

    public ArrayList<UpdatesItemRS> getNodes() {
        return nodes;
    }

    public void setNodes(ArrayList<UpdatesItemRS> nodes) {
        this.nodes = nodes;
    }

    public ArrayList<School> getSchoolInstanceList() {
        return schoolInstanceList;
    }

    public void setSchoolInstanceList(ArrayList<School> schoolInstanceList) {
        this.schoolInstanceList = schoolInstanceList;
    }
}
