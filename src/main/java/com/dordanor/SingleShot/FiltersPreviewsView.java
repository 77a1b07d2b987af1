/*
 * Shows a horizontal strip of seven thumbnails of a quad's shot, each rendered with a different
 * ColorAdjuster preset, and reports the tapped preset and whether it is locked. If the shot
 * thumbnail file is not on disk, a loading label is shown while cloudUploader downloads it, and on
 * success the label is swapped for the scroll view. A background thread polls for the file, crops
 * one thumbnail per preset and posts the building of each tile to the Handler. mSelectors collects
 * the selection frames so that a tap can show only the tapped one. The volatile
 * mShotDownloadFailed, set from the download callback, lets the polling thread stop.
 */
package com.dordanor.SingleShot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Core.ColorAdjuster;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.StyleGuide;

import java.io.File;
import java.util.ArrayList;

public class FiltersPreviewsView extends FrameLayout
{
    /**
     * Called on every thumbnail tap, including repeat taps on the same one, with the tapped tile's
     * preset and its locked flag.
     */
    public interface Listener {
        void onNewFilter(ColorAdjuster filter, boolean locked);
    }

    /**
     * Number of presets; it must match the length of filterNames and the indices 0 to 6 configured
     * in init.
     */
    static int THUMBS_COUNT = 7;
    /**
     * Auto-level strength shared by presets 1, 5 and 6.
     */
    static double MAX_AUTO_LEVEL = 0.7;

    Listener mListener;

    AnnotatedQuad mQuad;
    ColorAdjuster[] mFilters;

    Thread mThread;

    /**
     * Selection frames in the order their tiles are built; they are added and read only in
     * runnables on the Handler's thread.
     */
    ArrayList<View> mSelectors;

    /**
     * Written from the download callback and read by the polling thread, hence volatile.
     */
    volatile boolean mShotDownloadFailed;

    public FiltersPreviewsView(Context context, AnnotatedQuad quad, boolean applyLocks, CloudUploader cloudUploader, Listener listener)
    {
        super(context);
        init(null, 0, quad, applyLocks, cloudUploader, listener);
    }

    /**
     * Draws a frame around a thumbnail: a 10dp black stroke under a 2dp white stroke. Both are
     * centered on the view's edge, so half of each is clipped. At density 2 that leaves 10 px of
     * black inside a 2 px white edge.
     */
    private class SelectionView extends View
    {
        Paint mOuterPaint, mInnerPaint;
        float mScreenDensity;

        SelectionView(@NonNull Context context)
        {
            super(context);

            mScreenDensity = context.getResources().getDisplayMetrics().density;

            mInnerPaint = new Paint();
            mInnerPaint.setColor(Color.BLACK);
            mInnerPaint.setStrokeWidth(10.0f * mScreenDensity);
            mInnerPaint.setStyle(Paint.Style.STROKE);

            mOuterPaint = new Paint();
            mOuterPaint.setColor(Color.WHITE);
            mOuterPaint.setStrokeWidth(2.0f * mScreenDensity);
            mOuterPaint.setStyle(Paint.Style.STROKE);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            canvas.drawRect(0, 0, getWidth(), getHeight(), mInnerPaint);
            canvas.drawRect(0, 0, getWidth(), getHeight(), mOuterPaint);
        }
    }

    private void init(AttributeSet attrs, int defStyle, final AnnotatedQuad quad, final boolean applyLocks,
                      final CloudUploader cloudUploader, Listener listener)
    {
        // Makes this frame consume touches that land on it instead of letting them reach views
        // behind it.
        super.setClickable(true);

        mQuad = quad;
        mListener = listener;
        mSelectors = new ArrayList<>();

        final float screenDensity = getResources().getDisplayMetrics().density;

        final HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
        // The strip is 110dp tall and the row inside is 600dp wide. At density 3 that is 330 px by
        // 1800 px, so the row scrolls horizontally.
        scrollView.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, (int)(110.0f * screenDensity)));

        final LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                (int)(600.0f * screenDensity), LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);

        // Every preset starts from defaults with the quad's color deviation as AutoTint; preset 0
        // is left that way and is labelled Original.
        mFilters = new ColorAdjuster[THUMBS_COUNT];
        for(int i=0; i<THUMBS_COUNT; ++i)
        {
            mFilters[i] = new ColorAdjuster();
            mFilters[i].AutoTint = mQuad.getColorDeviation();
        }

        mFilters[1].AutoLevel = MAX_AUTO_LEVEL;
        mFilters[1].AutoTintLevel = 1.0;

        // Preset 2 tone curve keeps 0, 0.5 and 1 fixed, lowers the shadows (0.215 to 0.143) and
        // raises the highlights (0.738 to 0.825), giving an S-curve with more contrast.
        mFilters[2].CurvesControlPoints.setSize(5);
        mFilters[2].CurvesControlPoints.get(0).x = 0.0; mFilters[2].CurvesControlPoints.get(0).y = 0.0;
        mFilters[2].CurvesControlPoints.get(1).x = 0.215; mFilters[2].CurvesControlPoints.get(1).y = 0.143;
        mFilters[2].CurvesControlPoints.get(2).x = 0.5; mFilters[2].CurvesControlPoints.get(2).y = 0.5;
        mFilters[2].CurvesControlPoints.get(3).x = 0.738; mFilters[2].CurvesControlPoints.get(3).y = 0.825;
        mFilters[2].CurvesControlPoints.get(4).x = 1.0; mFilters[2].CurvesControlPoints.get(4).y = 1.0;

        // Presets 3 and 4 shift white balance by the same 0.25 in opposite directions, labelled
        // Cool and Warm.
        mFilters[3].WhiteBalance = -0.25;
        mFilters[4].WhiteBalance = 0.25;
        // Preset 5 auto-levels with tint correction off; preset 6 auto-levels and drops saturation
        // to 0 for B & W.
        mFilters[5].AutoLevel = MAX_AUTO_LEVEL; mFilters[5].AutoTintLevel = 0.0;
        mFilters[6].AutoLevel = MAX_AUTO_LEVEL; mFilters[6].Saturation = 0.0;

        // Indexed like mFilters; each name becomes the label under the matching thumbnail.
        final String[] filterNames = new String[]
                {"Original", "Restore", "Dynamic", "Cool", "Warm", "Contrast", "B & W"};

        // Tied to the looper of the thread that constructs this view; both the download callback
        // and the worker thread post view changes through it.
        final Handler mainThread = new Handler();

        final String shotThumbFile = mQuad.getShotThumbFile();

        // Missing thumbnail: the loading label is shown, and the scroll view is added only after a
        // successful download. On failure the label stays and no strip is shown.
        if(!new File(shotThumbFile).exists())
        {
            final TextView loadingLabel = new TextView(getContext());
            loadingLabel.setText(StyleGuide.formatString(getContext(), StringsLocalizer.Localize("Loading..."), -1));
            loadingLabel.setTextAlignment(LinearLayout.TEXT_ALIGNMENT_CENTER);
            loadingLabel.setGravity(Gravity.CENTER);
            addView(loadingLabel);

            cloudUploader.downloadFile(shotThumbFile, null, false, new CloudUploader.FileDownloadCallback()
            {
                @Override
                public void afterDownload(String fileName, boolean success)
                {
                    if(success)
                    {
                        mainThread.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeView(loadingLabel);
                                addView(scrollView);
                            }
                        });
                    }
                    else
                    {
                        // Picked up by the polling loop after its next sleep, which ends the
                        // worker thread.
                        mShotDownloadFailed = true;
                    }
                }
            });
        }
        else
        {
            addView(scrollView);
        }

        // Polls every 100 ms until the shot thumbnail exists. It then decodes the file once,
        // builds all seven thumbnails and stops. When the file is already present, the first check
        // succeeds at once.
        mThread = new Thread(new Runnable()
        {
            @Override
            public void run() {
                while(true)
                {
                    if(new File(shotThumbFile).exists())
                    {
                        // Each tile is a 70dp square, for example 140 px at density 2, and the
                        // image is center-cropped into it.
                        final int boxSize = (int)(70.0f * screenDensity);

                        Bitmap smallShot = BitmapFactory.decodeFile(shotThumbFile);

                        for(int i = 0; i < THUMBS_COUNT; ++i)
                        {
                            // The costly crop with each preset runs on this worker thread; only
                            // the finished bitmap is handed to the main-thread runnable.
                            final Bitmap small = mQuad.cropFromBitmap(smallShot, 0, mFilters[i], mQuad.getIntRotation(), (int)(100.0f * screenDensity), 0);

                            final int index = i;

                            // One runnable per preset, run by the Handler in post order, so tiles
                            // and mSelectors are appended in index order 0 to 6.
                            mainThread.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    LinearLayout imgLayout = new LinearLayout(getContext());
                                    imgLayout.setOrientation(LinearLayout.VERTICAL);

                                    // With locks applied, every filter from the third on is locked
                                    final boolean locked = applyLocks && index >= 2;
                                    FrameLayout frame = new FrameLayout(getContext());

                                    final ImageView imgView = new ImageView(getContext());
                                    imgView.setClickable(true);
                                    imgView.setTag(mFilters[index]);
                                    imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    imgView.setImageBitmap(small);
                                    imgView.setClipToOutline(true);
                                    ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(boxSize, boxSize);
                                    imgView.setLayoutParams(layoutParams);
                                    frame.addView(imgView);

                                    if(locked)
                                    {
                                        // Lock badge is three quarters of the box (105 px for a
                                        // 140 px box), pinned top-right and nudged 4 px right.
                                        final int lockSize = (int) (boxSize * 0.75);
                                        ImageView lockView = new ImageView(getContext());
                                        lockView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                        lockView.setLayoutParams(new FrameLayout.LayoutParams(lockSize, lockSize, Gravity.TOP | Gravity.RIGHT));
                                        lockView.setTranslationX(4);
                                        IconFactory.IconDrawable icon = IconFactory.getIconDrawable("Actions/lock_filter_action");
                                        lockView.setImageDrawable(icon);
                                        frame.addView(lockView);
                                    }

                                    // Same size as the image box and layered on top of it; hidden
                                    // until its thumbnail is tapped.
                                    final SelectionView selectionView = new SelectionView(getContext());
                                    selectionView.setLayoutParams(new FrameLayout.LayoutParams(
                                            boxSize, boxSize, Gravity.TOP | Gravity.RIGHT));
                                    frame.addView(selectionView);
                                    mSelectors.add(selectionView);
                                    selectionView.setVisibility(View.INVISIBLE);

                                    imgView.setOnClickListener(new OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            // Shows this tile's frame and hides all others already
                                            // built, then reports the preset stored in the image
                                            // view's tag.
                                            for(View view: mSelectors)
                                            {
                                                view.setVisibility((view == selectionView) ? VISIBLE : INVISIBLE);
                                            }

                                            if(mListener != null)
                                            {
                                                mListener.onNewFilter((ColorAdjuster)v.getTag(), locked);
                                            }
                                        }
                                    });
                                    imgLayout.addView(frame);
                                    layout.addView(imgLayout);

                                    TextView label = new TextView(getContext());
                                    label.setPadding(0,(int)(5.0f * screenDensity),0,0);
                                    label.setText(StyleGuide.formatString(getContext(), filterNames[index], "s", -1));
                                    label.setTextAlignment(LinearLayout.TEXT_ALIGNMENT_CENTER);
                                    label.setGravity(Gravity.CENTER);
                                    imgLayout.addView(label);

                                    // A 10dp gap follows every tile but the last, so seven tiles
                                    // get six gaps.
                                    if(index < (THUMBS_COUNT - 1))
                                    {
                                        Space space = new Space(getContext());
                                        space.setLayoutParams(new LinearLayout.LayoutParams((int)(10.0f * screenDensity), LinearLayout.LayoutParams.MATCH_PARENT));
                                        layout.addView(space);
                                    }
                                }
                            });
                        }
                        // Leaves the loop after posting all tiles, so the file is decoded only
                        // once.
                        break;
                    }
                    else
                    {
                        // Interruptions are ignored. The failure flag is checked after each sleep,
                        // so the thread ends within about 100 ms of a failed download.
                        try { Thread.sleep(100); } catch(Exception e) {}

                        if(mShotDownloadFailed)
                            break;
                    }
                }
            }
        });
        mThread.start();

        // Row padding is 5dp left and right, 10dp top and 5dp bottom.
        layout.setPadding((int)(5.0f * screenDensity), (int)(10.0f * screenDensity),
                          (int)(5.0f * screenDensity), (int)(5.0f * screenDensity));
        // The row is placed in the scroll view here. Tiles posted later are appended to it even if
        // the scroll view is not yet attached.
        scrollView.addView(layout);

        setBackgroundColor(StyleGuide.COLOR.BACKGROUND_DARK);
    }
}
