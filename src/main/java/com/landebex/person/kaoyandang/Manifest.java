/*
 * Defines the app's custom JPUSH_MESSAGE permission name as a string constant.
 */
package com.landebex.person.kaoyandang;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.landebex.person.kaoyandang.permission.JPUSH_MESSAGE";
    }
}
