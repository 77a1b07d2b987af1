/*
 * Decodes local image files on background threads and caches the results as reference-counted
 * BitmapRefs in a WeightedCache limited by estimated byte size. load returns whatever is cached
 * for the first path at once and, when that entry is missing, unfinished or stale, schedules a
 * decode in BoundedThreadPool under that path; the completion callback fills the entry, sets its
 * weight and notifies the caller. Cache cleanup decrements an entry's BitmapRef, while
 * recycleAllBitmaps recycles bitmaps directly and replaces the pool.
 */
package com.dordanor.Utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dordanor.Core.FileUtils;
import com.dordanor.Core.TurboJpeg;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.util.List;

/**
 * A util class that loads local bitmaps in the background. Uses BoundedThreadPool.
 */

public class LocalBitmapLoader {
   /**
    * One cache slot per key; fileState records the files' state when decoding finished so a later
    * load can detect changes.
    */
   private static class Entry {
      FileStateSet fileState;
      BitmapRef bitmapRef;
      boolean finished = false, cancelled = false;
   }

   public interface OnBitmapLoaded {
      void onBitmapLoaded(@NonNull String path, @NonNull BitmapRef bitmapRef);
   }

   private BoundedThreadPool<String> mThreadPool = new BoundedThreadPool<>();
   private WeightedCache<String, Entry> mCachedBitmaps = new WeightedCache<>();
   /**
    * Target short-axis size passed to decoding; 0 or less decodes at full size.
    */
   private int mShortAxis = 0;

   @Nullable
   public BitmapRef load(@NonNull final String[] paths, @Nullable final OnBitmapLoaded callback) {
      BitmapRef bitmapRef = null;
      if (paths != null && paths.length > 0) {
         // Only the first path is the cache and scheduling key; later paths are fallbacks tried
         // when earlier ones fail to decode.
         final String key = paths[0];
         final Entry e = mCachedBitmaps.get(key);
         // The !e.finished test must come before e.fileState, because fileState is only set once a
         // load has finished.
         if (e == null || !e.finished || e.fileState.hasChanged() || e.bitmapRef == null || !e.bitmapRef.isValid()) {
            // Captured now so a later setShortAxisSize does not change a job already queued.
            final int size = mShortAxis;
            final Entry ee = e != null ? e : new Entry();
            // Inserted with weight 0 so the key is occupied while decoding; the real weight is set
            // on completion.
            mCachedBitmaps.add(key, ee, 0);
            final Entry entry = ee;
            mThreadPool.schedule(key, new BoundedThreadPool.Job() {
               @Override
               public Object run() {
                  return loadBitmapFromPaths(paths, size);
               }
            }, new BoundedThreadPool.Callback() {
               @Override
               public void onTicketMarked(BoundedThreadPool.Ticket ticket) {
                  if (!entry.cancelled) {
                     Bitmap bitmap = (Bitmap) ticket.getResult();
                     // Weight assumes four bytes per pixel, so a 1000×500 bitmap weighs 2,000,000;
                     // a failed decode stores a BitmapRef around null with weight 0.
                     int sizeOf = bitmap == null ? 0 : bitmap.getWidth() * bitmap.getHeight() * 4;
                     entry.bitmapRef = new BitmapRef(bitmap);
                     entry.finished = true;
                     entry.fileState = new FileStateSet(paths);
                     // Hold an extra reference while the callback runs
                     entry.bitmapRef.increment();
                     mCachedBitmaps.updateValue(key, entry, sizeOf);
                     if (callback != null) {
                        callback.onBitmapLoaded(key, entry.bitmapRef);
                     }
                     entry.bitmapRef.decrement();
                  }
               }
            });
            // For a stale entry the previous bitmap is returned so it can be shown until the
            // reload finishes; a new entry returns null.
            if (e != null)
               bitmapRef = e.bitmapRef;
         } else {
            bitmapRef = e.bitmapRef;
         }
      }
      return bitmapRef;
   }

   @Nullable
   public BitmapRef load(@NonNull final String path, @Nullable final OnBitmapLoaded callback) {
      return load(new String[]{path}, callback);
   }

   @Nullable
   public BitmapRef load(@NonNull final File[] files, @Nullable final OnBitmapLoaded callback) {
      BitmapRef res = null;
      if (files != null && files.length > 0) {
         String[] paths = new String[files.length];
         for (int i = 0; i < files.length; i++)
            paths[i] = files[i].getAbsolutePath();
         res = load(paths, callback);
      }
      return res;
   }

   @Nullable
   public BitmapRef load(@NonNull final File file, @Nullable final OnBitmapLoaded callback) {
      return load(file.getAbsolutePath(), callback);
   }

   @Nullable
   public BitmapRef get(@NonNull String path) {
      BitmapRef res = null;
      if (path != null) {
         Entry e = mCachedBitmaps.get(path);
         if (e != null && e.finished) {
            res = e.bitmapRef;
         }
      }
      return res;
   }

   @Nullable
   public BitmapRef get(@NonNull String[] paths) {
      return paths != null && paths.length > 0 ? get(paths[0]) : null;
   }

   @Nullable
   public BitmapRef get(@NonNull File file) {
      return file == null ? null : get(file.getAbsolutePath());
   }

   @Nullable
   public BitmapRef get(@NonNull File[] files) {
      return files != null && files.length > 0 ? get(files[0]) : null;
   }

   public LocalBitmapLoader() {
      this(null);
   }

   public LocalBitmapLoader(@Nullable String name) {
      // Limit to 15 MB
      mCachedBitmaps.setMaxWeight(15 * 1024 * 1024);
      // When the cache cleans up an entry, the cache's own reference on its bitmap is given up
      // through decrement rather than recycling the bitmap.
      mCachedBitmaps.setCleanupHandler(new WeightedCache.CleanupHandler<String, Entry>() {
         @Override
         public void cleanup(String key, Entry entry, Number weight) {
            BitmapRef bitmapRef = entry.bitmapRef;
            if (bitmapRef != null)
               bitmapRef.decrement();
         }
      });
      String s = "";
      if (name != null) {
         s = ": " + name;
      }
      mThreadPool.setWorkerName("LocalBitmapLoader" + s);
   }

   public void setTaskLimit(int limit) {
      mThreadPool.setTaskLimit(limit);
   }

   public void setCacheSize(long bytes) {
      mCachedBitmaps.setMaxWeight(bytes);
   }

   public void setShortAxisSize(int size) {
      mShortAxis = size;
   }

   public int getShortAxisSize() {
      return mShortAxis;
   }

   public void clearCache() {
      mCachedBitmaps.clear();
   }

   /**
    * Terminates the pool, recycles every cached bitmap directly regardless of reference counts,
    * empties the cache and starts a fresh pool for later loads.
    */
   public void recycleAllBitmaps() {
      mThreadPool.terminate();
      for (Entry e : mCachedBitmaps.allValues()) {
         BitmapRef br = e.bitmapRef;
         if (br != null) {
            Bitmap bm = br.get();
            if (bm != null) {
               if (!bm.isRecycled()) {
                  bm.recycle();
                  br.set(null);
               }
            }
         }
         e.bitmapRef = null;
      }
      mCachedBitmaps.clear();
      mThreadPool = new BoundedThreadPool<>();
   }

   public void invalidate(@NonNull File f) {
      invalidate(f.getAbsolutePath());
   }

   public void invalidate(@NonNull String path) {
      mCachedBitmaps.delete(path);
   }

   /**
    * Matching is by plain string prefix, so "/a/b" also matches keys under "/a/bc".
    */
   public void invalidateDirectory(@NonNull String dir) {
      List<String> paths = mCachedBitmaps.allKeys();
      for (String s : paths) {
         if (s.startsWith(dir)) {
            invalidate(s);
         }
      }
   }

   public boolean contains(String path) {
      if (path == null) return false;
      return mCachedBitmaps.contains(path);
   }

   public boolean contains(File file) {
      if (file == null) return false;
      return mCachedBitmaps.contains(file.getAbsolutePath());
   }

   @Nullable
   public static Bitmap loadBitmapFromPath(@Nullable String path, int shortAxis) {
      Bitmap bitmap = null;
      if (path != null) {
         try {
            // Without a target size the whole file is decoded, JPEG by extension through TurboJpeg
            // and others through BitmapFactory; with one, an existing file is decoded scaled to
            // that short axis. Any exception yields null.
            if (shortAxis <= 0) {
               final String ext = FileUtils.getExtension(path);
               boolean isJpeg = ext.equals("jpg") || ext.equals("jpeg");
               bitmap = isJpeg ? TurboJpeg.decodeFile(path) : BitmapFactory.decodeFile(path);
            } else if (FileUtils.pathExists(path)) {
               bitmap = UIUtils.createScaledBitmapFromPath(path, shortAxis);
            }
         } catch (Exception e) {
         }
      }
      return bitmap;
   }

   @Nullable
   public static Bitmap loadBitmapFromPaths(@Nullable String[] paths, int shortAxis) {
      if (paths == null || paths.length == 0) return null;
      for (String p : paths) {
         Bitmap bitmap = loadBitmapFromPath(p, shortAxis);
         if (bitmap != null) return bitmap;
      }
      return null;
   }

   @Nullable
   public static Bitmap loadBitmapFromPaths(@Nullable File[] files, int shortAxis) {
      if (files != null && files.length > 0) {
         String[] paths = new String[files.length];
         for (int i = 0; i < files.length; i++)
            paths[i] = files[i].getAbsolutePath();
         return loadBitmapFromPaths(paths, shortAxis);
      }
      return null;
   }
}
