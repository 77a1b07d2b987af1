/*
 * Lays out the camera screen's bottom strip: a shutter button in the centre, a square view of the
 * last saved picture at the right edge and a flash toggle at the left edge. The three children are
 * created once in the constructor and exposed through getters so the owning screen can wire their
 * behaviour. Measuring gives each child its size from fixed dp constants, and layout then
 * positions them using those measured sizes. The strip's own size comes from whatever the parent
 * asks for.
 */
package com.dordanor.Camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.dordanor.Views.DrawableView;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

/**
 * Strip shown on the bottom of the camera view
 */
public class BottomStripView extends ViewGroup {
    private static final float PREVIEW_SIZE_DP = 48f;
    private static final float PADDING_DP = 20f;
    private static final float FLASH_SIZE_DP = 30f;

    private ShutterButton mCaptureButton;
    private SavedPictureView mSavedPictureView;
    private DrawableView mFlashButton;

    public BottomStripView(Context context) {
        this(context, null);
    }

    public BottomStripView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomStripView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Horizontal padding
        int padding = UIUtils.dpToPxi(PADDING_DP, context);
        // Only horizontal padding is set; onLayout reads it to inset the flash button on the left
        // and the saved-picture view on the right, while vertical centring ignores padding.
        setPadding(padding, 0, padding, 0);

        // Create views
        mCaptureButton = new ShutterButton(context);
        addView(mCaptureButton);

        mSavedPictureView = new SavedPictureView(context);
        addView(mSavedPictureView);

        // The flash button fades out when its drawable changes, using a 200 ms animation, so
        // switching flash icons cross-fades rather than snapping.
        mFlashButton = DrawableView.createWithIcon(context, "Actions/flash_off_camera_action", StyleGuide.COLOR.TEXT_BODY);
        mFlashButton.getAnimator().setDuration(200);
        mFlashButton.setFadeOut(true);
        addView(mFlashButton);

        // Turning off clipping to padding lets children draw into the 20 dp side padding, for
        // example while rotated or animated.
        setClipToPadding(false);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default measurement sets the strip's own size from the parent's specs; the children
        // are then measured separately below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Measure views
        mCaptureButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The saved-picture view is forced to a 48 dp square, the same value getPreviewSize
        // returns to callers.
        int size = getPreviewSize();
        mSavedPictureView.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));

        size = UIUtils.dpToPxi(FLASH_SIZE_DP, getContext());
        mFlashButton.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getWidth();
        int height = getHeight();

        // Capture button in the middle of parent
        UIUtils.layoutCenterInParent(mCaptureButton);

        // Saved picture view on right
        int w = mSavedPictureView.getMeasuredWidth();
        int h = mSavedPictureView.getMeasuredHeight();
        // Right-aligned inside the padding: with a width of 1080, a right padding of 60 and w =
        // 144, x = 1080 − 60 − 144 = 876.
        int x = width - getPaddingRight() - w;
        int y = Math.round((height - h) / 2f);
        mSavedPictureView.layout(x, y, x + w, y + h);

        // Flash button on left
        w = mFlashButton.getMeasuredWidth();
        h = mFlashButton.getMeasuredHeight();
        x = getPaddingLeft();
        // Vertically centred by rounding half the spare height: with a height of 288 and h = 90, y
        // = round(198 / 2) = 99.
        y = Math.round((height - h) / 2f);
        mFlashButton.layout(x, y, x + w, y + h);
    }

    /**
     * Get capture button
     */
    public ShutterButton getCaptureButton() {
        return mCaptureButton;
    }

    /**
     * Get view that shows last captured picture
     */
    public SavedPictureView getSavedPictureView() {
        return mSavedPictureView;
    }

    /**
     * Get button that allows changing flash setting
     */
    public DrawableView getFlashButton() {
        return mFlashButton;
    }

    /**
     * Get saved picture view size
     */
    public int getPreviewSize() {
        return UIUtils.dpToPxi(PREVIEW_SIZE_DP, getContext());
    }
}
