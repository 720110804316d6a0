package com.gardemex.jambite.messaging;

/**
 * Immutable pair of a title and an int icon, both fixed by the constructor since no setters exist.
 */
public class NavMenuTitleAndIcon {
    private String title;
    private int icon;

    public NavMenuTitleAndIcon(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
