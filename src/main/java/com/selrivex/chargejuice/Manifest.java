/*
 * Holds one permission-name string constant, MAPS_RECEIVE, in a nested class.
 */
package com.selrivex.chargejuice;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.selrivex.chargejuice.permission.MAPS_RECEIVE";
    }
}
