/*
 * Exposes one custom permission name as a string constant under a nested permission class.
 */
package com.prisavel.app.car;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.prisavel.app.car.permission.JPUSH_MESSAGE";

    }

}
