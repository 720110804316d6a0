/*
 * Holds a forum's int id, title and description; the class has getters only, so all three are
 * read-only.
 */
package com.gardemex.jambite.messaging;

public class UserForumRS {
    private int forumId;
    private String title;
    private String description;

    public int getForumId() {
        return forumId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
