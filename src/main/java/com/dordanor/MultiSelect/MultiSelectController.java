/*
 * Adds a bottom bar over the photo grid of the base multi-select screen and keeps it in step with
 * the selection. With nothing selected the bar shows a grey hint. Once a photo is selected, the
 * hint fades out and a rounded confirm button fades in with a title based on the count. Tapping
 * that button hands the selected quads to the registered ConfirmationHandler.
 */
package com.dordanor.MultiSelect;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.dordanor.BaseActivity;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.GridView;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

import java.util.List;
import java.util.Set;

public class MultiSelectController extends BaseMultiSelectController
{
	private FrameLayout		mBottomView;
	private Label			mConfirmLabel;
	private Label			mEmptyLabel;

	/**
	 * Used when exactly one photo is selected; also set, while invisible, when none is.
	 */
	private String			mConfirmationTitleSingular	= StringsLocalizer.Localize("Save 1 photo");
	/**
	 * Format string given the selection count, e.g. 3 selected gives "Save 3 photos"; it is read
	 * on every selection change, so a later setter call still takes effect.
	 */
	private String			mConfirmationTitle			= StringsLocalizer.Localize("Save %d photos");
	/**
	 * Only read in createView, so a new value must be set before the view is created to be shown.
	 */
	private String			mEmptySelectionTitle		= StringsLocalizer.Localize("0 photos selected");
	/**
	 * May be null, in which case tapping the confirm button does nothing.
	 */
	private ConfirmationHandler	mConfirmationHandler;

	public MultiSelectController(@NonNull BaseActivity activity)
	{
		super(activity);
	}

	@Nullable
	@Override
	protected View createView()
	{
		Context context = getActivity();
		FrameLayout frameLayout = (FrameLayout)super.createView();
		// Bar height in pixels, reused below to pad the grid.
		int bottomViewH = UIUtils.dpToPxi(80.0f, context);

		mBottomView = new FrameLayout(context);
		mBottomView.setBackgroundColor(StyleGuide.COLOR.WHITE_TRANSPARENT);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bottomViewH);
		layoutParams.gravity = Gravity.BOTTOM;
		mBottomView.setLayoutParams(layoutParams);
		// Consume touches so they don't reach the grid underneath
		mBottomView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});

		frameLayout.addView(mBottomView);

		mEmptyLabel = new Label(context);
		mEmptyLabel.setStyle(StyleGuide.Style.H3);
		mEmptyLabel.setColor(StyleGuide.COLOR.TEXT_SECONDARY);
		mEmptyLabel.setText(mEmptySelectionTitle);
		mEmptyLabel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		mBottomView.addView(mEmptyLabel);

		mConfirmLabel = new Label(context);
		mConfirmLabel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		mConfirmLabel.setStyle(StyleGuide.Style.H3);
		// Red fill with a dark ripple on press; the outline set below clips both to rounded
		// corners.
		mConfirmLabel.setBackground(new RippleDrawable(ColorStateList.valueOf(StyleGuide.COLOR.TOUCH_INDICATOR_DARK), new ColorDrawable(StyleGuide.COLOR.PRIMARY), null));
		mConfirmLabel.setColor(Color.WHITE);
		int wPad = UIUtils.dpToPxi(40, context);
		int hPad = UIUtils.dpToPxi(15, context);
		mConfirmLabel.setPadding(wPad, hPad, wPad, hPad);
		mConfirmLabel.setOutlineProvider(new ViewOutlineProvider() {
			@Override
			public void getOutline(View view, Outline outline)
			{
				// Corners rounded by 2dp, sized from the view's current bounds.
				outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), UIUtils.dpToPx(2, view.getContext()));
			}
		});
		mConfirmLabel.setClipToOutline(true);
		// Starts hidden and unclickable to match an empty selection until onSelectionChanged runs.
		mConfirmLabel.setAlpha(0.0f);
		mConfirmLabel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mConfirmationHandler != null)
				{
					mConfirmationHandler.onSelectionConfirmed(getSelectedQuads());
				}
			}
		});
		mConfirmLabel.setClickable(false);
		mBottomView.addView(mConfirmLabel);

		GridView gridView = getGridView();
		// Extra bottom padding equal to the bar height lets the last grid row scroll clear of the
		// overlaid bar.
		gridView.setPadding(gridView.getPaddingLeft(), gridView.getPaddingTop(), gridView.getPaddingRight(), gridView.getPaddingBottom() + bottomViewH);

		return frameLayout;
	}

	@Override
	protected void onSelectionChanged()
	{
		Set<Integer> selectedIndexes = getSelectedIndexes();
		// Any selection enables the confirm button; button and hint fade in opposite directions
		// over 100 ms, so one replaces the other.
		boolean enabled = selectedIndexes.size() > 0;
		float confirmAlpha = enabled ? 1.0f : 0.0f;
		TimeInterpolator interpolator = new DecelerateInterpolator();
		int duration = 100;

		// Counts of 2 or more use the format string; both 1 and 0 use the singular title.
		if(selectedIndexes.size() > 1)
		{
			mConfirmLabel.setText(String.format(mConfirmationTitle, selectedIndexes.size()));
		}
		else
		{
			mConfirmLabel.setText(mConfirmationTitleSingular);
		}

		mConfirmLabel.animate().alpha(confirmAlpha).setDuration(duration).setInterpolator(interpolator);
		mEmptyLabel.animate().alpha(1.0f - confirmAlpha).setDuration(duration).setInterpolator(new AccelerateInterpolator());
		// Clickability switches at once rather than after the fade, so a fading-out button stops
		// taking taps immediately.
		mConfirmLabel.setClickable(enabled);
	}

	public String getConfirmationTitle()
	{
		return mConfirmationTitle;
	}
	
	public void setConfirmationTitle(String confirmationTitle)
	{
		mConfirmationTitle = confirmationTitle;
	}
	
	public String getEmptySelectionTitle()
	{
		return mEmptySelectionTitle;
	}
	
	public void setEmptySelectionTitle(String emptySelectionTitle)
	{
		mEmptySelectionTitle = emptySelectionTitle;
	}

	public String getConfirmationTitleSingular()
	{
		return mConfirmationTitleSingular;
	}
	
	public void setConfirmationTitleSingular(String confirmationTitleSingular)
	{
		mConfirmationTitleSingular = confirmationTitleSingular;
	}

	public ConfirmationHandler getConfirmationHandler()
	{
		return mConfirmationHandler;
	}
	
	public void setConfirmationHandler(ConfirmationHandler confirmationHandler)
	{
		mConfirmationHandler = confirmationHandler;
	}

	/**
	 * Receives the selected quads when the user taps the confirm button.
	 */
	public interface ConfirmationHandler
	{
		void onSelectionConfirmed(List<AnnotatedQuad> quads);
	}
}
