/*
 * Plays a uri's video into a Surface made from the TextureView's SurfaceTexture, with a
 * DrawableView preview over it and an optional foreground view over both. The player opens in
 * setup when the texture is already available, or later from onSurfaceTextureAvailable;
 * prepareAsync then sets the prepared flag from its listener. Starting needs three things
 * together: a player, a finished prepare, and a resume call. The flags are shared by open, resume,
 * pause and teardown, and resume posts the start after the delay, so prepare and resume may come
 * in either order.
 */
package com.dordanor.Views;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Plays a video from a uri on a TextureView. The preview view shows until playback starts, and a
 * foreground view may lie over the video. Playback starts once the player is prepared, resume has
 * been called and the start delay has passed.
 */
public class VideoView extends FrameLayout implements TextureView.SurfaceTextureListener {
    /**
     * Added first in the constructor, so it lies at the bottom of the frame's children, under the
     * preview.
     */
    private final TextureView mTextureView;
    private final DrawableView mPreviewView;
    /**
     * Only the view given to setForegroundView; the old one is removed from the frame before it is
     * replaced.
     */
    private View mForegroundView;
    private MediaPlayer mPlayer;
    private Surface mSurface;
    private Uri mUri;
    private boolean mLoop;
    /**
     * Set by the prepared listener and cleared by teardown; start and pause are only called on the
     * player while it holds.
     */
    private boolean mPrepared;
    /**
     * Set by resume and cleared by pause; onSurfaceTextureDestroyed keeps it across teardown so
     * the reopened player resumes once prepared.
     */
    private boolean mPlayWanted;
    /**
     * Milliseconds passed to postDelayed; zero starts on the view's next message pass.
     */
    private long mStartDelay;
    private Runnable mStartRunnable;
    /**
     * Every condition is checked again here because pause or teardown may run between posting and
     * running.
     */
    private final Runnable mStart = new Runnable() {
        @Override
        public void run() {
            // The isPlaying check keeps a second resume while playing from starting the player or
            // the start runnable again.
            if (mPlayer == null || !mPrepared || !mPlayWanted || mPlayer.isPlaying()) return;
            mPlayer.start();
            // The preview is hidden only after start is called, so while prepare is pending or has
            // failed the preview stays.
            mPreviewView.setVisibility(INVISIBLE);
            if (mStartRunnable != null) mStartRunnable.run();
        }
    };

    public VideoView(Context context) {
        super(context);
        mTextureView = new TextureView(context);
        mTextureView.setSurfaceTextureListener(this);
        addView(mTextureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mPreviewView = new DrawableView(context);
        // Added after the texture view, so it draws over the video until the start runnable hides
        // it.
        addView(mPreviewView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public DrawableView getPreviewView() {
        return mPreviewView;
    }

    public void setForegroundView(@Nullable View view) {
        if (mForegroundView != null) removeView(mForegroundView);
        mForegroundView = view;
        // Added last, so it lies over both the video and the preview.
        if (view != null) addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setStartDelay(long startDelay) {
        mStartDelay = startDelay;
    }

    /**
     * Runs each time playback starts.
     */
    public void setStartRunnable(@Nullable Runnable startRunnable) {
        mStartRunnable = startRunnable;
    }

    public void setup(@NonNull Uri uri, boolean loop) {
        // Releases any player for an earlier uri; teardown also clears the wanted flag through
        // pause, so resume must be called again.
        teardown();
        mUri = uri;
        mLoop = loop;
        // Without an available texture, opening waits for onSurfaceTextureAvailable.
        if (mTextureView.isAvailable()) open(mTextureView.getSurfaceTexture());
    }

    private void open(SurfaceTexture texture) {
        // Before setup there is nothing to open, and while a player exists a second call does
        // nothing, so setup and the texture callback cannot make two players.
        if (mUri == null || mPlayer != null) return;
        mSurface = new Surface(texture);
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                // Handles resume called before prepare finished: it only set the flag then, and
                // this call posts the delayed start.
                if (mPlayWanted) resume();
            }
        });
        try {
            mPlayer.setDataSource(getContext(), mUri);
            mPlayer.setSurface(mSurface);
            mPlayer.setLooping(mLoop);
            mPlayer.prepareAsync();
        } catch (Exception e) {
            Log.d("VideoView", e.toString());
            // A failed source or surface releases player and surface; the uri stays for the next
            // available texture or setup.
            teardown();
        }
    }

    public void resume() {
        mPlayWanted = true;
        // Removing first leaves at most one pending start, and the delay counts from the latest
        // call.
        removeCallbacks(mStart);
        // Not yet prepared: the prepared listener calls resume again when it is.
        if (mPrepared) postDelayed(mStart, mStartDelay);
    }

    public void pause() {
        mPlayWanted = false;
        removeCallbacks(mStart);
        if (mPlayer != null && mPrepared && mPlayer.isPlaying()) mPlayer.pause();
    }

    /**
     * Releases the player; the uri stays, so the video opens again with a new surface.
     */
    public void teardown() {
        // Clears the wanted flag and any pending start before release, so the start runnable never
        // reaches a released player.
        pause();
        if (mPlayer != null) mPlayer.release();
        if (mSurface != null) mSurface.release();
        mPlayer = null;
        mSurface = null;
        mPrepared = false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        open(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Teardown clears the wanted flag through pause, so it is saved and put back; the next
        // available texture reopens the player and resumes once prepared.
        boolean playWanted = mPlayWanted;
        teardown();
        mPlayWanted = playWanted;
        // True lets the TextureView release the SurfaceTexture itself; the Surface made from it
        // was already released in teardown.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
