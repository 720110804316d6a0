/*
 * Subclasses ForumTopicItemRS without additions, carrying the same fields under its own type.
 */
package com.gardemex.jambite.messaging.gist;

public class UpdatesItemRS extends ForumTopicItemRS {
}
