/*
 * Exposes one permission name string, C2D_MESSAGE, for code in this package.
 */
package com.fyber.mediation.tapjoy;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.melbero.idlingfred.permission.C2D_MESSAGE";
    }
}
