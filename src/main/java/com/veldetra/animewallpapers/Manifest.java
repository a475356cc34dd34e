/*
 * Exposes one permission name as a compile-time string constant for other code.
 */
package com.veldetra.animewallpapers;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.veldetra.burrutowallpapers.permission.C2D_MESSAGE";
    }
}
