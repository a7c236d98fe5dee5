/*
 * Declares the app's custom permission name as a string constant.
 */
package com.belteZa;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.belteZa.permission.JPUSH_MESSAGE";
    }
}
