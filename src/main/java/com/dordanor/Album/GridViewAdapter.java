/*
 * Feeds a GridView with album photo thumbnails plus one camera tile that triggers photo taking
 * through the album controller. Thumbnails load asynchronously through LocalBitmapLoader; when a
 * load finishes, the callback looks up the item view currently at that position and gives it the
 * bitmap. Tapping a thumbnail either shows a popup when the view holds no bitmap, or opens
 * ExtractedPhotoController over the current photo list. That viewer's back callback scrolls the
 * grid so the photo is visible and reports its screen rect. The album controller must be set
 * before a missing-thumbnail placeholder is built or the camera tile is tapped, since both
 * dereference it.
 */
package com.dordanor.Album;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.dordanor.BaseActivity;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Core.FileUtils;
import com.dordanor.SingleShot.ExtractedPhotoController;
import com.dordanor.Utilities.BitmapRef;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.LocalBitmapLoader;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.BorderDrawable;
import com.dordanor.Views.CompositeDrawable;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.GridView;
import com.dordanor.Views.Label;
import com.dordanor.Views.PopupMessageController;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

import java.util.List;

public class GridViewAdapter extends GridView.Adapter
{
    private static final int BORDER_COLOR = StyleGuide.COLOR.SEPARATOR;
    private static final float CAMERA_TILE_PAD_DP = 4;

    private List<AnnotatedQuad>     mPhotos;
    private String                  mAlbumPath;
    private LocalBitmapLoader       mBitmapLoader;
    private AlbumController         mAlbumController;
    /**
     * Applied to the camera tile on every bind, so a change shows once the tile is bound again.
     */
    private boolean                 mCameraTileHidden = false;
    private BaseActivity mActivity;

    public GridViewAdapter(@NonNull BaseActivity  activity)
    {
        super();

        this.mActivity = activity;
        mBitmapLoader = new LocalBitmapLoader(this.getClass().getName());
    }

    @Override
    public int getItemCount(@NonNull GridView gridView)
    {
        int photos = mPhotos == null ? 0 : mPhotos.size();

        // The number of photos, plus 1 for the camera button, rounded up to fill grid row(s)
        final int columnCount = gridView.getColumnCount();
        // Rounds photos plus the camera tile up to whole rows, and columnCount must be positive
        // since it is the modulus divisor. Example with 3 columns: 7 photos give 7 + (3 - 1) = 9,
        // and 6 photos give 6 + 3 = 9, leaving a cell for the camera.
        int count = photos + (columnCount - photos % columnCount);

        // Keep a minimum of columnCount + 1 rows for dropping photos
        return Math.max(count, (columnCount + 1) * columnCount);
    }

    @Override
    public GridView.ItemView getItemView(@NonNull final GridView gridView, final int position, GridView.ItemView itemView, ViewGroup parent)
    {
        // Create a view according to the type
        int viewType = getItemViewType(gridView, position);
        // Type 1 is the camera tile and any other type a photo thumbnail; a non-null itemView
        // passed in is cast to the class for its type.
        switch (viewType) {
        case 1: {// camera
            CameraItem cameraItem = (CameraItem)itemView;
            if (cameraItem == null) {
                // The click listener is attached only when the tile is created, while the hidden
                // state below is reapplied on every bind.
                cameraItem = new CameraItem(parent.getContext());
                cameraItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAlbumController.onTakePhoto();
                    }
                });
            }
            cameraItem.setContentHidden(mCameraTileHidden);
            itemView = cameraItem;
            break;
        }
        default: {
            GridView.ThumbView thumbView = (GridView.ThumbView) itemView;
            if (thumbView == null) {
                thumbView = new GridView.ThumbView(parent.getContext());
            }
            // Cells past the last photo, the padding cells, get no bitmap or click listener set
            // here.
            if (mPhotos != null && position <= mPhotos.size()) {
                final AnnotatedQuad photo = mPhotos.get(position);
                String path = photo.getExtractedThumbFile();
                if (FileUtils.pathExists(path)) {
                    // load returns the ref available now, which is set at once, and reports the
                    // loaded bitmap later. The callback resolves the view by position, so the
                    // bitmap goes to whichever thumb view shows that position then, or nowhere if
                    // none does.
                    BitmapRef bitmap = mBitmapLoader.load(path, new LocalBitmapLoader.OnBitmapLoaded() {
                        @Override
                        public void onBitmapLoaded(@NonNull String path, @NonNull BitmapRef ref)
                        {
                            GridView.ItemView itemView = gridView.getItemViewAtPosition(position);
                            if (itemView != null && itemView instanceof GridView.ThumbView) {
                                ((GridView.ThumbView) itemView).setBitmapRef(ref, true);
                            }
                        }
                    });
                    thumbView.setBitmapRef(bitmap, false);
                } else {
                    // Photos whose thumbnail file is not on disk show a placeholder drawable; the
                    // click handler branches on whether the drawable view holds a bitmap.
                    thumbView.getDrawableView().setDrawable(missingThumbDrawable(), false);

                }

                thumbView.setOnClickListener(mOnClickListener);
                thumbView.setClickable(true);
                thumbView.getDrawableView().setScaleType(UIUtils.ScaleType.AspectFill);
            }
            itemView = thumbView;
            break;
        }
        }

        return itemView;
    }

    /**
     * Builds a fresh drawable on each call: a bordered light background beneath a centered photo
     * icon, using the album controller's activity.
     */
    private Drawable missingThumbDrawable()
    {
        IconFactory.IconDrawable iconDrawable = IconFactory.getIconDrawable("Item/photo_item", StyleGuide.COLOR.ELEMENT);
        iconDrawable.setScaleType(UIUtils.ScaleType.Center);
        return new CompositeDrawable(BorderDrawable.create(mAlbumController.getActivity(), StyleGuide.COLOR.BACKGROUND_LIGHT, StyleGuide.COLOR.SEPARATOR, 15), iconDrawable);
    }

    @Override
    public int getItemViewType(@NonNull GridView gridView, int position)
    {
        // The camera tile sits right after the last photo, or at position 0 when no list is set; 5
        // photos put it at position 5, and an empty list also puts it at 0.
        if (mPhotos == null) {
            return position == 0 ? 1 : 0;
        }
        else {
            return position == mPhotos.size() ? 1 : 0;
        }
    }

    /**
     * One listener instance serves every thumbnail; it finds the tapped position by asking the
     * grid for the clicked view's position.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            final GridView.ThumbView thumbView = (GridView.ThumbView)v;
            final GridView gridView = thumbView.getGridView();
            final int pos = gridView.getPositionForView((GridView.ItemView)v);
            AnnotatedQuad photo = mPhotos.get(pos);
            // The viewer gets the list reference held at tap time; a later setPhotos replaces the
            // field but not the list already passed on.
            final List<AnnotatedQuad> photos = mPhotos;

            if (thumbView.getDrawableView().getBitmap() == null) {
                PopupMessageController.show(getAlbumController().getActivity(), "Main/photo_sync_main", StringsLocalizer.Localize("Missing photos?"), StringsLocalizer.Localize("This photo wasn't backed up properly.<br>If you used the app on another device, go back to it and make sure photo sync is complete."),
                        null, StringsLocalizer.Localize("Close"), null);
            } else {
                RectF rect = new RectF();

                // The tapped cell's screen rectangle is passed to the viewer together with the
                // position and the album.
                gridView.getScreenRectForPosition(pos, rect);
                ExtractedPhotoController.show(mActivity, mAlbumController.getAlbum(), photos, pos, rect, new ExtractedPhotoController.BackListener() {
                    @Override
                    public void onReloadAlbum() {
                        mAlbumController.reloadAlbum();
                    }

                    @Override
                    public void onBack(int position, RectF outRefRect)
                    {
                        // When the absolute visible value is below 1, the grid scrolls first; a
                        // negative value aligns the cell to the top and any other value to the
                        // bottom. outRefRect is filled after the scroll, so it holds the cell's
                        // position after the scroll.
                        float visible = gridView.getVisibleAreaOfPosition(position);
                        if (Math.abs(visible) < 1) {
                            GridView.ScrollPosition scrollPosition = visible < 0 ? GridView.ScrollPosition.Top
                                    : GridView.ScrollPosition.Bottom;
                            gridView.scrollToPosition(position, scrollPosition, false);
                        }

                        gridView.getScreenRectForPosition(position, outRefRect);
                    }
                });
            }
        }
    };

    public List<AnnotatedQuad> getPhotos()
    {
        return mPhotos;
    }

    public void setPhotos(List<AnnotatedQuad> photos)
    {
        mPhotos = photos;
    }

    public String getAlbumPath()
    {
        return mAlbumPath;
    }

    public void setAlbumPath(String albumPath)
    {
        mAlbumPath = albumPath;
    }

    public LocalBitmapLoader getBitmapLoader()
    {
        return mBitmapLoader;
    }

    public AlbumController getAlbumController()
    {
        return mAlbumController;
    }

    public void setAlbumController(AlbumController albumController)
    {
        mAlbumController = albumController;
    }

    public boolean isCameraTileHidden()
    {
        return mCameraTileHidden;
    }

    public void setCameraTileHidden(boolean cameraTileHidden)
    {
        mCameraTileHidden = cameraTileHidden;
    }

    // Item view that shows an "Add photos" icon with a text label below it
    public static final class CameraItem extends GridView.ItemView
    {
        private final DrawableView mDrawableView;
        private final Label mLabel;

        public CameraItem(Context context)
        {
            this(context, null);
        }

        public CameraItem(Context context, AttributeSet attrs)
        {
            this(context, attrs, 0);
        }

        public CameraItem(Context context, AttributeSet attrs, int defStyleAttr)
        {
            this(context, attrs, defStyleAttr, 0);
        }

        public CameraItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
        {
            super(context, attrs, defStyleAttr, defStyleRes);

            mDrawableView = new DrawableView(context);
            mDrawableView.setDrawable(IconFactory.getIconDrawable("Item/add_photo_item", StyleGuide.COLOR.PRIMARY));
            mDrawableView.setScaleType(UIUtils.ScaleType.Center);
            addView(mDrawableView);

            mLabel = new Label(context);
            mLabel.setStyle(StyleGuide.Style.REMARK);
            mLabel.setColor(StyleGuide.COLOR.PRIMARY);
            mLabel.setText(( StringsLocalizer.Localize("Add photos") ));
            mLabel.setGravity(Gravity.CENTER);
            addView(mLabel);

            setBackground(BorderDrawable.create(context, StyleGuide.COLOR.BACKGROUND_LIGHT, StyleGuide.COLOR.SEPARATOR, 15));

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            // The icon is measured at its natural size, and the label is capped at two thirds of
            // the tile width, so a 300 px tile allows a label up to 200 px.
            mDrawableView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mLabel.measure(MeasureSpec.makeMeasureSpec((int)(width/1.5f), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
            int width = getWidth();
            int height = getHeight();
            int padding = UIUtils.dpToPxi(CAMERA_TILE_PAD_DP, getContext());

            int contentWidth = Math.max(mDrawableView.getMeasuredWidth(), mLabel.getMeasuredWidth());
            // Icon and label are stacked and centered as one block. Example: tile height 300, icon
            // 96, label 40 and padding 12 give a content height of 148 and an icon top of (300 -
            // 148) / 2 = 76.
            int contentHeight = mDrawableView.getMeasuredHeight() + mLabel.getMeasuredHeight() + padding;

            // drawableView
            int drawableViewTop = (height - contentHeight) / 2;
            left = (width - mDrawableView.getMeasuredWidth()) / 2;
            mDrawableView.layout(left, drawableViewTop, left + mDrawableView.getMeasuredWidth(), drawableViewTop + mDrawableView.getMeasuredHeight());

            // label
            left = (width - mLabel.getMeasuredWidth()) / 2;
            // The label sits one padding below the icon's bottom, centered horizontally on its own
            // measured width.
            top = mDrawableView.getBottom() + padding;
            mLabel.layout(left, top, left + mLabel.getMeasuredWidth(), top + mLabel.getMeasuredHeight());
        }

        public void setContentHidden(boolean hidden)
        {
            // GONE hides the icon and label but leaves the bordered background, and making the
            // tile non-clickable stops taps from reaching the camera listener.
            int visibility = hidden ? View.GONE : View.VISIBLE;
            mDrawableView.setVisibility(visibility);
            mLabel.setVisibility(visibility);
            setClickable(!hidden);
        }
    }
}
