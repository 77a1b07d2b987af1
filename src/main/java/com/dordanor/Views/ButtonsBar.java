/*
 * Builds a bottom toolbar: a horizontal row of icon buttons, 50dp tall, placed at the bottom of
 * its parent. The constructor fixes the bar's size, bottom margin and background, a thin white top
 * line inset 14dp from each side. addButtonToToolbar wraps each icon in a FrameLayout with weight
 * 1, so the buttons share the width equally. removeAllToolbarButtons clears every child again.
 */
package com.dordanor.Views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class ButtonsBar extends LinearLayout {
	public void removeAllToolbarButtons() {
		// Walks from the last child down, so removing a view does not shift the indices still to
		// visit.
		for (int i = getChildCount() - 1; i >= 0; --i) {
			removeView(getChildAt(i));
		}
	}

	// --------------------------------------------------------------------------------------------
	// Constructor
	// --------------------------------------------------------------------------------------------
	public ButtonsBar(Context context, int bottomPadding) {
		super(context);

		// Height is 50dp converted to whole pixels; width fills the parent.
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, UIUtils.dpToPxi(50.f, context)));
		((LayoutParams) this.getLayoutParams()).gravity = Gravity.BOTTOM;
		((LayoutParams) this.getLayoutParams()).setMargins(0, 0, 0, bottomPadding);

		// Transparent fill with only a white top border acts as a separator line above the
		// buttons.
		BorderDrawable background = BorderDrawable.create(context, Color.TRANSPARENT, Color.WHITE, BorderDrawable.BORDER_TOP);
		// Overrides the 1dp default with exactly 1 pixel.
		background.setBorderWidth(1);
		background.inset(UIUtils.dpToPxi(14.f, context), 0, UIUtils.dpToPxi(14.f, context), 0);

		setBackground(background);

	}

	// --------------------------------------------------------------------------------------------
	// public APIs
	// --------------------------------------------------------------------------------------------
	public View addButtonToToolbar(String iconName) {
		DrawableView iconView = DrawableView.createWithIcon(getContext(), iconName, Color.WHITE);
		// Icons are a fixed 50dp square, centred inside their holder.
		int iconMeasurements = UIUtils.dpToPxi(50.0f, getContext());
		FrameLayout.LayoutParams iconLayoutParams = new FrameLayout.LayoutParams(iconMeasurements, iconMeasurements,
				Gravity.CENTER);
		iconView.setLayoutParams(iconLayoutParams);
		iconView.setBackground(StyleGuide.createTouchIndicator(false));

		FrameLayout holder = new FrameLayout(getContext());
		// Weight 1 on every holder splits the bar's width evenly between buttons.
		LinearLayout.LayoutParams holderLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		holderLayoutParams.weight = 1;
		holder.setLayoutParams(holderLayoutParams);

		holder.addView(iconView);
		this.addView(holder);

		// The icon view, not the holder, is returned so the caller can attach click handling to
		// it.
		return iconView;
	}
}
