package com.gardemex.jambite.messaging;

/**
 * Adds a boxed id, null until filled, to the MessageRS fields.
 */
public class RegistrationRS extends MessageRS {
    private Long id;

    public Long getId() {
        return id;
    }
}
