/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.fenbelix.translator;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.fenbelix.translator.permission.C2D_MESSAGE";
    }
}
