package com.dordanor.Album;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.dordanor.BaseActivity;
import com.dordanor.Camera.CameraController;
import com.dordanor.Content.Album;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.MainActivity;
import com.dordanor.Utilities.Formatter;

/**
 * One album's screen: its photos in a grid under a header that collapses as the grid scrolls, with
 * a camera tile that adds shots (hidden for a shared album). It shows the album as it is on disk
 * whenever it reappears.
 */
public class AlbumController extends Controller {

    private Album mAlbum;
    private GridViewAdapter mAdapter;

    public AlbumController(@NonNull BaseActivity activity, @NonNull Album album) {
        super(activity);
        mAlbum = album;
        setStatusBarColor(0);
        setLightStatusBar(true);
    }

    public Album getAlbum() {
        return mAlbum;
    }

    public AlbumView getAlbumView() {
        return (AlbumView) getView();
    }

    @Nullable
    @Override
    protected View createView() {
        AlbumView v = new AlbumView(getActivity());
        mAdapter = new GridViewAdapter(getActivity());
        mAdapter.setAlbumController(this);
        show(v);
        v.getGridView().setAdapter(mAdapter);
        return v;
    }

    private void show(AlbumView v) {
        mAdapter.setPhotos(mAlbum.getQuads());
        mAdapter.setAlbumPath(mAlbum.getFile().getAbsolutePath());
        mAdapter.setCameraTileHidden(mAlbum.isSharedAlbum());
        v.getHeaderView().setTitle(mAlbum.getTitle());
        v.getHeaderView().setDescription(Formatter.formatMetadataForAlbum(mAlbum.metadata(), mAlbum, ((MainActivity) getActivity()).getCloudUploader()));
    }

    /**
     * Reads the album again from its folder and shows it.
     */
    public void reloadAlbum() {
        mAlbum = Album.parseDirectory(mAlbum.getFile());
        AlbumView v = getAlbumView();
        show(v);
        v.getGridView().reload();
        v.requestLayout();
    }

    @Override
    public void willAppear() {
        super.willAppear();
        if (isReappearing()) reloadAlbum();
    }

    @Override
    public void didAppear() {
        super.didAppear();
        // The album view sizes the grid's rows while it lays itself out, where their request for
        // another pass goes unheard; one more pass lays them out.
        getAlbumView().requestLayout();
    }

    /**
     * Opens the camera for this album's folder.
     */
    public void onTakePhoto() {
        CameraController cc = new CameraController(getActivity());
        cc.setAlbumFile(mAlbum.getFile());
        getControllerStack().push(cc, ControllerStack.fadeTransition());
    }
}
