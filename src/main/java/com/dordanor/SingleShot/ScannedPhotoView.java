/*
 * Shows a photo's thumbnail with its quadrilateral crop regions ("quads"). The user can pan and
 * pinch, tap a quad to open it, tap empty photo to add one, drag its corners or edges, and then
 * save, delete or cancel; the quads file and full-resolution crops are written on request. setShot
 * loads the thumb and quads on the calling thread, then swaps all view state on the main thread
 * while the caller waits. dispatchDraw turns that state, through mPhotoMatrix (thumb pixels to
 * view pixels) and its cached inverse, into a dimmed photo with bright quad regions, outlines and
 * a magnifier. The touch listener and GestureDetector change the matrix or the working quad, and
 * zoomToImage animates the matrix, firing the listener once an animation ends. When mEditJustOne
 * is negative all quads can be edited; otherwise only that one can.
 */
package com.dordanor.SingleShot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.GestureDetectorCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.dordanor.Application;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Core.ColorAdjuster;
import com.dordanor.Core.Quad;
import com.dordanor.Core.TurboJpeg;
import com.dordanor.Views.ButtonsBar;
import com.dordanor.Views.WindowLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class ScannedPhotoView extends LinearLayout implements
		GestureDetector.OnGestureListener {

	/**
	 * Called with saved true after a QUAD_SAVED animation ends; editedOne is false from that
	 * after-animation path and true from onBack when quads were changed in multi-quad mode.
	 */
	public interface OnEditDoneListener {
		public void afterQuadEditDone(boolean saved, boolean editedOne);
	}

	void setEditDoneListener(OnEditDoneListener listener) {
		mEditDoneListener = listener;
	}

	/**
	 * Needs mEditJustOne >= 0; with -1 the list lookup throws. A clone is returned, so callers
	 * cannot alter the stored quad.
	 */
	public AnnotatedQuad getEditedQuad() {
		return mQuads.get(mEditJustOne).clone();
	}

	/**
	 * Decoded lazily by loadFullResIfNeeded and recycled by setShot when a different shot is
	 * loaded.
	 */
	Bitmap mFullResPhoto;
	/**
	 * Raw EXIF orientation tag value, 0 when the tag is missing or unreadable.
	 */
	int mFullResJpegOrientation;

	/**
	 * Decodes at most once per shot, because setShot nulls the bitmap only when the path changes;
	 * every crop call goes through here first.
	 */
	public void loadFullResIfNeeded() {
		if (mFullResPhoto == null) {
			Application.gc();
			mFullResPhoto = TurboJpeg.decodeFile(mShotPath);
			mFullResJpegOrientation = 0;
			try {
				ExifInterface exif = new ExifInterface(mShotPath);
				// A missing tag gives null, and parseInt then throws; the empty catch keeps the 0
				// set above.
				mFullResJpegOrientation = Integer.parseInt(exif.getAttribute("Orientation"));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Writes the quads file first, then re-crops only the quad at mEditJustOne from the
	 * full-resolution photo, using the view's current mAddedRotation, which setShot set to that
	 * quad's rotation.
	 */
	public Bitmap resaveExtractedPhoto() {
		resaveQuadsFile();
		AnnotatedQuad aq = getEditedQuad();
		String extractedFileName = aq.getExtractedThumbFile();
		int angle = mAddedRotation;
		loadFullResIfNeeded();
		Bitmap res = aq.cropAndSaveAllSizes(mFullResPhoto, mFullResJpegOrientation, aq.getColorAdjuster(), angle, extractedFileName, true);
		Application.gc();
		return res;
	}

	public void resaveQuadsFile() {
		// "shot.jpg" becomes "shot_quads.txt", the same name that setShot reads quads from.
		String quadsFile = mShotPath.replaceAll(".jpg", "_quads.txt");
		AnnotatedQuad.saveQuadsToFile(new File(quadsFile), mQuads);
	}

	/**
	 * All quad coordinates, masks and matrices are in this bitmap's pixel space; mPhotoWidth and
	 * mPhotoHeight are copied from it.
	 */
	Bitmap mThumbPhoto;

	/**
	 * May be called from any thread. bottom becomes the lower edge of the client frame;
	 * editJustOne and startZoomedTo are quad indices, or negative for none. The path comparison
	 * ignores case, so the same shot with different casing reuses the loaded bitmaps.
	 */
	public void setShot(String shotPath, int editJustOne, int startZoomedTo,
			int bottom) {
		mDidSomething = false;
		mBottom = bottom;
		final boolean diffPics = mShotPath == null || !mShotPath.equalsIgnoreCase(shotPath);
		// A new shot's thumb is decoded here, but the bitmaps are swapped on the main thread below,
		// so a draw never meets a recycled one.
		final Bitmap thumbPhoto = diffPics ? TurboJpeg.decodeFile(shotPath.replaceAll(".jpg", "_thumb.jpg")) : null;

		mShotPath = shotPath;
		mMaskClip = null;
		// Fallback: if reading the quads file throws, the previous list stays, and only the log
		// records the failure.
		List<AnnotatedQuad> quads = mQuads;
		try {
			String quadsFileName = shotPath.replaceAll(".jpg", "_quads.txt");

			List<AnnotatedQuad> rects = new ArrayList<AnnotatedQuad>();

			mColorDeviation = new ColorAdjuster.RGBAColor();

			AnnotatedQuad.quadsFromFile(new File(quadsFileName), rects,
					mColorDeviation);

			quads = rects;
		} catch (Exception e) {
			Log.d("ScannedPhotoView", e.toString());
		}
		final List<AnnotatedQuad> newQuads = quads;

		// Starts at zero permits, so acquire blocks until the runnable releases; setShot therefore
		// returns only after every field below is in place.
		final Semaphore sem = new Semaphore(0);
		Runnable r = new Runnable() {

			@Override
			public void run() {
				if (diffPics) {
					if (mFullResPhoto != null) {
						mFullResPhoto.recycle();
						mFullResPhoto = null;
					}
					if (mThumbPhoto != null) {
						mThumbPhoto.recycle();
					}
					mThumbPhoto = thumbPhoto;
				}
				// All shared fields are written here, on the main thread, so dispatchDraw and
				// touch handling never see a half-updated shot.
				mQuads = newQuads;
				mPhotoWidth = mThumbPhoto.getWidth();
				mPhotoHeight = mThumbPhoto.getHeight();
				mEditJustOne = editJustOne;
				mStartZoomedTo = startZoomedTo;
				mAddedRotation = 0;
				// Makes the second draw (the first after the matrix exists) open the editor or
				// animate out of the start framing.
				if (editJustOne >= 0 || startZoomedTo >= 0)
					mNeedToZoomNow = true;
				// The toolbar is rebuilt on every call. Multi-quad mode gets save and delete and
				// stays hidden until showAlterQuad shows it; single-quad mode gets cancel and
				// save.
				mToolbar.removeAllToolbarButtons();
				if (mEditJustOne < 0) {

					// normal zoom
					View btnSave = mToolbar.addButtonToToolbar("Actions/done_photo_action");
					View btnDelete = mToolbar.addButtonToToolbar("Actions/delete_photo_action");

					btnSave.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							onSaveQuad();
						}
					});

					btnDelete.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							onDeleteQuad();
						}
					});
					mToolbar.setVisibility(View.INVISIBLE);
				} else {

					View btnCancel = mToolbar
							.addButtonToToolbar("Actions/cancel_photo_action");
					btnCancel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							onBack();
						}
					});

					View btnSave = mToolbar
							.addButtonToToolbar("Actions/done_photo_action");
					btnSave.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							onSaveQuad();
						}
					});

					// mAddedRotation was just reset to 0, so it now equals the edited quad's
					// rotation, and every framing and mask in this session uses it.
					int angle = mQuads.get(mEditJustOne).getIntRotation();
                    mAddedRotation += angle;
				}
				// Force re-compute of matrix
				mPhotoMatrixInvert = mPhotoMatrix = null;
				sem.release();
			}
		};

		// On the main thread the runnable runs inline: posting it and then blocking on the
		// semaphore would wait forever for a queue that this same thread must run.
		Looper mainLooper = Looper.getMainLooper();
		if (Looper.myLooper() == mainLooper)
			r.run();
		else {
			(new Handler(mainLooper)).post(r);
			try {
				sem.acquire();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Supplies the status bar height for getClientFrame and the navigation height for the toolbar.
	 */
	WindowLayout mWindowLayout;

	/**
	 * Display density; lengths written as "N * mScreenDensity" are N dp in pixels.
	 */
	float mScreenDensity;

	int mPhotoWidth;
	int mPhotoHeight;
	/**
	 * Set by setShot when a start quad or single edit is given; cleared once dispatchDraw acts on
	 * it.
	 */
	boolean mNeedToZoomNow;
	/**
	 * Index of the only quad that may be edited; negative means every quad is editable.
	 */
	int mEditJustOne;
	/**
	 * Index of the quad to frame on first draw, or negative for the whole photo.
	 */
	int mStartZoomedTo;
	/**
	 * Set by saving any quad or deleting an existing one; onBack uses it to choose between
	 * reporting changes and animating back.
	 */
	boolean mDidSomething;

	/**
	 * True while the open quad was just created by a tap, so backing out deletes it instead of
	 * keeping it.
	 */
	boolean mEditingNewQuad;

	GestureDetectorCompat mDetector;

	ButtonsBar mToolbar;
	Drawable mToolbarBg;
	String mShotPath;
	int mBottom;
	/**
	 * Working copy of the open quad, cloned from mQuads; drags change only this copy until
	 * onSaveQuad stores it. Null when no quad is open.
	 */
	AnnotatedQuad mAnchorsQuad;
	/**
	 * Expected to be 0, 90, 180 or 270; any other value takes the no-rotation branch everywhere.
	 */
	int mAddedRotation;

	// real time animation support
	long mAnimStartTime;
	/**
	 * A positive mAnimEndTime means an animation is running; the arrays hold the nine matrix
	 * entries at start, end and current frame.
	 */
	long mAnimEndTime;
	float[] mAnimEndVals;
	float[] mAnimStartVals;
	float[] mAnimMidVals;

	// toolbar animation after-anim result
	enum AfterAnimEvent {
		/**
		 * Set before the closing animation starts; dispatchDraw converts it into a listener call
		 * when the animation finishes.
		 */
		NONE, QUAD_SAVED, QUAD_CANCELLED
	}

	AfterAnimEvent mAfterAnimEvent = AfterAnimEvent.NONE;
	OnEditDoneListener mEditDoneListener;

	// paints
	Paint mQuadsOutlinePaint;
	Paint mSelectedQuadPaint;
	Paint mHandlesPaint;
	Paint mAnchorPaint;
	Paint mGlassOutlinePaint;
	Paint mCrosshairPaint;

	/**
	 * Paints the first, dimmed pass of the photo; its alpha is set on every draw.
	 */
	Paint mAlphaPaint;
	Path mQuadsOutlinePath;
	/**
	 * True during snap-back animations, so the single-edit alpha fade does not apply to them.
	 */
	boolean mBackToCenterAnim;
	/**
	 * Quad outlines in thumb coordinates, cached between draws; any change to quads, rotation or
	 * the open quad sets it to null so dispatchDraw rebuilds it.
	 */
	Path mMaskClip;
	/**
	 * Scratch array reused by drawQuad to avoid allocating on every draw.
	 */
	float[] mDensityPoints;

	// dragged anchor state
	int mActiveAnchor;
	/**
	 * Finger position in view coordinates when the drag began.
	 */
	PointF mAnchorOriginalTouchPos;
	/**
	 * View positions, at drag start, of the dragged corner, or of both ends of the dragged edge
	 * (the second field holds the end at the next corner).
	 */
	PointF mActiveAnchorOriginalCenter;
	PointF mActiveAnchorOriginalCenter2;

	Context context;

	/**
	 * Replaced on each setShot and given to every quad created by tap.
	 */
	ColorAdjuster.RGBAColor mColorDeviation;

	/**
	 * Quads in thumb pixel coordinates, corners in order 1 to 4 around the shape; the list is
	 * replaced wholesale by setShot.
	 */
	List<AnnotatedQuad> mQuads;

	public ScannedPhotoView(Context context, WindowLayout windowLayout) {
		super(context);
		sharedConstructing(context, windowLayout);
	}

	/**
	 * Draws two short lines parallel to the edge, between 45% and 55% of its length, offset by
	 * FLINE_LEN on each side along the perpendicular (yDir, -xDir). For an edge from (0,0) to
	 * (100,0) at density 1: xDir=1 and yDir=0, giving lines (45,-7)-(55,-7) and (45,7)-(55,7).
	 */
	void drawGripLines(Canvas canvas, float x1, float y1, float x2, float y2,
			float density) {
		float qLen = distance2D(x1, y1, x2, y2);
		float xDir = (x2 - x1) / qLen;
		float yDir = (y2 - y1) / qLen;
		float FLINE_LEN = 7 * density;
		canvas.drawLine(
				xDir * qLen * 0.45f + (yDir * FLINE_LEN + x1),
				yDir * qLen * 0.45f + (y1 - xDir * FLINE_LEN),
				xDir * qLen * 0.55f + (yDir * FLINE_LEN + x1),
				yDir * qLen * 0.55f + (y1 - xDir * FLINE_LEN), mHandlesPaint);
		canvas.drawLine(
				xDir * qLen * 0.45f + (x1 - yDir * FLINE_LEN),
				yDir * qLen * 0.45f + (xDir * FLINE_LEN + y1),
				xDir * qLen * 0.55f + (x1 - yDir * FLINE_LEN),
				yDir * qLen * 0.55f + (xDir * FLINE_LEN + y1), mHandlesPaint);
	}

	/**
	 * The canvas already carries mPhotoMatrix, so sizes are in thumb pixels; the scale factor
	 * keeps them at constant dp on screen.
	 */
	void drawQuad(Canvas canvas, AnnotatedQuad q, boolean showGuiHandles) {
		// calculate scale
		if (mDensityPoints == null)
			mDensityPoints = new float[4];
		mDensityPoints[0] = 0;
		mDensityPoints[1] = 0;
		mDensityPoints[2] = 1;
		mDensityPoints[3] = 0;
		mPhotoMatrix.mapPoints(mDensityPoints);
		// The mapped unit vector's length is view pixels per thumb pixel. With screen density 2
		// and scale 4, density is 0.5 and handlesR is (int)(8*0.5)=4 thumb pixels, which is 16
		// view pixels, i.e. 8dp.
		float density = mScreenDensity
				/ distance2D(mDensityPoints[0], mDensityPoints[1],
						mDensityPoints[2], mDensityPoints[3]);
		int handlesR = (int) (8 * density);
		mHandlesPaint.setStrokeWidth(1 * density);
		mQuadsOutlinePaint.setStrokeWidth(3 * density);
		mQuadsOutlinePaint.setShadowLayer(3 * density, 5, 5, 0xff0000ff);
		mSelectedQuadPaint.setStrokeWidth(3 * density);
		float x0 = q.x1, y0 = q.y1, x1 = q.x2, y1 = q.y2, x2 = q.x3, y2 = q.y3, x3 = q.x4, y3 = q.y4;
		// The open quad uses the solid paint with grips and corner dots; the others use the dashed
		// outline paint.
		Paint p = showGuiHandles ? mSelectedQuadPaint : mQuadsOutlinePaint;
		canvas.drawLine(x0, y0, x1, y1, p);
		canvas.drawLine(x1, y1, x2, y2, p);
		canvas.drawLine(x2, y2, x3, y3, p);
		canvas.drawLine(x0, y0, x3, y3, p);

		if (showGuiHandles) {
			drawGripLines(canvas, x0, y0, x1, y1, density);
			drawGripLines(canvas, x1, y1, x2, y2, density);
			drawGripLines(canvas, x2, y2, x3, y3, density);
			drawGripLines(canvas, x0, y0, x3, y3, density);

			canvas.drawCircle(x0, y0, handlesR, mAnchorPaint);
			canvas.drawCircle(x1, y1, handlesR, mAnchorPaint);
			canvas.drawCircle(x2, y2, handlesR, mAnchorPaint);
			canvas.drawCircle(x3, y3, handlesR, mAnchorPaint);
		}
	}

	/**
	 * Runs on every frame. It makes sure the matrix exists or advances its animation, draws the
	 * dimmed photo with bright quads, outlines and the drag magnifier, then the toolbar background
	 * and children, and finally queues any after-animation callback.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// first make sure we've a trans matrix
		if (mPhotoMatrix == null) {
			// On the first draw after setShot the matrix is built with no animation. For a start
			// quad in multi-quad mode, mAddedRotation briefly takes that quad's rotation so the
			// framing matches it, then goes back to 0.
			if (mStartZoomedTo >= 0) {
				if (mEditJustOne < 0)
					mAddedRotation = mQuads.get(mStartZoomedTo).getIntRotation();
				zoomToImage(null, 0, mQuads.get(mStartZoomedTo));
				if (mEditJustOne <0)
					mAddedRotation = 0;
			} else {
				zoomToImage(null, 0, null);
			}
		} else if (mNeedToZoomNow && (mEditJustOne >= 0 || mStartZoomedTo >= 0)) {
			// Reached on a later draw, because the zoom calls above post another invalidate:
			// single edit opens the quad editor, and otherwise the view animates from the start
			// quad to the whole photo over 400 ms (timeOut 200, doubled).
			mNeedToZoomNow = false;
			if (mEditJustOne >= 0) {
				showAlterQuad(mEditJustOne);
			} else {
				zoomToImage(null, 200, null);
			}
		}

		// prepare flag for after anim event
		boolean animEnded = false;

		// apply animation
		float f = -1;
		long cTime = System.currentTimeMillis();
		// f is the elapsed fraction: start 1000, end 1300 and now 1150 give f=0.5. The nine matrix
		// entries are blended linearly with it.
		if (mAnimEndTime > 0) {
			f = cTime - mAnimStartTime;
			f /= (mAnimEndTime - mAnimStartTime);
			if (f > 1) {
				// we are close enough to end anim
				mAnimEndTime = 0;
				f = 1;
				mBackToCenterAnim = false;

				// flag that anim is over
				animEnded = true;
			} else {
				// request the next animation frame
				postInvalidate();
			}

			// create values arrary
			for (int i = 0; i < 9; i++) {
				// Writes into mAnimMidVals, which is then copied into mPhotoMatrix, so the matrix
				// is replaced each frame and not composed.
				mAnimMidVals[i] = mAnimStartVals[i]
						+ (mAnimEndVals[i] - mAnimStartVals[i]) * f;
			}

			// make sure we have trans matrices before modifying their values
			if (mPhotoMatrix == null)
				mPhotoMatrix = new Matrix();
			if (mPhotoMatrixInvert == null)
				mPhotoMatrixInvert = new Matrix();

			// set values to the trans matrix
			mPhotoMatrix.setValues(mAnimMidVals);

			// set inverted trans matrix
			mPhotoMatrix.invert(mPhotoMatrixInvert);
		}
		canvas.save();

		// apply photo trans matrix
		canvas.concat(mPhotoMatrix);

		// draw main image
		canvas.save();
		// Alpha of the dimmed full-photo pass; inside the quads the photo is drawn again at full
		// opacity.
		int fadeMax = 128;
		// The open quad alone, the single edited quad, or all quads, in that priority, form the
		// bright region.
		if (mMaskClip == null) {
			mMaskClip = new Path();
			if (mAnchorsQuad != null)
				addQuadToMask(mAnchorsQuad, mMaskClip);
			else {
				if (mEditJustOne >= 0)
					addQuadToMask(mQuads.get(mEditJustOne), mMaskClip);
				else {
					for (int i = 0; i < mQuads.size(); i++) {
						AnnotatedQuad q = mQuads.get(i);
						addQuadToMask(q, mMaskClip);
					}
				}
			}
		}

		// In single-edit mode with no quad open, the backdrop fades from 128 to 0 as f goes from 0
		// to 1; f of -1 (no animation) counts as 1, giving alpha 0. With the quad open and an
		// animation running, alpha rises as 128*f, e.g. f=0.25 gives 32.
		if (mEditJustOne >= 0 && mEditedQuadIndex < 0 && !mBackToCenterAnim) {

			// we have alter quad window now - animate to it
			// animate the whole thing to separate quads
			if (f == -1)
				f = 1;
			mAlphaPaint.setAlpha((int) (fadeMax - fadeMax * f));
		} else if (mEditJustOne >= 0 && mEditedQuadIndex >= 0 && f >= 0
				&& !mBackToCenterAnim) {

			// we are animating out of alter quad window - animate to
			// normal quads
			mAlphaPaint.setAlpha((int) (fadeMax * f));
		} else {
			mAlphaPaint.setAlpha(fadeMax);
		}

		// draw image
	    canvas.drawBitmap(mThumbPhoto, 0, 0, mAlphaPaint);
		// Same bitmap drawn twice: the whole photo dimmed, then only inside mMaskClip undimmed, so
		// regions outside every quad look darker.
		canvas.clipPath(mMaskClip);
        canvas.drawBitmap(mThumbPhoto, 0, 0, null);
		canvas.restore();
		// In single-edit mode with no quad open no outlines are drawn, only the bright region.
		if (mAnchorsQuad != null) {
			drawQuad(canvas, mAnchorsQuad, true);
		} else {
			if (mEditJustOne < 0) {
				for (int i = 0; i < mQuads.size(); i++) {
					AnnotatedQuad q = mQuads.get(i);
					drawQuad(canvas, q, false);
				}
			}
		}
		canvas.restore();

		// Magnifier while a corner or edge is dragged: a circle of radius width/7 at the top
		// centre, 25dp below the top, drawn in plain view coordinates because the photo matrix was
		// restored above.
		if (mActiveAnchor >= 0) {
			float radious = (float) getWidth() / 7;

			// draw zoomed glass
			canvas.save();
			float GLASS_TOP = 25 * mScreenDensity;
			mQuadsOutlinePath.reset();
			mQuadsOutlinePath.addCircle((float) getWidth() / 2, radious
					+ GLASS_TOP, radious, Path.Direction.CCW);
			mQuadsOutlinePath.close();
			canvas.clipPath(mQuadsOutlinePath);

			// calculate transform from original image coords to returned image
			// coords
			float[] pnts = new float[8];
			pnts[0] = mAnchorsQuad.x1;
			pnts[1] = mAnchorsQuad.y1;
			pnts[2] = mAnchorsQuad.x2;
			pnts[3] = mAnchorsQuad.y2;
			pnts[4] = mAnchorsQuad.x3;
			pnts[5] = mAnchorsQuad.y3;
			pnts[6] = mAnchorsQuad.x4;
			pnts[7] = mAnchorsQuad.y4;
			float acx, acy;
			// Edge ids 100+k magnify the midpoint between corner k and corner (k+1)%4; for example
			// 103 uses corners 3 and 0.
			if (mActiveAnchor < 100) {
				acx = pnts[mActiveAnchor * 2];
				acy = pnts[mActiveAnchor * 2 + 1];
			} else {
				acx = (pnts[(mActiveAnchor - 100) * 2] + pnts[(mActiveAnchor
						- 100 + 1)
						% 4 * 2]) / 2;
				acy = (pnts[(mActiveAnchor - 100) * 2 + 1] + pnts[(mActiveAnchor
						- 100 + 1)
						% 4 * 2 + 1]) / 2;
			}

			// transform these coords
			float[] cp = new float[2];
			cp[0] = acx;
			cp[1] = acy;
			mPhotoMatrix.mapPoints(cp);
			acx = cp[0];
			acy = cp[1];

			// create pnts for drawing
			float ANCHOR_ZOOM_SIZE = 50 * mScreenDensity;
			// A 100dp square around the touched point in view space, mapped back to thumb
			// coordinates, is stretched onto the glass's bounding square, so the glass shows that
			// square scaled to its diameter.
			float[] pnts2 = { acx - ANCHOR_ZOOM_SIZE, acy - ANCHOR_ZOOM_SIZE,
					acx + ANCHOR_ZOOM_SIZE, acy - ANCHOR_ZOOM_SIZE,
					acx + ANCHOR_ZOOM_SIZE, acy + ANCHOR_ZOOM_SIZE,
					acx - ANCHOR_ZOOM_SIZE, acy + ANCHOR_ZOOM_SIZE };
			mPhotoMatrixInvert.mapPoints(pnts2);

			float[] pnts3 = { getWidth() / 2 - radious, GLASS_TOP,
					getWidth() / 2 + radious, GLASS_TOP,
					getWidth() / 2 + radious, 2 * radious + GLASS_TOP,
					getWidth() / 2 - radious, 2 * radious + GLASS_TOP };

			Matrix mtr2 = new Matrix();
			mtr2.setPolyToPoly(pnts2, 0, pnts3, 0, 4);
			canvas.concat(mtr2);

			// draw image
			canvas.drawBitmap(mThumbPhoto, 0, 0, null);

			canvas.restore();
			canvas.drawPath(mQuadsOutlinePath, mGlassOutlinePaint);

			// Crosshair arms are half the glass radius, centred on the glass.
			float CS = radious / 2;
			canvas.drawLine(getWidth() / 2.0f, radious + GLASS_TOP - CS,
					getWidth() / 2.0f, radious + GLASS_TOP + CS, mCrosshairPaint);
			canvas.drawLine(getWidth() / 2.0f - CS, radious + GLASS_TOP,
					getWidth() / 2.0f + CS, radious + GLASS_TOP, mCrosshairPaint);
		}
		// Dark-to-transparent gradient over the bottom 30% of the view, behind the toolbar
		// children.
		mToolbarBg.setBounds(0, (int) (getHeight() * 0.7f), getWidth(),
				getHeight());
		mToolbarBg.draw(canvas);

		// dispatch to children
		super.dispatchDraw(canvas);

		// if anim ended up, call after-anim events
		if (animEnded && mAfterAnimEvent != AfterAnimEvent.NONE) {
			// The event is cleared before posting, so each animation end fires the listener at
			// most once; post delays the call until after this draw.
			final boolean saved = mAfterAnimEvent == AfterAnimEvent.QUAD_SAVED;
			mAfterAnimEvent = AfterAnimEvent.NONE;
			post(new Runnable() {

				@Override
				public void run() {
					if (mEditDoneListener != null)
						mEditDoneListener.afterQuadEditDone(saved, false);
				}
			});
		}
	}

	/**
	 * Maps p in place through matrix; used to move touch points between view and thumb
	 * coordinates.
	 */
	protected void applyTransformToPoint(Matrix matrix, PointF p) {
		float[] forTrans = { p.x, p.y };
		matrix.mapPoints(forTrans);
		p.x = forTrans[0];
		p.y = forTrans[1];
	}

	/**
	 * Called after a pan or pinch while a quad is open. The quad's view-space bounding box must
	 * lie within the client frame inset by 50dp and cover at least 200*200 view pixels; otherwise
	 * the view re-frames the quad over 300 ms.
	 */
	void makeSureQuadIsVisible(AnnotatedQuad q) {
		float[] pnts = { q.x1, q.y1, q.x2, q.y2, q.x3, q.y3, q.x4, q.y4 };
		mPhotoMatrix.mapPoints(pnts);
		RectF r = new RectF();
		r.top = Math.min(Math.min(pnts[1], pnts[3]),
				Math.min(pnts[5], pnts[7]));
		r.bottom = Math.max(Math.max(pnts[1], pnts[3]),
				Math.max(pnts[5], pnts[7]));

		r.left = Math.min(Math.min(pnts[0], pnts[2]), Math.min(pnts[4], pnts[6]));
		r.right = Math.max(Math.max(pnts[0], pnts[2]),
				Math.max(pnts[4], pnts[6]));

		RectF bnds = getClientFrame();
		bnds.inset(50 * mScreenDensity, 50 * mScreenDensity);

		boolean olArea = r.width() * r.height() < 200 * 200;
		if (!bnds.contains(r) || olArea) {
			mBackToCenterAnim = true;
			// needs to get back
			zoomToImage(q, 150, null);
		}
	}

	/**
	 * While a quad is open this always returns true, so afterPanPinch checks the quad and not the
	 * photo.
	 */
	boolean isPhotoFullyVisible() {
		if (mAnchorsQuad != null)
			return true;

		// transform coordinates
		float[] pnts = { 0, 0, mThumbPhoto.getWidth() - 0,
				0, mThumbPhoto.getWidth() - 0,
				mThumbPhoto.getHeight() - 0, 0,
				mThumbPhoto.getHeight() - 0 };
		mPhotoMatrix.mapPoints(pnts);
		float l = Math.min(Math.min(pnts[0], pnts[2]), Math.min(pnts[4], pnts[6]));
		float t = Math.min(Math.min(pnts[1], pnts[3]), Math.min(pnts[5], pnts[7]));
		float r = Math.max(Math.max(pnts[0], pnts[2]), Math.max(pnts[4], pnts[6]));
		float b = Math.max(Math.max(pnts[1], pnts[3]), Math.max(pnts[5], pnts[7]));

		// the photo must cover the whole client frame
		RectF myBnds = getClientFrame();

		// The photo's transformed bounding box must cover the whole client frame; any gap triggers
		// a snap-back.
		return myBnds.left >= l && myBnds.right <= r && myBnds.top >= t
				&& myBnds.bottom <= b;
	}

	/**
	 * Full view width, from below the status bar down to the mBottom passed to setShot.
	 */
	RectF getClientFrame() {
		RectF res = new RectF();
		res.set(0, mWindowLayout.getStatusBarHeight(), getWidth(), mBottom);;
		return res;
	}

	Matrix mPhotoMatrix;
	Matrix mPhotoMatrixInvert;

	float distance2D(float x1, float y1, float x2, float y2) {
		return (float) (Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1)
				* (y2 - y1)));
	}

	int mNumberOfTouches;

	/**
	 * Builds a matrix that fits a source quadrilateral in thumb coordinates into the client frame,
	 * centred, keeping its aspect. The source is the padded area around toQuad, or
	 * afterMatchSizeToQuad's corners (unwarped to its perspective-corrected size), or else the
	 * whole photo. It is skipped while another animation runs. A nonzero duration starts from the
	 * current mPhotoMatrix, so the first framing after setShot must use 0.
	 */
	void zoomToImage(AnnotatedQuad toQuad, int timeOut,
			AnnotatedQuad afterMatchSizeToQuad) {
		// allow one animation at a time
		if (mAnimEndTime > 0)
			return;

		// Duration in ms is twice timeOut, e.g. 150 gives 300 ms; 0 applies the result at once.
		int duration = timeOut * 2;

		// find point coords matrix
		Matrix mtr = calcImageMatrix();

		// invert it in place
		mtr.invert(mtr);

		// calculate source rect - we take a little outside from the 4 corners
		// to avoid around seams be seen
		float[] pnts = { -1, -1, mPhotoWidth + 2, -1, mPhotoWidth + 2,
				mPhotoHeight + 2, -1, mPhotoHeight + 2 };

		// for quad, we need to build the perspective transform according to
		// aspect ratio
		if (toQuad != null) {
			// quad doesn't fit us - so we need to construct special trans
			// matrix
			Matrix _mtr = mPhotoMatrix;
			Matrix _mtrInv = mPhotoMatrixInvert;

			// Under a perspective matrix (an unwarped quad), the quad's view position would be
			// skewed, so a plain fit of the rotated whole photo is built to measure it instead.
			if (!_mtr.isAffine()) {

				// get client frame
				RectF r = getClientFrame();

				// get img coords for source
				mtr.mapPoints(pnts);

				// let's find bounds with aspect ratio equal rotated quad
				float width1 = distance2D(pnts[0], pnts[1], pnts[2], pnts[3]);
				float width2 = distance2D(pnts[4], pnts[5], pnts[6], pnts[7]);
				float width = Math.max(width1, width2);

				// height
				float height1 = distance2D(pnts[2], pnts[3], pnts[4], pnts[5]);
				float height2 = distance2D(pnts[0], pnts[1], pnts[6], pnts[7]);
				float height = Math.max(height1, height2);

				// get scale factor
				float factor = Math.min(r.width() / width, r.height() / height);

				// create view coords
				float[] dst = { r.centerX() - factor * width / 2,
						r.centerY() - factor * height / 2,
						r.centerX() + factor * width / 2,
						r.centerY() - factor * height / 2,
						r.centerX() + factor * width / 2,
						r.centerY() + factor * height / 2,
						r.centerX() - factor * width / 2,
						r.centerY() + factor * height / 2, };

				// create new trans matrix
				_mtr = new Matrix();
				_mtr.setPolyToPoly(pnts, 0, dst, 0, 4);

				_mtrInv = new Matrix();
				_mtr.invert(_mtrInv);
			}

			// The quad's corners are rotated in start order the same way getQuadPoints does, so
			// its framing follows mAddedRotation.
			pnts = new float[8];
			pnts[0] = toQuad.x1;
			pnts[1] = toQuad.y1;
			pnts[2] = toQuad.x2;
			pnts[3] = toQuad.y2;
			pnts[4] = toQuad.x3;
			pnts[5] = toQuad.y3;
			pnts[6] = toQuad.x4;
			pnts[7] = toQuad.y4;

			// shift final pnts by rotation
			if (mAddedRotation == 90) {
				float[] pnts2 = new float[8];
				pnts2[0] = pnts[2];
				pnts2[1] = pnts[3];
				pnts2[2] = pnts[4];
				pnts2[3] = pnts[5];
				pnts2[4] = pnts[6];
				pnts2[5] = pnts[7];
				pnts2[6] = pnts[0];
				pnts2[7] = pnts[1];
				pnts = pnts2;
			} else if (mAddedRotation == 180) {
				float[] pnts2 = new float[8];
				pnts2[0] = pnts[4];
				pnts2[1] = pnts[5];
				pnts2[2] = pnts[6];
				pnts2[3] = pnts[7];
				pnts2[4] = pnts[0];
				pnts2[5] = pnts[1];
				pnts2[6] = pnts[2];
				pnts2[7] = pnts[3];
				pnts = pnts2;
			} else if (mAddedRotation == 270) {
				float[] pnts2 = new float[8];
				pnts2[0] = pnts[6];
				pnts2[1] = pnts[7];
				pnts2[2] = pnts[0];
				pnts2[3] = pnts[1];
				pnts2[4] = pnts[2];
				pnts2[5] = pnts[3];
				pnts2[6] = pnts[4];
				pnts2[7] = pnts[5];
				pnts = pnts2;
			}

			// store src pnts
			_mtr.mapPoints(pnts);

			// expend these pnts to give some space around edges
			int ACTUAL_PERSPECTIVE_MARGIN = (int) (50 * mScreenDensity);
			// Left, top and right come from the smallest x, smallest y and largest x of the mapped
			// corners; they are widened by 50dp per side and raised by 100dp, and the bottom adds
			// 50dp below.
			int ACTUAL_PERSPECTIVE_MARGIN_Y = (int) (50 * mScreenDensity);
			pnts[0] = Math.min(Math.min(pnts[0], pnts[2]),
					Math.min(pnts[4], pnts[6]))
					- ACTUAL_PERSPECTIVE_MARGIN;
			pnts[1] = Math.min(Math.min(pnts[1], pnts[3]),
					Math.min(pnts[5], pnts[7]))
					- ACTUAL_PERSPECTIVE_MARGIN_Y * 2;
			pnts[2] = Math.max(Math.max(pnts[0], pnts[2]),
					Math.max(pnts[4], pnts[6]))
					+ ACTUAL_PERSPECTIVE_MARGIN;
			pnts[3] = pnts[1];
			pnts[4] = pnts[2];
			pnts[5] = Math.max(Math.max(pnts[1], pnts[3]),
					Math.max(pnts[5], pnts[7])) + ACTUAL_PERSPECTIVE_MARGIN_Y;
			pnts[6] = pnts[0];
			pnts[7] = pnts[5];

			// move pnts from view to image coords
			_mtrInv.mapPoints(pnts);
		} else if (afterMatchSizeToQuad != null) {
			// The quad's own corners are the source, so the resulting polyToPoly unwarps it into
			// an upright rectangle.
			pnts = getQuadPoints(afterMatchSizeToQuad);
		} else {
			mtr.mapPoints(pnts);
		}

		// get client frame
		RectF r = getClientFrame();

		// now we got a ROI, and we know its width - calc size factor
		float width1 = distance2D(pnts[0], pnts[1], pnts[2], pnts[3]);
		// Longest horizontal and vertical sides set the target size. A 1080x1800 frame with width
		// 500 and height 1000 gives factor min(2.16, 1.8)=1.8, i.e. a centred 900x1800 rectangle.
		float width2 = distance2D(pnts[4], pnts[5], pnts[6], pnts[7]);
		float width = Math.max(width1, width2);

		// height
		float height1 = distance2D(pnts[2], pnts[3], pnts[4], pnts[5]);
		float height2 = distance2D(pnts[0], pnts[1], pnts[6], pnts[7]);
		float height = Math.max(height1, height2);

		if (afterMatchSizeToQuad != null) {
			// The size comes from the quad's perspective-corrected dimensions, not from its
			// on-photo side lengths.
			Quad.Size s = afterMatchSizeToQuad.perspectiveCorrectedSize(
					mPhotoWidth, mPhotoHeight, mAddedRotation);
			width = s.width;
			height = s.height;
		}

		// get scale factor
		float factor = Math.min(r.width() / width, r.height() / height);

		// create view coords
		float[] dst = { r.centerX() - factor * width / 2,
				r.centerY() - factor * height / 2,
				r.centerX() + factor * width / 2,
				r.centerY() - factor * height / 2,
				r.centerX() + factor * width / 2,
				r.centerY() + factor * height / 2,
				r.centerX() - factor * width / 2,
				r.centerY() + factor * height / 2, };

		// create mtr
		Matrix mtr2 = new Matrix();
		// Maps the four source points onto the centred rectangle; any non-rectangular source makes
		// this a perspective transform.
		mtr2.setPolyToPoly(pnts, 0, dst, 0, 4);

		// do the animation
		if (mPhotoMatrixInvert == null)
			mPhotoMatrixInvert = new Matrix();
		if (duration == 0) {
			// no duration - apply immediately
			mPhotoMatrix = mtr2;
			mPhotoMatrix.invert(mPhotoMatrixInvert);
		} else {
			// animate from the current matrix to the new one
			mPhotoMatrix.getValues(mAnimStartVals);
			// The end time is set last, and a positive value is what dispatchDraw and the touch
			// handlers test to detect a running animation.
			mtr2.getValues(mAnimEndVals);
			mAnimStartTime = System.currentTimeMillis();
			mAnimEndTime = mAnimStartTime + duration;
		}

		postInvalidate();
	}

	/**
	 * Runs on finger-up. If the photo leaves a gap in the frame, it animates back to the whole
	 * photo in 300 ms; if a quad is open, it keeps the quad in view.
	 */
	protected void afterPanPinch() {
		if (!isPhotoFullyVisible()) {
			// needs to get back
			mBackToCenterAnim = true;
			zoomToImage(null, 150, null);
		} else if (mAnchorsQuad != null) {
			makeSureQuadIsVisible(mAnchorsQuad);
		}
	}

	/**
	 * Maps the thumb rectangle onto itself with its corners shifted, so a later fit places a
	 * different photo corner at top-left, which turns the picture. The 270 case here uses the same
	 * shift as the 90 case in getQuadPoints, and callers invert the matrix before use.
	 */
	protected Matrix calcImageMatrix() {
		Matrix mtr = new Matrix();

		// image corners, destination shifted by rotation
		float[] pnts = { 0, 0, mThumbPhoto.getWidth(), 0,
				mThumbPhoto.getWidth(), mThumbPhoto.getHeight(), 0,
				mThumbPhoto.getHeight() };
		float[] pnts2 = { 0, 0, mThumbPhoto.getWidth(), 0,
				mThumbPhoto.getWidth(), mThumbPhoto.getHeight(), 0,
				mThumbPhoto.getHeight() };
		if (mAddedRotation == 270) {
			pnts2 = new float[] { pnts2[2], pnts2[3], pnts2[4], pnts2[5],
					pnts2[6], pnts2[7], pnts2[0], pnts2[1] };
		} else if (mAddedRotation == 180) {
			pnts2 = new float[] { pnts2[4], pnts2[5], pnts2[6], pnts2[7],
					pnts2[0], pnts2[1], pnts2[2], pnts2[3] };
		} else if (mAddedRotation == 90) {
			pnts2 = new float[] { pnts2[6], pnts2[7], pnts2[0], pnts2[1],
					pnts2[2], pnts2[3], pnts2[4], pnts2[5] };
		}

		mtr.setPolyToPoly(pnts, 0, pnts2, 0, 4);
		return mtr;
	}

	/**
	 * Returning false has no effect here because the touch listener ignores the detector's result.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * True only when there is exactly one quad and it covers the thumb exactly. Tapping then never
	 * selects it, so a tap creates a new quad instead.
	 */
	boolean fullPhotoQuad() {
		boolean full = false;
		if (mQuads.size() == 1) {
			AnnotatedQuad q = mQuads.get(0);
			full = q.x1 == 0 && q.y1 == 0
					&& q.x2 == mThumbPhoto.getWidth() && q.y2 == 0
					&& q.x3 == mThumbPhoto.getWidth()
					&& q.y3 == mThumbPhoto.getHeight() && q.x4 == 0
					&& q.y4 == mThumbPhoto.getHeight();
		}
		return full;
	}

	

	/**
	 * Z-component of the cross product of (p1-p3) and (p2-p3); its sign tells which side of the
	 * line through p2 and p3 the point p1 lies on.
	 */
	float sign(float p1x, float p1y, float p2x, float p2y, float p3x, float p3y)
	{
	    return (p1x - p3x) * (p2y - p3y) - (p2x - p3x) * (p1y - p3y);
	}

	/**
	 * Inside when all three signs match, so either winding works; a zero sign counts as positive.
	 * Triangle (0,0),(10,0),(0,10) with p=(2,2) gives signs 20, 60 and 20, so p is inside.
	 */
	boolean pointInTriangle(float px, float py, float v1x, float v1y, 
			float v2x, float v2y, float v3x, float v3y)
	{
	    int b1, b2, b3;

	   
	    b1 = sign(px, py, v1x, v1y, v2x, v2y) < 0.0f ? -1 : 1;
	    b2 = sign(px, py, v2x, v2y, v3x, v3y) < 0.0f ? -1 : 1;
	    b3 = sign(px, py, v3x, v3y, v1x, v1y) < 0.0f ? -1 : 1;

	    return ((b1 == b2) && (b2 == b3));
	}

    // return all quads tapped
	List<Integer> findTappedInnerPhoto(float x, float y) {

		// skip it for full photo rect (shortcut)
		List<Integer> tapped = new ArrayList<Integer>();
		// Takes tap coordinates in thumb space and returns matching indices in list order. Each
		// quad is split along the diagonal from corner 1 to corner 3 into two triangles; the
		// caller opens the first match.
		if (!fullPhotoQuad()) {
			for (int i = 0; i < mQuads.size(); i++) {
				AnnotatedQuad q = mQuads.get(i);

				// store src pnts
				float[] pnts = { q.x1, q.y1, q.x2, q.y2, q.x3, q.y3, q.x4,
						q.y4 };

				if (pointInTriangle(x, y, pnts[0], pnts[1], pnts[2], pnts[3], pnts[4], pnts[5]) || pointInTriangle(x, y, pnts[4], pnts[5], pnts[6], pnts[7], pnts[0], pnts[1])) 
					tapped.add(i);
			}
		}
		return tapped;
	}

	
	
	/**
	 * The clone lets drags change only the working copy until saved. zoomToImage runs before
	 * mEditedQuadIndex is set; if an animation is running the zoom is dropped but the quad still
	 * opens.
	 */
	void showAlterQuad(final int index) {
		mAnchorsQuad = mQuads.get(index).clone();
		mMaskClip = null;
		zoomToImage(mAnchorsQuad, 250, null);
		mEditedQuadIndex = index;
		mToolbar.setVisibility(View.VISIBLE);
		mToolbar.setAlpha(1);
	}

	/**
	 * Same four corners, started at a different corner: 90 starts at corner 2, 180 at corner 3 and
	 * 270 at corner 4. The mask shape is unchanged, but for unwarping this decides which corner
	 * lands at top-left.
	 */
	float[] getQuadPoints(Quad q) {
		float[] pnts = { q.x1, q.y1, q.x2, q.y2, q.x3, q.y3, q.x4, q.y4 };
		if (mAddedRotation == 90) {
			pnts = new float[] { pnts[2], pnts[3], pnts[4], pnts[5],
					pnts[6], pnts[7], pnts[0], pnts[1] };
		} else if (mAddedRotation == 180) {
			pnts = new float[] { pnts[4], pnts[5], pnts[6], pnts[7],
					pnts[0], pnts[1], pnts[2], pnts[3] };
		} else if (mAddedRotation == 270) {
			pnts = new float[] { pnts[6], pnts[7], pnts[0], pnts[1],
					pnts[2], pnts[3], pnts[4], pnts[5] };
		}
		return pnts;
	}

	/**
	 * Appends a closed subpath, so several quads build up in one mask path.
	 */
	void addQuadToMask(Quad q, Path path) {
		float[] pnts = getQuadPoints(q);
		path.moveTo(pnts[0], pnts[1]);
		path.lineTo(pnts[2], pnts[3]);
		path.lineTo(pnts[4], pnts[5]);
		path.lineTo(pnts[6], pnts[7]);
		path.close();
	}

	/**
	 * Index in mQuads of the open quad; -1 while none is open, which the touch listener and
	 * onSaveQuad test.
	 */
	int mEditedQuadIndex;

	/**
	 * Ignored while animating or with no quad open. It stores the working copy into the list; in
	 * single-edit mode it marks QUAD_SAVED so the listener fires after onCancelQuad's zoom-out
	 * finishes, and fades the toolbar over 140 ms.
	 */
	void onSaveQuad() {
		if (mAnimEndTime == 0 && mEditedQuadIndex >= 0) {
			if (mEditingNewQuad)
				EventLogger.logEvent("MANUAL_ADD");
			else
				EventLogger.logEvent("MANUAL_CROP");
			mDidSomething = true;
			mQuads.set(mEditedQuadIndex, mAnchorsQuad);
			if (mEditJustOne >= 0) {
				// set temp event for after anim notifications
				mAfterAnimEvent = AfterAnimEvent.QUAD_SAVED;
				mToolbar.animate().setDuration(140).alpha(0).start();
			}
			onCancelQuad();
		}
	}

	/**
	 * Deleting a quad created in this session leaves mDidSomething alone, since the net change is
	 * none; this is also how onBack discards a new quad.
	 */
	void onDeleteQuad() {
		if (mAnimEndTime == 0) {
			if (!mEditingNewQuad)
				mDidSomething = true;
			EventLogger.logEvent("DELETE_QUAD");
			mQuads.remove(mEditedQuadIndex);
			onCancelQuad();
		}
	}
	
	/**
	 * Writes the quads file, then re-crops every quad from the full-resolution photo with each
	 * quad's own rotation.
	 */
	public void recropAllPhotos() {
		resaveQuadsFile();
		loadFullResIfNeeded();
		for (int i = 0; i < mQuads.size(); ++i) {
			AnnotatedQuad aq = mQuads.get(i);
			String extractedFileName = aq.getExtractedThumbFile();
			aq.cropAndSaveAllSizes(mFullResPhoto, mFullResJpegOrientation, aq.getColorAdjuster(), aq.getIntRotation(), extractedFileName, false);
		}
	}

	/**
	 * Returns true when the back press was consumed. The order is: ignore it during animation,
	 * close an open quad, then, in multi-quad mode, either animate back or report changes.
	 */
	public boolean onBack() {
		// if in anim return true like key was handled
		if (mAnimEndTime != 0)
			return true;

		if (mAnchorsQuad != null) {
			if (mEditingNewQuad)
				onDeleteQuad();
			else {
				onCancelQuad();
			}
			return true;
		}

		// Nothing changed: hide the toolbar and animate back to the start framing; QUAD_CANCELLED
		// then calls the listener with (false, false) once the animation ends.
		if (mEditJustOne < 0 && !mDidSomething) {
			// show reset on editing screen
			postInvalidate();
			mToolbar.setVisibility(View.INVISIBLE);

			// set anim event
			mAfterAnimEvent = AfterAnimEvent.QUAD_CANCELLED;

			if (mStartZoomedTo >= 0)
				mAddedRotation = mQuads.get(mStartZoomedTo).getIntRotation();
			zoomToImage(null, 150, mStartZoomedTo >= 0 ? mQuads.get(mStartZoomedTo) : null);

			return true;
		}

		// Changes were made: the listener is told at once, with no closing animation.
		if (mEditJustOne < 0 && mDidSomething) {
			if (mEditDoneListener != null)
				mEditDoneListener.afterQuadEditDone(true, true);
			return true;
		}

		// Single-edit mode with no quad open is not handled here.
		return false;
	}

	/**
	 * Does nothing during an animation. It drops the working copy, discarding unsaved drags, and
	 * zooms out: to the unwarped edited quad in single-edit mode, or to the whole photo otherwise.
	 */
	void onCancelQuad() {
		if (mAnimEndTime == 0) {
			mEditingNewQuad = false;
			mAnchorsQuad = null;
			mEditedQuadIndex = -1;
			postInvalidate();
			if (mEditJustOne < 0)
				mToolbar.setVisibility(View.INVISIBLE);
			// Keeps a QUAD_SAVED already set by onSaveQuad, so a save is not reported as a cancel.
			if (mAfterAnimEvent == AfterAnimEvent.NONE && mEditJustOne >= 0)
				mAfterAnimEvent = AfterAnimEvent.QUAD_CANCELLED;
			mMaskClip = null;
			if (mEditJustOne >= 0)
				zoomToImage(null, 150, mQuads.get(mEditJustOne));
			else
				zoomToImage(null, 150, null);
		}
	}

	AnnotatedQuad createCandidateQuad(float x, float y) {
		AnnotatedQuad res;
		if (x < 0 || x > mPhotoWidth || y < 0 || y > mPhotoHeight)
			res = null;
		else {
			res = new AnnotatedQuad();
			// square of a third of the smaller photo side, kept inside the photo
			float avgWidth = Math.min(mPhotoWidth / 3, mPhotoHeight / 3);
			float avgHeight = avgWidth;
			// Clamping keeps the square inside the photo. On a 900x600 thumb the side is 200; a
			// tap at (20,500) moves x to 100 and leaves y at 500, giving corners (0,400),
			// (200,400), (200,600), (0,600).
			if (x < avgWidth / 2)
				x = avgWidth / 2;
			if (x > mPhotoWidth - avgWidth / 2)
				x = mPhotoWidth - avgWidth / 2;
			if (y < avgHeight / 2)
				y = avgHeight / 2;
			if (y > mPhotoHeight - avgHeight / 2)
				y = mPhotoHeight - avgHeight / 2;

			res.x1 = (int) (x - avgWidth / 2);
			res.y1 = (int) (y - avgHeight / 2);

			res.x2 = (int) (avgWidth / 2 + x);
			res.y2 = (int) (y - avgHeight / 2);

			res.x3 = (int) (avgWidth / 2 + x);
			res.y3 = (int) (avgHeight / 2 + y);

			res.x4 = (int) (x - avgWidth / 2);
			res.y4 = (int) (avgHeight / 2 + y);

			res.setShotFile(new File(mShotPath));
			res.setColorDeviation(mColorDeviation);
		}
		return res;
	}

	/**
	 * Acts only when no quad is open. The tap is mapped to thumb coordinates; a hit opens the
	 * first matching quad, and empty photo area creates and opens a new quad, while taps outside
	 * the photo do nothing.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (mAnchorsQuad == null) {
			// Clears any half-started pan so the next move begins a fresh gesture.
			mPinchInitialRect = null;
			float[] pnt = { e.getX(), e.getY() };

			// return to src coords
			mPhotoMatrixInvert.mapPoints(pnt);

			List<Integer> tappedQuads = findTappedInnerPhoto(pnt[0], pnt[1]);
			if (tappedQuads.size() > 0) {
				// show quad edit window
				int index = tappedQuads.get(0);
				showAlterQuad(index);
			} else {
				AnnotatedQuad newQ = createCandidateQuad(pnt[0], pnt[1]);
				if (newQ != null) {
					mQuads.add(newQ);
					mEditingNewQuad = true;
					showAlterQuad(mQuads.size() - 1);
				}
			}
		}
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	/**
	 * The photo region, in rotated thumb coordinates, that the current gesture keeps under the
	 * fingers; null means the next call starts a new gesture.
	 */
	RectF mPinchInitialRect;

	/**
	 * The first call of a gesture only records a rectangle, with the photo's aspect, centred
	 * between the touch points in rotated thumb coordinates; p1 and p2 are changed in place. Later
	 * calls map that rectangle onto one centred between the current points, so fingers moving from
	 * 200 to 400 pixels apart zoom 2x about their midpoint.
	 */
	protected void performPanPinch(PointF p1, PointF p2) {
		// image rotation matrix
		Matrix mtr = calcImageMatrix();

		// calc img points
		if (mPinchInitialRect == null) {
			applyTransformToPoint(mPhotoMatrixInvert, p1);
			applyTransformToPoint(mPhotoMatrixInvert, p2);

			// get desired img coords
			float imgWidth = mPhotoWidth;
			float imgHeight = mPhotoHeight;
			applyTransformToPoint(mtr, p1);
			applyTransformToPoint(mtr, p2);

			// create coords for these two points with correct aspect ratio
			PointF start = new PointF((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
			float width = Math.abs(p2.x - p1.x);
			float height = Math.abs(p2.y - p1.y);

			// The larger span decides the size, and the other side follows the photo's aspect, so
			// the rectangle never distorts.
			if (width > height)
				height = width * imgHeight / imgWidth;
			else
				width = height * imgWidth / imgHeight;
			mPinchInitialRect = new RectF(start.x - width / 2, start.y
					- height / 2, start.x + width / 2, start.y + height / 2);
		} else {
			// use exactly the same source rect for transform design
			float[] srcPoints = { mPinchInitialRect.left, mPinchInitialRect.top,
					mPinchInitialRect.right, mPinchInitialRect.top,
					mPinchInitialRect.right, mPinchInitialRect.bottom,
					mPinchInitialRect.left, mPinchInitialRect.bottom };

			// get desired img coords
			float cx = (p1.x + p2.x) / 2;
			float cy = (p1.y + p2.y) / 2;
			float width = Math.abs(p2.x - p1.x);
			float height = Math.abs(p2.y - p1.y);

			// IMPORTANT - use correct aspect ratio of original image (not view
			// impact)
			mtr.invert(mtr);
			mtr.mapPoints(srcPoints);

			float imgWidth = mPhotoWidth;
			float imgHeight = mPhotoHeight;
			// For 90 or 270 the displayed photo is turned, so its width and height swap.
			if (mAddedRotation == 90 || mAddedRotation == 270) {
				imgWidth = mPhotoHeight;
				imgHeight = mPhotoWidth;
			}
			if (width > height)
				height = width * imgHeight / imgWidth;
			else
				width = height * imgWidth / imgHeight;

			float[] dstPoints = { cx - width / 2, cy - height / 2,
					width / 2 + cx, cy - height / 2, width / 2 + cx,
					height / 2 + cy, cx - width / 2, height / 2 + cy, };

			// set the final trans
			mPhotoMatrix.setPolyToPoly(srcPoints, 0, dstPoints, 0, 4);
			// The inverse must follow every matrix change because taps and anchor drags use it to
			// reach thumb coordinates.
			mPhotoMatrix.invert(mPhotoMatrixInvert);
			invalidate();
		}
	}

	/**
	 * Projects point 3 onto the line from point 1 to point 2. With A(0,0), B(10,0), P(15,5),
	 * t=1.5; limited to the segment it becomes 1, so the closest point is (10,0) at about 7.07,
	 * and unlimited it is (15,0) at 5.
	 */
	float getDistanceFromLine(float x1, float y1, float x2, float y2, float x3,
			float y3, boolean limitToLine, android.graphics.PointF outPnt) {
		float APx = x3 - x1;
		float APy = y3 - y1;
		float ABx = x2 - x1;
		float ABy = y2 - y1;

		float ab2 = ABx * ABx + ABy * ABy;
		float ap_ab = APx * ABx + APy * ABy;
		float t = ap_ab / ab2;
		if (limitToLine) {
			if (t < 0)
				t = 0;
			else if (t > 1)
				t = 1;
		}
		float closestx = x1 + ABx * t;
		float closesty = y1 + ABy * t;
		if (outPnt != null)
			outPnt.set(closestx, closesty);
		return distance2D(closestx, closesty, x3, y3);
	}

	/**
	 * Runs on ACTION_DOWN with a quad open and picks what to drag, in view coordinates. The
	 * nearest corner within 25dp wins; failing that, the nearest edge within 25dp gives 100+k for
	 * the edge from corner k; otherwise mActiveAnchor stays -1 and the touch pans instead.
	 */
	void checkMoveAnchors(float x, float y) {
		// store touch position - approach to modify specific corner in image
		// coords
		if (mAnchorsQuad != null) {
			float[] pnts = new float[8];
			pnts[0] = mAnchorsQuad.x1;
			pnts[1] = mAnchorsQuad.y1;
			pnts[2] = mAnchorsQuad.x2;
			pnts[3] = mAnchorsQuad.y2;
			pnts[4] = mAnchorsQuad.x3;
			pnts[5] = mAnchorsQuad.y3;
			pnts[6] = mAnchorsQuad.x4;
			pnts[7] = mAnchorsQuad.y4;
			mPhotoMatrix.mapPoints(pnts);
			float minDist = 25 * mScreenDensity;
			int minDistIndex = -1;
			for (int k = 0; k < 4; k++) {
				float distFromAnchor = distance2D(x, y, pnts[k * 2],
						pnts[k * 2 + 1]);
				if (distFromAnchor < minDist) {
					minDist = distFromAnchor;
					minDistIndex = k;
					mAnchorOriginalTouchPos.set(x, y);
				}
			}
			mActiveAnchor = minDistIndex;

			// no close anchor found, so search for a close line between these
			// two anchors
			if (mActiveAnchor < 0) {
				// first, look for close edge
				minDist = 25 * mScreenDensity;
				for (int k = 0; k < 4; k++) {
					float distFromEdge = getDistanceFromLine(pnts[k * 2],
							pnts[k * 2 + 1], pnts[(k + 1) % 4 * 2],
							pnts[(k + 1) % 4 * 2 + 1], x, y, true, null);
					if (distFromEdge < minDist) {
						minDist = distFromEdge;
						minDistIndex = k;
						mAnchorOriginalTouchPos.set(x, y);
					}
				}
				if (minDistIndex >= 0)
					mActiveAnchor = 100 + minDistIndex;
			}

			// save points position at start
			if (mActiveAnchor >= 0) {
				// Starting positions are stored in view coordinates, so moveAnchor can add the raw
				// finger offset to them.
				if (mActiveAnchor < 100)
					mActiveAnchorOriginalCenter.set(pnts[mActiveAnchor * 2],
							pnts[mActiveAnchor * 2 + 1]);
				else {
					mActiveAnchorOriginalCenter
							.set(pnts[(mActiveAnchor - 100) * 2],
									pnts[(mActiveAnchor - 100) * 2 + 1]);
					mActiveAnchorOriginalCenter2.set(
							pnts[(mActiveAnchor - 100 + 1) % 4 * 2],
							pnts[(mActiveAnchor - 100 + 1) % 4 * 2 + 1]);
				}
			}
		}
	}

	/**
	 * Corners follow the finger offset freely. Edges move only along the line from their original
	 * midpoint to the opposite edge's midpoint, so the edge slides parallel. For example, a top
	 * edge at y=100 with the opposite midpoint at (100,300) and a drag of (50,30) moves both
	 * corners down 30 and ignores the sideways 50.
	 */
	void moveAnchor(float x, float y) {
		float ofsX = x - mAnchorOriginalTouchPos.x;
		float ofsY = y - mAnchorOriginalTouchPos.y;
		float newCenterX = mActiveAnchorOriginalCenter.x + ofsX;
		float newCenterY = mActiveAnchorOriginalCenter.y + ofsY;

		float[] pnts = new float[8];
		pnts[0] = mAnchorsQuad.x1;
		pnts[1] = mAnchorsQuad.y1;
		pnts[2] = mAnchorsQuad.x2;
		pnts[3] = mAnchorsQuad.y2;
		pnts[4] = mAnchorsQuad.x3;
		pnts[5] = mAnchorsQuad.y3;
		pnts[6] = mAnchorsQuad.x4;
		pnts[7] = mAnchorsQuad.y4;
		mPhotoMatrix.mapPoints(pnts);
		if (mActiveAnchor < 100) {
			pnts[mActiveAnchor * 2] = newCenterX;
			pnts[mActiveAnchor * 2 + 1] = newCenterY;
		} else {
			// calculate centers of opposite edges
			float lineCenterX = (mActiveAnchorOriginalCenter.x + mActiveAnchorOriginalCenter2.x) / 2;
			float lineCenterY = (mActiveAnchorOriginalCenter.y + mActiveAnchorOriginalCenter2.y) / 2;

			// The opposite edge runs from corner k+2 to corner k+3, taken from the current
			// positions.
			float oppCenterX = (pnts[(mActiveAnchor - 100 + 2) % 4 * 2] + pnts[(mActiveAnchor
					- 100 + 3)
					% 4 * 2]) / 2;
			float oppCenterY = (pnts[(mActiveAnchor - 100 + 2) % 4 * 2 + 1] + pnts[(mActiveAnchor
					- 100 + 3)
					% 4 * 2 + 1]) / 2;

			PointF pointOnLine = new PointF();
			getDistanceFromLine(lineCenterX, lineCenterY, oppCenterX,
					oppCenterY, lineCenterX + ofsX, lineCenterY + ofsY, false,
					pointOnLine);

			// now push old line by these x & y
			float lineOfsX = pointOnLine.x - lineCenterX;
			float lineOfsY = pointOnLine.y - lineCenterY;
			pnts[(mActiveAnchor - 100) * 2] = mActiveAnchorOriginalCenter.x
					+ lineOfsX;
			pnts[(mActiveAnchor - 100) * 2 + 1] = mActiveAnchorOriginalCenter.y
					+ lineOfsY;

			pnts[(mActiveAnchor - 100 + 1) % 4 * 2] = mActiveAnchorOriginalCenter2.x
					+ lineOfsX;
			pnts[(mActiveAnchor - 100 + 1) % 4 * 2 + 1] = mActiveAnchorOriginalCenter2.y
					+ lineOfsY;
		}

		// Back to thumb coordinates, rounded to whole pixels.
		mPhotoMatrixInvert.mapPoints(pnts);
		mAnchorsQuad.x1 = Math.round(pnts[0]);
		mAnchorsQuad.y1 = Math.round(pnts[1]);
		mAnchorsQuad.x2 = Math.round(pnts[2]);
		mAnchorsQuad.y2 = Math.round(pnts[3]);
		mAnchorsQuad.x3 = Math.round(pnts[4]);
		mAnchorsQuad.y3 = Math.round(pnts[5]);
		mAnchorsQuad.x4 = Math.round(pnts[6]);
		mAnchorsQuad.y4 = Math.round(pnts[7]);
		// The bright region must follow the dragged shape, so the mask is rebuilt on the next
		// draw.
		mMaskClip = null;
		postInvalidate();
	}

	private void sharedConstructing(Context context, WindowLayout windowLayout) {
		super.setClickable(true);

		this.context = context;

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		mScreenDensity = metrics.density;

		// This view receives the detector's callbacks; only onSingleTapUp acts on them.
		mDetector = new GestureDetectorCompat(context, this);


		mEditedQuadIndex = -1;

		mWindowLayout = windowLayout;

		// Dark at the bottom, fading to transparent upward; dispatchDraw sizes it on every frame.
		GradientDrawable imgShadow = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP, new int[] { 0xb0000000, Color.TRANSPARENT, });
		imgShadow.setShape(GradientDrawable.RECTANGLE);
		mToolbarBg = imgShadow;


		// toolbar
		mToolbar = new ButtonsBar(getContext(), mWindowLayout.getNavigationHeight());
		// Added as a child so super.dispatchDraw paints it above the photo and its buttons get
		// clicks.
		addView(mToolbar);

		mAnchorOriginalTouchPos = new PointF();
		mActiveAnchorOriginalCenter = new PointF();
		mActiveAnchorOriginalCenter2 = new PointF();
		// No drag active until checkMoveAnchors finds a corner or edge.
		mActiveAnchor = -1;

		// anims initialization
		mAnimEndVals = new float[9];
		mAnimStartVals = new float[9];
		mAnimMidVals = new float[9];

		// initialize paints
		mQuadsOutlinePaint = new Paint();
		mQuadsOutlinePaint.setColor(Color.WHITE);
		mQuadsOutlinePaint.setStyle(Paint.Style.STROKE);
		mQuadsOutlinePaint.setPathEffect(new DashPathEffect(new float[] {
				10 * mScreenDensity, 10 * mScreenDensity }, 0));
		mQuadsOutlinePaint.setStrokeCap(Paint.Cap.ROUND);

		mSelectedQuadPaint = new Paint();
		mSelectedQuadPaint.setColor(Color.WHITE);
		mSelectedQuadPaint.setStyle(Paint.Style.STROKE);
		mSelectedQuadPaint.setStrokeCap(Paint.Cap.ROUND);

		mHandlesPaint = new Paint();
		mHandlesPaint.setColor(Color.WHITE);
		mHandlesPaint.setStyle(Paint.Style.STROKE);

		mGlassOutlinePaint = new Paint();
		mGlassOutlinePaint.setColor(Color.WHITE);
		mGlassOutlinePaint.setStyle(Paint.Style.STROKE);
		mGlassOutlinePaint.setStrokeWidth(5 * mScreenDensity);

		mAnchorPaint = new Paint();
		mAnchorPaint.setColor(Color.WHITE);
		mAnchorPaint.setStyle(Paint.Style.FILL);

		mCrosshairPaint = new Paint();
		mCrosshairPaint.setColor(Color.WHITE);
		mCrosshairPaint.setStyle(Paint.Style.FILL);
		mCrosshairPaint.setStrokeWidth(1 * mScreenDensity);

		mAlphaPaint = new Paint();

		mQuadsOutlinePath = new Path();

		// Every event goes to the gesture detector before any early return, so taps are detected
		// even when the rest is skipped. Moves are then ignored during animations and in
		// single-edit mode while no quad is open.
		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
				PointF currPointer = new PointF(event.getX(), event.getY());

				// start detection
				mDetector.onTouchEvent(event);

				if (mAnimEndTime != 0)
					return true;

				// when editing a single quad, only handle touches while it is open
				if (mEditJustOne >= 0 && mEditedQuadIndex == -1)
					return true;

				// check if he touches an anchor point (if any available)
				if (event.getAction() == MotionEvent.ACTION_DOWN
						&& mAnchorsQuad != null) {
					checkMoveAnchors(currPointer.x, currPointer.y);
				}

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE: {
					if (mActiveAnchor >= 0)
						// move anchor
						moveAnchor(currPointer.x, currPointer.y);
					else {
						// check pinch count
						if (event.getPointerCount() == 2
								&& mNumberOfTouches >= 1) {
							// Going from one finger to two starts a new pinch rectangle, so the
							// zoom does not jump from the pan's anchor.
							if (mNumberOfTouches == 1)
								mPinchInitialRect = null;

							PointF p1 = new PointF(event.getX(0), event.getY(0));
							PointF p2 = new PointF(event.getX(1), event.getY(1));
							performPanPinch(p1, p2);
							mNumberOfTouches = 2;
						} else {
							// One finger pans only if no pinch is running, so lifting one finger
							// of a pinch does not switch to panning.
							if (event.getPointerCount() == 1
									&& mNumberOfTouches < 2) {
								PointF p1 = new PointF(event.getX(0),
										event.getY(0));
								// A fake second point a fixed (width, height) away keeps the span
								// constant, so performPanPinch only translates.
								PointF p2 = new PointF(p1.x + mPhotoWidth, p1.y
										+ mPhotoHeight);
								performPanPinch(p1, p2);
								mNumberOfTouches = 1;
							}
						}
					}

				}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					// The snap-back check runs before the gesture state is cleared, so the next
					// touch starts with no pinch rectangle and no active anchor.
					afterPanPinch();
					mPinchInitialRect = null;
					mNumberOfTouches = 0;
					mActiveAnchor = -1;
					postInvalidate();
					break;
				}

				return true;
			}
		});

	}
}
