/*
 * Holds the app's C2D_MESSAGE permission name, built from its package name.
 */
package com.gardemex.jambite;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.gardemex.jambite"
                + ".permission.C2D_MESSAGE";
    }
}
