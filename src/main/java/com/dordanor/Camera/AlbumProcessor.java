package com.dordanor.Camera;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.Album;
import com.dordanor.Utilities.StringsLocalizer;

import java.io.File;
import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class which manages album processing
 */
public class AlbumProcessor {
    private static final int MSG_FIX_ALBUM = 1;

    private final File mAlbumFile;
    private final CloudUploader mCloudUploader;
    private final AtomicInteger mFixCount = new AtomicInteger(0);

    private final Callbacks mCallbacks;

    private Handler mHandler;
    private Looper mLooper;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public interface Callbacks {
        /**
         * Called when progress with given text has occurred
         */
        void onProgress(@NonNull String progress);

        /**
         * Called when processing thread has terminated after finished processing, but doesn't have any more pictures to
         * process.
         * @param album - Finalized album object.
         */
        void onTerminated(@NonNull Album album);
    }

    /**
     * Constructor
     * @param albumPath - Path to album directory to process
     * @param cloudUploader - Cloud uploader for cloud access
     * @param callbacks - Callback object
     */
    public AlbumProcessor(@NonNull String albumPath, @NonNull CloudUploader cloudUploader,
                          @NonNull Callbacks callbacks) {
        mAlbumFile = new File(albumPath);
        mCloudUploader = cloudUploader;
        mCallbacks = callbacks;
        mThread.start();
    }

    /**
     * Adds a picture to the album for processing.
     */
    public void fixAlbum() {
        // Requests made before the worker thread has published its handler, or after terminate(),
        // are dropped and never counted.
        if (mHandler != null) {
            // The count is raised before the message is queued so that hasPendingFixes() already
            // reports true while the message waits in the queue.
            mFixCount.incrementAndGet();
            mHandler.sendEmptyMessage(MSG_FIX_ALBUM);
        }
    }

    /**
     * Requests termination of the processing thread when it finishes processing last picture.
     */
    public void terminate() {
        if (mLooper != null) {
            // quitSafely lets every message already queued run first, so each queued fix still
            // completes and decrements the count before loop() returns.
            mLooper.quitSafely();
            mLooper = null;
            // The handler is cleared so later fixAlbum() calls become no-ops rather than posting
            // to a looper that has quit.
            mHandler = null;
        }
    }

    /**
     * Tells if processor has pending fix requests
     * @return True if processor is still processing some picture
     */
    public boolean hasPendingFixes() {
        // The count reaches zero only after the worker has finished the last fix, not when that
        // fix is dequeued.
        return mFixCount.get() > 0;
    }

    private final Album.ProgressListener mProgressListener = new Album.ProgressListener() {
        private NumberFormat mNumberFormat = NumberFormat.getPercentInstance();

        @Override
        public void onProgress(Album.ProgressListener.ProgressStage stage, float prec) {
            String text = StringsLocalizer.localize("Processing...");
            String precStr = "...";
            // A zero or negative value shows "..." in place of a percentage; the percent format
            // renders a fraction, so 0.25 appears as " 25%".
            if (prec > 0) {
                precStr = " " + mNumberFormat.format(prec);
            }

            // Stages other than detection and cropping keep the generic "Processing..." text.
            switch (stage) {
                case DETECTION:
                    text = StringsLocalizer.localize("Detecting") + precStr;
                    break;
                case CROPPING:
                    text = StringsLocalizer.localize("Cropping") + precStr;
            }

            final String finalText = text;
            // Progress arrives on the worker thread, so the callback is posted to the main thread.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallbacks.onProgress(finalText);
                }
            });
        }

        @Override
        public boolean shouldCancel() {
            // Processing is never cancelled from here; it always runs to completion.
            return false;
        }
    };

    /**
     * The worker thread owns its own looper, so fixes run one at a time in the order they were
     * requested.
     */
    private final Thread mThread = new Thread() {
        @Override
        public void run() {
            Looper.prepare();
            // Until these two fields are set, fixAlbum() and terminate() see null and do nothing.
            mLooper = Looper.myLooper();
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_FIX_ALBUM: {
                            Album.fixAlbum(Application.get(), mAlbumFile, mCloudUploader, mProgressListener);
                            // Decremented only after the fix returns; if fixAlbum throws, the
                            // thread dies and the count never returns to zero.
                            mFixCount.decrementAndGet();
                            break;
                        }
                        default:
                            throw new RuntimeException("Received unknown message: " + msg.what);
                    }
                }
            };
            Looper.loop();

            // With quitSafely every counted request has been handled by now, so a nonzero count
            // means the count and the queue no longer agree.
            if (mFixCount.get() != 0) {
                throw new RuntimeException("AlbumProcessor exited with non-zero fix count (" + mFixCount.get() + ")");
            }

            // Parse the final version of album
            final Album album = Album.parseDirectory(mAlbumFile);
            // The finished album is handed over on the main thread, once, after all fixes.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallbacks.onTerminated(album);
                }
            });
        }
    };

}
