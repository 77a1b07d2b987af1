/*
 * Wraps one row of the albums list: the row type fixed at construction, plus the album and album
 * file bound to it. The AlbumView and SyncBanner getters cast the item view, so callers must match
 * them to the type, and recycle clears the bindings and resets whichever view the type names.
 */
package com.dordanor.MyAlbums;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dordanor.Content.Album;

import java.io.File;

public class ViewHolder extends RecyclerView.ViewHolder {

	//
    //	Static members
    //

    public static final int TYPE_ALBUM = 1;

    public static final int TYPE_PAD = 2;

    public static final int TYPE_CAMERA = 3;

    public static final int TYPE_SYNC_BANNER = 4;

    //
    //  Properties
    //

    // Type of view contained within this view holder
    private int mType;

    private File mAlbumFile;

    private Album mAlbum;

    //
    //  Methods
    //

    public ViewHolder(View itemView, int type) {
        super(itemView);
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public Album getAlbum() {
        return mAlbum;
    }

    public void setAlbum(Album album){
        mAlbum = album;
    }

    public File getAlbumFile() { return mAlbumFile; }

    /**
     * Throws ClassCastException unless the holder was built with an AlbumView item view, so check
     * getType first.
     */
    public AlbumView getAlbumView() {
        return (AlbumView)itemView;
    }

    public SyncBanner getSyncBanner() {
        return (SyncBanner)itemView;
    }

    public void setAlbumFile(final File albumFile){
        mAlbumFile = albumFile;
    }

    /**
     * Call before reuse; pad and camera rows only need the cleared fields, a banner stops
     * animating and an album view gets its own recycle.
     */
    public void recycle()
    {
        mAlbumFile = null;
        mAlbum = null;
        if(getType() == TYPE_SYNC_BANNER) {
            getSyncBanner().setAnimating(false);
        }
        if(getType() == TYPE_ALBUM) {
            getAlbumView().recycle();
        }

    }

}
