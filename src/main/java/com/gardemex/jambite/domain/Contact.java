package com.gardemex.jambite.domain;

/**
 * A phone-book entry read from the device's contacts. Two entries with the same number are equal,
 * so a number listed twice is kept once.
 */
public class Contact {

    private String contactName;
    private String phonenumber;
    private boolean selected;

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getPhonenumber() {
        return phonenumber;
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Contact that = (Contact) o;
        return phonenumber == null ? that.phonenumber == null : phonenumber.equals(that.phonenumber);
    }

    @Override
    public int hashCode() {
        return phonenumber == null ? 0 : phonenumber.hashCode();
    }
}
