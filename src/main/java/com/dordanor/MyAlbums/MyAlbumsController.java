/*
 * Keeps mRows as a list of row types and mAlbumFiles as the albums in library order. The rows are
 * an optional sync banner, the camera row, one entry per album, then a bottom spacer. The adapter
 * turns each row type into its view type and maps album rows back to files. refresh rebuilds both
 * lists from the library and the uploader's status; it runs on every appearance and whenever the
 * AlbumLoader invalidates an album. Album data and cover thumbs load asynchronously, and each
 * callback checks that its holder still shows the same album before touching the views.
 */
package com.dordanor.MyAlbums;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.dordanor.Album.AlbumController;
import com.dordanor.BaseActivity;
import com.dordanor.Camera.CameraController;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.Album;
import com.dordanor.Content.AlbumLoader;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.MainActivity;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.LocalBitmapLoader;
import com.dordanor.Utilities.BitmapRef;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.Views.WindowLayout;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Albums tab: the sync banner while photos wait for backup, a camera row that starts a new
 * album, then every album of the library with its cover, title and details; a tap opens it.
 */
public class MyAlbumsController extends Controller {
    private static final int COLUMNS = 2;

    private final AlbumLoader mAlbumLoader = new AlbumLoader();
    private final LocalBitmapLoader mBitmapLoader = new LocalBitmapLoader(getClass().getName());
    /**
     * Row types in display order; getItemViewType returns these values, so the TYPE_ constants
     * double as RecyclerView view types.
     */
    private final List<Integer> mRows = new ArrayList<>();
    private final List<File> mAlbumFiles = new ArrayList<>();
    private int mPhotosToSync;
    private RecyclerView mRecyclerView;

    public MyAlbumsController(@NonNull BaseActivity activity) {
        super(activity);
        setToolbarVisible(true);
        setTabsVisible(true);
        mAlbumLoader.addInvalidatedListener(new AlbumLoader.OnAlbumInvalidated() {
            // Any invalidated album rebuilds the whole list, whichever file it was.
            @Override
            public void onInvalidated(@Nullable Promise<Album> invalidatedPromise, @NonNull String invalidatedFilename) {
                refresh();
            }
        });
    }

    @Nullable
    @Override
    protected View createView() {
        mRecyclerView = new RecyclerView(getActivity());
        mRecyclerView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        GridLayoutManager layout = new GridLayoutManager(getActivity(), COLUMNS);
        layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Album cells take one of the two columns, while the banner, camera and spacer
                // rows span both.
                return mRows.get(position) == ViewHolder.TYPE_ALBUM ? 1 : COLUMNS;
            }
        });
        mRecyclerView.setLayoutManager(layout);
        mRecyclerView.setAdapter(new Adapter());
        return mRecyclerView;
    }

    /**
     * Lists the library's albums again.
     */
    public void refresh() {
        mAlbumFiles.clear();
        mAlbumFiles.addAll(Arrays.asList(Library.getDefault().listAlbums()));
        JSONObject status = ((MainActivity) getActivity()).getCloudUploader().getUploadStatus();
        // A null or missing "BytesLeft" means nothing to sync; otherwise "FilesLeft" gives the
        // count, read as 0 if it is absent or not a number.
        mPhotosToSync = status.isNull("BytesLeft") ? 0 : status.optInt("FilesLeft");

        mRows.clear();
        // The banner needs both pending files and a logged-in uploader.
        if (mPhotosToSync > 0 && ((MainActivity) getActivity()).getCloudUploader().isLoggedIn()) mRows.add(ViewHolder.TYPE_SYNC_BANNER);
        mRows.add(ViewHolder.TYPE_CAMERA);
        for (int i = 0; i < mAlbumFiles.size(); i++) mRows.add(ViewHolder.TYPE_ALBUM);
        // A spacer row always ends the list, so the last albums can scroll clear of the tab bar.
        mRows.add(ViewHolder.TYPE_PAD);
        // Before createView there is no list view yet; the rows are kept and shown once the
        // adapter is set.
        if (mRecyclerView != null) mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void willAppear() {
        super.willAppear();
        // Every listed album is invalidated before the list is rebuilt; the loop walks a copy
        // because the invalidation listener calls refresh, which clears and refills mAlbumFiles.
        for (File f : new ArrayList<>(mAlbumFiles)) mAlbumLoader.invalidateAlbum(f);
        refresh();
        // Below the toolbar, whose height is known once the window has been laid out.
        getView().post(new Runnable() {
            @Override
            public void run() {
                // Pads the top by the toolbar's height so the first row starts below it.
                getView().setPadding(0, getWindowLayout().getToolbar().getHeight(), 0, 0);
            }
        });
    }

    /**
     * Starts a new album with the camera.
     */
    void onNewAlbum() {
        CameraController cc = new CameraController(getActivity());
        cc.setAlbumFile(Library.getDefault().newAlbumFile());
        getControllerStack().push(cc, ControllerStack.fadeTransition());
    }

    private class Adapter extends RecyclerView.Adapter<ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            return mRows.get(position);
        }

        @Override
        public int getItemCount() {
            return mRows.size();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            Context context = parent.getContext();
            View view;
            int pad = UIUtils.dpToPxi(8, context);
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (type == ViewHolder.TYPE_ALBUM) {
                view = new AlbumView(context);
                view.setPadding(pad, pad, pad, pad);
            } else if (type == ViewHolder.TYPE_SYNC_BANNER) {
                view = new SyncBanner(context);
            } else if (type == ViewHolder.TYPE_CAMERA) {
                DrawableView camera = DrawableView.createWithIcon(context, "Actions/scan_camera_action", StyleGuide.COLOR.PRIMARY);
                height = UIUtils.dpToPxi(72, context);
                camera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onNewAlbum();
                    }
                });
                view = camera;
            } else {
                view = new View(context);
                // The spacer is as tall as the tab bar plus the system navigation area.
                height = UIUtils.dpToPxi(WindowLayout.DP_TABS_HEIGHT, context) + getWindowLayout().getNavigationHeight();
            }
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            return new ViewHolder(view, type);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
            if (holder.getType() == ViewHolder.TYPE_SYNC_BANNER) {
                holder.getSyncBanner().setPhotosCount(mPhotosToSync);
                holder.getSyncBanner().setAnimating(true);
            }
            if (holder.getType() != ViewHolder.TYPE_ALBUM) return;

            // Album rows are offset by the first album row's position: with rows [banner, camera,
            // album, album, spacer] the first album sits at 2, so position 3 maps to
            // mAlbumFiles[1].
            final File file = mAlbumFiles.get(position - mRows.indexOf(ViewHolder.TYPE_ALBUM));
            // Recording the file before the load starts lets the callback detect that the holder
            // was rebound in the meantime.
            holder.setAlbumFile(file);
            mAlbumLoader.load(file).onSuccess(new Promise.SuccessCallback<Album>() {
                @Override
                public void onSuccess(Album album) {
                    // A late load for a holder that now shows another album is dropped.
                    if (file.equals(holder.getAlbumFile())) bind(holder, album);
                }
            });
        }

        private void bind(final ViewHolder holder, final Album album) {
            holder.setAlbum(album);
            final AlbumView view = holder.getAlbumView();
            CloudUploader cloud = ((MainActivity) getActivity()).getCloudUploader();
            view.getTitleLabel().setText(album.getTitle());
            view.getDescriptionLabel().setText(Formatter.formatMetadataForAlbum(album.metadata(), album, cloud));
            // The loader's immediate result is set first; the callback sets the loaded bitmap only
            // while this holder still shows the same album object.
            view.getDrawableView().setBitmapRef(mBitmapLoader.load(album.getCoverPhotoThumbPaths(), new LocalBitmapLoader.OnBitmapLoaded() {
                @Override
                public void onBitmapLoaded(@NonNull String path, @NonNull BitmapRef bitmapRef) {
                    if (holder.getAlbum() == album) view.getDrawableView().setBitmapRef(bitmapRef, true);
                }
            }), false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap opens a new AlbumController for the album bound at that time.
                    getControllerStack().push(new AlbumController(getActivity(), album), ControllerStack.fadeTransition());
                }
            });
        }

        @Override
        public void onViewRecycled(@NonNull ViewHolder holder) {
            holder.recycle();
        }
    }
}
