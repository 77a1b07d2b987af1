/*
 * Declares the package's C2D_MESSAGE permission name as a string constant.
 */
package com.dordanor;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dordanor.full.permission.C2D_MESSAGE";
    }
}
