/*
 * Declares a single permission name as a constant string, grouped under permission.
 */
package com.cyreno.Slots;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.cyreno.Slots.permission.C2D_MESSAGE";
    }
}
