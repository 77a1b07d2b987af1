/*
 * Snapshots a path's stat record and reports whether a fresh stat differs in any compared field. A
 * path that can't be stat'ed is compared as null, so a file appearing or vanishing counts as a
 * change.
 */
package com.dordanor.Utilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStat;

import java.io.File;

public class FileState extends AbstractFileState {
    private StructStat mStat;
    private String mPath;

    public FileState(@NonNull String path) {
        mPath = path;
        // Takes the initial snapshot; a missing file leaves a null baseline.
        saveState();
    }

    public FileState(@NonNull File file) {
        this(file.getAbsolutePath());
    }

    public boolean saveState() {
        boolean result = false;
        try {
            // On failure the previous snapshot is kept, not cleared.
            mStat = Os.stat(mPath);
            result = true;
        } catch (ErrnoException e) {
            // Don't save the stat
        }

        return result;
    }

    public boolean hasChanged() {
        StructStat stat = null;
        try {
            stat = Os.stat(mPath);
        } catch (ErrnoException e) {
        }

        boolean equal = structStatEqual(stat, mStat);
        // Rebaselines on every call, so a second call right after a change returns false unless
        // the file changed again.
        this.mStat = stat;
        return !equal;
    }

    /**
     * Same reference, including both null, counts as equal. st_atime is compared too, so merely
     * reading the file counts as a change where the filesystem updates access times.
     */
    public static boolean structStatEqual(@Nullable StructStat stat1,@Nullable StructStat stat2) {
        boolean equal = true;

        if(stat1 != stat2) {
            if ((stat1 == null && stat2 != null) || (stat1 != null && stat2 == null)) {
                equal = false;
            } else if(stat1.st_dev != stat2.st_dev ||
               stat1.st_ino != stat2.st_ino ||
               stat1.st_mode != stat2.st_mode ||
               stat1.st_nlink != stat2.st_nlink ||
               stat1.st_uid != stat2.st_uid ||
               stat1.st_gid != stat2.st_gid ||
               stat1.st_rdev != stat2.st_rdev ||
               stat1.st_size != stat2.st_size ||
               stat1.st_atime != stat2.st_atime ||
               stat1.st_mtime != stat2.st_mtime ||
               stat1.st_ctime != stat2.st_ctime ||
               stat1.st_blksize != stat2.st_blksize ||
               stat1.st_blocks != stat2.st_blocks) {
                equal = false;
            }
        }

        return equal;
    }

}
