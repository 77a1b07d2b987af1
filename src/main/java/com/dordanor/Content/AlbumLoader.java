package com.dordanor.Content;

import android.os.FileObserver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dordanor.Utilities.BoundedThreadPool;
import com.dordanor.Utilities.DirectoryObserver;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.WeightedCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The AlbumLoader is responsible for loading and caching albums. Call load with the album's
 * full path to create a Promise which can hydrate the album in a background thread.
 */

public class AlbumLoader {

	/****************************************************************************************
	 *
	 * INTERFACES
	 *
	 ***************************************************************************************/

	/**
	 * The OnAlbumInvalidated listener gets called whenever an album is being invalidated,
	 * either on request or because files inside the album's directory changed.
	 */
	public interface OnAlbumInvalidated {
		void onInvalidated(@Nullable Promise<Album> invalidatedPromise, @NonNull String invalidatedFilename);
	}

	/****************************************************************************************
	 *
	 * MEMBERS
	 *
	 ***************************************************************************************/

	/**
	 * Thread pool used for processing loaded albums.
	 */
	private BoundedThreadPool<String> mThreadPool = new BoundedThreadPool<String>();

	/**
	 * Promise cache by album path.
	 */
	private WeightedCache<String, Promise<Album>> mCachedEntries = new WeightedCache<String, Promise<Album>>();

	/**
	 * DirectoryObservers for cached albums.
	 */
	private HashMap<String, DirectoryObserver> mDirObservers = new HashMap<String, DirectoryObserver>();

	/**
	 * OnAlbumInvalidated listeners.
	 */
	private List<OnAlbumInvalidated> mInvalidatedListeners = new ArrayList<>();

	/****************************************************************************************
	 *
	 * CONSTANTS
	 *
	 ***************************************************************************************/

	/**
	 * Mask of directory observer events which trigger invalidation of an album.
	 */
	private static int CHANGE_MASK = FileObserver.MODIFY | FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE
			| FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF;

	/****************************************************************************************
	 *
	 * CONSTRUCTION
	 *
	 ***************************************************************************************/

	public AlbumLoader() {

		// init the thread pool
		mThreadPool.setWorkerName("AlbumLoader");
		// Zero is passed as the task limit; what zero means is decided inside BoundedThreadPool,
		// so check there before changing it.
		mThreadPool.setTaskLimit(0);

		// init the file observers cleanup class
		mCachedEntries.setCleanupHandler(
			new WeightedCache.CleanupHandler() {

				@Override
				public void cleanup(Object key, Object object, Number weight) {

					// find the observer
					DirectoryObserver observer = mDirObservers.get(key);
					// An observer exists only while its path is cached. Evicting the entry
					// releases the observer, so the next load of that path creates a new one.
					if (observer != null) {

						// release its resources and remove from list
						observer.invalidate();
						mDirObservers.remove(key);
					}
				}
			} );
	}

	/****************************************************************************************
	 *
	 * LOAD/GET/REMOVE
	 *
	 ***************************************************************************************/

	/**
	 * Return an album promise for the album with requested filename. If the album is cached,
	 * return the cache promise, otherwise lazy-load the album.
	 *
	 * @param filename - The album's full path.
	 */

	public Promise<Album> load(@NonNull final String filename) {

		// get any cached promise we have
		Promise<Album> p = mCachedEntries.get(filename);

		// create an observer for this dir
		DirectoryObserver observer = mDirObservers.get(filename);
		// An observer is kept per path even when a promise is already cached, so a path loaded
		// again after invalidation is still watched.
		if (observer == null) {

			// allocate an observer
			observer = new DirectoryObserver(new File(filename));
			mDirObservers.put(filename, observer);

			// attach our file name listener
			observer.addListener(new DirectoryObserver.OnChangedListener() {

				@Override
				public void onFileChanged(int event, @NonNull File file) {
					// Events outside CHANGE_MASK are ignored. A matching event drops the cached
					// promise, and the next load parses the directory again.
					if ((CHANGE_MASK & event) != 0)
						invalidateAlbum(filename);
				}
			});
		}

		// create a new task
		if (p == null) {

			// create the promise
			p = new Promise<Album>() {

				@Override
				protected Album execute() {

					// parse the directory
					return Album.parseDirectory(new File(filename));
				}
			};

			// create a reference to avoid closure compile error
			final Promise<Album> finalP = p;
			// The promise is cached with weight 0 before it is scheduled. A second load of the
			// same path before parsing ends gets this same promise and starts no new job.
			mCachedEntries.add(filename, p, 0);

			// schedule in the thread pool
			mThreadPool.schedule(filename, new BoundedThreadPool.Job() {

				@Override
				public Object run() {

					// wait for promise to finish
					return finalP.waitResult();
				}
			}, new BoundedThreadPool.Callback() { // mark the promise when we're done

				@Override
				public void onTicketMarked(BoundedThreadPool.Ticket ticket) {
					// The promise is finished from the pool callback with whatever the job
					// returned, cast to Album.
					finalP.finish((Album)ticket.getResult());
				}
			});
		}

		// return the promise
		return p;
	}

	/**
	 * Return an album promise for the album with requested file. If the album is cached,
	 * return the cache promise, otherwise lazy-load the album.
	 *
	 * @param file - The album's full path.
	 */
	public Promise<Album> load(@NonNull File file) { return load(file.getAbsolutePath()); }

	/**
	 * Check if a promise is cached for the album with requested filename. Return the promise
	 * if it is, return null if its not.
	 *
	 * @param filename - The album's full path.
	 * @return Cached promise.
	 */

	@Nullable
	public Promise<Album> get(@NonNull String filename) {
		return mCachedEntries.get(filename);
	}

	/**
	 * Check if a promise is cached for the album with requested file. Return the promise
	 * if it is, return null if its not.
	 *
	 * @param file - The album's full path.
	 * @return Cached promise.
	 */

	@Nullable
	public Promise<Album> get(@NonNull File file) { return get(file.getAbsolutePath()); }

	/**
	 * Remove all cached promises.
	 */
	public void clearCache() {
		mCachedEntries.clear();
	}

	/****************************************************************************************
	 *
	 * INVALIDATION
	 *
	 ***************************************************************************************/

	/**
	 * Request this album to get invalidated. Live file observers will automatically notify
	 * the album when files change.
	 *
	 * @param filename - The album's full path.
	 */

	public void invalidateAlbum(@NonNull String filename) {

		// get the old promise and notify the listeners
		Promise<Album> promise = mCachedEntries.get(filename);
		// Listeners run before the entry is deleted, so they receive the old promise, which is
		// null if none was cached. Deleting the entry also runs the cleanup handler, which
		// releases the observer.
		for (OnAlbumInvalidated l : mInvalidatedListeners)
			l.onInvalidated(promise, filename);

		// delete from cache
		mCachedEntries.delete(filename);
	}

	/**
	 * Request this album to get invalidated. Live file observers will automatically notify
	 * the album when files change.
	 *
	 * @param file - The album's full file.
	 */
	public void invalidateAlbum(@NonNull File file) {
		invalidateAlbum(file.getAbsolutePath());
	}

	/****************************************************************************************
	 *
	 * INVALIDATION LISTENERS
	 *
	 ***************************************************************************************/

	/**
	 * Add a listener. It will be called when requested to invalidate an album, or when an
	 * album automatically gets invalidated because its files changed.
	 */

	public void addInvalidatedListener(@NonNull OnAlbumInvalidated l) {
		// Null listeners are skipped even though the parameter is marked NonNull.
		if (l != null)
			mInvalidatedListeners.add(l);
	}

	/**
	 * Remove a registered listener.
	 */
	public void removeInvalidatedListener(@NonNull OnAlbumInvalidated l) {
		mInvalidatedListeners.remove(l);
	}
}
