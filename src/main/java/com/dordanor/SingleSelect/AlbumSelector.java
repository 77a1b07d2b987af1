/*
 * Shows the albums of a library as a two-column grid under a toolbar and reports the tapped album,
 * or a cancel from the close button, to a Callbacks object. Each time the screen appears,
 * willAppear calls reloadAlbums, which rebuilds the file list from the library, skipping excluded
 * albums, and rebinds the grid. Binding a row loads its album asynchronously. The holder's "Path"
 * and "Album" entries are checked when each load or bitmap arrives, so a result only lands on the
 * holder still showing that album. When an album's second cover thumb is missing on disk, it is
 * downloaded through the cloud uploader and that album's row is refreshed.
 */
package com.dordanor.SingleSelect;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.Album;
import com.dordanor.Content.AlbumLoader;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.MyAlbums.AlbumView;
import com.dordanor.Utilities.BitmapRef;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.LocalBitmapLoader;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.SectionedRecyclerViewAdapter;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlbumSelector extends Controller {

    private static final float PADDING_DP = 8f;

    /**
     * Gets the outcome of the screen: the tapped album, or onCancel from the close button; the
     * back button calls performBack and does not reach onCancel.
     */
    public interface Callbacks {
        void onAlbumSelected(Album album);
        void onCancel();
    }

    private final AlbumLoader mAlbumLoader = new AlbumLoader();
    private final LocalBitmapLoader mBitmapLoader = new LocalBitmapLoader(getClass().getName());
    private final NumberFormat mNumberFormat = NumberFormat.getNumberInstance();
    private final CloudUploader mCloudUploader;

    /**
     * Files shown in the grid, in the order the library lists them; grid position i binds entry i,
     * and only reloadAlbums rebuilds it.
     */
    private final List<File> mAlbumFiles = new ArrayList<>();
    /**
     * Albums kept out of the grid, compared by their File; adding or removing one takes effect
     * only on the next reloadAlbums.
     */
    private final Set<File> mExcludedAlbums = new HashSet<>();

    /**
     * Used until setLibrary replaces it; reloadAlbums and getItemId both read the current value.
     */
    private Library mLibrary = Library.getDefault();
    private Callbacks mCallbacks;

    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;

    public AlbumSelector(@NonNull BaseActivity activity, @NonNull CloudUploader cloudUploader) {
        super(activity);
        mCloudUploader = cloudUploader;
        setStatusBarColor(Color.TRANSPARENT);

        // Cover bitmaps are sized so their short axis matches an AlbumView's width in pixels, and
        // the cache is capped at 20 * 1024 * 1024 bytes (20 MiB).
        mBitmapLoader.setShortAxisSize(UIUtils.dpToPxi(AlbumView.WIDTH_DP, BaseActivity.getCurrentActivity()));
        mBitmapLoader.setCacheSize(20 * 1024 * 1024);
    }

    @Override
    @Nullable
    protected View createView() {
        Context context = getActivity();

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setPadding(0, 0, 0, UIUtils.getNavBarHeight(getActivity()));

        {
            mRecyclerView = new RecyclerView(context);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The grid starts below the toolbar's height, because the toolbar is a sibling laid
            // over the top of the same FrameLayout.
            layoutParams.topMargin = Toolbar.heightForOrientation(Surface.ROTATION_0, true, context);
            mRecyclerView.setLayoutParams(layoutParams);
            mRecyclerView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
            mRecyclerView.setBackgroundColor(Color.WHITE);
            mRecyclerView.setAdapter(new Adapter());
            // Two columns; the padding arithmetic in onBindViewHolder assumes exactly this count.
            mRecyclerView.setLayoutManager(new GridLayoutManager(context, 2));
            frameLayout.addView(mRecyclerView);
        }

        {
            mToolbar = new Toolbar(context);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.TOP;
            mToolbar.setLayoutParams(layoutParams);
            mToolbar.setDefaultPadding();
            mToolbar.setBackgroundColor(StyleGuide.COLOR.PRIMARY);
            mToolbar.setIncludeStatusBar(true);
            mToolbar.setTitle(StringsLocalizer.Localize("SELECT AN ALBUM"), Color.WHITE);

            {
                DrawableView closeBtn = DrawableView.createCloseButton(context, Color.WHITE);
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCallbacks != null) { mCallbacks.onCancel(); }
                    }
                });

                mToolbar.setRightView(closeBtn);
            }

            {
                DrawableView backBtn = DrawableView.createBackButton(context, true);
                backBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performBack();
                    }
                });
                mToolbar.setLeftView(backBtn);
            }

            // Added after the grid so it is drawn above it.
            frameLayout.addView(mToolbar);
        }

        return frameLayout;
    }

    public Library getLibrary() {
        return mLibrary;
    }

    public void setLibrary(Library library) {
        mLibrary = library;
    }

    public Callbacks getCallbacks() {
        return mCallbacks;
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Exclusion is keyed on the album's file, so it matches any listed file that is equal to it.
     */
    public void addExcludedAlbum(Album album) {
        mExcludedAlbums.add(album.getFile());
    }

    public void removeExcludedAlbum(Album album) {
        mExcludedAlbums.remove(album.getFile());
    }

    @Override
    public void willAppear() {
        super.willAppear();
        reloadAlbums();
    }

    /**
     * Needs createView to have run first, since it notifies mRecyclerView's adapter; an empty
     * library gives an empty grid.
     */
    public void reloadAlbums() {
        Library library = getLibrary();
        File[] albums = library.listAlbums();
        mAlbumFiles.clear();
        for (File f : albums) {
            if (!mExcludedAlbums.contains(f)) {
                mAlbumFiles.add(f);
            }
        }
        // The whole list was replaced, so every row is rebound rather than only changed positions.
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Binds album files to AlbumViews, filling each one in two steps: the path is set at once, and
     * the album details are added after the asynchronous load.
     */
    private class Adapter extends RecyclerView.Adapter<SectionedRecyclerViewAdapter.ViewHolder> {

        public Adapter() {
            // Lets the grid match rows across notifyDataSetChanged by id, which requires getItemId
            // to give each file a distinct id.
            setHasStableIds(true);
        }

        @Override
        public SectionedRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final AlbumView albumView = new AlbumView(parent.getContext());
            return new SectionedRecyclerViewAdapter.ViewHolder(albumView);
        }

        @Override
        public void onBindViewHolder(final SectionedRecyclerViewAdapter.ViewHolder holder, int position) {
            final File path = mAlbumFiles.get(position);
            // Marks which file the holder shows now; async callbacks compare against it to drop
            // results meant for an earlier binding.
            holder.put("Path", path);
            // Until this album loads, the holder keeps neither the album it showed before nor its tap.
            holder.put("Album", null);
            ((View) holder.getView()).setOnClickListener(null);

            mAlbumLoader.load(path).onSuccess(new Promise.SuccessCallback<Album>() {
                @Override
                public void onSuccess(Album result) {
                    File lastPath = (File) holder.get("Path");
                    // Identity check: if the holder has been rebound to another position before
                    // the load finishes, its Path is a different File object and the stale album
                    // is ignored.
                    if (lastPath == path) {
                        holder.put("Album", result);
                        updateAlbumDetails(holder);
                    }
                }
            });

            final AlbumView albumView = (AlbumView) holder.getView();

            int pad = UIUtils.dpToPxi(PADDING_DP, albumView.getContext());
            boolean left = position % 2 == 0;
            // Example with pad = 16 px: a left cell gets 16 left and 8 right, and a right cell
            // gets 8 left and 16 right, so columns are 16 apart like the outer edges. Top is
            // always 16 and bottom is 8, except that the last two positions get 16.
            albumView.setPadding(left ? pad : pad / 2, pad, left ? pad / 2 : pad, position >= mAlbumFiles.size() - 2 ? pad : pad / 2);
        }

        /**
         * Fills the view from the holder's Album and returns at once while that is null, i.e.
         * until the load for the current path has succeeded.
         */
        private void updateAlbumDetails(SectionedRecyclerViewAdapter.ViewHolder holder) {
            final Album album = (Album) holder.get("Album");
            if (album == null) { return; }

            final AlbumView albumView = (AlbumView) holder.getView();

            final String photoCount = StringsLocalizer.localize("%s photos", mNumberFormat.format(album.getQuads().size()));
            final String dateString = Formatter.formatDate(album.metadata());
            albumView.getTitleLabel().setText(album.getTitle());
            albumView.getDescriptionLabel().setText(Formatter.formatMetadataForAlbum(album.metadata(), album, mCloudUploader));

            album.getCoverPhoto();

            // The tap is attached only here, so a row whose album is still loading does not
            // respond, since binding cleared its listener.
            albumView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCallbacks != null) { mCallbacks.onAlbumSelected(album); }
                }
            });

            {
                // The view first shows whatever the loader returns right away; the callback swaps
                // in the loaded bitmap only if the holder still holds this same Album object.
                albumView.getDrawableView().setBitmapRef(
                        mBitmapLoader.load(album.getCoverPhotoThumbPaths(), new LocalBitmapLoader.OnBitmapLoaded() {
                            @Override
                            public void onBitmapLoaded(@NonNull String path, @NonNull BitmapRef bitmapRef) {
                                if (holder.get("Album") == album) {
                                    albumView.getDrawableView().setBitmapRef(bitmapRef, true);
                                }
                            }
                        }), true
                );
            }

            {
                // A null file means the album has no second thumb, so nothing is fetched; an
                // existing file is not fetched again.
                File thumb2File = album.getCoverThumb2File();
                if (thumb2File != null && !thumb2File.exists()) {
                    mCloudUploader.downloadFile(thumb2File.getAbsolutePath(), null, false, new CloudUploader.FileDownloadCallback() {
                        @Override
                        public void afterDownload(String localFilename, boolean success) {
                            File path = album.getFile();
                            if (success && path != null) {
                                // The row of the album whose thumb was fetched is refreshed at
                                // wherever that album now sits in the list, even if this holder now
                                // shows another one, and nothing is refreshed if the album has since
                                // been excluded or removed.
                                int idx = mAlbumFiles.indexOf(path);
                                if (idx != -1) {
                                    notifyItemChanged(idx);
                                }
                            }
                        }
                    });
                }
            }

            // Text and cover changed after binding, so layout is requested again.
            albumView.requestLayout();
        }

        @Override
        public int getItemCount() {
            return mAlbumFiles != null ? mAlbumFiles.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the library, so they follow the album rather than its position in the
            // list.
            return getLibrary().getAlbumNumericId(mAlbumFiles.get(position));
        }

        @Override
        public void onViewRecycled(SectionedRecyclerViewAdapter.ViewHolder holder) {
            AlbumView albumView = (AlbumView) holder.getView();
            // Runs as the holder returns to the pool, before it is bound to another album.
            albumView.recycle();
        }
    }
}
