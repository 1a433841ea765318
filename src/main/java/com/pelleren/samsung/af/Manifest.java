/*
 * Holds the permission name string used for cloud-to-device messages in this package.
 */
package com.pelleren.samsung.af;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.pelleren.samsung.af.permission.C2D_MESSAGE";
    }
}
