package com.melbero.idlingfred;

public final class Manifest {
    public static final class permission {
        /**
         * Holds the app package's own C2D_MESSAGE permission name.
         */
        public static final java.lang.String C2D_MESSAGE="com.melbero.idlingfred.permission.C2D_MESSAGE";
    }
}
