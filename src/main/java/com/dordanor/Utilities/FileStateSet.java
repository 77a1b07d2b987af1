/*
 * Tracks several paths as one group: saving succeeds if any member's snapshot succeeds, and a
 * change in any member counts as a change.
 */
package com.dordanor.Utilities;

import android.support.annotation.NonNull;

import java.io.File;

public class FileStateSet extends AbstractFileState {
    private FileState[] mFileStates;

    public FileStateSet(@NonNull String[] paths) {
        mFileStates = new FileState[paths.length];
        for(int i=0; i<paths.length; ++i) {
            mFileStates[i] = new FileState(paths[i]);
        }
    }

    public FileStateSet(@NonNull File[] files) {
        mFileStates = new FileState[files.length];
        for(int i=0; i<files.length; ++i) {
            mFileStates[i] = new FileState(files[i]);
        }
    }

    @Override
    public boolean saveState() {
        boolean success = false;
        for(FileState fs : mFileStates) {
            // Ignore inner failures
            if(fs.saveState() || success) {
                success = true;
            }
        }
        return success;
    }

    @Override
    public boolean hasChanged() {
        boolean changed = false;
        for(FileState fs : mFileStates) {
            // Stops at the first changed member, so later members keep their older baseline and
            // are checked against it next time.
            if(fs.hasChanged()) {
                changed = true;
                break;
            }
        }
        return changed;
    }
}
