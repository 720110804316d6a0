package com.gardemex.jambite.messaging;

/**
 * Adds no members; all of its state comes from MessageRS.
 */
public class LikeRS extends MessageRS {
}
