/*
 * Subclasses FlashCardRS without adding anything, so it carries exactly the same data under its
 * own type.
 */
package com.gardemex.jambite.messaging;

public class SavedFlashCardRS extends FlashCardRS {
}
