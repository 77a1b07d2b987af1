package com.dordanor.Content;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.iOSTime;

import java.io.File;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The User Preferences class handles simple bounded parameters inside JSON format inside a text
 * file, so those can be read, edited and written to.
 */

public class UserPrefs {

	/****************************************************************************************
	 *
	 * CONSTANTS
	 *
	 ***************************************************************************************/

	/**
	 * Flush JSON object to file every 10 seconds.
	 */
	private final static long FLUSH_DELAY_MS = 10000;

	/****************************************************************************************
	 *
	 * MEMBERS
	 *
	 ***************************************************************************************/

	/**
	 * File containing our JSON document. Prefs are always flushed to this file.
	 */
	private final File mFile;

	/**
	 * Our editable JSON document. Warning: Hold the object lock before editing!
	 */
	private JSONObject mJSONObject;

	/**
	 * True if our document is dirty and needs flush.
	 */
	private boolean mDirty;

	/**
	 * Timer used to auto flush.
	 */
	private Timer mFlushTimer;

	/****************************************************************************************
	 *
	 * CONSTRUCTION/DESTRUCTION
	 *
	 ***************************************************************************************/

	/**
	 * Create user preferences file object using the library's path and an optional name.
	 *
	 * @param library: Library whose path holds the prefs file.
	 */

	UserPrefs(@NonNull Library library, @Nullable String name) {

		// store the file name
		mFile = new File(library.getPath(), (name == null ? "Default" : name) + "Prefs.json");

		// load our internal dict
		reload();

		// start auto flush
		startAutoFlush();
	}

	/**
	 * Create default user preferences file object.
	 *
	 * @param library: Library object.
	 */
	UserPrefs(@NonNull Library library) {
		this(library, null);
	}

	/****************************************************************************************
	 *
	 * MAINTENANCE
	 *
	 ***************************************************************************************/

	/**
	 * Start auto-flushing this document to its file.
	 */

	public void startAutoFlush() {
		synchronized (this) {
			if (mFlushTimer == null) {

				// This is a daemon timer, so it does not keep the process alive. Changes made
				// since the last 10 second tick are lost unless flush is called.
				mFlushTimer = new Timer(true);
				mFlushTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						flush();
					}
				}, FLUSH_DELAY_MS, FLUSH_DELAY_MS );
			}
		}
	}

	/**
	 * Stop auto-flushing changes to our file.
	 */

	public void stopAutoFlush() {
		synchronized (this) {
			if (mFlushTimer != null) {

				mFlushTimer.cancel();
				mFlushTimer = null;
			}
		}
	}

	/**
	 * Reload internal prefs from the prefs file.
	 */

	public void reload() {
		synchronized (this) {

			// read text from file
			try { mJSONObject = new JSONObject(FileUtils.loadString(mFile.getAbsolutePath())); }
			catch (Exception e) { mJSONObject = new JSONObject(); }
		}
	}

	/**
	 * Flush our internal prefs dict to file.
	 * Call this always just before the app terminates to make sure data has been written to the file.
	 */

	public void flush() {
		synchronized (this) {

			// no need to flush?
			if (mJSONObject == null || !mDirty)
				return;

			// write the string to file (or delete it)
			if (mJSONObject.length() == 0) {
				// An empty document deletes the file instead of writing "{}". If the delete fails,
				// for example because the file does not exist, mDirty stays true and the delete is
				// retried on every tick.
				if (mFile.delete())
					mDirty = false;
			} else {
				// mDirty stays set if the write fails, so the next timer tick retries it.
				if (FileUtils.storeString(mJSONObject.toString(), mFile))
					mDirty = false;
			}
		}
	}

	/****************************************************************************************
	 *
	 * ACCESS
	 *
	 ***************************************************************************************/

	/**
	 * Set/remove a string for user prefs.
	 */

	public void put(@NonNull String key, @Nullable String value) {

		// map empty string to null
		if (value != null && value.length() <= 0)
			value = null;

		// write to member
		synchronized (this) {

			// JSONObject.put with a null value removes the key, so an empty or null string clears
			// the pref.
			try { mJSONObject.put(key, value); }
			catch (Exception e)    {}
			finally                { mDirty = true; }
		}
	}

	/**
	 * Set a boolean for user prefs.
	 */
	public void put(@NonNull String key, @Nullable boolean value) {
		synchronized (this) {
			try { mJSONObject.put(key, value); }
			catch (Exception e)    {}
			finally                { mDirty = true; }
		}
	}

	/**
	 * Set an integer for user prefs.
	 */
	public void put(@NonNull String key, @Nullable int value) {
		synchronized (this) {

			try { mJSONObject.put(key, value); }
			catch (Exception e)    {}
			finally                { mDirty = true; }
		}
	}

	/**
	 * Set a long for user prefs.
	 */
	public void put(@NonNull String key, @Nullable long value) {
		synchronized (this) {

			try { mJSONObject.put(key, value); }
			catch (Exception e)    {}
			finally                { mDirty = true; }
		}
	}

	/**
	 * Set a double for user prefs.
	 */
	public void put(@NonNull String key, @Nullable double value) {
		synchronized (this) {

			try { mJSONObject.put(key, value); }
			catch (Exception e)    {}
			finally                { mDirty = true; }
		}
	}

	/**
	 * Set a date for user prefs.
	 */

	public void put(@NonNull String key, @NonNull Date date) {
		// A date is stored as a double from iOSTime.dateToDouble, and getDate converts it back
		// with the matching method.
		put(key, iOSTime.dateToDouble(date));
	}

	/**
	 * Remove a value from this user prefs document.
	 */

	public void remove(@NonNull String key) {
		synchronized (this) {
			mJSONObject.remove(key);
			mDirty = true;
		}
	}

	/**
	 * Remove all keys from user prefs document.
	 */

	public void clear() {
		synchronized (this) {
			mJSONObject = new JSONObject();
			mDirty = true;
		}
	}

	/**
	 * Return a string for the requested user pref. If not found return default value.
	 */

	@Nullable
	public String getString(@NonNull String key, @NonNull String defaultVal) {
		synchronized (this) {
			// optString converts non-string values to text. With a null default, a missing key
			// returns null.
			return mJSONObject.optString(key, defaultVal);
		}
	}

	/**
	 * Return a string for the requested user pref. If not found return null.
	 */

	@Nullable
	public String getString(@NonNull String key) { return getString(key, null); }

	/**
	 * Return a boolean for the requested user pref. If not found return default value.
	 */

	public boolean getBoolean(@NonNull String key, @NonNull boolean defaultVal) {
		synchronized (this) {
			return mJSONObject.optBoolean(key, defaultVal);
		}
	}

	/**
	 * Return a boolean for the requested user pref. If not found return false.
	 */

	public boolean getBoolean(@NonNull String key) { return getBoolean(key, false); }

	/**
	 * Return an integer for the requested user pref. If not found return default value.
	 */

	public  int getInt(@NonNull String key, @NonNull int defaultVal) {
		synchronized (this) {
			return mJSONObject.optInt(key, defaultVal);
		}
	}

	/**
	 * Return an integer for the requested user pref. If not found return 0.
	 */

	public  int getInt(@NonNull String key) { return getInt(key, 0); }

	/**
	 * Return a long for the requested user pref. If not found return default value.
	 */

	public  long getLong(@NonNull String key, @NonNull long defaultVal) {
		synchronized (this) {
			return mJSONObject.optLong(key, defaultVal);
		}
	}

	/**
	 * Return a long for the requested user pref. If not found return 0.
	 */

	public  long getLong(@NonNull String key) { return getLong(key, 0); }

	/**
	 * Return a double for the requested user pref. If not found return default value.
	 */

	public  double getDouble(@NonNull String key, @NonNull double defaultVal) {
		synchronized (this) {
			return mJSONObject.optDouble(key, defaultVal);
		}
	}

	/**
	 * Return a double for the requested user pref. If not found return 0.
	 */

	public double getDouble(@NonNull String key) { return getDouble(key, 0.0); }

	/**
	 * Return a float for the requested user pref. If not found return default value.
	 */

	public float getFloat(@NonNull String key, @NonNull float defaultVal) {
		return (float)getDouble(key, (double)defaultVal);
	}

	/**
	 * Return a float for the requested user pref. If not found return 0.
	 */

	public float getFloat(@NonNull String key) {
		return getFloat(key, 0.0f);
	}

	/**
	 * Return a date for the requested user pref. If not found return default value.
	 */

	@Nullable
	public Date getDate(@NonNull String key, @Nullable Date defaultVal) {

		// if present, convert from double to date
		synchronized (this) {
			Date outDate = defaultVal;
			// A key present with a non-numeric value gives optDouble's NaN, which is converted
			// rather than falling back to the default.
			if (mJSONObject.has(key))
				outDate = iOSTime.dateFromDouble(mJSONObject.optDouble(key));

			return outDate;
		}
	}

	/**
	 * Return a date for the requested user pref. If not found return null.
	 */

	@Nullable
	public Date getDate(@NonNull String key) { return getDate(key, null); }

	/**
	 * Return true if the requested user pref exists.
	 */

	public boolean hasKey(@NonNull String key) {
		synchronized (this) {
			return mJSONObject.has(key);
		}
	}

	/**
	 * Increment the value of a given key by the given number of units.
	 *
	 * @param key           - Key to increment by.
	 * @param increaseUnits - Number of units to increase this key by.
	 * @return              - New key value.
	 */

	public synchronized int increment(@NonNull String key, int increaseUnits) {

		// get the last save value, increase, and save; the object lock spans both, so two threads
		// that increment at the same time lose no update.
		int lastValue = getInt(key);
		lastValue += increaseUnits;
		put(key, lastValue);
		return lastValue;
	}

	/**
	 * Increment the value of a given key by 1.
	 *
	 * @param key - Key to increment by.
	 * @return    - New count.
	 */

	public int increment(@NonNull String key) {
		return increment(key, 1);
	}
}
