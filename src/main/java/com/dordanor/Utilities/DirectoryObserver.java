/*
 * Watches one directory for all file events and passes each one to registered listeners on the
 * Handler's thread, as a File resolved against the directory. Watching starts whenever a listener
 * is added, and stops when the last listener is removed or on invalidate.
 */
package com.dordanor.Utilities;

import android.os.FileObserver;
import android.os.Handler;
import android.support.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DirectoryObserver {
    private Observer mObserver;
    private File mDir;
    private List<OnChangedListener> mListeners = new ArrayList<>();
    /**
     * Bound to the constructing thread's Looper; FileObserver events are reposted through it, so
     * listeners run on that thread.
     */
    private Handler mHandler = new Handler();

    public DirectoryObserver(@NonNull File dir) {
        mDir = dir;

        mObserver = new Observer(dir.getAbsolutePath());
    }

    public void addListener(@NonNull OnChangedListener l) {
        if(l != null) {
            mListeners.add(l);
            mObserver.startWatching();
        }
    }

    public void removeListener(@NonNull OnChangedListener l) {
        if(l != null) {
            mListeners.remove(l);
            if(mListeners.size() == 0) {
                mObserver.stopWatching();
            }
        }
    }

    public void invalidate() {
        mListeners.clear();
        mObserver.stopWatching();
    }

    /**
     * Runs on the handler thread, so the listener list is read on the same thread that posts
     * events.
     */
    private void processEvent(int event, String path) {
        File f;
        // A null path means the event concerns the watched directory itself.
        if(path == null) {
            f = mDir;
        } else {
            f = new File(mDir, path);
        }
        for (OnChangedListener l : mListeners) {
            l.onFileChanged(event, f);
        }
    }

    private class Observer extends FileObserver {

        public Observer(String dir) {
            super(dir, FileObserver.ALL_EVENTS);
        }

        @Override
        public void onEvent(final int event, final String path) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    processEvent(event, path);
                }
            });
        }
    }

    public interface OnChangedListener {
        void onFileChanged(int event, @NonNull File path);
    }
}
