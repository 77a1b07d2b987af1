/*
 * Describes a move or rewrite of one file, and runs batches of them after fetching missing sources
 * through a CloudUploader. Without a modifier, execute renames the source onto the destination and
 * creates a ".deleted" marker at the old source path. With a modifier, it loads the source bytes,
 * passes them through it and writes the result atomically. executeOps first requests every source
 * that does not exist locally, blocks until every download callback has fired, and then runs the
 * ops in order if all required downloads succeeded.
 */
package com.dordanor.Utilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Core.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileOp {
    private File mSrc;
    private File mDst;
    private Modifier mModifier;
    /**
     * Only required ops can fail a batch through a failed download or a failed execute.
     */
    private boolean mRequired;
    /**
     * Passes bytes through unchanged, so execute copies instead of renaming; a null source gives
     * null, and nothing is written.
     */
    public static final Modifier MODIFIER_COPY = new Modifier() {
        @Override
        public byte[] update(@Nullable byte[] bytes) {
            return bytes;
        }
    };

    public FileOp(File src, File dst, Modifier modifier, boolean required) {
        mSrc = src;
        mDst = dst;
        mModifier = modifier;
        mRequired = required;
    }

    public FileOp(File src, File dst) {
        this(src, dst, null, true);
    }

    public FileOp(File src, File dst, boolean required) {
        this(src, dst, null, required);
    }

    public File getSrc() {
        return mSrc;
    }

    public File getDst() {
        return mDst;
    }

    public Modifier getModifier() {
        return mModifier;
    }

    public boolean execute() {
        boolean result = true;
        Modifier modifier = getModifier();
        File src = getSrc();
        File dst = getDst();
        if(modifier == null) {
            // The marker is created only after a successful rename; if creating it throws, the
            // result is false even though the move already happened.
            if(src.renameTo(dst)) {
                try {
                    new File(src.getAbsolutePath() + ".deleted").createNewFile();
                } catch (Exception e) {
                    result = false;
                }
            } else {
                result = false;
            }
        } else {
            byte[] bytes = null;
            // A null source hands the modifier null, so a modifier can build the destination from
            // nothing.
            if(src != null) {
                bytes = FileUtils.loadFile(src);
            }
            bytes = modifier.update(bytes);
            // A modifier returning null leaves the destination untouched
            if(bytes != null) {
                result = FileUtils.atomicWriteFile(bytes, dst);
            }
        }
        return result;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public void setRequired(boolean required) {
        mRequired = required;
    }

    public static boolean executeOps(@NonNull List<FileOp> operations, @NonNull CloudUploader cloudUploader) {
        // Get all the needed downloaded files
        boolean result = false;
        ArrayList<String> sources = new ArrayList<String>();
        for(FileOp op : operations) {
            File src = op.getSrc();
            if(src != null && !src.exists()) {
                sources.add(src.getAbsolutePath());
            }
        }
        // Starts at 1 - n permits, so the single acquire below waits for all n releases; e.g. 3
        // downloads start it at -2, and three releases bring it to 1. With no downloads it starts
        // at 1 and acquire returns at once.
        final Semaphore semaphore = new Semaphore(-sources.size() + 1);
        final class State {
            boolean success;
        };
        final State state = new State();
        state.success = true;
        for(final FileOp op : operations) {
            File src = op.getSrc();
            if(src != null && !src.exists()) {
                CloudUploader.FileDownloadCallback callback = new CloudUploader.FileDownloadCallback() {
                    // If the callback fires twice, such as from the uploader and from the fallback
                    // call below, only the first call releases a permit.
                    private AtomicBoolean executed = new AtomicBoolean(false);

                    @Override
                    public void afterDownload(String fileName, boolean success) {
                        if (executed.compareAndSet(false, true)) {
                            // A failed download for an optional op still releases a permit but
                            // leaves the success flag alone.
                            if (op.isRequired()) {
                                synchronized (state) {
                                    state.success = state.success && success;
                                }
                            }
                            semaphore.release();
                        }
                    }
                };
                // When the download can't be started, the failure goes through the same callback,
                // so the semaphore still gets its permit.
                if(!cloudUploader.downloadFile(src.getAbsolutePath(), null, false, callback)) {
                    callback.afterDownload(src.getAbsolutePath(), false);
                }
            }
        }
        // Blocks the calling thread with no timeout until every download callback has run.
        semaphore.acquireUninterruptibly();
        if(state.success) {
            // Execute the ops; the first failure of a required op stops and fails the whole operation
            result = true;
            for(FileOp op : operations) {
                // Ops before a failing required op have already been applied and stay applied.
                if(!op.execute() && op.isRequired()) {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    public static class QuadsWriter implements Modifier {
        private final List<AnnotatedQuad> mQuads;

        public QuadsWriter(@NonNull List<AnnotatedQuad> quads) {
            mQuads = quads;
        }

        @Override
        public byte[] update(@Nullable byte[] bytes) {
            // Save the quads as properties into the plist
            NSDictionary properties = null;
            try {
                // Parsing null or non-plist bytes throws, which leaves properties null for
                // serializeQuads.
                properties = (NSDictionary)PropertyListParser.parse(bytes);
            } catch (Exception e) {
                // Silently ignore this exception, as we will create a new properties file in that case
            }

            try {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                PropertyListParser.saveAsXML(AnnotatedQuad.serializeQuads(properties, mQuads), os);
                bytes = os.toByteArray();
            } catch (Exception e) {
            }
            return bytes;
        }
    }

    public interface Modifier {
        /**
         * Returning null makes execute skip the write.
         */
        byte[] update(@Nullable byte[] bytes);
    }
}
