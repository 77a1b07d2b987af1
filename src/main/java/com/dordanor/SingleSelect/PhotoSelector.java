/*
 * Shows a list of quads as a thumbnail grid under a toolbar and reports the grid position of a
 * tapped thumbnail through a callback. setQuads must be called before createView, because the
 * adapter is given the list when the view is built; a later setQuads changes only the field. Each
 * time the screen appears, willAppear reloads the grid, so createView must already have run. The
 * close button only calls performBack, and no cancel is reported.
 */
package com.dordanor.SingleSelect;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dordanor.BaseActivity;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.SimpleGridViewAdapter;
import com.dordanor.Controller;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.GridView;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;

import java.util.List;

public class PhotoSelector extends Controller {

    /**
     * Gets the grid position of the tapped thumbnail.
     */
    public interface Callback {
        void onPhotoSelected(int position);
    }

    private GridView mGridView;
    private Toolbar mToolbar;

    private List<AnnotatedQuad> mQuads;
    private Callback mCallback;

    /**
     * One listener is shared by every thumbnail. The position is looked up from the tapped view at
     * click time, so a reused view reports where it sits now; taps do nothing while no callback is
     * set.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCallback != null) {
                GridView.ItemView itemView = (GridView.ItemView) v;
                int idx = mGridView.getPositionForView(itemView);
                mCallback.onPhotoSelected(idx);
            }
        }
    };

    public PhotoSelector(@NonNull BaseActivity activity) {
        super(activity);
        setStatusBarColor(Color.TRANSPARENT);
    }

    @Override
    @Nullable
    protected View createView() {
        Context context = getActivity();

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setPadding(0, 0, 0, UIUtils.getNavBarHeight(getActivity()));

        {
            mGridView = new GridView(context);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Leaves room for the toolbar, which is laid over the top of the same FrameLayout.
            layoutParams.topMargin = Toolbar.heightForOrientation(Surface.ROTATION_0, true, context);
            mGridView.setLayoutParams(layoutParams);

            // The adapter gets the list held at this moment, so the quads have to be set first.
            Adapter adapter = new Adapter(mQuads);
            mGridView.setAdapter(adapter);

            mGridView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
            mGridView.setBackgroundColor(Color.WHITE);
            frameLayout.addView(mGridView);
        }

        {
            mToolbar = new Toolbar(context);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.TOP;
            mToolbar.setLayoutParams(layoutParams);
            mToolbar.setDefaultPadding();
            mToolbar.setBackgroundColor(StyleGuide.COLOR.PRIMARY);
            mToolbar.setIncludeStatusBar(true);
            mToolbar.setTitle(StringsLocalizer.Localize("SELECT ALBUM COVER"), Color.WHITE);

            {
                DrawableView closeBtn = DrawableView.createCloseButton(context, Color.WHITE);
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performBack();
                    }
                });

                mToolbar.setLeftView(closeBtn);
            }

            // Added after the grid so it is drawn on top.
            frameLayout.addView(mToolbar);
        }

        return frameLayout;
    }

    public List<AnnotatedQuad> getQuads() {
        return mQuads;
    }

    public void setQuads(List<AnnotatedQuad> quads) {
        mQuads = quads;
    }

    @Override
    public void willAppear() {
        super.willAppear();
        // Reloads on every appearance so the grid picks up changes; this needs mGridView, which
        // createView builds.
        mGridView.reload();
    }

    public Callback getCallback() {
        return mCallback;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Reuses the base adapter's view creation and binding and only adds the tap listener.
     */
    private class Adapter extends SimpleGridViewAdapter<GridView.ThumbView> {
        public Adapter(List<AnnotatedQuad> quads) {
            super(quads);
        }

        @Override
        public GridView.ItemView getItemView(@NonNull GridView gridView, int position, GridView.ItemView existingView, ViewGroup parentView) {
            // Assumes the base adapter returns a ThumbView; the shared listener is set again on
            // each call so reused views keep it.
            GridView.ThumbView thumbView = (GridView.ThumbView) super.getItemView(gridView, position, existingView, parentView);
            thumbView.setOnClickListener(mOnClickListener);
            return thumbView;
        }
    }
}
