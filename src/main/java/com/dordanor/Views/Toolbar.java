package com.dordanor.Views;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordanor.ControllerStack;
import com.dordanor.Utilities.Promise;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A toolbar which is commonly present on top of a controller.
 * <p>
 * It has three groups of views ({@link #mLeftViews}, {@link #mRightViews} and
 * {@link #mCenterViews})
 */
public class Toolbar extends BaseLayout {
	/**
	 * Padding DP to be used between the view items.
	 */
	public static final float PADDING_ITEMS_DP = 24f;

	/**
	 * Padding DP to be used around the whole content, as well the distance of
	 * the first item from the left and the last item from right
	 */
	public static final float PADDING_CONTENT_DP = 14f;

	/**
	 * Height of the toolbar on portrait orientation (not including the status
	 * bar)
	 */
	public static final float HEIGHT_PORTRAIT_DP = 50f;

	/**
	 * Height of the toolbar on landscape orientation (not including the status
	 * bar)
	 */
	public static final float HEIGHT_LANDSCAPE_DP = 48f;

	/**
	 * Height of the toolbar on tablets (not including the status bar)
	 */
	public static final float HEIGHT_TABLET_DP = 64f;

	/**
	 * Side views displayed in the Right section
	 */
	private List<View> mRightViews = new LinkedList<>();

	/**
	 * Side views displayed in the Left section
	 */
	private List<View> mLeftViews = new LinkedList<>();

	/**
	 * "Side" views displayed in the Center section
	 */
	private List<View> mCenterViews = new LinkedList<>();

	/**
	 * Horizontal padding used in various calculations in this class
	 */
	private int mContentPadding;

	/**
	 * Whether this toolbar should have an extra padding to display under the
	 * status bar.
	 */
	private boolean mIncludeStatusBar;

	/**
	 * Default touch outset of side views.
	 */
	private int mTouchOutset = UIUtils.dpToPxi(7, getContext());

	/**
	 * Create a new view.
	 *
	 * @param context
	 *            the context to be associated with the new view
	 */
	public Toolbar(Context context) {
		this(context, null);
	}

	/**
	 * Create a new view associated with an XML layout file
	 *
	 * @param context
	 *            the context for of the view
	 * @param attrs
	 *            the attributes associated with the new view
	 */
	public Toolbar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Create a new view associated with an XML layout file with a Style
	 *
	 * @param context
	 *            the context for of the view
	 * @param attrs
	 *            the attributes associated with the new view
	 * @param defStyleAttr
	 *            an attribute in the current theme that contains a reference to
	 *            a style resource that supplies default values for the view.
	 */
	public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);

	}

	/**
	 *
	 * @param context
	 *            the context to be associated with the new view
	 * @param attrs
	 *            the attributes associated with the new view
	 * @param defStyleAttr
	 *            an attribute in the current theme that contains a reference to
	 *            a style resource that supplies default values for the view.
	 * @param defaultStyle
	 *            a resource identifier of a style resource that supplies
	 *            default values for the view, used only if defStyle is 0 or
	 *            can not be found in the theme. Can be 0 to not look for
	 *            defaults.
	 */
	public Toolbar(Context context, AttributeSet attrs, int defStyleAttr, int defaultStyle) {
		super(context, attrs, defStyleAttr, defaultStyle);

		setDefaultPadding();
		setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, getDefaultHeight()));
		setElevation(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.APP_BAR, context));
		setClipToPadding(false);
	}

	/**
	 * Returns the default height for the toolbar, according to current
	 * orientation.
	 *
	 * @return the default height
	 */
	public int getDefaultHeight() {
		Context ctx = getContext();
		int orientation = ctx.getResources().getConfiguration().orientation;
		// Any orientation other than landscape, including undefined, is treated as portrait (0
		// degrees).
		return heightForOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE ? 90 : 0,
				getIncludeStatusBar(), ctx);
	}

	/**
	 * Puts default padding on this instance, without the status bar margin.
	 * <p>
	 * Child classes can override this to change the default margin.
	 */
	public void setDefaultPadding() {
		setDefaultPadding(false);
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		super.setPadding(left, top, right, bottom);
		// The layout request is posted instead of made here, because setPadding runs from the
		// constructor through setDefaultPadding, before the view is attached.
		Promise.runLater(new Runnable() {
			@Override
			public void run() {
				requestLayout();
			}
		});
	}

	/**
	 * Sets the default padding through {@link #setPadding(int, int, int, int)}
	 *
	 * @param includeStatusBar
	 *            whether we should check for a status bar or not
	 */
	public void setDefaultPadding(boolean includeStatusBar) {
		int padding = UIUtils.dpToPxi(PADDING_CONTENT_DP, getContext());

		mContentPadding = UIUtils.dpToPxi(PADDING_ITEMS_DP, getContext());
		// The status bar height comes from the window layout and is applied only when
		// includeStatusBar is true; setDefaultPadding() always passes false.
		int paddingTop = padding + (includeStatusBar ? getViewWindowLayout().getStatusBarHeight() : 0);
		setPadding(padding, paddingTop, padding, padding);
	}

	/**
	 * Retrieves the horizontal padding (in pixels) used in calculations in this
	 * class
	 *
	 */
	public int getContentPadding() {
		return mContentPadding;
	}

	/**
	 * Gets whether we should include a padding for the status bar (when present)
	 *
	 */
	public boolean getIncludeStatusBar() {
		return mIncludeStatusBar;
	}

	/**
	 * @param newVal
	 *            Set whether this toolbar let the status bar cover over or not.
	 */
	public void setIncludeStatusBar(boolean newVal) {
		mIncludeStatusBar = newVal;
		requestLayout();
	}

	/**
	 * Return the size required by the toolbar, for a given orientation and
	 * configured to use (or not) the status bar.
	 *
	 * @param deg
	 *            the current orientation:<ul>
	 *            <li>Upright (0), UpsideDown (180): portrait</li> <li>
	 *            AntiClockwise (270), Clockwise (90): landscape </li></ul>
	 * @param statusBar
	 *            include status bar in height
	 * @param context
	 *            context to get size from
	 * @return The suggested size for this toolbar
	 */
	public static int heightForOrientation(int deg, boolean statusBar, Context context) {
		// A fixed 24dp stands in for the status bar here, not the measured status bar height used
		// by setDefaultPadding. For example, a phone in landscape with the status bar gives 24 +
		// 48 = 72dp, converted to pixels.
		float height = (statusBar ? 24f : 0f);
		if (!UIUtils.isTablet(context)) {
			// Only 90 and 270 count as landscape; every other value, including 180 or non-right
			// angles, gets the portrait height. Tablets ignore the angle.
			if (deg == 90 || deg == 270) {
				height += HEIGHT_LANDSCAPE_DP;
			} else {
				height += HEIGHT_PORTRAIT_DP;
			}
		} else {
			height += HEIGHT_TABLET_DP;
		}

		return UIUtils.dpToPxi(height, context);
	}

	/**
	 * Convenience method for setting {@link #mLeftViews}
	 * (see {@link #setSideViewsList(List, List)})
	 *
	 * @param views
	 *            new list of views to use
	 */
	public void setLeftViews(@Nullable List<View> views) {
		setSideViewsList(mLeftViews, views);
	}

	/**
	 * Convenience method for setting {@link #mRightViews}
	 * (see {@link #setSideViewsList(List, List)})
	 *
	 * @param views
	 *            new list of views to use
	 */
	public void setRightViews(@Nullable List<View> views) {
		setSideViewsList(mRightViews, views);
	}

	/**
	 * Convenience method for setting {@link #mCenterViews}
	 * (see {@link #setSideViewsList(List, List)})
	 *
	 * @param views
	 *            new list of views to use
	 */
	public void setCenterViews(@Nullable List<View> views) {
		setSideViewsList(mCenterViews, views);
	}

	/**
	 * Returns the first top left view found in {@link #mLeftViews}.
	 *
	 * @return the first view found, {@code null} if empty
	 */
	@Nullable
	public View getLeftView() {
		return mLeftViews.size() > 0 ? mLeftViews.get(0) : null;
	}

	/**
	 * Replaces the current top left views with a single one.
	 * (sets {@link #mLeftViews})
	 *
	 * @param view
	 *            new view, {@code null} to remove all left views
	 */
	public void setLeftView(@Nullable View view) {
		setSideView(mLeftViews, view);
	}

	/**
	 * Returns the first top right view found in {@link #mRightViews}.
	 *
	 * @return the first view found, {@code null} if empty
	 */
	@Nullable
	public View getRightView() {
		return mRightViews.size() > 0 ? mRightViews.get(0) : null;
	}

	/**
	 * Replaces the current top right views with a single one.
	 * (sets {@link #mRightViews})
	 *
	 * @param view
	 *            new view, {@code null} to remove all right views
	 */
	public void setRightView(@Nullable View view) {
		setSideView(mRightViews, view);
	}

	/**
	 * Returns the first center view found in {@link #mCenterViews}.
	 *
	 * @return the first view found, {@code null} if empty
	 */
	@Nullable
	public View getCenterView() {
		return mCenterViews.size() > 0 ? mCenterViews.get(0) : null;
	}

	/**
	 * Replaces the current top center views with a single one.
	 * (sets {@link #mCenterViews})
	 *
	 * @param view
	 *            new view, {@code null} to remove all center views
	 */
	public void setCenterView(@Nullable View view) {
		setSideView(mCenterViews, view);
	}

	/**
	 * Sets a styled title as the center view, with appropriate color
	 *
	 * @param title
	 *            the title to display
	 * @param fontColor
	 *            the font color of the title
	 */
	public void setTitle(@Nullable String title, @ColorInt int fontColor) {
		View titleView = getCenterView();
		Spannable titleText = StyleGuide.Style.SCREEN_TITLE.apply(title, fontColor);
		// An existing TextView center view is reused in place. Any other center view, or none, is
		// replaced by a new TextView, which discards all other center views.
		if (titleView != null && titleView instanceof TextView) {
			((TextView) titleView).setText(titleText);
		} else {
			TextView titleTv = new TextView(getContext());

			titleTv.setText(titleText);
			setCenterView(titleTv);
		}
	}

	/**
	 * Adds default touch area for side views
	 *
	 */
	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		TouchMargin padding = new TouchMargin();
		// The same outset is applied on all four sides of every child added, including center and
		// title views, not only the side buttons.
		padding.setOutsets(mTouchOutset, mTouchOutset, mTouchOutset, mTouchOutset);
		setTouchMargin(child, padding);
	}

	/**
	 * Replaces the content of a side view list with {@code child} alone, through
	 * {@link #setSideViewsList(List, List)}.
	 *
	 * @param list
	 *            the left, right or center list to update
	 * @param child
	 *            the view to set (or {@code null} to empty the list)
	 */
	private void setSideView(@NonNull List<View> list, @Nullable View child) {
		List<View> newList = null;
		if (child != null) {
			newList = new LinkedList<View>();
			newList.add(child);
		}
		setSideViewsList(list, newList);
	}

	/**
	 * Updates a list of views for the top bar. Replaces existing views with new
	 * views. If new list is {@code null} then all views are removed.
	 *
	 * @param list
	 *            the old list, which we are updating
	 * @param newList
	 *            the new list, used the replace {@code list}
	 */
	private void setSideViewsList(@NonNull List<View> list, @Nullable List<View> newList) {
		// Replaces only when the contents differ (List.equals compares elements in order) or when
		// null clears a non-empty list; setting an equal list or null on an empty list does
		// nothing, so views are not needlessly removed and re-added. Old views are removed from
		// the layout before the list is cleared, since the list is the only record of which
		// children belong to this section.
		if (newList != null && !list.equals(newList) || newList == null && list.size() != 0) {
			for (View v : list) {
				removeView(v);
			}
			list.clear();
			if (newList != null) {
				// The incoming list is copied into the field list, so later changes to the
				// caller's list do not affect the toolbar. Each added view passes through
				// onViewAdded and gets the default touch outset.
				list.addAll(newList);
				for (View v : list) {
					addView(v);
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = MeasureSpec.getSize(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);

		switch (MeasureSpec.getMode(heightMeasureSpec)) {
			case MeasureSpec.UNSPECIFIED:
				size = getDefaultHeight();
				break;
			case MeasureSpec.AT_MOST:
				// AT_MOST caps the height at the default height and never grows beyond the
				// parent's limit.
				size = Math.min(size, getDefaultHeight());
				break;
			case MeasureSpec.EXACTLY:
				break;
		}

		// Only UNSPECIFIED is handled. The width is then taken from the parent's current content
		// width, which is 0 before the parent has been laid out. With no parent, the spec size
		// (usually 0) is kept.
		switch (MeasureSpec.getMode(widthMeasureSpec)) {
			case MeasureSpec.UNSPECIFIED:
				View parent = ((View) getParent());
				if (parent != null) {
					width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
				}
				break;
		}

		setMeasuredDimension(width, size);

		// Children are measured after setMeasuredDimension, because measureItems reads
		// getMeasuredHeight to derive the child height limit.
		measureItems();
	}

	/**
	 * Takes the size requested by the toolbar and creates an adequate
	 * measureSpec for items according to their {@link LayoutParams}
	 *
	 * @param actionSpec
	 *            MeasureSpec to be used when the child has
	 *            {@link LayoutParams#MATCH_PARENT}.
	 */
	private void measureChildWithLayoutParams(View child, ViewGroup.LayoutParams params, int actionSpec) {
		// For ActionButton views, wrap content on either axis is measured with the toolbar's
		// height limit (AT_MOST content height) rather than unconstrained. Other views with wrap
		// content are measured with UNSPECIFIED.
		boolean isButton = child instanceof ActionButton;

		int widthSpec;
		// Match parent on width also gets the height-based spec, so a match-parent child is
		// limited to the content height horizontally too, not to the toolbar width.
		if (params.width == LayoutParams.MATCH_PARENT) {
			widthSpec = actionSpec;
		} else if (params.width == LayoutParams.WRAP_CONTENT) {
			if (isButton) {
				widthSpec = actionSpec;
			} else {
				widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			}
		} else {
			widthSpec = MeasureSpec.makeMeasureSpec(
					params.width,
					MeasureSpec.EXACTLY
			);
		}

		int heightSpec;
		if (params.height == LayoutParams.MATCH_PARENT) {
			heightSpec = actionSpec;
		} else if (params.height == LayoutParams.WRAP_CONTENT) {
			if (isButton) {
				heightSpec = actionSpec;
			} else {
				heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			}
		} else {
			heightSpec = MeasureSpec.makeMeasureSpec(
					params.height,
					MeasureSpec.EXACTLY
			);
		}

		child.measure(widthSpec, heightSpec);
	}

	/**
	 * Measure all items given a certain MeasureSpec for Heights
	 */
	private void measureItems() {
		// the measureSpec we pass for the height will be the measured height,
		// the one we pass for width will be calculated according to
		// width derived from LayoutParams
		int measuredHeight = getMeasuredHeight() - getPaddingBottom() - getPaddingTop();

		int childCount = getChildCount();

		// just measure them with a maximum height.
		// width is hardcoded to a known dummy value since width is
		// variable
		int heightSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST);
		int widthSpecDummy = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int actionMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST);

		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params != null) {
				measureChildWithLayoutParams(child, params, actionMeasureSpec);
			} else {
				// Views without layout params get an unconstrained width and are capped at the
				// content height.
				child.measure(widthSpecDummy, heightSpec);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutItems();
	}

	/**
	 * Layout the items according to their logical placement (left, right or
	 * center) and layout properties (padding, min and measure size)
	 */
	private void layoutItems() {
		int x = getPaddingLeft();

		int bottom = getHeight() - getPaddingBottom();
		int top = getPaddingTop();

		if (getIncludeStatusBar()) {
			// push toolbar under notification bar
			top += UIUtils.dpToPxi(StyleGuide.SIZE_DP.STATUS_BAR, getContext());
		}

		// layout left items, from the left edge
		for (View v : mLeftViews) {
			int w = v.getMeasuredWidth();
			placeView(x, top, x + w, bottom, v);
			// The item padding is also added after the last left view. This matches
			// getCenterViewLeft, which counts the same trailing gap.
			x += mContentPadding + w;
		}

		// layout right items, from the right edge
		x = getWidth() - getPaddingRight();
		for (View v : mRightViews) {
			int w = v.getMeasuredWidth();
			placeView(x - w, top, x, bottom, v);
			x -= mContentPadding + w;
		}

		// layout center items
		int centerGross = Math.max(mCenterViews.size() - 1, 0) * mContentPadding;
		for (View v : mCenterViews) {
			centerGross += v.getMeasuredWidth();
		}
		// The center group is centered on the full toolbar width, ignoring the padding and the
		// side views. It can overlap left or right items; getAvailableCenterWidth reports the free
		// space but is not used here.
		x = (getWidth() - centerGross) / 2;
		for (View v : mCenterViews) {
			int w = v.getMeasuredWidth();
			placeView(x, top, x + w, bottom, v);
			x += mContentPadding + w;
		}
	}

	/**
	 * Places a view centered in a rect, shifted by its
	 * {@link OffsetLayoutParams} offsets if it has them
	 *
	 * @param l
	 *            Left boundary
	 * @param t
	 *            Top boundary
	 * @param r
	 *            Right boundary
	 * @param b
	 *            Bottom boundary
	 * @param v
	 *            view to place
	 */
	private void placeView(int l, int t, int r, int b, View v) {
		ViewGroup.LayoutParams params = v.getLayoutParams();
		int xOffset = 0;
		int yOffset = 0;

		if (params instanceof OffsetLayoutParams) {
			xOffset = ((OffsetLayoutParams) params).xOffset;
			yOffset = ((OffsetLayoutParams) params).yOffset;
		}
		// Each view is centered within its slot, so the slot height is the content height and a
		// narrower measured height is centered vertically. The offsets shift both the slot and the
		// view.
		UIUtils.layoutCenterInRect(l + xOffset, t + yOffset, r + xOffset, b + yOffset, v);
	}

	/**
	 * Retrieve Position of the left edge of the center view
	 */
	public int getCenterViewLeft() {
		int x = getPaddingLeft();
		for (View v : mLeftViews) {
			x += v.getMeasuredWidth() + mContentPadding;
		}
		return x;
	}


	/**
	 * Retrieve Position of the right edge of the center view
	 */
	public int getCenterViewRight() {
		int x = getPaddingRight();
		for (View v : mRightViews) {
			x += v.getMeasuredWidth() + mContentPadding;
		}
		// This is a position measured from the left edge. It subtracts the right padding, each
		// right view and a trailing gap from the measured width.
		return getMeasuredWidth() - x;
	}


	/**
	 * Calculates the width available for center views
	 */
	public int getAvailableCenterWidth() {
		// Clamped at 0 when the side views overlap, so callers never see a negative width.
		return Math.max(0, getCenterViewRight() - getCenterViewLeft());
	}

	/**
	 * Consume touch events
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Every touch reaching the toolbar is consumed, so taps on its background do not pass
		// through to views beneath it.
		return true;
	}

	/**
	 * Marker for views which are measured with the toolbar's height spec when
	 * their layout size is wrap content.
	 */
	public interface ActionButton {

	}

	/**
	 * An extension of the default layout parameters, which allows translating
	 * the view from its computed position.
	 */
	public static class OffsetLayoutParams extends ViewGroup.LayoutParams {

		public int xOffset;
		public int yOffset;

		public OffsetLayoutParams(int width, int height) {
			super(width, height);
		}
	}

	/**
	 * The close button replaces all left views. Clicking it pops the controller stack when one is
	 * available, and does nothing otherwise.
	 */
	public View createCloseButton(@ColorInt int color) {
		final DrawableView btn = DrawableView.createCloseButton(getContext(), color);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ControllerStack stack = getControllerStack();
				if (stack != null) {
					stack.pop();
				}
			}
		});
		setLeftView(btn);
		return btn;
	}

	public Collection<View> getLeftViews() {
		// These are read-only views backed by the live lists, so they reflect later set calls.
		return Collections.unmodifiableCollection(mLeftViews);
	}

	public Collection<View> getRightViews() {
		return Collections.unmodifiableCollection(mRightViews);
	}

	public Collection<View> getCenterViews() {
		return Collections.unmodifiableCollection(mCenterViews);
	}

}
