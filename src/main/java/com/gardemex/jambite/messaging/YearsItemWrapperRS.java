/*
 * Wraps a list of year items; the list starts uninitialised, so getYearItem returns null until
 * set.
 */
package com.gardemex.jambite.messaging;

import java.util.ArrayList;

public class YearsItemWrapperRS {
    private ArrayList<YearsItemRS> yearItem;

    public ArrayList<YearsItemRS> getYearItem() {
        return yearItem;
    }

    public void setYearItem(ArrayList<YearsItemRS> yearItem) {
        this.yearItem = yearItem;
    }
}
