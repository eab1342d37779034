/*
 * Holds the app's custom permission names as string constants: one for C2D messages and one for
 * receiving ADM messages.
 */
package com.galrotix.smashingfour;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.galrotix.smashingfour.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE = "com.galrotix.smashingfour.permission.RECEIVE_ADM_MESSAGE";
    }
}
