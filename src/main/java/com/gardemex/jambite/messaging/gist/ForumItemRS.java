/*
 * Holds a forum's int id, name and description, each exposed through a getter only.
 */
package com.gardemex.jambite.messaging.gist;

public class ForumItemRS {
    private int id;
    private String name;
    private String description;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
