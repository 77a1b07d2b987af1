package com.dordanor.Content;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.dordanor.Core.ColorAdjuster;
import com.dordanor.Core.FileUtils;
import com.dordanor.Core.Quad;

import java.io.File;
import java.util.List;

/**
 * The Annotated Quad class extends Quad with information required for extracting the scanned
 * photo from its shot file.
 */
public class AnnotatedQuad extends Quad implements Cloneable {

    /**
     * Holds metadata for the shot
     */
    private NSDictionary mInfo;

	/**
	 * Holds the rotation of the extracted photo.
	 */
	private Object mRotation;

	/**
	 * Base color adjustment details for this quad.
	 */
	private ColorAdjuster mColorAdjuster;

	/**
	 * Small color deviation parameters for this quad.
	 */
	private ColorAdjuster.RGBAColor mColorDeviation;

	/**
	 * Location of the shot file.
	 */
	private File mShotFile;

	/**
	 * The index of this quad in the shot file's list of quads.
	 */
	private int mInnerPhotoIndex;

	/**
	 * Cached extracted file name from this quad.
	 */
	private String mExtractedFile;

	/**
	 * Get the metadata parameters of this photo shot
	 *
	 * @return Metadata NSDictionary
	 */

    public NSDictionary getMetadata() {
        if(mInfo == null) mInfo = new NSDictionary();
        return mInfo;
    }

	/**
	 * Set the metadata parameters of this photo shot
	 *
	 * @param info: Metadata NSDictionary
	 */
	public void setMetadata(NSDictionary info) {
		mInfo = info;
	}

	/**
     * Merge the values of an array of quads into an original dictionary of properties
     * and return the merged map.
     *
     * @param original: Original properties dictionary.
     * @param newQuads: List of annotated quads.
     * @return          Merged dictionary.
     */

	public static NSDictionary serializeQuads(@Nullable NSDictionary original, List<AnnotatedQuad> newQuads) {

		// init the merged quads dic and populate
		NSDictionary mergedDic = null;
		try {

			// use the original dictionary, or create a new one
			mergedDic = original == null ? new NSDictionary() : original;

            // delete old quads entry
			mergedDic.remove("Quads");

			// add every quad
			NSArray quadsArr = new NSArray(newQuads.size());
			for (int t = 0; t < newQuads.size(); t++) {

				AnnotatedQuad quad = newQuads.get(t);
				NSDictionary quadDic = new NSDictionary();
				// The corners are written as X1/Y1, X2/Y2, _X2/_Y2, _X1/_Y1 for x1..x4. Corner 3
				// is stored under _X2, and setNSDictionary must read it back the same way.
				quadDic.put("X1", new NSNumber(quad.x1));
				quadDic.put("Y1", new NSNumber(quad.y1));
				quadDic.put("X2", new NSNumber(quad.x2));
				quadDic.put("Y2", new NSNumber(quad.y2));
				quadDic.put("_X2", new NSNumber(quad.x3));
				quadDic.put("_Y2", new NSNumber(quad.y3));
				quadDic.put("_X1", new NSNumber(quad.x4));
				quadDic.put("_Y1", new NSNumber(quad.y4));

				// add the bounds
				int x1 = Math.min(Math.min(quad.x1, quad.x2), Math.min(quad.x3, quad.x4));
				// Bound is the axis-aligned box around all four corners. For example, corners
				// (10,5), (30,8), (28,40) and (12,38) give "{{10, 5}, {20, 35}}".
				int y1 = Math.min(Math.min(quad.y1, quad.y2), Math.min(quad.y3, quad.y4));
				int x2 = Math.max(Math.max(quad.x1, quad.x2), Math.max(quad.x3, quad.x4));
				int y2 = Math.max(Math.max(quad.y1, quad.y2), Math.max(quad.y3, quad.y4));

				String bounds = String.format("{{%d, %d}, {%d, %d}}", x1, y1, x2 - x1, y2 - y1);
				quadDic.put("Bound", bounds);

                // optional rotation
                if (quad.mRotation != null)
                    quadDic.put("Rotation", new NSNumber(quad.mRotation.toString()));

				// optional color adjuster
				if (quad.mColorAdjuster != null)
					quadDic.put("ColorAdjust", quad.mColorAdjuster.toNSDictionary());

                // optional info
                if (quad.mInfo != null)
                    quadDic.put("Info", quad.mInfo);

				// Each quad's position in the array becomes its inner photo index when the file is
				// loaded again.
				quadsArr.setValue(t, quadDic);
			}

			// add the quads to the map
			if (quadsArr.count() > 0)
				mergedDic.put("Quads", quadsArr);

		} catch (Exception e)  {
			// On any failure null is returned. The original dictionary may already have lost its
			// "Quads" entry by then, because it is edited in place.
			Log.d("devlog", e.toString());
			mergedDic = null; }

		return mergedDic;
	}

    /**
     * Save a list of quads into file. If the file does not exist, create it.
     *
     * @param quadsFile: File.
     * @param newQuads:  List of annotated quads.
	 */
	public static void saveQuadsToFile(@NonNull File quadsFile, List<AnnotatedQuad> newQuads) {

		// load the original dictionary
		NSDictionary originalDic = null;
		// An unreadable or missing file gives a null original, and a new dictionary is created.
		// Other keys in a readable file are kept.
		try { originalDic = (NSDictionary)PropertyListParser.parse(quadsFile); } catch (Exception e) {}

		// create a serialized quads dictionary
		NSDictionary mergedDic = serializeQuads(originalDic, newQuads);

		// serialize file to plist
        FileUtils.atomicWritePlist(mergedDic, quadsFile);
	}

    /**
     * Load list of quads from a file and return if it passed or not.
     *
     * @param quadsFile:       File.
     * @param outQuads:        An out list of quads to be populated.
	 * @param colorDeviation:  Color deviation parameters to define every quad's color deviation.
     */

	public static boolean quadsFromFile(@NonNull File quadsFile, @NonNull List<AnnotatedQuad> outQuads, ColorAdjuster.RGBAColor colorDeviation) {

        // try to parse the plist file
        try {

            NSArray quads;
            NSDictionary dict;

            // load the quads array
            dict = (NSDictionary)PropertyListParser.parse(quadsFile);
            // A file without "Quads" throws here, and the method returns false.
            quads = (NSArray)dict.get("Quads");
            NSObject [] quadsArray = quads.getArray();

			// is a color deviation defined in the plist?
			if (colorDeviation == null)
				colorDeviation = new ColorAdjuster.RGBAColor();
			// The same colorDeviation object is shared by every loaded quad. A caller-supplied
			// object is overwritten when the plist defines R, G, B and A.
			if(dict.get("ColorDeviation") != null) {
                NSDictionary colorDeviationDic = (NSDictionary) dict.get("ColorDeviation");
                colorDeviation.r = ((NSNumber) colorDeviationDic.get("R")).doubleValue();
                colorDeviation.g = ((NSNumber) colorDeviationDic.get("G")).doubleValue();
                colorDeviation.b = ((NSNumber) colorDeviationDic.get("B")).doubleValue();
                colorDeviation.a = ((NSNumber) colorDeviationDic.get("A")).doubleValue();
            }

            // get the original shot for these quads
            String shotFilename = shotPathFromQuadPath(quadsFile.getAbsolutePath()) + ".jpg";
            File shot = new File(shotFilename);

            // load each quad
            for (int i = 0; i < quadsArray.length; i++) {

                AnnotatedQuad quad = new AnnotatedQuad();
                NSDictionary quadDic = (NSDictionary)quadsArray[i];
                quad.setNSDictionary(quadDic);
                quad.setShotFile(shot);
                quad.setInnerPhotoIndex(i);
				quad.setColorDeviation(colorDeviation);

                // optional rotation
                if (quadDic.get("Rotation") != null)
                    quad.setRotation(((NSNumber)quadDic.get("Rotation")).intValue());

                // optional color adjuster
                NSDictionary colorAdjustDic = (NSDictionary)quadDic.get("ColorAdjust");
                if (colorAdjustDic != null) {

                    ColorAdjuster adjuster = new ColorAdjuster();
                    adjuster.loadFromNSDictionary(colorAdjustDic);
                    quad.setColorAdjuster(adjuster);
                }

                // optional metadata
                if (quadDic.get("Info") != null) {
                    NSDictionary info = (NSDictionary)quadDic.get("Info");
                    quad.mInfo = info;
                }

                outQuads.add(quad);
            }
            // outQuads may already hold some quads if parsing fails partway through the loop.
            return true;
        }
        catch (Exception e) { Log.e("PLIST", e.getLocalizedMessage()); }

        // file parsing failed
        return false;
    }

	/**
 	 * Return number of quads in a quads file. If the file does not exist return 0.
 	 *
	 * @param quadsFile: The quads file we're loading.
	 * @return           Number of quads in original file.
	 */

	public static int countQuadsInFile(@NonNull File quadsFile) {

		// try to parse the plist file
		try {

			NSDictionary dict = (NSDictionary)PropertyListParser.parse(quadsFile);
			NSArray quads      = (NSArray)dict.get("Quads");
			NSObject [] arr    = quads.getArray();
			return arr.length;

		} catch (Exception e) {}

		// number of quads unknown
		return 0;
	}

    /**
     * Return the shot path (without the _quads.txt suffix) from the quads filename.
     *
     * @param quadFile: Quad file to return path for.
     * @return          Shot path.
     */

    @NonNull
    public static String shotPathFromQuadPath(@NonNull String quadFile) {
        // This throws if the path has no "_quads.txt" suffix; lastIndexOf returns -1 in that case.
        return quadFile.substring(0, quadFile.lastIndexOf("_quads.txt")); }

	/**
	 * Return the original shot that this quad belongs to.
	 */
	public File getShotFile() {
		return mShotFile;
	}

	/**
	 * Set the original shot that this quad belongs to.
	 */
	public void setShotFile(File shotFile) {
		mShotFile     = shotFile;
		// Resetting the cached name keeps getExtractedFile, equals and hashCode consistent with
		// the new shot.
		mExtractedFile = null;
	}

    /**
     * Return the absolute name of the thumbnail file that belongs to this scan file.
     *
     * @return Absolute name.
     */

    @NonNull
    public String getShotThumbFile() { return getFilePrefix() + "_thumb.jpg"; }

	/**
	 * Get name of quads file for this quad's file.
	 */
	@NonNull
	public String getQuadFile() {
		return getFilePrefix() + "_quads.txt";
	}

	/**
	 * Absolute name of photo extracted from this quad.
	 */
	public String getExtractedFile() {

		// create just once
		if (mExtractedFile == null)
			mExtractedFile = getFilePrefix() + getExtractedShotSuffix() + ".jpg";

		// return the file
		return mExtractedFile;
	}

    /**
     * Return the absolute name of the extracted thumbnail file that belongs to this quad.
     *
     * @return Absolute name.
     */

    @NonNull
    public String getExtractedThumbFile() { return getFilePrefix() + getExtractedShotSuffix() + "_thumb.jpg"; }

    /**
     * Extracted thumb 2 name.
     *
     * @return Absolute name.
     */

    @NonNull
    public String getExtractedThumb2File() { return getFilePrefix() + getExtractedShotSuffix() + "_thumb2.jpg"; }

	/**
	 * Return the original photo's rotation angle.
	 */
	public int getIntRotation() { return mRotation == null ? 0 : (Integer)mRotation; }
	public Object getRotation()   { return mRotation; }

	/**
	 * Initialize the original photo's rotation angle.
	 */
	public void setRotation(int rotation) { mRotation = rotation; }

	public void setColorAdjuster(ColorAdjuster adjuster) { mColorAdjuster = adjuster; }

	/**
	 * Return the color adjuster of this quad. If there's none it will be initialized
	 * with auto-tint level 1.0 and a color deviation.
	 */

	@NonNull
	public ColorAdjuster getColorAdjuster() {

		// create the adjuster if needed
		ColorAdjuster adjuster = mColorAdjuster;
		if(adjuster == null) {
			adjuster = new ColorAdjuster();
			// A fresh adjuster is not stored, so every call without a set adjuster returns a new
			// object. AutoTint is overwritten on every call, even on the stored adjuster.
			adjuster.AutoTintLevel = 1.0;
		}
		adjuster.AutoTint = getColorDeviation();
		return adjuster;
	}

	public ColorAdjuster.RGBAColor getColorDeviation() { return mColorDeviation; }
	public void setColorDeviation(ColorAdjuster.RGBAColor colorDeviation) { mColorDeviation = colorDeviation; }

	/**
	 * This quad's photo index in the quads file.
	 */
	public int getInnerPhotoIndex() { return mInnerPhotoIndex; }

	public void setInnerPhotoIndex(int innerPhotoIndex) { mInnerPhotoIndex = innerPhotoIndex; }

	/**
	 * Create a copy of this quad with its own color deviation.
	 *
	 * @return A clone of this quad.
	 */

	public AnnotatedQuad clone() {

		// create
		AnnotatedQuad outQuad;
		try {
			// super.clone makes a shallow copy, so the adjuster, metadata and shot file stay
			// shared. Only the color deviation is copied.
			outQuad = (AnnotatedQuad)super.clone();

			// does our clone hold the same color deviation object as us?
			if (outQuad.mColorDeviation == mColorDeviation) {

				// create a clone of it
				if (mColorDeviation != null)
					outQuad.mColorDeviation = mColorDeviation.clone();
			}

		} catch (Exception e) { outQuad = null; }

		// return the clone
		return outQuad;
	}

	/**
	 * We are equal if whatever we are rendered from is equal.
	 *
	 * @param o: Other quad.
	 * @return   True if equal.
	 */

	public boolean equals(Object o) {
		// Equality and hashCode depend on the shot file and inner index through the extracted file
		// name. They throw if no shot file has been set.
		return o instanceof AnnotatedQuad ? ((AnnotatedQuad)o).getExtractedFile().equals((getExtractedFile())) : super.equals(o);
	}

	/**
	 * We are equal if whatever we are rendered from is equal.
	 *
	 * @return Our hashcode.
	 */

	public int hashCode() {
		return getExtractedFile().hashCode();
	}

	/**
	 * Path of the shot file without its extension.
	 *
	 * @return Name of file.
	 */

	private String getFilePrefix() {
		return FileUtils.removeExtension(mShotFile.getAbsolutePath());
	}

    /**
     * Return an ID that can be used to reorder this quad.
     *
     * @return Reorder ID.
     */

    public String getReorderId() {
        // For example, shot "IMG_1.jpg" with index 2 gives "IMG_1_2".
        return FileUtils.removeExtension(getShotFile().getName()) + "_" + getInnerPhotoIndex();
    }
}
