package com.gardemex.jambite.messaging;

import java.util.ArrayList;

/**
 * Common result fields: a success flag, a message, a list of errors, an int status and a single
 * error string. RestClient.errorMessage reads a failed response's body as this type, preferring
 * the errors over the message.
 */
public class MessageRS {
    private boolean success;
    private String message;
    private ArrayList<String> errors = new ArrayList<>();
    private int status;
    private String error;

    public boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<String> getErrors() {
        return errors;
    }

    public int getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }
}
