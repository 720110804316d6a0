/*
 * Pairs a list of offline download results with an allOK flag; the flag is stored as set, not
 * derived from the results, so callers keep the two consistent.
 */
package com.gardemex.jambite.messaging;

import java.util.ArrayList;

public class OfflineDownloadResultWrapper {
    ArrayList<OfflineDownloadResult> results = new ArrayList<>();
    boolean allOK;

    public ArrayList<OfflineDownloadResult> getResults() {
        return results;
    }

    public void setResults(ArrayList<OfflineDownloadResult> results) {
        this.results = results;
    }

    public boolean isAllOK() {
        return allOK;
    }

    public void setAllOK(boolean allOK) {
        this.allOK = allOK;
    }
}
