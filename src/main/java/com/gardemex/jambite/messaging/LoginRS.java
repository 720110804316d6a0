package com.gardemex.jambite.messaging;

/**
 * Extends MessageRS with the profile of the user who logged in: contact details, names, school
 * fields, location, gender, bio and several flags. RestClient.saveLoginUserDetails copies id,
 * names, contacts, country, school level, school attended and applying, gender, state, town,
 * birthday and bio into a User and the preferences. photo, verified, passwordReset, hasFavorite,
 * inviteCode, schoolId, schoolName, schoolPref and schoolLocation are not copied there, so code
 * that needs them must read this object.
 */
public class LoginRS extends MessageRS {
    private Long id;
    private String phone;
    private String email;
    private String firstName;
    private String lastName;
    private String country;
    private String photo;
    private String schoolAttended;
    private boolean verified;
    private boolean passwordReset;
    private boolean hasFavorite;
    private String inviteCode;
    private Long schoolId;
    private String schoolName;
    private String schoolPref;
    private String schoolLocation;
    private String schoolLevel;
    private String gender;
    private String state;
    private String town;
    /** Milliseconds since the epoch. */
    private Long birthday;
    private String bio;
    private String schoolApplying;

    public Long getId() {
        return id;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getCountry() {
        return country;
    }

    public String getPhoto() {
        return photo;
    }

    public String getSchoolAttended() {
        return schoolAttended;
    }

    /**
     * verified, passwordReset and hasFavorite are primitives, so a missing value reads false.
     */
    public boolean getVerified() {
        return verified;
    }

    public boolean getPasswordReset() {
        return passwordReset;
    }

    public boolean getHasFavorite() {
        return hasFavorite;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public Long getSchoolId() {
        return schoolId;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public String getSchoolPref() {
        return schoolPref;
    }

    public String getSchoolLocation() {
        return schoolLocation;
    }

    public String getSchoolLevel() {
        return schoolLevel;
    }

    public String getGender() {
        return gender;
    }

    public String getState() {
        return state;
    }

    public String getTown() {
        return town;
    }

    /**
     * Stays null when absent; saveLoginUserDetails turns a non-null value into a Date, so 0
     * becomes the first instant of 1970 UTC.
     */
    public Long getBirthday() {
        return birthday;
    }

    public String getBio() {
        return bio;
    }

    public String getSchoolApplying() {
        return schoolApplying;
    }
}
