package com.dordanor.Content;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dordanor.Application;
import com.dordanor.Utilities.LongIdGenerator;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * The folder that holds the user's albums, one folder each, beside the default prefs, ".tmp"
 * folders and "*.deleted" markers. The default library lies in the app's external files dir.
 */
public class Library {
    private static Library sDefault;

    private final Context mContext;
    private final File mPath;
    private UserPrefs mUserPrefs;
    private final LongIdGenerator mAlbumIds = new LongIdGenerator();

    private Library(@NonNull Context context, @NonNull File path) {
        mContext = context;
        mPath = path;
        mPath.mkdirs();
    }

    /**
     * One library for the running application, from any thread.
     */
    public static synchronized Library getDefault() {
        Context context = Application.get();
        if (sDefault == null || sDefault.mContext != context) {
            sDefault = new Library(context, new File(context.getExternalFilesDir(null), "Library"));
        }
        return sDefault;
    }

    public static UserPrefs getDefaultUserPrefs() {
        Library library = getDefault();
        synchronized (library) {
            if (library.mUserPrefs == null) {
                library.mUserPrefs = new UserPrefs(library);
            }
            return library.mUserPrefs;
        }
    }

    public File getPath() {
        return mPath;
    }

    /**
     * The album folders, sorted by name; never null.
     */
    @NonNull
    public File[] listAlbums() {
        File[] albums = mPath.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isDirectory() && !f.getName().startsWith(".") && !f.getName().endsWith(".deleted");
            }
        });
        if (albums == null) {
            return new File[0];
        }
        Arrays.sort(albums);
        return albums;
    }

    /**
     * Creates a new, empty album folder named after the current time.
     */
    public synchronized File newAlbumFile() {
        long name = System.currentTimeMillis();
        File album;
        while ((album = new File(mPath, String.valueOf(name))).exists() || new File(mPath, name + ".deleted").exists()) {
            name++;
        }
        album.mkdirs();
        return album;
    }

    public synchronized long getAlbumNumericId(@NonNull File album) {
        return mAlbumIds.getId(album.getAbsolutePath());
    }
}
