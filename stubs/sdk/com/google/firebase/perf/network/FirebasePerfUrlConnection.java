// Stand-in for Firebase Performance Monitoring (not served): connections are not measured and come back as given.
package com.google.firebase.perf.network;

import java.io.IOException;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object wrappedUrlConnection) throws IOException {
        return wrappedUrlConnection;
    }
}
