/*
 * Shows a list of extracted photos in an ExtractedPhotoView that opens at a chosen index and grows
 * out of an on-screen origin rectangle. show() sets the start index and origin before setPhotos,
 * because setPhotos passes both to the view, and then pushes the controller with a custom
 * transition. That transition finishes the push from the view's blow-animation callback. On the
 * way out it either fades the view down and asks the listener to reload the album, or reports the
 * current photo index and shrinks back toward the origin rectangle.
 */
package com.dordanor.SingleShot;

import android.graphics.Color;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.dordanor.BaseActivity;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;

import java.util.List;

public class ExtractedPhotoController extends Controller
{
    /**
     * Receives the result of leaving the view: onBack gets the photo index shown at exit and the
     * rect the view will shrink into, while onReloadAlbum is called in place of onBack when the
     * view says the album needs reloading.
     */
    public interface BackListener
    {
        void onBack(int photoIndex, RectF shrinkToRect);
        void onReloadAlbum();
    }

    /**
     * Screen rectangle the photos open from and shrink back to; show copies the caller's rect into
     * this object with set, so later changes to the caller's rect do not reach it.
     */
    private RectF mVisualOrigin;
    private int mStartIndex;
    private BackListener mBackListener;
    private Album mAlbum;

    // Public
    // --------------------------------------------------------------------------------------------------------------------
    public ExtractedPhotoController(@NonNull BaseActivity controllerStack, Album album)
    {
        super(controllerStack);
        mVisualOrigin = new RectF();
        mStartIndex = 0;
        mAlbum = album;
        // Status bar is black at alpha 0x7f (about half of 0xff); the navigation bar color 0 is
        // fully transparent.
        setStatusBarColor(Color.argb(0x7f, 0, 0, 0));
        setNavigationBarColor(0);
    }

    @Override
    protected @Nullable
    View createView()
    {
        return new ExtractedPhotoView(getActivity(), this, mAlbum.isSharedAlbum());
    }

    /**
     * Reads mStartIndex and mVisualOrigin at call time, so both must already be set, as show does.
     */
    public void setPhotos(List<AnnotatedQuad> photos)
    {
        ((ExtractedPhotoView)getView()).setPhotos(photos, mStartIndex, mVisualOrigin);
    }

    @Override
    public String[] requiredPermissions()
    {
        return new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    }

    public void setBackListener(BackListener backListener)
    {
        mBackListener = backListener;
    }

    public RectF getVisualOrigin()
    {
        return mVisualOrigin;
    }

    public void setVisualOrigin(RectF visualOrigin)
    {
        mVisualOrigin = visualOrigin;
    }

    public int getStartIndex()
    {
        return mStartIndex;
    }

    public void setStartIndex(int startIndex)
    {
        mStartIndex = startIndex;
    }

    public Album getAlbum()
    {
        return mAlbum;
    }

    // Lifecycle
    // --------------------------------------------------------------------------------------------------------------------
    @Override
    public void afterPop()
    {
        super.afterPop();

        Log.d("avery", "pop ExtractedPhotoController");

        ((ExtractedPhotoView)getView()).recycleAll();
    }

    @Override
    public boolean onBack()
    {
        // Back handling is left to the view; its boolean result is returned unchanged.
        return ((ExtractedPhotoView)getView()).onBack();
    }

    private MyTransition getTransition()
    {
        return new MyTransition(mBackListener);
    }

    public static ExtractedPhotoController show(@NonNull BaseActivity activity, @NonNull Album album, @NonNull List<AnnotatedQuad> photos, int startIndex, @NonNull RectF origin, @Nullable BackListener backListener)
    {
        ExtractedPhotoController controller = new ExtractedPhotoController(activity, album);
        controller.setStartIndex(startIndex);
        controller.getVisualOrigin().set(origin);
        controller.setPhotos(photos);
        controller.setBackListener(backListener);
        // The transition is built after setBackListener, so it captures the listener passed to
        // show.
        activity.getControllerStack().push(controller,controller.getTransition());

        return controller;
    }

    private class MyTransition extends ControllerStack.Transition
    {
        /**
         * Own copy of the listener taken at construction; a later setBackListener on the
         * controller does not change it.
         */
        private BackListener mBackListener;

        private MyTransition(BackListener backListener)
        {
            mBackListener = backListener;
        }

        @Override
        public void animateIn(@Nullable View prevView, @NonNull View newView, @NonNull final ControllerStack.TransitionCallbacks callbacks)
        {

            ((ExtractedPhotoView)newView).setBlowAnimListener(new Runnable()
            {
                @Override
                public void run()
                {
                    callbacks.onComplete();
                }
            });
        }

        @Override
        public void animateOut(@Nullable View prevView, @NonNull final View newView, @NonNull final ControllerStack.TransitionCallbacks callbacks)
        {
            // Reload path: slides the view down by a quarter of its height (a 1600 px view moves
            // 400 px) while fading to 0 over 150 ms, then recrops, notifies the listener and
            // completes.
            if(((ExtractedPhotoView)newView).needToReloadAlbum())
            {
                newView.animate()
                        .translationY(newView.getHeight() / 4)
                        .alpha(0f)
                        .setDuration(150).withEndAction(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ((ExtractedPhotoView)newView).recropAllPhotos();
                        if (null != mBackListener)
                            mBackListener.onReloadAlbum();
                        callbacks.onComplete();
                    }
                });
            }
            else
            {
                ((ExtractedPhotoView)newView).setBlowAnimListener(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callbacks.onComplete();
                    }
                });

                // Copy of the origin, so the listener and the shrink animation can use it without
                // touching mVisualOrigin.
                RectF shrinkToRect = new RectF(mVisualOrigin);

                if (null != mBackListener)
                    mBackListener.onBack(((ExtractedPhotoView)ExtractedPhotoController.this.getView()).getPhotoIndex(), shrinkToRect);

                ((ExtractedPhotoView)ExtractedPhotoController.this.getView()).performShrinkAnim(shrinkToRect);

            }
        }
    }
}
