package com.dordanor.Content;

import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.dordanor.Utilities.BitmapRef;
import com.dordanor.Utilities.LocalBitmapLoader;
import com.dordanor.Views.GridView;

import java.util.List;

/**
 * Simple GridView class adapter takes a list of AnnotatedQuads and simply shows their thumbnails.
 *
 */

public class SimpleGridViewAdapter<T extends GridView.ThumbView> extends GridView.Adapter {

	/****************************************************************************************
	 *
	 * MEMBERS
	 *
	 ***************************************************************************************/

	/**
	 * Asynchronous bitmap loader.
	 */
	private final LocalBitmapLoader mBitmapLoader = new LocalBitmapLoader(getClass().getName());

	/**
	 * List of quads we currently show.
	 */
	private List<AnnotatedQuad> mQuads;

	/****************************************************************************************
	 *
	 * CONSTRUCTION
       *
	 ***************************************************************************************/


	public SimpleGridViewAdapter(List<AnnotatedQuad> quads) {
		mQuads = quads;
	}

	/****************************************************************************************
	 *
	 * PROPERTIES
       *
	 ***************************************************************************************/

	public List<AnnotatedQuad> getQuads() { return mQuads; }
	public void setQuads(List<AnnotatedQuad> quads) { mQuads = quads; }

	/****************************************************************************************
	 *
	 * GRID VIEW IMPLEMENTATION
       *
	 ***************************************************************************************/

	@Override
	public int getItemCount(@NonNull GridView gridView) {
		return mQuads.size();
	}

	@SuppressWarnings("unchecked")
	@Override
	public GridView.ItemView getItemView(@NonNull final GridView gridView, final int position, GridView.ItemView existingView, ViewGroup parentView) {

		// get the quad to show
		AnnotatedQuad quad = mQuads.get(position);

		// get the right thumbnail path
		String photoPath = quad.getExtractedFile();
		// Only thumbPath is loaded; photoPath and thumb2Path are computed but not used here.
		String thumbPath = quad.getExtractedThumbFile();
		String thumb2Path = quad.getExtractedThumb2File();

		// create the view
		final GridView.ThumbView thumbView = existingView == null ? newThumbView(parentView) : (T)existingView;

		// load the bitmap; once loaded, update the view only if it still shows the same position
		BitmapRef cachedBitmap = mBitmapLoader.load(thumbPath, new LocalBitmapLoader.OnBitmapLoaded() {

			@Override
			public void onBitmapLoaded(@NonNull String path, @NonNull BitmapRef bitmapRef) {

				// Views are reused, so a late callback would paint a bitmap into a view that now
				// shows another position. The position check prevents that.
				if(thumbView.getPosition() == position)
					thumbView.setBitmapRef(bitmapRef, true);
			}
		});

		// set the cached bitmap
		thumbView.setBitmapRef(cachedBitmap, false);

		// always return a view castable to thumb view
		return thumbView;
	}

	protected T newThumbView(ViewGroup parentView) {
		// This cast is unchecked; subclasses using a T other than ThumbView must override this
		// method.
		return (T)new GridView.ThumbView(parentView.getContext()); }
}
