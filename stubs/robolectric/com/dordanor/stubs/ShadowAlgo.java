/*
 * Stand-in for the loading of the app's native libraries (Core/Algo), which do not exist here: the
 * shadows beside this file do the natives' work in Java, so the dependencies are always usable.
 */
package com.dordanor.stubs;

import com.dordanor.Core.Algo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Algo.class)
public class ShadowAlgo {
    @Implementation
    public static boolean loadDependenciesIfNeeded() {
        return true;
    }
}
