/*
 * Describes one module of a course: id, title, description, a free flag and five content lists for
 * discussions, notes, quizzes, lessons and word lists. Each list starts empty, and the accessors
 * hand out and store the list object itself without copying.
 */
package com.gardemex.jambite.messaging;

import java.util.ArrayList;

public class JambiteCourseModuleItemRS {
    private int id;
    private String title;
    private String description;
    /**
     * Defaults to false, so a module reads as not free unless set.
     */
    private boolean isFree;

    /**
     * These lists are package-private, so classes in this package can replace them directly;
     * assigning null, directly or through a setter, makes the matching getter return null instead
     * of an empty list.
     */
    ArrayList<JambiteCourseModuleDiscussion> discussions = new ArrayList<>();
    ArrayList<JambiteCourseModuleNote> notes = new ArrayList<>();
    ArrayList<JambiteCourseModuleQuiz> quizes = new ArrayList<>();
    ArrayList<JambiteCourseModuleLesson> lessons = new ArrayList<>();
    ArrayList<JambiteCourseModuleWordList> wordLists = new ArrayList<>();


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

    public boolean getIsFree() {
        return isFree;
    }

    public void setIsFree(boolean isFree) {
        this.isFree = isFree;
    }

    public ArrayList<JambiteCourseModuleDiscussion> getDiscussions() {
        return discussions;
    }

    public void setDiscussions(ArrayList<JambiteCourseModuleDiscussion> discussions) {
        this.discussions = discussions;
    }

    public ArrayList<JambiteCourseModuleQuiz> getQuizes() {
        return quizes;
    }

    public void setQuizes(ArrayList<JambiteCourseModuleQuiz> quizes) {
        this.quizes = quizes;
    }

    public ArrayList<JambiteCourseModuleNote> getNotes() {
        return notes;
    }

    public void setNotes(ArrayList<JambiteCourseModuleNote> notes) {
        this.notes = notes;
    }

    public ArrayList<JambiteCourseModuleWordList> getWordLists() {
        return wordLists;
    }

    public void setWordLists(ArrayList<JambiteCourseModuleWordList> wordLists) {
        this.wordLists = wordLists;
    }

    public ArrayList<JambiteCourseModuleLesson> getLessons() {
        return lessons;
    }

    public void setLessons(ArrayList<JambiteCourseModuleLesson> lessons) {
        this.lessons = lessons;
    }
}
