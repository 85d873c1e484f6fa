/*
 * Exposes the package's custom permission names as compile-time string constants.
 */
package com.zalmefen.sabbentertainer;

public final class Manifest {
    /**
     * Each name carries the package prefix, keeping it distinct from other apps' permissions.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.zalmefen.sabbentertainer.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.zalmefen.sabbentertainer.permission.MAPS_RECEIVE";
    }
}
