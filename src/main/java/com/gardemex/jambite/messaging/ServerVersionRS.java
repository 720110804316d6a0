/*
 * Holds a success flag and a client version string; the class has getters but no setters, so code
 * outside it cannot change either value.
 */
package com.gardemex.jambite.messaging;

public class ServerVersionRS {
    private boolean success;
    private String clientVersionNumber;

    public boolean isSuccess() {
        return success;
    }

    public String getClientVersionNumber() {
        return clientVersionNumber;
    }
}
