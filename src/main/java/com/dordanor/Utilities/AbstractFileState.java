/*
 * Abstract pair of operations: record a state snapshot, and report whether it differs from that
 * snapshot.
 */
package com.dordanor.Utilities;

public abstract class AbstractFileState {
    public abstract boolean saveState();
    public abstract boolean hasChanged();
}
