/*
 * Groups performance results: a total, a list of performance items and a list of years. total is
 * stored as set and is not computed from either list; both lists start empty.
 */
package com.gardemex.jambite.messaging;

import java.util.ArrayList;

public class PerformanceRS {
    int total;
    ArrayList<PerformanceItemRS> performance = new ArrayList<>();
    ArrayList<YearsItemRS> years = new ArrayList<>();

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public ArrayList<PerformanceItemRS> getPerformance() {
        return performance;
    }

    public void setPerformance(ArrayList<PerformanceItemRS> performance) {
        this.performance = performance;
    }

    public ArrayList<YearsItemRS> getYears() {
        return years;
    }

    public void setYears(ArrayList<YearsItemRS> years) {
        this.years = years;
    }
}
