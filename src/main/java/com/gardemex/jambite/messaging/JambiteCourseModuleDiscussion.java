package com.gardemex.jambite.messaging;

/**
 * Declares no members, so an instance carries no data of its own.
 */
public class JambiteCourseModuleDiscussion {
}
