/*
 * Adds the user's own profile fields to the contact fields inherited from UserContactRS. Each
 * field has a plain getter and setter with no checks, so any field may be null until it is set.
 * The setters store values exactly as given, and nothing here keeps the fields consistent with one
 * another, such as schoolLevel with schoolAttended or state with town.
 */
package com.gardemex.jambite.domain;

import java.util.Date;

/**
 * The signed-in user. Name, email, phone, photo and bio come from UserContactRS; the rest is the
 * user's own profile. The profile setters are there for RestClient, which keeps the current user.
 */
public class User extends UserContactRS {

    private String username;
    private String password;
    private String country;
    private String schoolAttended;
    private String schoolLevel;
    private String schoolApplying;
    private String gender;
    private String state;
    private String town;
    /**
     * The getter and setter pass this Date object itself, not a copy, so a caller that changes the
     * returned Date also changes the user's birthday.
     */
    private Date birthday;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getSchoolAttended() {
        return schoolAttended;
    }

    public void setSchoolAttended(String schoolAttended) {
        this.schoolAttended = schoolAttended;
    }

    public String getSchoolLevel() {
        return schoolLevel;
    }

    public void setSchoolLevel(String schoolLevel) {
        this.schoolLevel = schoolLevel;
    }

    public String getSchoolApplying() {
        return schoolApplying;
    }

    public void setSchoolApplying(String schoolApplying) {
        this.schoolApplying = schoolApplying;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getTown() {
        return town;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }
}
