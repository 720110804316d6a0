// Stand-in for the Firebase SDK (not served): the base Firebase exception.
package com.google.firebase;

public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
