/*
 * Builds a screen with a title bar and a grid of photo thumbs, where taps toggle photos in and out
 * of a selection kept as positions in the current photo list. The title and photos may be set
 * before or after createView: the setters store the values and push them into the toolbar and grid
 * only once those exist. Each thumb reads the shared index set whenever it is bound or laid out,
 * so its mark follows the selection as views are reused. Subclasses add panels through
 * getContentLayout and read the choice through getSelectedQuads.
 */
package com.dordanor.MultiSelect;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dordanor.BaseActivity;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.SimpleGridViewAdapter;
import com.dordanor.Controller;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.GridView;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A screen that picks photos: a toolbar with its title and a back button over a grid of the photos'
 * thumbs, each tap toggling a photo's selected mark. Subclasses add their panels and hear every
 * change of the selection through onSelectionChanged().
 */
public class BaseMultiSelectController extends Controller
{
	private String			mTitle = "";
	private Toolbar			mToolbar;
	private LinearLayout	mContentLayout;
	private GridView		mGridView;
	private SimpleGridViewAdapter<SelectableThumbView> mAdapter;
	/**
	 * The caller's list itself is stored, not a copy, and the selected indexes point into it.
	 */
	private List<AnnotatedQuad>	mQuads = new ArrayList<>();
	/**
	 * A TreeSet keeps positions in ascending order, which gives getSelectedQuads the grid's order.
	 */
	private final Set<Integer>	mSelectedIndexes = new TreeSet<>();

	/**
	 * A thumb with a mark that shows while its photo is selected.
	 */
	private final class SelectableThumbView extends GridView.ThumbView
	{
		private final DrawableView mMark;

		SelectableThumbView(Context context)
		{
			super(context);
			mMark = new DrawableView(context);
			mMark.setDrawable(IconFactory.getIconDrawable("Item/checkbox_on_item", StyleGuide.COLOR.PRIMARY));
			int size = UIUtils.dpToPxi(24, context);
			addView(mMark, new ViewGroup.LayoutParams(size, size));
			setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int position = getPosition();
					// Toggles the position: remove returns false when it was not selected, so it
					// is added; with {2} selected, tapping 2 gives {} and tapping 5 gives {2, 5}.
					if (!mSelectedIndexes.remove(position)) mSelectedIndexes.add(position);
					updateMark();
					onSelectionChanged();
				}
			});
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			super.onLayout(changed, l, t, r, b);
			int pad = UIUtils.dpToPxi(4, getContext());
			// Places the 24dp mark in the thumb's top-right corner, inset by 4dp; r - l is the
			// thumb's own width because children are laid out in the parent's local coordinates.
			mMark.layout(r - l - pad - mMark.getLayoutParams().width, pad, r - l - pad, pad + mMark.getLayoutParams().height);
			// Reading the selection here again keeps a reused thumb from showing the mark of the
			// photo it held before.
			updateMark();
		}

		void updateMark()
		{
			mMark.setVisibility(mSelectedIndexes.contains(getPosition()) ? View.VISIBLE : View.INVISIBLE);
		}
	}

	public BaseMultiSelectController(@NonNull BaseActivity activity)
	{
		super(activity);
	}

	/**
	 * The photos to choose from; the selection starts empty.
	 */
	public void setQuads(@NonNull List<AnnotatedQuad> quads)
	{
		mQuads = quads;
		// Old positions would point at the wrong photos in a new list, so the selection is
		// emptied.
		mSelectedIndexes.clear();
		// Before createView there is no adapter; createView then builds one from mQuads.
		if (mAdapter != null)
		{
			mAdapter.setQuads(quads);
			mGridView.reload();
		}
	}

	public void setTitle(String title)
	{
		mTitle = title;
		if (mToolbar != null) mToolbar.setTitle(title, Color.WHITE);
	}

	@Nullable
	@Override
	protected View createView()
	{
		Context context = getActivity();
		FrameLayout frameLayout = new FrameLayout(context);
		frameLayout.setBackgroundColor(Color.WHITE);

		mContentLayout = new LinearLayout(context);
		mContentLayout.setOrientation(LinearLayout.VERTICAL);
		frameLayout.addView(mContentLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mToolbar = new Toolbar(context);
		mToolbar.setDefaultPadding();
		mToolbar.setBackgroundColor(StyleGuide.COLOR.PRIMARY);
		mToolbar.setIncludeStatusBar(true);
		mToolbar.setTitle(mTitle, Color.WHITE);
		DrawableView backBtn = DrawableView.createBackButton(context, true);
		backBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				performBack();
			}
		});
		mToolbar.setLeftView(backBtn);
		mContentLayout.addView(mToolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mGridView = new GridView(context);
		mAdapter = new SimpleGridViewAdapter<SelectableThumbView>(mQuads)
		{
			@Override
			public GridView.ItemView getItemView(@NonNull GridView gridView, int position, GridView.ItemView existingView, ViewGroup parentView)
			{
				GridView.ItemView view = super.getItemView(gridView, position, existingView, parentView);
				((SelectableThumbView) view).updateMark();
				return view;
			}

			@Override
			protected SelectableThumbView newThumbView(ViewGroup parentView)
			{
				return new SelectableThumbView(parentView.getContext());
			}
		};
		mGridView.setAdapter(mAdapter);
		// Zero height with weight 1 lets the grid take whatever height the toolbar and any
		// subclass panels leave.
		mContentLayout.addView(mGridView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		return frameLayout;
	}

	public LinearLayout getContentLayout()
	{
		return mContentLayout;
	}

	public GridView getGridView()
	{
		return mGridView;
	}

	public Set<Integer> getSelectedIndexes()
	{
		// A read-only view of the live set, so it reflects later taps rather than a snapshot.
		return Collections.unmodifiableSet(mSelectedIndexes);
	}

	/**
	 * The selected photos, in the grid's order.
	 */
	public List<AnnotatedQuad> getSelectedQuads()
	{
		List<AnnotatedQuad> quads = new ArrayList<>();
		// Indexes come from taps on the current grid and are cleared by setQuads, so each one fits
		// mQuads.
		for (int index : mSelectedIndexes) quads.add(mQuads.get(index));
		return quads;
	}

	/**
	 * Called on every change of the selection.
	 */
	protected void onSelectionChanged()
	{
	}
}
