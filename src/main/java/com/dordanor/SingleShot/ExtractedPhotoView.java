/*
 * A full-screen viewer for photos cut out of scanned shots. It shows one entry of a list of
 * AnnotatedQuad, supports pan, pinch and horizontal swipes to the neighbouring entries, and offers
 * crop, rotate, colour filters, share, save, delete and caption editing. All drawing happens in
 * dispatchDraw through mPhotoMatrix, which maps bitmap pixels to screen pixels. Animations
 * interpolate either the nine matrix values or a swipe stage between mAnimStartTime and
 * mAnimEndTime; a non-zero mAnimEndTime marks an animation in flight and blocks crop, rotate,
 * filters, the more menu and touch handling. After construction, setPhotos must supply the list
 * and index. Edits rewrite the shot's quads file on worker threads and then post the re-rendered
 * bitmap back to the main thread.
 */
package com.dordanor.SingleShot;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dd.plist.NSDictionary;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.Core.Algo;
import com.dordanor.Core.ColorAdjuster;
import com.dordanor.Core.FileUtils;
import com.dordanor.LoadingScreen.LoadingController;
import com.dordanor.MainActivity;
import com.dordanor.Metadata.Controllers.PhotoDetailsController;
import com.dordanor.MultiSelect.ShareSelectionController;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.ButtonsBar;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageController;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.Views.WindowLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Of the GestureDetector callbacks, only single tap and fling do anything. Pan and pinch are
 * handled by the touch listener installed in init, which feeds every event to the detector before
 * its own handling.
 */
public class ExtractedPhotoView extends FrameLayout implements GestureDetector.OnGestureListener {

    /**
     * Supplies the status bar and navigation bar heights used for the client frame, the toolbar
     * layout and the filters panel height.
     */
    WindowLayout mWindowLayout;

    /**
     * Set in the constructor before init runs, because init reads it to choose the toolbar
     * buttons. The metadata code also reads it to decide whether captions can be edited.
     */
    boolean mIsSharedAlbum;

    /**
     * The bitmap being drawn. It starts as the thumbnail and is replaced by mFullResPhoto once
     * that finishes loading; dispatchDraw returns early while this is null or recycled.
     */
    Bitmap mPhoto;
    /**
     * Null tells the loader thread to decode the current photo. After replacePhoto it is the same
     * object as mPhoto, which stops both the loader and the swap in dispatchDraw.
     */
    Bitmap mFullResPhoto;
    /**
     * The wrapper from setPhotos, shared with the filter, rotate and loader threads. All
     * photo-specific code indexes it with mPhotoIndex.
     */
    List<AnnotatedQuad> mAllPhotos;
    Matrix mNextPhotoMatrix;
    int mPhotoWidth;
    int mPhotoHeight;
    /**
     * Kept in step with mPhotoMatrix wherever the matrix changes, so touch points can be mapped
     * back into bitmap coordinates.
     */
    Matrix mPhotoMatrixInvert;
    /**
     * Null means the photo needs fitting. dispatchDraw rebuilds it on the next frame, which is why
     * callers null it after replacing the bitmap with one whose size may differ.
     */
    Matrix mPhotoMatrix;
    int mPhotoIndex;
    /**
     * Handshake flag: the loader thread clears it before posting a decoded bitmap and waits until
     * the main-thread runnable sets it again.
     */
    boolean mDone;

    GestureDetector mDetector;
    Paint mAlphaPaint;

    /**
     * Removing the editor child is deferred to dispatchDraw; listeners only set this flag and
     * request a redraw.
     */
    boolean mNeedToRemoveScannedPhotoView;
    /**
     * Once set, the loader loop exits, and a full-resolution bitmap that arrives afterwards is
     * recycled instead of shown.
     */
    boolean mIsZombie;

    /**
     * The three arrays hold the nine values of Matrix.getValues. Start and end are captured when
     * an animation begins; mid is rewritten on every frame in between.
     */
    float[] mAnimStartVals;
    float[] mAnimEndVals;
    float[] mAnimMidVals;

    /**
     * Milliseconds from System.currentTimeMillis. An end time of 0 means idle, and dispatchDraw
     * resets it to 0 when the animation completes.
     */
    long mAnimStartTime;
    long mAnimEndTime;


    Button mBackBtn;
    ButtonsBar mToolbar;
    ScannedPhotoView mScannedPhotoView;

    /**
     * Screen position of the first finger at the start of a single-finger drag; the swipe stage is
     * measured from its x value.
     */
    float mPanInitialX;
    float mPanInitialY;

    /**
     * Bitmap-space rectangle anchored at the start of a pan or pinch. Null makes the next
     * performPanPinch call capture a new anchor instead of moving the photo.
     */
    RectF mPinchInitialRect;
    /**
     * Pointers in the current gesture: 0 none, 1 pan or swipe, 2 pinch. Once at 2, single-pointer
     * moves are ignored until every finger lifts and it returns to 0.
     */
    int mNumberOfTouches;

    /**
     * Swipe animation endpoints. A start value of 0 makes dispatchDraw animate the matrix instead
     * of the swipe. An end value of 1 lands on the next photo, -1 on the previous one and 0
     * springs back.
     */
    float mAnimStartNextPhotoVal;
    float mAnimEndNextPhotoVal;
    /**
     * Current swipe offset as a fraction of the view width: positive moves toward the next photo,
     * negative toward the previous one, and 0 means no swipe is shown.
     */
    float mNextPhotoAnimStage;

    /**
     * Thumbnails of the neighbouring list entries, drawn sliding in during a swipe. They are null
     * at either end of the list.
     */
    Bitmap mPrevPhoto;
    Bitmap mNextPhoto;

    /**
     * Set when the original-shot editor reports that the album needs reloading, just before this
     * screen is popped; read through needToReloadAlbum.
     */
    boolean mNeedToReloadAlbum;
    /**
     * Non-null while the filters panel is on screen; onBack slides it away and clears this field.
     */
    FiltersPreviewsView mFiltersPanel;
    /**
     * True while a filter or rotate worker runs or a panel animation is in progress. It blocks
     * taps, flings, touch handling and the edit actions.
     */
    boolean mBusy;

    private final int mStdAnimTime = 200;
    Drawable mToolbarBg;
    /**
     * Paints the full-view backdrop. Its alpha ramps up during the grow-in animation and down
     * during the shrink animation, and is otherwise opaque black.
     */
    Paint mBgPaint;

    /**
     * Screen rectangle the photo grows from on its first draw. It is consumed once and then
     * nulled.
     */
    RectF mBlowFrom;
    boolean mDoingBlowAnim;
    boolean mDoingShrinkAnim;
    /**
     * Runs once when the next animation completes, then is cleared.
     */
    Runnable mAfterAnimListener;

    Button mMetadataBtn;

    CloudUploader mCloudUploader;

    /**
     * Created once by createReloadingThread and kept for the life of the view.
     */
    Thread mLoadFullResThread;

    Controller mParentController;

    /**
     * Non-null while loadShotIfNeeded's loading screen is on the stack. Clearing it after the
     * first pop keeps a second download callback from popping another controller.
     */
    Controller mLoadingController;

    /**
     * isSharedAlbum must be stored before init, because init builds a different toolbar from it.
     */
    public ExtractedPhotoView(Context context, Controller parentController, boolean isSharedAlbum) {
        super(context);
        mIsSharedAlbum = isSharedAlbum;
        init(null, 0, parentController);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // The touch listener ignores the detector's return value, so returning false here does not
        // stop tap and fling detection.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * Invalidates only when called on the main looper; from any other thread the request is only
     * logged. Worker threads here therefore go through post before touching the view.
     */
    @Override
    public void postInvalidate() {
        if ( Looper.getMainLooper()==Looper.myLooper() )
            super.postInvalidate();
        else
            Log.d("omer", "bhhhhh");
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A tap refits the whole photo into the client frame. zoomToImage does nothing while
        // another animation is running.
        if ( !mBusy ) {
            zoomToImage(mStdAnimTime, 0);
            mNumberOfTouches = 0;
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The threshold is 1500 dp per second scaled by density; at density 3 a horizontal fling
        // must exceed 4500 px/s.
        if ( mBusy )
            return false;
        float xdpi = getResources().getDisplayMetrics().density;

        // The detector sees the touch-up before the listener does. Because a fling starts an
        // animation here, the listener then skips afterPanPinch, so the fling's target is not
        // overwritten.
        if ( Math.abs( velocityX ) > 1500.0*xdpi ) {
            mAnimStartTime = System.currentTimeMillis();
            mAnimEndTime = mAnimStartTime + mStdAnimTime;

            // The animation starts from the drag stage reached so far. A leftward fling (negative
            // velocity) heads to +1, the next photo, and a rightward one heads to -1.
            mAnimStartNextPhotoVal = mNextPhotoAnimStage;
            mAnimEndNextPhotoVal = velocityX>0?-1.0f:1.0f;

            mPinchInitialRect = null;
            mNumberOfTouches = 0;
            mNextPhotoAnimStage = 0;

            postInvalidate();
            return true;
        }
        return false;
    }

    public int getPhotoIndex() {
        return mPhotoIndex;
    }

    /**
     * Returns true when back was consumed. An open filters panel is closed first; otherwise the
     * crop or original-shot editor handles back itself or is scheduled for removal. A busy screen
     * swallows back, and false lets the caller pop the controller.
     */
    public boolean onBack() {
        if ( mFiltersPanel!=null ) {
            mFiltersPanel
                    .animate()
                    .setDuration( mStdAnimTime )
                    .translationY( mFiltersPanel.getHeight() )
                    .withEndAction( new Runnable() {
                        @Override
                        public void run() {
                            // Removes the LinearLayout wrapper that onFilters added around the
                            // panel, not just the panel itself.
                            removeView( (View) mFiltersPanel.getParent() );
                            mMetadataBtn.setVisibility( View.VISIBLE );
                            mFiltersPanel = null;
                            mBusy = false;
                        }
                    } );
        } else if ( mScannedPhotoView.getParent() != null ) {
            if ( !mScannedPhotoView.onBack() ) {
                mNeedToRemoveScannedPhotoView = true;
                postInvalidate();
            }
        } else if ( !mBusy )
            return false;

        return true;
    }

    /**
     * Returns true when the shot image and its thumbnail both exist locally. Otherwise it pushes a
     * full-screen loading controller with back disabled, requests both downloads and returns
     * false. Callers pass themselves as callback, so the action restarts from the top once both
     * files have arrived.
     */
    boolean loadShotIfNeeded( final Runnable callback ) {
        final String shotPath = mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath();
        final String shotThumbPath = mAllPhotos.get(mPhotoIndex).getShotThumbFile();
        // The handler binds to the calling thread's looper, the main thread here, so the download
        // callbacks can update the controller stack from whatever thread delivers them.
        final Handler mainThread = new Handler();
        if ( new File(shotPath).exists() && new File(shotThumbPath).exists() )
            return true;

        LoadingController loadingController = new LoadingController(mParentController.getActivity());
        loadingController.setFullScreen(true);
        loadingController.setBackDisabled(true);
        mLoadingController = loadingController;
        mParentController.getControllerStack().push(loadingController, ControllerStack.fadeTransition());

        CloudUploader.FileDownloadCallback fileCallback = new CloudUploader.FileDownloadCallback() {
            @Override
            public void afterDownload(String cloudFileName, boolean success) {
                // Any failed download pops the loading screen without running the callback, so the
                // action is dropped.
                if ( !success ) {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            if ( mLoadingController != null )
                                mParentController.getControllerStack().pop();
                            mLoadingController = null;
                        }
                    });
                }
                // The same callback serves both downloads; the files are checked each time, so the
                // action resumes only after the second file is on disk.
                if ( new File(shotPath).exists() && new File(shotThumbPath).exists() ) {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            if ( mLoadingController != null )
                                mParentController.getControllerStack().pop();
                            mLoadingController = null;
                            callback.run();
                        }
                    });
                }
            }
        };
        mCloudUploader.downloadFile(shotPath, null, false, fileCallback);
        mCloudUploader.downloadFile(shotThumbPath, null, false, fileCallback);
        return false;
    }

    /**
     * If a download is needed, this call returns and the callback re-enters it later, so the mBusy
     * check runs again on the retry.
     */
    void onApplyFilter( final ColorAdjuster  adjuster  ) {
        if ( mBusy ) return;
        if ( !loadShotIfNeeded( new Runnable() {
            @Override
            public void run() {
                onApplyFilter( adjuster );
            }
        } ) ) return;
        mBusy = true;

        EventLogger.logEvent("PHOTO_EDIT_COLORS");

        // Measured on the main thread before the worker starts; it is passed to setShot as the
        // available height.
        final int h = getHeight()-mToolbar.getHeight();

        Thread t = new Thread( new Runnable() {

            @Override
            public void run() {
                // The quads file sits beside the shot, with "_quads.txt" in place of ".jpg"; for
                // example, shot1.jpg pairs with shot1_quads.txt. The adjuster is set on this
                // photo's quad, which also replaces the list entry, and the whole file is saved
                // back.
                final String shotPath = mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath();
                int innerPhotoIndex = mAllPhotos.get(mPhotoIndex).getInnerPhotoIndex();
                try {
                    String quadsFileName = shotPath.replaceAll( ".jpg", "_quads.txt" );
                    List<AnnotatedQuad> photoQuads = new ArrayList<AnnotatedQuad>();
                    AnnotatedQuad.quadsFromFile( new File( quadsFileName ), photoQuads, null );
                    AnnotatedQuad q = photoQuads.get( innerPhotoIndex );
                    q.setColorAdjuster( adjuster );
                    mAllPhotos.set(mPhotoIndex, photoQuads.get( innerPhotoIndex ));
                    AnnotatedQuad.saveQuadsToFile( new File(quadsFileName), photoQuads );
                } catch (Exception e) {
                    Log.d( "omer", e.toString() );
                }

                // The shot editor is reused off screen to render the adjusted photo;
                // resaveExtractedPhoto returns the new bitmap.
                mScannedPhotoView.setShot( shotPath, innerPhotoIndex, innerPhotoIndex, h );
                final Bitmap newPhoto = mScannedPhotoView.resaveExtractedPhoto();

                // Polls every 10 ms until any running animation has finished, so the bitmap and
                // matrix are not swapped in the middle of one.
                while ( mAnimEndTime != 0 )  try {
                    Thread.sleep( 10 );
                } catch (Exception e) {}

                post( new Runnable() {
                    @Override
                    public void run() {
                        // Nulling the matrix makes the next draw refit the new bitmap.
                        mPhotoMatrix = null;
                        replacePhoto( newPhoto );
                        mBusy = false;
                        postInvalidate();
                    }
                } );

            }
        }, "FiltersThread" );
        t.start();
    }

    void onShare() {
        // The extracted file is exposed through a FileProvider whose authority is the package name
        // plus ".provider", sent as image/jpeg with a read-permission grant for the receiving app.
        Intent share = new Intent( Intent.ACTION_SEND);
        Context ctx = getContext();
        Uri photoURI = FileProvider.getUriForFile( ctx, ctx.getApplicationContext().getPackageName() + ".provider",
                                                   new File(mAllPhotos.get(mPhotoIndex).getExtractedFile()) );
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, photoURI);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The chooser reports the picked target by broadcasting to the nested receiver through
        // this PendingIntent; FLAG_UPDATE_CURRENT reuses one PendingIntent across shares.
        Intent callbackIntent = new Intent( getContext(), IntentChosenBroadcastReceiver.class );
        PendingIntent pi = PendingIntent.getBroadcast( getContext(), 0, callbackIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        getContext().startActivity( Intent.createChooser( share, null, pi.getIntentSender() ) );

    }


    /**
     * The broadcast handling lives in the base class; this subclass only supplies the event name
     * logged for shares from this screen.
     */
    public static class IntentChosenBroadcastReceiver extends ShareSelectionController.IntentChosenBroadcast {
        @Override
        protected String getEventName() {
            return "SHARE_EXTRACTED";
        }
    }


    void onFilters() {
        // Refused while an editor is attached, work is pending or an animation runs, so the panel
        // cannot stack on another operation.
        if ( mScannedPhotoView.getParent()!=null || mBusy || mAnimEndTime!=0 ) return;
        zoomToImage(mStdAnimTime, 0);
        mBusy = true;

        LinearLayout containerLayout = new LinearLayout( getContext() );
        containerLayout.setOrientation( LinearLayout.VERTICAL );
        addView(containerLayout);

        containerLayout.setGravity( Gravity.BOTTOM );
        containerLayout.setClickable(true);
        MainActivity act = (MainActivity) mParentController.getActivity();
        boolean isLocked = ((MainActivity) mParentController.getActivity()).isFeatureLocked(MainActivity.Feature.ApplyFilter);

        float dens = getResources().getDisplayMetrics().density;
        // The panel height covers the navigation bar plus 110 dp; with a 96 px bar at density 2,
        // that is 96 + 220 = 316 px. The bottom padding keeps the previews above the navigation
        // bar.
        int filtersPanelHeight = (int) (mWindowLayout.getNavigationHeight() + 110 * dens );

        FiltersPreviewsView filtersView = new FiltersPreviewsView(getContext(), mAllPhotos.get(mPhotoIndex), isLocked, mCloudUploader, new FiltersPreviewsView.Listener() {
            @Override
            public void onNewFilter( ColorAdjuster adjuster,boolean wasLocked) {
                // Choosing a locked filter opens the upgrade popup instead of applying it.
                if ( wasLocked )
                    ((MainActivity)getContext()).showUpgradePopup("FILTERS");
                else
                    onApplyFilter(adjuster);
            }
        });
        filtersView.setPadding(0, 0, 0, mWindowLayout.getNavigationHeight());
        filtersView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, filtersPanelHeight));
        containerLayout.addView(filtersView);
        // The panel starts a full panel height below its final place and slides up. mBusy is
        // cleared only when the slide ends.
        filtersView.setTranslationY( filtersPanelHeight );
        filtersView.animate()
                .setDuration( mStdAnimTime )
                .translationY(0)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        mBusy = false;
                    }
                } );

        // The caption button is hidden while the panel covers it; onBack shows it again.
        mMetadataBtn.setVisibility(View.INVISIBLE );
        mFiltersPanel = filtersView;

        EventLogger.logEvent("SHOW_FILTERS");
    }

    void onRotate() {
        if ( mScannedPhotoView.getParent()!=null || mBusy || mAnimEndTime!=0 ) return;
        // Rotation works only once the full-resolution bitmap has loaded.
        if ( mFullResPhoto==null ) return;
        if ( !loadShotIfNeeded( new Runnable() {
            @Override
            public void run() {
                onRotate();
            }
        } ) ) return;

        // The on-screen turn starts at once while the worker rewrites the file. zoomToImage with
        // -90 moves the bitmap's right edge to the top, a quarter turn counterclockwise, fitted
        // into the frame.
        zoomToImage(mStdAnimTime, -90);
        mBusy = true;

        Thread t = new Thread( new Runnable() {
            @Override
            public void run() {
                final String shotPath = mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath();
                int innerPhotoIndex = mAllPhotos.get(mPhotoIndex).getInnerPhotoIndex();
                try {
                    String quadsFileName = shotPath.replaceAll( ".jpg", "_quads.txt" );
                    List<AnnotatedQuad> photoQuads = new ArrayList<AnnotatedQuad>();
                    AnnotatedQuad.quadsFromFile( new File( quadsFileName ), photoQuads, null );
                    AnnotatedQuad q = photoQuads.get( innerPhotoIndex );
                    int currentRotation = q.getIntRotation();
                    // The stored rotation goes up by 90 and wraps into 0..359, so 270 becomes 0.
                    currentRotation += 90;
                    while ( currentRotation >= 360 )
                        currentRotation -= 360;
                    q.setRotation( currentRotation );
                    mAllPhotos.set(mPhotoIndex, photoQuads.get( innerPhotoIndex ) );
                    AnnotatedQuad.saveQuadsToFile( new File(quadsFileName), photoQuads );
                } catch ( Exception e ) {
                    Log.d("omer", e.toString());
                }

                // Unlike the filter path, the available height here is computed on the worker
                // thread and also subtracts the navigation bar.
                mScannedPhotoView.setShot( shotPath, innerPhotoIndex, innerPhotoIndex, getHeight()-mToolbar.getHeight()-mWindowLayout.getNavigationHeight() );
                final Bitmap newPhoto = mScannedPhotoView.resaveExtractedPhoto();

                while ( mAnimEndTime != 0 )  try {
                    Thread.sleep( 10 );
                } catch (Exception e) {}

                // Once the turn animation has finished, the re-rendered upright bitmap replaces
                // the rotated one and the nulled matrix refits it at its swapped dimensions.
                post( new Runnable() {
                    @Override
                    public void run() {
                        mPhotoMatrix = null;
                        replacePhoto( newPhoto );
                        mBusy = false;
                        postInvalidate();
                    }
                } );

            }
        }, "RotateThread" );
        t.start();
    }

    void onEditOrOriginalShot(  ) {
        if ( mScannedPhotoView.getParent()!=null || mBusy || mAnimEndTime!=0 ) return;
        if ( !loadShotIfNeeded( new Runnable() {
            @Override
            public void run() {
                onEditOrOriginalShot();
            }
        } ) ) return;

        try {
            EventLogger.logEvent("PHOTO_VIEW_AND_EDIT_ORIGINAL_SHOTS");

            final String shotPath = mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath();
            int innerPhotoIndex = mAllPhotos.get(mPhotoIndex).getInnerPhotoIndex();


            // Differs from onCrop in passing -1 as setShot's second argument and in how completion
            // is handled.
            mScannedPhotoView.setShot( shotPath, -1, innerPhotoIndex, getHeight()-mToolbar.getHeight()-mWindowLayout.getNavigationHeight() );
            mScannedPhotoView.setEditDoneListener( new ScannedPhotoView.OnEditDoneListener() {
                @Override
                public void afterQuadEditDone( boolean changed, boolean needToReloadAlbum) {
                    // When the editor asks for an album reload, the flag is recorded and this
                    // whole screen is popped; otherwise only the editor is removed.
                    if ( needToReloadAlbum ) {
                        mNeedToReloadAlbum = true;
                        mParentController.getControllerStack().pop();
                    } else {
                        mNeedToRemoveScannedPhotoView = true;
                        mMetadataBtn.setVisibility(View.VISIBLE);
                        postInvalidate();
                    }
                }
            } );
            mMetadataBtn.setVisibility(View.INVISIBLE );
            // While attached, this child is the only thing dispatchDraw paints.
            addView(mScannedPhotoView);
            postInvalidate();
        } catch (Exception e) {
            Log.d("omer", e.toString());
        }
    }

    /**
     * Makes the new bitmap both mPhoto and mFullResPhoto. This stops dispatchDraw's swap test and
     * keeps the loader thread asleep. Callers null mPhotoMatrix themselves, because the size may
     * change.
     */
    void replacePhoto( Bitmap newPhoto ) {
        if ( mFullResPhoto!=null )
            mFullResPhoto.recycle();
        mPhoto = newPhoto;
        mFullResPhoto = mPhoto;
        mPhotoWidth  = mPhoto.getWidth();
        mPhotoHeight = mPhoto.getHeight();
    }

    void onCrop() {
        if ( mScannedPhotoView.getParent()!=null || mBusy || mAnimEndTime!=0 ) return;
        if ( !loadShotIfNeeded( new Runnable() {
            @Override
            public void run() {
                onCrop();
            }
        } ) ) return;

        try {
            final String shotPath = mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath();
            int innerPhotoIndex = mAllPhotos.get(mPhotoIndex).getInnerPhotoIndex();

            // Here the second and third setShot arguments are both the photo's own index within
            // the shot.
            mScannedPhotoView.setShot( shotPath, innerPhotoIndex, innerPhotoIndex, getHeight()-mToolbar.getHeight()-mWindowLayout.getNavigationHeight() );
            addView(mScannedPhotoView);
            postInvalidate();
            // hide metadata button
            mMetadataBtn.setVisibility( View.INVISIBLE );
            mScannedPhotoView.setEditDoneListener( new ScannedPhotoView.OnEditDoneListener() {
                @Override
                public void afterQuadEditDone( boolean changed, boolean needToReloadAlbum) {
                    // Only a changed crop updates the list entry and re-renders. The re-render
                    // runs synchronously on the main thread, unlike the filter and rotate paths.
                    if ( changed ) {
                        mPhotoMatrix = null;
                        AnnotatedQuad newQuad = mScannedPhotoView.getEditedQuad();
                        mAllPhotos.set(mPhotoIndex, newQuad );
                        replacePhoto( mScannedPhotoView.resaveExtractedPhoto() );
                    }
                    mMetadataBtn.setVisibility(View.VISIBLE);
                    mNeedToRemoveScannedPhotoView = true;
                    postInvalidate();
                }
            } );
        } catch (Exception e) {
            Log.d("omer", e.toString());
        }
    }

    void actualDelete() {
        try {
            final String shotPath = mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath();
            int innerPhotoIndex = mAllPhotos.get(mPhotoIndex).getInnerPhotoIndex();

            // The quad is removed from the shot's quads file first, then from the in-memory list.
            String quadsFileName = shotPath.replaceAll( ".jpg", "_quads.txt" );
            List<AnnotatedQuad> photoQuads = new ArrayList<AnnotatedQuad>();
            AnnotatedQuad.quadsFromFile( new File( quadsFileName ), photoQuads, null );
            photoQuads.remove( innerPhotoIndex );
            AnnotatedQuad.saveQuadsToFile( new File(quadsFileName), photoQuads );

            boolean isLast = mPhotoIndex == mAllPhotos.size()-1;
            mAllPhotos.remove( mPhotoIndex );

            // Later photos from the same shot move down one slot to stay aligned with the
            // rewritten file. If quads 0, 1 and 2 exist and 1 is deleted, the entry that pointed
            // at 2 now points at 1.
            for ( int i = 0; i < mAllPhotos.size(); i++ ) {
                String sp = mAllPhotos.get(i).getShotFile().getAbsolutePath();
                int ip = mAllPhotos.get(i).getInnerPhotoIndex();
                if ( sp.equalsIgnoreCase( shotPath ) && ip > innerPhotoIndex ) {
                    mAllPhotos.get(i).setInnerPhotoIndex( ip-1 );
                }
            }

            // the finishing animation moves forward again, landing on the photo that took this slot
            if ( !isLast )
                mPhotoIndex--;

            // Example: with five photos, deleting index 2 leaves four and sets the index to 1; the
            // forward animation then lands on index 2, which is the old index 3. Deleting the last
            // photo animates back to the new last one.
            mAnimStartTime = System.currentTimeMillis();
            mAnimEndTime = mAnimStartTime + mStdAnimTime;

            // A start of ±0.01 instead of 0 makes dispatchDraw treat this as a swipe rather than a
            // matrix animation.
            mAnimStartNextPhotoVal = isLast?-0.01f:0.01f;
            mAnimEndNextPhotoVal = isLast?-1.0f:1.0f;
            mNextPhotoAnimStage = 0;

            EventLogger.logEvent("DELETE_EXTRACTED");

            postInvalidate();

            // When no photos remain, the shot's whole folder is deleted and the stack returns to
            // its root controller.
            if ( mAllPhotos.size() == 0 ) {
                File folder = new File(shotPath).getParentFile();
                FileUtils.deleteFile( folder, true );
                mParentController.getControllerStack().popTo( 0 );
            }

        } catch (Exception e) {
            Log.d("omer", e.toString());
        }
    }

    void onMore() {
        if ( mScannedPhotoView.getParent()!=null || mBusy || mAnimEndTime!=0 ) return;

        // The same lock test as onSave; it only adds a lock badge to the Save item here, and
        // onSave enforces the lock.
        boolean allowSave = !((MainActivity) mParentController.getActivity()).isFeatureLocked(MainActivity.Feature.SaveExtracted);

        // The menu is described as JSON for the memo view; each button's Tag is the action string
        // handed back to the listener.
        String jsonData = "{ \"Scroll\" : [{ \"Type\" : \"Button\", \"Text\" : \"Edit photo details\", \"Icon\" : \"Menu/edit_details_menu\", \"Style\" : \"item\", \"ExtraHigh\" : \"YES\", \"Tag\" : \"DETAILS\"},{ \"Type\" : \"Seperator\", \"Padding\" : \"NO\" },{ \"Type\" : \"Button\", \"Text\" : \"Save photo\", \"Icon\" : \"Menu/save_menu\", \"Style\" : \"item\", \"ExtraHigh\" : \"YES\", \"Tag\" : \"SAVE\"" + (allowSave?"":", \"Badge\" : \"Actions/lock_menu_actions\"" ) + "},{ \"Type\" : \"Seperator\", \"Padding\" : \"NO\" },{ \"Type\" : \"Button\", \"Text\" : \"Edit original scans\", \"Icon\" : \"Menu/edit_scans_menu\", \"ExtraHigh\" : \"YES\", \"Style\" : \"item\", \"Tag\" : \"VIEW_ORIGINAL\" },{ \"Type\" : \"Seperator\", \"Padding\" : \"NO\" },{ \"Type\" : \"Button\", \"Text\" : \"Delete this photo\", \"Icon\" : \"Menu/delete_menu\", \"IconColor\" : \"TEXT_BODY\", \"ExtraHigh\" : \"YES\", \"Style\" : \"item\", \"Tag\" : \"DELETE_PHOTO\" }] }";

        NataliTaliMemo memo = new NataliTaliMemo( getContext(), jsonData, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction( String action ) {
                ((BaseActivity) getContext()).getControllerStack().pop();
                if ( action.equalsIgnoreCase("DELETE_PHOTO" ) ) {
                    // Deletion happens only after the user confirms in a popup.
                    PopupMessageController.show((BaseActivity) getContext(), "Main/delete_main",
                            "Delete this photo?", "", "Delete", "Cancel", new OnClickListener() {
                                @Override
                                public void onClick( View v) {
                                    actualDelete();
                                }
                            });
                }
                if ( action.equalsIgnoreCase("DETAILS") ) {
                    editMetadata();
                }
                if ( action.equalsIgnoreCase("VIEW_ORIGINAL" ) ) {
                    onEditOrOriginalShot();
                }
                if ( action.equalsIgnoreCase("SAVE" ) ) {
                    onSave();
                }
            }
        } );
        PopupMessageController.showFromBottom( (BaseActivity) getContext(), memo );

    }

    /**
     * The parent controller is cast to ExtractedPhotoController to get the album; the current
     * photo is saved as a one-element list.
     */
    private void onSave() {
        boolean allowSave = !((MainActivity) mParentController.getActivity()).isFeatureLocked(MainActivity.Feature.SaveExtracted);
        MainActivity a = (MainActivity) mParentController.getActivity();
        if ( allowSave )
            a.saveQuads( ((ExtractedPhotoController) mParentController).getAlbum(), Arrays.asList( mAllPhotos.get(mPhotoIndex) ) );
        else
            a.showUpgradePopup( "SAVE_EXTRACTED" );
    }

    /**
     * Builds the view tree in z-order: the container holding the toolbar, then the back button,
     * then the caption button. The photo itself is painted by dispatchDraw beneath all children.
     */
    private void init(AttributeSet attrs, int defStyle, Controller parentController) {
        super.setClickable(true);
        mParentController = parentController;
        mWindowLayout = parentController.getWindowLayout();
        mCloudUploader = (( MainActivity ) getContext()).getCloudUploader();
        mScannedPhotoView = new ScannedPhotoView( getContext(), mWindowLayout );
        mScannedPhotoView.setBackgroundColor( StyleGuide.COLOR.BACKGROUND_DARK );

        mIsZombie = false;

        mAnimEndVals = new float[9];
        mAnimStartVals = new float[9];
        mAnimMidVals = new float[9];
        mNextPhotoMatrix = new Matrix();

        mAlphaPaint = new Paint();
        mBgPaint = new Paint();

        LinearLayout containerLayout = new LinearLayout( getContext() );
        addView(containerLayout);

        // Dark-to-clear gradient from the bottom up; dispatchDraw paints it behind the toolbar and
        // caption.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {0xb0000000, Color.TRANSPARENT});
        g.setShape(GradientDrawable.RECTANGLE);
        mToolbarBg = g;

        float xdpi = getResources().getDisplayMetrics().density;

        {
            Drawable d = IconFactory.getIconDrawable("Navigation/back_navigation", Color.WHITE);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            Button b = new Button(getContext());
            b.setCompoundDrawables(d, null, null, null);
            b.setBackgroundColor(Color.TRANSPARENT);
            // Top padding and height both include the status bar height, so the icon sits just
            // below the status bar.
            b.setPadding( (int)(16 * xdpi), mWindowLayout.getStatusBarHeight() + (int)(6 * xdpi), 0, 0 );
            b.setGravity(Gravity.TOP | Gravity.LEFT );
            b.setLayoutParams(new FrameLayout.LayoutParams((int)(50 * xdpi), mWindowLayout.getStatusBarHeight() + (int)(50 * xdpi)));
            b.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick( View v) {
                            // Back first closes any open panel or editor; only when nothing
                            // consumes it is this screen popped.
                            if ( !onBack() )
                                mParentController.getControllerStack().pop();
                        }
                    }
            );
            addView( b );
            mBackBtn = b;
        }

        mToolbar = new ButtonsBar( getContext(), mWindowLayout.getNavigationHeight() );
        containerLayout.addView( mToolbar );

        mMetadataBtn = new Button( getContext() );
        mMetadataBtn.setBackgroundColor( Color.TRANSPARENT );
        mMetadataBtn.setGravity(Gravity.LEFT);

        // Anchored at the bottom, with a margin of the navigation bar plus 50 dp, so the caption
        // sits above the toolbar. The margins are set on the same params object after it is
        // attached.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        mMetadataBtn.setLayoutParams(lp);
        lp.setMargins(0, 0, 0, mWindowLayout.getNavigationHeight() + UIUtils.dpToPxi(50, getContext()));

        addView( mMetadataBtn );

        // Shared albums get only share and save; the user's own albums also get crop, rotate,
        // filters and the more menu.
        if ( mIsSharedAlbum ) {
            {
                View v = mToolbar.addButtonToToolbar("Actions/share_photo_action");
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onShare();
                    }
                });
            }
            {
                View v = mToolbar.addButtonToToolbar("Actions/save_photo_action");
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSave();
                    }
                });
            }

        } else {

            {
                View v = mToolbar.addButtonToToolbar("Actions/crop_photo_action");
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCrop();
                    }
                });
            }
            {
                View v = mToolbar.addButtonToToolbar("Actions/rotate_photo_action");
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onRotate();
                    }
                });
            }
            {
                View v = mToolbar.addButtonToToolbar("Actions/filter_photo_action");
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onFilters();
                    }
                });
            }
            {
                View v = mToolbar.addButtonToToolbar("Actions/share_photo_action");
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick( View v) {
                        onShare();
                    }
                });
            }

            {
                View v = mToolbar.addButtonToToolbar("Actions/more_album_actions");
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMore();
                    }
                });
            }
        }
        mDetector = new GestureDetector(getContext(), this);
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch( View view, MotionEvent event )
            {
                MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
                PointF point = new PointF( event.getX(), event.getY());
                // The detector sees every event first, even during animations, so taps and flings
                // are detected before the busy check.
                mDetector.onTouchEvent( event );
                // While an animation or operation is active, every touch is consumed without
                // moving the photo.
                if ( mAnimEndTime != 0 || mBusy )
                    return true;

                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:

                        // pan and pinch
                        if (event.getPointerCount() == 2 && mNumberOfTouches>=1) // pinch
                        {
                            // A pinch leaves full-image mode, so afterwards a one-finger drag pans
                            // instead of swiping until a tap refits the photo.
                            mShowingFullImage = false;
                            mNextPhotoAnimStage = 0;

                            // On the first two-finger event, coming from a pan, the anchor is
                            // reset so the pinch starts from the current finger positions.
                            if ( mNumberOfTouches == 1 ) {
                                mPinchInitialRect = null;
                            }

                            PointF p1 = new PointF( event.getX(0), event.getY(0) );
                            PointF p2 = new PointF( event.getX(1), event.getY(1) );

                            performPanPinch( p1, p2 );
                            mNumberOfTouches = 2;
                        } else if ( event.getPointerCount() == 1 && mNumberOfTouches < 2 ) {
                            PointF p1 = new PointF( event.getX(0), event.getY(0) );
                            
                            if ( mNumberOfTouches == 0 ) {
                              mPanInitialX = p1.x;
                              mPanInitialY = p1.y;
                              mPinchInitialRect = null;
                              mNextPhotoAnimStage = 0;
                            }
                            
                            // In full-image mode, a drag of more than 10 dp in either direction
                            // becomes a swipe. The stage is (startX − x) / width, so dragging left
                            // 540 px on a 1080 px view gives 0.5 toward the next photo.
                            if ( mShowingFullImage ) {
                              p1.y = mPanInitialY;

                              if ( p1.x - mPanInitialX < -10 * xdpi || mNextPhotoAnimStage != 0 ) {
                                mNextPhotoAnimStage = (mPanInitialX-p1.x)/getWidth();
                                postInvalidate();
                              }

                              if ( p1.x - mPanInitialX > 10 * xdpi || mNextPhotoAnimStage != 0 ) {
                                mNextPhotoAnimStage = (mPanInitialX-p1.x)/getWidth();
                                postInvalidate();
                              }
                            } else {
                              // A pan is a pinch whose second point stays exactly one photo size
                              // from the first; the separation never changes, so the photo only
                              // translates.
                              PointF p2 = new PointF( p1.x+mPhotoWidth, p1.y+mPhotoHeight );
                              performPanPinch( p1, p2 );
                            }
                            mNumberOfTouches = 1;
                        }
                        break;    
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_UP:
                        // Lifting any pointer ends the gesture: the anchor clears and
                        // afterPanPinch decides on a swipe, a refit or a snap. The stage is reset
                        // only after afterPanPinch has captured it.
                        mPinchInitialRect = null;
                        mNumberOfTouches = 0;
                        afterPanPinch();
                        mNextPhotoAnimStage = 0;
                    default:
                }

                return true;
            }   
        });
    }
  
    /**
     * Maps the point through the matrix in place.
     */
    protected void applyTransformToPoint( Matrix matrix, PointF point ) {
        float[] forTrans = new float[2];
        forTrans[0] = point.x;
        forTrans[1] = point.y;
        matrix.mapPoints(forTrans);
        point.x = forTrans[0]; 
        point.y = forTrans[1];
    }
    
    /**
     * The first call maps both points into bitmap space through the inverse matrix and stores a
     * rectangle with the photo's aspect ratio, centred between them. Later calls map that
     * rectangle onto one centred at the current midpoint and sized by the finger spread, so the
     * anchored bitmap point follows the fingers.
     */
    protected void performPanPinch( PointF p1, PointF p2 ) {
      Matrix imgTrans = new Matrix( );

      if ( mPinchInitialRect == null ) {
        applyTransformToPoint( mPhotoMatrixInvert, p1 );
        applyTransformToPoint( mPhotoMatrixInvert, p2 );
        
        // imgTrans is a new identity matrix, so mapping through it, or through its inverse below,
        // leaves the points as they were.
        float actualImgW = mPhotoWidth;
        float actualImgH = mPhotoHeight;
        applyTransformToPoint( imgTrans, p1 );
        applyTransformToPoint( imgTrans, p2 );
        
        PointF center = new PointF( (p1.x+p2.x)/2, (p1.y+p2.y)/2 );
        float DestW = Math.abs( p2.x-p1.x );
        float DestH = Math.abs( p2.y-p1.y );
        
        // The larger of the two spreads sets the size. Fingers at (100,100) and (300,100) on a
        // 400×300 photo under an identity matrix give a 200×150 rectangle centred at (200,100).
        if ( DestW > DestH )
          DestH = DestW*actualImgH/actualImgW;
        else
          DestW = DestH*actualImgW/actualImgH;
          
        mPinchInitialRect = new RectF( center.x-DestW/2, center.y-DestH/2, center.x+DestW/2, center.y+DestH/2 );
      } else {
        float[] srcPoints = { mPinchInitialRect.left, mPinchInitialRect.top, mPinchInitialRect.right, mPinchInitialRect.top, 
                              mPinchInitialRect.right, mPinchInitialRect.bottom, mPinchInitialRect.left, mPinchInitialRect.bottom };
                              
        float centerX = (p1.x+p2.x)/2;  
        float centerY = (p1.y+p2.y)/2;  
        float newLen1 = Math.abs( p2.x-p1.x );
        float newLen2 = Math.abs( p2.y-p1.y );
        imgTrans.invert( imgTrans );
        imgTrans.mapPoints( srcPoints );
        
        // Continuing the example, moving the second finger to (500,100) gives a 400×300 target
        // centred at (300,100), doubling the scale.
        if ( newLen1 > newLen2 )
          newLen2 = mPhotoHeight*newLen1/mPhotoWidth;
        else
          newLen1 = mPhotoWidth*newLen2/mPhotoHeight;
          
        float[] dstPoints = { centerX - newLen1/2, centerY - newLen2/2, 
                              centerX + newLen1/2, centerY - newLen2/2,
                              centerX + newLen1/2, centerY + newLen2/2,
                              centerX - newLen1/2, centerY + newLen2/2 };
          
        mPhotoMatrix.setPolyToPoly( srcPoints, 0, dstPoints, 0, 4 );      
        mPhotoMatrix.invert( mPhotoMatrixInvert );
        invalidate();
      }
    }

    /**
     * The area between the status bar and the toolbar plus navigation bar. With height 2000,
     * status 60, toolbar 200 and navigation 100, it spans y = 60 to 1700.
     */
    RectF getClientFrame() {
      RectF res = new RectF();
      res.set(0, mWindowLayout.getStatusBarHeight(), getWidth(), getHeight() - mToolbar.getHeight() - mWindowLayout.getNavigationHeight());
      return res;
    }
    
    boolean mShowingFullImage;
    
    /**
     * True only when the transformed photo's bounding box is smaller than the client frame in both
     * width and height. A null matrix is replaced by identity first.
     */
    boolean needToZoomOut()
    {
      RectF myBounds = getClientFrame();
      float[] points = {  0, 0, mPhotoWidth, 0, mPhotoWidth, mPhotoHeight, 0, mPhotoHeight };
      
      if ( mPhotoMatrix == null )
        mPhotoMatrix = new Matrix();
        
      mPhotoMatrix.mapPoints( points );

      RectF photosBounds = new RectF( Math.min( Math.min( points[0], points[2] ), Math.min( points[4], points[6] ) ),
                                      Math.min( Math.min( points[1], points[3] ), Math.min( points[5], points[7] ) ),
                                      Math.max( Math.max( points[0], points[2] ), Math.max( points[4], points[6] ) ),
                                      Math.max( Math.max( points[1], points[3] ), Math.max( points[5], points[7] ) ) );

      if ( photosBounds.width() < myBounds.width() && photosBounds.height() < myBounds.height() )
        return true;

      return false;                        
    }
                                    
    /**
     * When the photo is wider than the frame, this pulls in any edge that leaves a gap. When it is
     * narrower, it pulls the photo back only if it lies wholly past the frame's centre line. The
     * correction is animated; returns without animating if no shift is needed.
     */
    void snapToBounds()
    {
      RectF myBounds = getClientFrame();
      float[] points = {  0, 0, mPhotoWidth, 0, mPhotoWidth, mPhotoHeight, 0, mPhotoHeight };
      mPhotoMatrix.mapPoints( points );

      RectF photosBounds = new RectF( Math.min( Math.min( points[0], points[2] ), Math.min( points[4], points[6] ) ),
                                      Math.min( Math.min( points[1], points[3] ), Math.min( points[5], points[7] ) ),
                                      Math.max( Math.max( points[0], points[2] ), Math.max( points[4], points[6] ) ),
                                      Math.max( Math.max( points[1], points[3] ), Math.max( points[5], points[7] ) ) );

      int finalSnapX = 0;
      int finalSnapY = 0;
      
      // The right-edge check runs second, so it wins if both edges are off. Vertically the top is
      // compared with the view top (0), but the bottom with the frame bottom.
      if ( photosBounds.width() > myBounds.width() ) {
        if ( photosBounds.left > 0 )
          finalSnapX = (int) -photosBounds.left;
          
        if ( photosBounds.right < myBounds.right )
          finalSnapX = (int) (myBounds.right - photosBounds.right);
      } else  {
        // A narrow photo may rest off centre as long as it still crosses the centre line. With
        // centreX 540 and left edge 700, it shifts by −160 so its left edge lands on the centre.
        if ( photosBounds.left > myBounds.centerX() )
          finalSnapX = (int) (myBounds.centerX() - photosBounds.left);
          
        if ( photosBounds.right < myBounds.centerX() )
          finalSnapX = (int) (myBounds.centerX() - photosBounds.right);
      }
          
      if ( photosBounds.height() > myBounds.height() ) {
        if ( photosBounds.top > 0 )
          finalSnapY = (int) -photosBounds.top;
          
        if ( photosBounds.bottom < myBounds.bottom )
          finalSnapY = (int) (myBounds.bottom - photosBounds.bottom);
      } else {
        if ( photosBounds.top > myBounds.centerY() )
          finalSnapY = (int) (myBounds.centerY() - photosBounds.top);
          
        if ( photosBounds.bottom < myBounds.centerY() )
          finalSnapY = (int) (myBounds.centerY() - photosBounds.bottom);
      }

      // Shifts are truncated to whole pixels, so an offset under one pixel also counts as none.
      if ( finalSnapX == 0 && finalSnapY == 0 )
        return;
        
      Matrix destTrans = new Matrix();
      float[] dstPoints = {  0, 0, mPhotoWidth, 0, mPhotoWidth, mPhotoHeight, 0, mPhotoHeight };
      for ( int i = 0; i < 4; i++ ) {
        points[i*2] += finalSnapX;
        points[i*2+1] += finalSnapY;
      }
          
      // The end matrix maps the bitmap corners to the currently displayed corners plus the shift;
      // dispatchDraw interpolates between the current matrix and it.
      destTrans.setPolyToPoly( dstPoints, 0, points, 0, 4 );
      
      mPhotoMatrix.getValues( mAnimStartVals );
      destTrans.getValues( mAnimEndVals );

      mAnimStartTime = System.currentTimeMillis();
      mAnimEndTime = mAnimStartTime + mStdAnimTime;
      postInvalidate();
    }
    
    float distance2D( float x1, float y1, float x2, float y2 ) {
      return (float)Math.sqrt( (x2-x1)*(x2-x1) + (y2-y1)*(y2-y1) );
    }
    
    /**
     * Does nothing while an animation runs. Otherwise it fits the photo into the client frame at
     * the largest uniform scale. A 2000×1500 photo in a 1080×1640 frame scales by min(0.54, 1.09)
     * = 0.54 to 1080×810, centred.
     */
    void zoomToImage( int animTime, int rotate ) {
        if ( mAnimEndTime > 0 )
          return;
        mShowingFullImage = true;
      
        Matrix imgTrans = new Matrix( );
        imgTrans.invert( imgTrans );

        RectF clientFrame = getClientFrame();

        float pnts[] = { 0, 0, mPhotoWidth, 0, mPhotoWidth, mPhotoHeight, 0, mPhotoHeight };
        // For -90, the corner order is rotated so the right edge maps to the top, and the width
        // and height below swap.
        if ( rotate == -90 ) {
            pnts = new float[]{ mPhotoWidth, 0, mPhotoWidth, mPhotoHeight, 0, mPhotoHeight, 0, 0 };
        }

        imgTrans.mapPoints( pnts );

        float DestW = Math.max( distance2D( pnts[0], pnts[1], pnts[2], pnts[3] ), distance2D( pnts[4], pnts[5], pnts[6], pnts[7] ) );
        float DestH = Math.max( distance2D( pnts[2], pnts[3], pnts[4], pnts[5] ), distance2D( pnts[0], pnts[1], pnts[6], pnts[7] ) );
        
        float resize = Math.min( clientFrame.width()/DestW, clientFrame.height()/DestH );
        
        float[] dst = { clientFrame.centerX() - resize*DestW/2, clientFrame.centerY() - resize*DestH/2,
                        clientFrame.centerX() + resize*DestW/2, clientFrame.centerY() - resize*DestH/2,
                        clientFrame.centerX() + resize*DestW/2, clientFrame.centerY() + resize*DestH/2,
                        clientFrame.centerX() - resize*DestW/2, clientFrame.centerY() + resize*DestH/2 };

        Matrix destTrans = new Matrix( );
        destTrans.setPolyToPoly( pnts, 0, dst, 0, 4 );
        
        if ( mPhotoMatrixInvert == null )
          mPhotoMatrixInvert = new Matrix();
          
        // A zero time applies the fit at once; otherwise the current and target matrix values are
        // captured for dispatchDraw to interpolate.
        if ( animTime == 0 ) {
          mPhotoMatrix = destTrans;
          mPhotoMatrix.invert( mPhotoMatrixInvert );
        } else {
          if ( mPhotoMatrix == null )
            mPhotoMatrix = new Matrix();
          
          mPhotoMatrix.getValues( mAnimStartVals );
          destTrans.getValues( mAnimEndVals );
          mAnimStartTime = System.currentTimeMillis();
          mAnimEndTime = mAnimStartTime + animTime;
        }
        
        postInvalidate();
    }

    protected void afterPanPinch()
    {
      // A swipe past 30% of the width completes toward that neighbour; anything less springs back.
      // A stage of 0.45 animates to 1 and the next photo.
      if ( mNextPhotoAnimStage != 0 ) {
        mAnimStartTime = System.currentTimeMillis();
        mAnimEndTime = mAnimStartTime + mStdAnimTime;

        mAnimStartNextPhotoVal = mNextPhotoAnimStage;
        if ( mNextPhotoAnimStage > 0.3f )
          mAnimEndNextPhotoVal = 1.0f;
        else if ( mNextPhotoAnimStage < -0.3f )
          mAnimEndNextPhotoVal = -1.0f;
        else
          mAnimEndNextPhotoVal = 0.0f;
        postInvalidate();
      }
      // If a swipe animation has just started, zoomToImage here returns without effect.
      if ( needToZoomOut() )
      
        zoomToImage(mStdAnimTime, 0);
      else
        snapToBounds();
    }
    
    /**
     * Marking the view stops the loader loop and makes any bitmap it delivers afterwards be
     * recycled.
     */
    public void recycleAll() {
        mIsZombie = true;
    }

    /**
     * Starts at most one loader per view. It sleeps while a full-resolution bitmap is present and
     * wakes when loadPhoto nulls it. If the file is missing locally it requests a download and
     * retries every 100 ms; otherwise it decodes off the main thread and hands the result over.
     */
    void createReloadingThread() {
        if ( mLoadFullResThread == null ) {
            // Created on the calling thread, the main thread through loadPhoto, so results are
            // applied there.
            final Handler mainThreadHandler = new Handler();

            mLoadFullResThread = new Thread( new Runnable() {
                @Override
                public void run() {
                    while ( !mIsZombie ) {
                        try {
                            while ( mFullResPhoto != null && !mIsZombie )
                                Thread.sleep( 100 );
                        } catch (InterruptedException e2) {
                        }
                        if ( mIsZombie ) break;
                        String fileName = mAllPhotos.get(mPhotoIndex).getExtractedFile();
                        if ( !new File(fileName).exists() ) {
                            mCloudUploader.downloadFile( fileName, null, false, null );
                            try {
                                Thread.sleep( 100 );
                            } catch (Exception e) { }
                            continue;
                        }
                        Log.d( "omer", "before decode" );
                        // The index is captured before decoding. If the user has swiped on by the
                        // time the result arrives, the bitmap is recycled instead of shown.
                        final int loadedIndex = mPhotoIndex;
                        final Bitmap fullResPhoto = Algo.loadBitmap( new File( fileName ) );
                        mDone = false;
                        Log.d( "omer", "after decode" );
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if ( !mIsZombie && mPhotoIndex == loadedIndex ) {
                                    Log.d( "omer", "before recycle" );
                                    if ( mFullResPhoto != null )
                                        mFullResPhoto.recycle();
                                    mFullResPhoto = fullResPhoto;
                                    postInvalidate();
                                } else {
                                    fullResPhoto.recycle();
                                }
                                mDone = true;
                            }
                        });
                        // Waits until the main thread has applied or discarded the bitmap, so the
                        // next check of mFullResPhoto sees the outcome and the same photo is not
                        // decoded twice.
                        try {
                            while ( !mDone )
                                Thread.sleep( 100 );
                        } catch (InterruptedException e) {
                        }
                    }
                    Log.d( "omer", "loader thread finished" );
                }
            } );
            mLoadFullResThread.setName("FullResThread");
            mLoadFullResThread.start();
        }
    }

    /**
     * Called 50 ms after refreshMetadata, once the button has a layout. If the caption needs more
     * lines than allowed (2 when collapsed), the edit icon is replaced with an ellipsis and a
     * read-more icon, and a tap expands the caption instead of editing it.
     */
    void refreshReadMoreIcon() {
        boolean needReadMore = false;
        Layout layout = mMetadataBtn.getLayout();
        if ( layout != null ) {
            int lines = layout.getLineCount();
            if ( lines > mMetadataBtn.getMaxLines() )
                needReadMore = true;
        }
        if ( needReadMore ) {
            NSDictionary metadata = mAllPhotos.get(mPhotoIndex).getMetadata();
            String s = Formatter.formatMetadataForPhoto(metadata);
            Spannable st = StyleGuide.formatString(getContext(), s, Color.WHITE);

            mMetadataBtn.setEllipsize( TextUtils.TruncateAt.END );
            mMetadataBtn.setText( st );

            float xdpi = getResources().getDisplayMetrics().density;
            Drawable d = IconFactory.getIconDrawable( "Actions/read_more2_actions", Color.WHITE );
            d.setBounds( 0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight() );
            mMetadataBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
            mMetadataBtn.setCompoundDrawablePadding( (int) (10 * xdpi) );
            mMetadataBtn.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Expanding allows up to 200 lines and restores the edit action for the next
                    // tap.
                    refreshMetadata(true);
                }
            });
        }
    }

    void editMetadata() {
        // Captions are editable only in the user's own albums.
        if ( !mIsSharedAlbum ) {
            BaseActivity parent = (BaseActivity) getContext();

            final NSDictionary metadata = mAllPhotos.get(mPhotoIndex).getMetadata();

            // The metadata dictionary given to setModel is the object written back to the quads
            // file after the details screen pops; nothing else is read from the controller.
            PhotoDetailsController c = new PhotoDetailsController(parent);
            c.setModel( metadata, false );
            c.setPhoto( mPhoto );

            parent.getControllerStack().push( c, parent.getControllerStack().fadeSlideBottomTransition() );

            c.addLifecycleListener( new Controller.SimpleLifecycleListener() {
                @Override
                public void onAfterPop( @NonNull Controller controller) {

                    // On return, the quads file is re-read, the dictionary is stored on this
                    // photo's quad, the list entry is replaced and the file saved, and the caption
                    // is redrawn expanded.
                    final String shotPath = mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath();
                    int innerPhotoIndex = mAllPhotos.get(mPhotoIndex).getInnerPhotoIndex();
                    try {
                        String quadsFileName = shotPath.replaceAll( ".jpg", "_quads.txt" );
                        List<AnnotatedQuad> photoQuads = new ArrayList<AnnotatedQuad>();
                        AnnotatedQuad.quadsFromFile( new File( quadsFileName ), photoQuads, null );
                        NSDictionary newMetadata = metadata;

                        AnnotatedQuad q = photoQuads.get( innerPhotoIndex );
                        q.setMetadata( newMetadata );
                        mAllPhotos.set(mPhotoIndex, photoQuads.get( innerPhotoIndex ) );

                        AnnotatedQuad.saveQuadsToFile( new File(quadsFileName), photoQuads );
                        refreshMetadata(true);
                    } catch ( Exception e ) {
                        Log.d("omer", e.toString());
                    }

                }
            } );

        }
    }

    /**
     * Rebuilds the caption button: collapsed to 2 lines or expanded to 200. Any exception leaves
     * an empty caption.
     */
    void refreshMetadata( boolean fullText ) {
        try {
            NSDictionary metadata = mAllPhotos.get(mPhotoIndex).getMetadata();
            mMetadataBtn.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            mMetadataBtn.setTextColor( Color.WHITE );
            mMetadataBtn.setAllCaps( false );
            mMetadataBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            mMetadataBtn.setSingleLine( false );
            mMetadataBtn.setMaxLines(fullText?200:2);
            mMetadataBtn.setEllipsize(null);

            String s = Formatter.formatMetadataForPhoto(metadata);
            int txtColor = Color.WHITE;
            // With no caption, the user's own albums show a localised prompt in the secondary text
            // colour; shared albums hide the button.
            if ( s == null && !mIsSharedAlbum ) {
                s = StringsLocalizer.Localize("Give your photo a title");
                txtColor = StyleGuide.COLOR.TEXT_SECONDARY;
            }
            Spannable st = StyleGuide.formatString(getContext(), s, txtColor);
            if ( mIsSharedAlbum ) {
                mMetadataBtn.setVisibility( s==null?View.GONE:View.VISIBLE );
                mMetadataBtn.setText( st );
            } else {
                Drawable d = IconFactory.getIconDrawable( "Actions/edit_album_action", Color.WHITE );
                d.setBounds( 0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight() );
                // The inline edit icon replaces the "a" at index 2 of "  a"; the two spaces before
                // it separate it from the caption text.
                SpannableString ss = new SpannableString("  a");
                ss.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), 2, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                mMetadataBtn.setText( TextUtils.concat(st, ss) );
            }
            // The 50 ms delay gives the button time to lay out the new text before its line count
            // is checked.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshReadMoreIcon();
                }
            }, 50);

            mMetadataBtn.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View v) {
                    editMetadata();
                }
            });



        } catch ( Exception e ) {
            mMetadataBtn.setText(StyleGuide.formatString(getContext(), "", Color.WHITE));
        }
    }

    /**
     * Decodes the current thumbnail on the calling thread and refreshes the caption collapsed. It
     * resets the full-resolution slot for the loader and reloads both neighbour thumbnails.
     */
    void loadPhoto() {
        String fileName = mAllPhotos.get(mPhotoIndex).getExtractedThumbFile();

        mPhoto = Algo.loadBitmap( fileName );
        refreshMetadata( false );

        // An unreadable thumbnail leaves a tiny placeholder so drawing never sees null, then
        // closes the screen once it is on the stack (the first photo loads before the push).
        if ( mPhoto == null ) {
            mPhoto = Bitmap.createBitmap( 10, 10, Bitmap.Config.ARGB_8888 );
            post( new Runnable() {
                @Override
                public void run() {
                    mParentController.getControllerStack().pop();
                }
            } );
        } else {
            // Nulling this wakes the loader thread for the new index; createReloadingThread starts
            // it only the first time.
            mFullResPhoto = null;
            createReloadingThread();
            mPhotoWidth  = mPhoto.getWidth();
            mPhotoHeight = mPhoto.getHeight();

            // The old neighbours are recycled before reloading, because the new index may have
            // different neighbours or none.
            if ( mPrevPhoto != null ) {
                mPrevPhoto.recycle();
                mPrevPhoto = null;
            }

            if ( mNextPhoto != null ) {
                mNextPhoto.recycle();
                mNextPhoto = null;
            }

            if ( mPhotoIndex > 0 ) {
                fileName = mAllPhotos.get(mPhotoIndex-1).getExtractedThumbFile();
                mPrevPhoto = Algo.loadBitmap( fileName );
            }

            if ( mPhotoIndex < mAllPhotos.size()-1 ) {
                fileName = mAllPhotos.get(mPhotoIndex+1).getExtractedThumbFile();
                mNextPhoto = Algo.loadBitmap( fileName );
            }
        }

    }

    public void recropAllPhotos() {
        if ( mScannedPhotoView != null )
            mScannedPhotoView.recropAllPhotos();
    }

    /**
     * True only after the original-shot editor asked for a reload; the parent can check it when
     * this screen is popped.
     */
    public boolean needToReloadAlbum() {
        return mNeedToReloadAlbum;
    }

    public void setBlowAnimListener( Runnable afterAnimListener ) {
        mAfterAnimListener = afterAnimListener;
    }

    /**
     * Collections.synchronizedList returns a view backed by the caller's list, so deletions and
     * replacements made here also appear in that list. A null blowFrom makes the first draw fit
     * the photo immediately.
     */
    public void setPhotos( final List<AnnotatedQuad> allPhotos, int photoIndex, RectF blowFrom ) {
        mAllPhotos = allPhotos != null ? Collections.synchronizedList(allPhotos) : allPhotos;
        mPhotoIndex = photoIndex;
        mBlowFrom = blowFrom;

        float xdpi = getResources().getDisplayMetrics().density;

        // The toolbar starts 60 dp lower and transparent, then rises and fades in along with the
        // back button.
        mToolbar.setTranslationY( ( (int) (60.0 * xdpi)) );
        mToolbar.setAlpha(0);
        mToolbar.animate()
                .translationY(0)
                .alpha(1).setDuration(mStdAnimTime).start();

        mBackBtn.setAlpha(0);
        mBackBtn.animate().alpha(1).setDuration(mStdAnimTime).start();

        loadPhoto();
        invalidate();
    }

    /**
     * Builds a matrix that covers the rectangle with the photo, matching width for portrait and
     * height for landscape. For a 200×200 rectangle and a 300×400 photo, the result is 200×266.7,
     * overflowing 33.3 px top and bottom. It is the start of the grow-in and the end of the
     * shrink.
     */
    private Matrix findMatrixForRect(RectF rect) {
        float rectW, rectH;
        float w = rect.width();
        float h = rect.height();
        if ( mPhotoHeight > mPhotoWidth ) {
            rectW = w; rectH = w * ( (float) mPhotoHeight / (float) mPhotoWidth );
        } else {
            rectH = h; rectW = h * ( (float) mPhotoWidth / (float) mPhotoHeight );
        }

        RectF clientFrame = new RectF( rect.centerX() - rectW/2, rect.centerY() - rectH/2,
                rect.centerX() + rectW/2, rect.centerY() + rectH/2 );

        float pnts[] = { 0, 0, mPhotoWidth, 0, mPhotoWidth, mPhotoHeight, 0, mPhotoHeight };
        float DestW = Math.max( distance2D( pnts[0], pnts[1], pnts[2], pnts[3] ), distance2D( pnts[4], pnts[5], pnts[6], pnts[7] ) );
        float DestH = Math.max( distance2D( pnts[2], pnts[3], pnts[4], pnts[5] ), distance2D( pnts[0], pnts[1], pnts[6], pnts[7] ) );
        float resize = Math.min( clientFrame.width()/DestW, clientFrame.height()/DestH );

        float[] dst = { clientFrame.centerX() - resize*DestW/2, clientFrame.centerY() - resize*DestH/2,
                clientFrame.centerX() + resize*DestW/2, clientFrame.centerY() - resize*DestH/2,
                clientFrame.centerX() + resize*DestW/2, clientFrame.centerY() + resize*DestH/2,
                clientFrame.centerX() - resize*DestW/2, clientFrame.centerY() + resize*DestH/2 };

        Matrix destTrans = new Matrix( );
        destTrans.setPolyToPoly( pnts, 0, dst, 0, 4 );

        return destTrans;
    }

    /**
     * Before the first draw there is no matrix; the call asks for a frame and retries through the
     * message queue until dispatchDraw has built one.
     */
    public void performShrinkAnim( RectF to ) {

        if ( mPhotoMatrix == null ) {
            postInvalidate();
            final RectF toRect = to;
            post( new Runnable() {
                @Override
                public void run() {
                    performShrinkAnim( toRect );
                }
            } );
        } else {
            // Marks the view finished, so the loader stops, then fades out the controls and
            // animates the matrix onto the target rectangle while the backdrop fades.
            mIsZombie = true;

            mToolbar.animate()
                    .translationY( mToolbar.getHeight() - mWindowLayout.getNavigationHeight() )
                    .alpha(0)
                    .setDuration( mStdAnimTime ).start();

            mBackBtn.animate().alpha(0)
                    .setDuration( mStdAnimTime ).start();

            mMetadataBtn.animate().alpha(0)
                    .setDuration( mStdAnimTime ).start();

            mPhotoMatrix.getValues( mAnimStartVals );
            findMatrixForRect(to).getValues( mAnimEndVals );
            mAnimStartTime = System.currentTimeMillis();
            mAnimEndTime = mAnimStartTime + mStdAnimTime;
            mDoingShrinkAnim = true;
            postInvalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if ( mPhoto == null || mPhoto.isRecycled() )
            return;

        // While an editor is attached, only child views are drawn. A pending removal is carried
        // out here, on the main thread, before normal drawing resumes.
        if ( mScannedPhotoView.getParent() != null ) {
            if ( !mNeedToRemoveScannedPhotoView ) {
                super.dispatchDraw( canvas );
                return;
            } else {
                removeView( mScannedPhotoView );
                mNeedToRemoveScannedPhotoView = false;
                super.dispatchDraw( canvas );
            }
        }

        // With a blowFrom rectangle, the first frame starts from a matrix covering that rectangle
        // and animates to the fitted view, with the backdrop fading in; otherwise the photo is
        // fitted at once.
        if ( mPhotoMatrix == null ) {
            if ( mBlowFrom != null ) {
                mPhotoMatrixInvert = new Matrix();
                mPhotoMatrix = findMatrixForRect(mBlowFrom);
                mPhotoMatrix.invert( mPhotoMatrixInvert );
                mBlowFrom = null;
                mDoingBlowAnim = true;
                mDoingShrinkAnim = false;
                mShowingFullImage = true;
                zoomToImage(mStdAnimTime, 0);
            } else {
                zoomToImage(0, 0);
            }
        }
        // A loaded full-resolution bitmap is swapped in only when idle. If the user is zoomed, the
        // photo first animates back to the fit and the swap happens on a later frame. The matrix
        // is rebuilt at once, because it maps pixels of a differently sized bitmap.
        if ( mAnimEndTime == 0 && mFullResPhoto != mPhoto && mFullResPhoto != null ) {
            if ( !mShowingFullImage )
                zoomToImage(mStdAnimTime, 0);
            else {
                mPhoto = mFullResPhoto;
                mPhotoWidth = mPhoto.getWidth();
                mPhotoHeight = mPhoto.getHeight();
                zoomToImage(0, 0);
            }
        }

        long curTime = System.currentTimeMillis();

        if ( mAnimEndTime > 0 ) {
            // Progress is elapsed time over duration, capped at 1; 120 ms into a 200 ms animation
            // gives 0.6.
            float animVal = (float)( curTime - mAnimStartTime )/(float)( mAnimEndTime - mAnimStartTime );
            if ( animVal > 1 )
                animVal = 1;

            // A non-zero swipe start moves only the stage; otherwise every matrix value is
            // interpolated linearly and the inverse recomputed.
            if ( mAnimStartNextPhotoVal != 0 )
                mNextPhotoAnimStage = mAnimStartNextPhotoVal + (mAnimEndNextPhotoVal-mAnimStartNextPhotoVal)*animVal;
            else {
                for ( int n = 0; n < 9; n++ )
                    mAnimMidVals[n] = mAnimStartVals[n] + (mAnimEndVals[n]-mAnimStartVals[n])*animVal;

                if ( mPhotoMatrix == null )
                    mPhotoMatrix = new Matrix();

                if ( mPhotoMatrixInvert == null )
                    mPhotoMatrixInvert = new Matrix();

                mPhotoMatrix.setValues( mAnimMidVals );
                mPhotoMatrix.invert( mPhotoMatrixInvert );
            }

            // On completion, all animation state is reset and any one-shot listener runs. The
            // backdrop becomes opaque unless shrinking, and a swipe that reached ±1 moves the
            // index and loads the new photo.
            if ( animVal == 1 ) {
                boolean goNext = mAnimEndNextPhotoVal == 1.0f;
                boolean goPrev = mAnimEndNextPhotoVal == -1.0f;

                mAnimEndTime = 0;
                mNextPhotoAnimStage = 0;
                mAnimStartNextPhotoVal = 0;
                mAnimEndNextPhotoVal = 0;

                if ( mAfterAnimListener != null ) {
                    mAfterAnimListener.run();
                    mAfterAnimListener = null;
                }

                mDoingBlowAnim = false;
                if (!mDoingShrinkAnim)
                mBgPaint.setARGB( 255, 0, 0, 0 );

                // The bounds checks keep the index in range at either end of the list, so a swipe
                // past the last or first photo leaves the index unchanged.
                if ( goNext && mPhotoIndex < mAllPhotos.size()-1 ) {
                    mPhotoIndex++;
                    loadPhoto();
                    zoomToImage(0, 0);
                }

                if ( goPrev && mPhotoIndex > 0 ) {
                    mPhotoIndex--;
                    loadPhoto();
                    zoomToImage(0, 0);
                }
            } else {
                // Unfinished animations fade the backdrop with progress, and postInvalidate drives
                // the next frame.
                if (mDoingBlowAnim)
                mBgPaint.setARGB( (int) (255*animVal), 0, 0, 0 );

                if (mDoingShrinkAnim)
                mBgPaint.setARGB( (int) (255*(1-animVal)), 0, 0, 0 );

                postInvalidate();
            }
        }

        canvas.drawRect( 0, 0, getWidth(), getHeight(), mBgPaint );

        canvas.save();
        canvas.concat( mPhotoMatrix );

        // During a swipe the current photo shrinks about its centre by up to 20% and fades. At
        // |stage| 0.5 it is drawn at 0.9 scale with alpha 127.
        if ( mNextPhotoAnimStage != 0 ) {
            float abs = Math.abs( mNextPhotoAnimStage );

            // When there is no neighbour in the direction of a completing swipe, the effect is
            // mirrored, so the photo returns to full size and opacity as the stage reaches ±1.
            if ( mNextPhotoAnimStage < 0 && mAnimEndNextPhotoVal != 0 && mPrevPhoto == null )
                abs = 1 - abs;

            if ( mNextPhotoAnimStage > 0 && mAnimEndNextPhotoVal != 0 && mNextPhoto == null )
                abs = 1 - abs;

            float resize = 1 - 0.2f*abs;

            canvas.translate( mPhotoWidth/2, mPhotoHeight/2 );
            canvas.scale( resize, resize );
            canvas.translate( -mPhotoWidth/2, -mPhotoHeight/2 );

            mAlphaPaint.setAlpha( (int) (255-255*abs) );
            canvas.drawBitmap( mPhoto, 0, 0, mAlphaPaint );
        } else {
            canvas.drawBitmap(mPhoto, 0, 0, null);
        }
        // Keeps frames coming while a full-resolution bitmap waits, so the swap check above runs
        // again.
        if ( mAnimEndTime == 0 && mFullResPhoto != null && mFullResPhoto != mPhoto )
            postInvalidate();

        canvas.restore();

        // The neighbour is fitted into the client frame like zoomToImage. Its left edge slides
        // from the frame's right edge (next) or from one fitted width off the left side
        // (previous).
        if ( mNextPhotoAnimStage != 0 ) {
            Bitmap p = mNextPhotoAnimStage>0?mNextPhoto:mPrevPhoto;
            if ( p != null ) {
                float[] pnts2 = {0, 0, p.getWidth(), 0, p.getWidth(), p.getHeight(), 0, p.getHeight()};
                RectF clientFrame2 = getClientFrame();

                float DestW2 = Math.max(distance2D(pnts2[0], pnts2[1], pnts2[2], pnts2[3]), distance2D(pnts2[4], pnts2[5], pnts2[6], pnts2[7]));
                float DestH2 = Math.max(distance2D(pnts2[2], pnts2[3], pnts2[4], pnts2[5]), distance2D(pnts2[0], pnts2[1], pnts2[6], pnts2[7]));


                float resize2 = Math.min(clientFrame2.width() / DestW2, clientFrame2.height() / DestH2);
                float x = clientFrame2.centerX() - resize2 * DestW2 / 2;
                float imgWidthW = clientFrame2.right;
                if (mNextPhotoAnimStage < 0)
                    imgWidthW = -resize2 * DestW2 ;

                // Linear in |stage|. With a 1080 px frame and a full-width neighbour fitted at x =
                // 0, the next photo at stage 0.25 sits at 1080 + (0 − 1080) × 0.25 = 810.
                x = imgWidthW + (x - imgWidthW) * Math.abs(mNextPhotoAnimStage);
                float dst2[] = {x, clientFrame2.centerY() - resize2 * DestH2 / 2,
                        x + resize2 * DestW2, clientFrame2.centerY() - resize2 * DestH2 / 2,
                        x + resize2 * DestW2, clientFrame2.centerY() + resize2 * DestH2 / 2,
                        x, clientFrame2.centerY() + resize2 * DestH2 / 2};

                mNextPhotoMatrix.setPolyToPoly(pnts2, 0, dst2, 0, 4);

                canvas.save();
                canvas.concat( mNextPhotoMatrix );
                canvas.drawBitmap(p, 0, 0, null);
                canvas.restore();
            }
        }
        // draw the toolbar background
        mToolbarBg.setBounds(0, (int) (getHeight()*0.7f) - getPaddingBottom() - mMetadataBtn.getHeight(), getWidth(), getHeight() - getPaddingBottom());
        // The gradient spans from 70% of the height, raised by the caption's height, down to the
        // bottom padding; it is skipped during the shrink animation.
        if (!mDoingShrinkAnim)
        mToolbarBg.draw( canvas );

        // Children are drawn last, so the toolbar, buttons and any panel sit above the photo.
        super.dispatchDraw( canvas );
    }

}
