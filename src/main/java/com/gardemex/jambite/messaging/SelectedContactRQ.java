/*
 * Carries the selected contacts as a list that starts empty; its accessors say contactselected
 * while the field is named selectedcontacts.
 */
package com.gardemex.jambite.messaging;

import com.gardemex.jambite.domain.Contact;

import java.util.ArrayList;

public class SelectedContactRQ {
    private ArrayList<Contact> selectedcontacts = new ArrayList<Contact>();

    public ArrayList<Contact> getContactselected() {
        return selectedcontacts;
    }

    public void setContactselected(ArrayList<Contact> selectedcontacts) {
        this.selectedcontacts = selectedcontacts;
    }
}
