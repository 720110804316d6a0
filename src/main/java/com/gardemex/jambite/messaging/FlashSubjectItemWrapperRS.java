package com.gardemex.jambite.messaging;

import java.util.ArrayList;

/**
 * Groups a named list of flash subject items; the list starts empty and getItems returns the live
 * list, so edits to it change this object.
 */
public class FlashSubjectItemWrapperRS {
    private String name;
    private ArrayList<FlashSubjectItemRS> items = new ArrayList<>();

    public String getName() {
        return name;
    }

    public ArrayList<FlashSubjectItemRS> getItems() {
        return items;
    }
}
