/*
 * Album turns one album folder into a list of photo quads and a dictionary of its own details.
 * parseDirectory gathers the quads from each shot's quads file in file-name order and reads the
 * folder's plist. metadata() then derives the album's dates and place from those quads once and
 * caches them, and getTitle builds on that result. The static fixAlbum works on disk: it takes the
 * shots from listShots and hands each to fixShot, which detects the photos on a new shot, writes
 * its quads file and crops each photo's files, reporting progress to the listener and checking it
 * for cancellation.
 */
package com.dordanor.Content;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Core.Algo;
import com.dordanor.Core.AutoRotateCNN;
import com.dordanor.Core.ColorAdjuster;
import com.dordanor.Core.FileUtils;
import com.dordanor.Core.Quad;
import com.dordanor.Core.TurboJpeg;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.StringsLocalizer;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An album folder as it stands on disk: its shots, the photos found on them (every "*_quads.txt")
 * and its details. Album-level details that the folder's optional "Album.plist" does not hold
 * (dates, place) come from its photos.
 */
public class Album {

    public interface ProgressListener {
        enum ProgressStage { DETECTION, ROTATION, CROPPING }

        /**
         * fraction runs from 0 to 1 within the stage.
         */
        void onProgress(ProgressStage stage, float fraction);

        /**
         * fixAlbum asks this before each shot, and fixShot asks it before each photo's crop; a
         * cancel during detection takes effect only after that shot's quads file has been written.
         */
        boolean shouldCancel();
    }

    private static final String TAG = "Album";
    private static final String INFO_FILE = "Album.plist";

    private final File mFile;
    private final List<AnnotatedQuad> mQuads;
    private final NSDictionary mInfo;
    /**
     * Built on the first metadata() call and reused after that; the method's lock guards it.
     */
    private NSDictionary mMetadata;

    private Album(@NonNull File file, @NonNull List<AnnotatedQuad> quads, @NonNull NSDictionary info) {
        mFile = file;
        mQuads = quads;
        mInfo = info;
    }

    /**
     * Reads an album folder; a missing or unreadable one gives an empty album.
     */
    @NonNull
    public static Album parseDirectory(@NonNull File dir) {
        List<AnnotatedQuad> quads = new ArrayList<>();
        File[] quadsFiles = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                return name.endsWith("_quads.txt");
            }
        });
        if (quadsFiles != null) {
            // Sorting keeps the photos grouped by shot in name order, which makes the first quad
            // the album's cover.
            Arrays.sort(quadsFiles);
            for (File f : quadsFiles) {
                // A separate list per file means that when quadsFromFile reports failure, anything
                // it had added for that file is dropped.
                List<AnnotatedQuad> shotQuads = new ArrayList<>();
                if (AnnotatedQuad.quadsFromFile(f, shotQuads, null)) {
                    quads.addAll(shotQuads);
                }
            }
        }

        NSDictionary info = null;
        try {
            // A missing file, a parse error, or a root that is not a dictionary (which fails the
            // cast) all end here with info left null, so mInfo is never null.
            info = (NSDictionary) PropertyListParser.parse(new File(dir, INFO_FILE));
        } catch (Exception ignore) {
        }
        return new Album(dir, quads, info != null ? info : new NSDictionary());
    }

    public File getFile() {
        return mFile;
    }

    @NonNull
    public List<AnnotatedQuad> getQuads() {
        return mQuads;
    }

    /**
     * The album's details: Year, Month, Day and ToYear, ToMonth, ToDay spanning its photos' dates,
     * and Place, unless the album sets them itself.
     */
    @NonNull
    public synchronized NSDictionary metadata() {
        if (mMetadata == null) {
            mMetadata = new NSDictionary();
            // The album's own keys go in first, so its Place and dates win over the ones taken
            // from its photos.
            mMetadata.putAll(mInfo);

            NSDictionary first = null, last = null;
            for (AnnotatedQuad q : mQuads) {
                NSDictionary info = q.getMetadata();
                // Dates compare as yyyymmdd integers, for example 2019-05-03 gives 20190503; a
                // photo with no date parts gives 0 and is left out of the range.
                int sort = sortInt(info, "");
                if (sort > 0) {
                    if (first == null || sort < sortInt(first, "")) first = info;
                    // A photo that has its own range counts by its end date, and the current last
                    // one is measured the same way.
                    int to = info.containsKey("ToYear") ? sortInt(info, "To") : sort;
                    if (last == null || to > sortInt(last, last.containsKey("ToYear") ? "To" : "")) last = info;
                }
                // Of the photos, only the first in quad order that has a Place gives it.
                if (!mMetadata.containsKey("Place") && info.containsKey("Place")) {
                    mMetadata.put("Place", info.get("Place"));
                }
            }

            // Dates are filled only when the album sets no Year. The end goes into the To keys
            // only when it differs from the start, so photos that all show 20190503 give just
            // Year, Month and Day.
            if (first != null && !mInfo.containsKey("Year")) {
                copyDate(first, "", mMetadata, "");
                String lastPrefix = last.containsKey("ToYear") ? "To" : "";
                if (sortInt(last, lastPrefix) != sortInt(first, "")) {
                    copyDate(last, lastPrefix, mMetadata, "To");
                }
            }
        }
        return mMetadata;
    }

    private static int getInt(NSDictionary dic, String key) {
        NSObject o = dic.get(key);
        // A missing key or a value that is not a number counts as 0.
        return o instanceof NSNumber ? ((NSNumber) o).intValue() : 0;
    }

    private static int sortInt(NSDictionary dic, String prefix) {
        return sortIntForDate(getInt(dic, prefix + "Year"), getInt(dic, prefix + "Month"), getInt(dic, prefix + "Day"));
    }

    private static void copyDate(NSDictionary src, String srcPrefix, NSDictionary dst, String dstPrefix) {
        for (String key : new String[] { "Year", "Month", "Day" }) {
            // Zero parts are skipped, so a year-only date such as 20190000 copies only Year.
            if (getInt(src, srcPrefix + key) != 0) {
                dst.put(dstPrefix + key, getInt(src, srcPrefix + key));
            }
        }
    }

    /**
     * The album's own title, else its dates, else the day it was made.
     */
    public String getTitle() {
        NSObject title = mInfo.get("Title");
        if (title != null) {
            return title.toJavaObject().toString();
        }
        String dates = Formatter.formatDateRangeAndReturnNullIfEmpty(metadata());
        // A null or empty range falls back to the folder's modification time, formatted as a long
        // date in the default locale.
        return dates != null && !dates.isEmpty() ? dates : java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG).format(new Date(mFile.lastModified()));
    }

    /**
     * The names of the people on the album's photos, each once.
     */
    @NonNull
    public List<String> getFriends() {
        // The linked set drops repeated names and keeps the order in which they were first met.
        Set<String> names = new LinkedHashSet<>();
        for (AnnotatedQuad q : mQuads) {
            NSObject friends = q.getMetadata().get("Friends");
            if (friends instanceof NSArray) {
                for (NSObject friend : ((NSArray) friends).getArray()) {
                    // Each entry of Friends is cast to a dictionary; entries without a name are
                    // skipped.
                    NSObject name = ((NSDictionary) friend).get("name");
                    if (name != null) names.add(name.toJavaObject().toString());
                }
            }
        }
        return new ArrayList<>(names);
    }

    /**
     * A shared album is another account's, whose name its "Owner" gives.
     */
    public boolean isSharedAlbum() {
        return mInfo.containsKey("Owner");
    }

    @Nullable
    public Spannable getOwnerText(CloudUploader cloudUploader) {
        if (!isSharedAlbum()) {
            return null;
        }
        // The Owner value goes into the localized "Shared by %s" text.
        return new SpannableString(StringsLocalizer.localize("Shared by %s", mInfo.get("Owner").toJavaObject().toString()));
    }

    @Nullable
    public AnnotatedQuad getCoverPhoto() {
        return mQuads.isEmpty() ? null : mQuads.get(0);
    }

    /**
     * The cover's thumbnails, the best first; empty without photos.
     */
    @NonNull
    public String[] getCoverPhotoThumbPaths() {
        AnnotatedQuad cover = getCoverPhoto();
        return cover == null ? new String[0] : new String[] { cover.getExtractedThumbFile(), cover.getExtractedThumb2File() };
    }

    @Nullable
    public File getCoverThumb2File() {
        AnnotatedQuad cover = getCoverPhoto();
        return cover == null ? null : new File(cover.getExtractedThumb2File());
    }

    public static int sortIntForDate(int year, int month, int day) {
        // For example, sortIntForDate(2019, 5, 3) gives 20190503; a missing month or day adds 0.
        return year * 10000 + month * 100 + day;
    }

    /**
     * The album's shots: its JPEGs that are not the thumbnail or a photo of another one, by name.
     */
    @NonNull
    static List<File> listShots(@NonNull File albumDir) {
        String[] names = albumDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                return name.endsWith(".jpg");
            }
        });
        List<File> shots = new ArrayList<>();
        List<String> prefixes = new ArrayList<>();
        if (names == null) {
            return shots;
        }
        // Sorting puts a shot before the files made from it, since '.' sorts before '_':
        // "IMG_1.jpg" comes before "IMG_1_thumb.jpg".
        Arrays.sort(names);
        for (String name : names) {
            String base = FileUtils.removeExtension(name);
            boolean derived = false;
            for (String prefix : prefixes) {
                derived |= base.startsWith(prefix);
            }
            if (!derived) {
                // The trailing '_' keeps "IMG_10.jpg" from counting as derived from "IMG_1". Only
                // files of the form "IMG_1_..." match.
                prefixes.add(base + "_");
                shots.add(new File(albumDir, name));
            }
        }
        return shots;
    }

    /**
     * Brings every shot of the album up to date: a new shot gets its upright thumbnail, the photos
     * found on it in its quads file (with the page's colour deviation and each photo's rotation),
     * and each photo's three files. Never throws.
     */
    public static void fixAlbum(@NonNull Context context, @NonNull File albumDir, CloudUploader cloudUploader, @NonNull ProgressListener listener) {
        try {
            List<File> shots = listShots(albumDir);
            // Cancellation is checked between shots; the shot already in progress still runs
            // through fixShot's own checks.
            for (int s = 0; s < shots.size() && !listener.shouldCancel(); s++) {
                fixShot(context, shots.get(s), listener, s, shots.size());
            }
        } catch (Throwable e) {
            // A failure in any shot ends the whole run. Shots not yet done are left for the next
            // call, which skips the ones that are complete.
            Log.e(TAG, "fixAlbum failed", e);
        }
    }

    private static void fixShot(Context context, File shot, ProgressListener listener, int index, int count) throws Exception {
        String prefix = FileUtils.removeExtension(shot.getAbsolutePath());
        File quadsFile = new File(prefix + "_quads.txt");
        File thumbFile = new File(prefix + "_thumb.jpg");

        List<AnnotatedQuad> quads = new ArrayList<>();
        // Whether the quads file exists decides whether detection has run on this shot.
        boolean detect = !quadsFile.exists();
        if (!detect) {
            AnnotatedQuad.quadsFromFile(quadsFile, quads, null);
            boolean missing = false;
            for (AnnotatedQuad q : quads) missing |= !new File(q.getExtractedThumbFile()).exists();
            // A shot whose photos all have their thumbnails, including a shot with no photos,
            // needs no work. If even one thumbnail is missing, every photo of the shot is cropped
            // again.
            if (!missing) return;
        }

        Bitmap full = TurboJpeg.decodeFile(shot);
        // A shot that fails to decode is skipped without any files being written.
        if (full == null) return;
        int orientation = new ExifInterface(shot.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        if (detect) {
            // Detection reports the share of shots done so far, index/count.
            listener.onProgress(ProgressListener.ProgressStage.DETECTION, (float) index / count);
            // EXIF orientations 5 to 8 turn the image a quarter turn, so width and height swap.
            // For example, a 4000x3000 file with orientation 6 gives w=3000 and h=4000, a scale of
            // 1024/4000 = 0.256, and a 768x1024 thumbnail. A smaller shot keeps scale 1.
            boolean sideways = orientation >= 5 && orientation <= 8;
            int w = sideways ? full.getHeight() : full.getWidth();
            int h = sideways ? full.getWidth() : full.getHeight();
            float scale = Math.min(1f, (float) Quad.SHOT_THUMB_SIZE / Math.max(w, h));
            Bitmap thumb = Algo.createScaledBitmap(full, Math.round(w * scale), Math.round(h * scale), orientation, true);
            TurboJpeg.encodeFile(thumb, thumbFile.getAbsolutePath(), Quad.JPEG_QUALITY);

            double[] deviation = new double[4];
            // The corners come back in the thumbnail's pixels, which are the units every quad of
            // this shot uses.
            int[] corners = Algo.findPhotos(thumb, deviation);
            ColorAdjuster.RGBAColor colorDeviation = new ColorAdjuster.RGBAColor();
            colorDeviation.r = deviation[0];
            colorDeviation.g = deviation[1];
            colorDeviation.b = deviation[2];
            colorDeviation.a = deviation[3];

            // If the network cannot be loaded, rotation detection is skipped and each quad keeps
            // its default rotation.
            boolean rotate = AutoRotateCNN.loadNetworkIfNeeded(context);
            // Each photo takes eight ints; an incomplete trailing group is ignored, so 16 ints
            // give two photos.
            for (int i = 0; i + 8 <= corners.length; i += 8) {
                AnnotatedQuad q = new AnnotatedQuad();
                q.x1 = corners[i]; q.y1 = corners[i + 1];
                q.x2 = corners[i + 2]; q.y2 = corners[i + 3];
                q.x3 = corners[i + 4]; q.y3 = corners[i + 5];
                q.x4 = corners[i + 6]; q.y4 = corners[i + 7];
                q.setShotFile(shot);
                // Detection starts with an empty list, so the index is the photo's position on
                // this shot, 0, 1 and so on.
                q.setInnerPhotoIndex(quads.size());
                q.setColorDeviation(colorDeviation);
                // The fraction is the photo's offset within corners, so two photos report 0 and
                // 0.5.
                listener.onProgress(ProgressListener.ProgressStage.ROTATION, (float) i / corners.length);
                if (rotate) {
                    // The preview is cut from the already upright thumbnail, so it uses
                    // orientation 0 and no colour adjustment.
                    Bitmap small = q.cropFromBitmap(thumb, 0, null, 0, Quad.THUMB2_SIZE, 0);
                    q.setRotation(AutoRotateCNN.detectOrientation(small));
                    small.recycle();
                }
                quads.add(q);
            }
            // When no scaling or turning was needed, createScaledBitmap hands back the full bitmap
            // itself, which is still needed for cropping.
            if (thumb != full) thumb.recycle();

            NSDictionary root = new NSDictionary();
            NSDictionary dev = new NSDictionary();
            dev.put("R", colorDeviation.r);
            dev.put("G", colorDeviation.g);
            dev.put("B", colorDeviation.b);
            dev.put("A", colorDeviation.a);
            root.put("ColorDeviation", dev);
            // The quads file is written before any cropping. A run that stops later finds it and
            // only crops the photos whose thumbnails are missing.
            FileUtils.atomicWritePlist(AnnotatedQuad.serializeQuads(root, quads), quadsFile);
        }

        for (int i = 0; i < quads.size() && !listener.shouldCancel(); i++) {
            // Cropping reports progress across the whole album: shot 1 of 4 with two photos
            // reports (1 + 0.5) / 4 = 0.375 for its second photo.
            listener.onProgress(ProgressListener.ProgressStage.CROPPING, (index + (float) i / quads.size()) / count);
            AnnotatedQuad q = quads.get(i);
            // The crop works from the full-size shot with its EXIF orientation. The full-size and
            // "_thumb2.jpg" files are named from the thumbnail path.
            q.cropAndSaveAllSizes(full, orientation, q.getColorAdjuster(), q.getIntRotation(), q.getExtractedThumbFile(), false);
        }
        full.recycle();
    }
}
