package com.gardemex.jambite.messaging;

/**
 * Mutable pair of a long id and an ok flag; a new instance has id 0 and ok false.
 */
public class OfflineDownloadResult {
    private long id;
    private boolean ok;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }
}
