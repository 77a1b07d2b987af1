/*
 * Lays out a row of tab buttons in equal-width columns across the padded bar. Selecting one item,
 * by tap or by code, clears the selection of the others. addItem and removeItem keep mItemViews,
 * the child views and the frames in step, and positions are indices into mItemViews. Each ItemView
 * tints its label and icon with the primary color when selected and with the title color
 * otherwise.
 */
package com.dordanor.Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

public class TabBar extends AbsoluteLayout {
    public static final float PADDING_DP = 5;
    public static final float PADDING_TOP_DP = PADDING_DP + 3f;

    public TabBar(Context context) {
        this(context, null);
    }

    public TabBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabBar(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public TabBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        int p = UIUtils.dpToPxi(PADDING_DP, context);
        int tp = UIUtils.dpToPxi(9f, context);

        // Padding is not clipped because recalculateFrames gives each item the full bar height,
        // including the top and bottom padding.
        setPadding(p, tp, p, p);
        setClipToPadding(false);

        BorderDrawable bg = new BorderDrawable(context);
        bg.setBorder(2);

        setBackground(bg);
    }

    public static class ItemView extends SimpleButton {
        public interface SelectionCallback {
            void onTabSelected(ItemView item, boolean selectedBeforeClick);
        }
        
        public ItemView(Context context) {
            this(context, null);
        }

        public ItemView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public ItemView(Context context, AttributeSet attrs, int defStyleAttr) {
            this(context, attrs, defStyleAttr, 0);
        }

        public ItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            setTouchIndicator(0);
            setBackground(StyleGuide.createTouchIndicator(true));
        }

        @Override
        public void setDrawable(@Nullable Drawable drawable) {
            super.setDrawable(drawable);
            updateTint(isSelected());
        }

        public static ItemView create(@NonNull Context context, @Nullable CharSequence text, @Nullable Drawable drawable) {
            ItemView res = new ItemView(context);
            res.setText(text);
            res.setDrawable(drawable);
            return res;
        }

        /**
         * Measures the label with no size limit and returns its natural width; the icon and any
         * padding are not included.
         */
        public int getDesiredWidth() {
            int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            getLabel().measure(spec, spec);
            recalculateFrames();
            return getLabel().getMeasuredWidth();
        }

        @Override
        public void dispatchSetSelected(boolean selected) {
            super.dispatchSetSelected(selected);
            updateTint(selected);

            ViewParent p = getParent();
            if (selected && p instanceof TabBar) {
                ((TabBar)p).itemSelected(this);
            }
        }

        private void updateTint(final boolean selected) {
            getLabel().setColor(selected ? StyleGuide.COLOR.PRIMARY : StyleGuide.COLOR.TITLE);
            Drawable d = getIconView().getDrawable();
            if (d != null) {
                d.setTint(selected ? StyleGuide.COLOR.PRIMARY : StyleGuide.COLOR.TITLE);
            }
        }

        private SelectionCallback mSelectionCallback;

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean res = super.onTouchEvent(event);

            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (mSelectionCallback != null) {
                    mSelectionCallback.onTabSelected(this, isSelected());
                }
                setSelected(true);
                res = true;
            }
            return res;
        }

        public SelectionCallback getSelectionCallback() {
            return mSelectionCallback;
        }

        public ItemView setSelectionCallback(SelectionCallback selectionCallback) {
            mSelectionCallback = selectionCallback;
            return this;
        }

        public ItemView select() {
            setSelected(true);
            return this;
        }

        @NonNull
        public TabBar getTabBar() {
            ViewParent p = getParent();
            p = p != null && p instanceof  TabBar ? (TabBar) p : null;
            return (TabBar) p;
        }
    }

    /**
     * Holds the items in display order; its indices are the positions used by getItem, removeItem
     * and getSelectedPosition.
     */
    public final List<ItemView> mItemViews = new ArrayList<>();

    public ItemView addItem(@Nullable CharSequence text, @Nullable Drawable drawable) {
        ItemView res = ItemView.create(getContext(), text, drawable);
        // Items made here get 2 dp of internal padding; items passed to the other overload keep
        // their own.
        res.setInternalPadding(UIUtils.dpToPxi(2, getContext()));
        return addItem(res);
    }

    public ItemView addItem(@NonNull ItemView itemView) {
        addView(itemView);
        mItemViews.add(itemView);
        recalculateFrames();
        return itemView;
    }

    /**
     * Drops the item from both the list and the view tree, then re-divides the width among the
     * remaining items. An out-of-range position makes the list lookup throw before anything
     * changes.
     */
    public void removeItem(int pos) {
        ItemView itemView = mItemViews.get(pos);
        mItemViews.remove(pos);
        removeView(itemView);
        recalculateFrames();
    }

    public void removeItem(@NonNull ItemView itemView) {
        // An item that is not in the bar gives index -1, which throws the same way.
        removeItem(mItemViews.indexOf(itemView));
    }

    public ItemView getItem(int pos) {
        return mItemViews.get(pos);
    }

    public int getPositionOfItem(@NonNull ItemView itemView) {
        return mItemViews.indexOf(itemView);
    }

    @Override
    protected void recalculateFrames(int w, int h) {
        final int count = mItemViews.size();
        if (count > 0) {
            final int pl = getPaddingLeft(), pr = getPaddingRight();
            final int pt = getPaddingTop(), pb = getPaddingBottom();
            h -= pt + pb;
            w -= pl + pr;
            final int itemWidth = w / count;
            for (int i = 0; i < count; ++i) {
                ItemView itemView = mItemViews.get(i);
                int x = pl + itemWidth * i;
                setFrame(itemView, x, 0, x + itemWidth, h + pt + pb);
                itemView.setPadding(0, pt, 0, pb);
            }
        }
    }

    @Nullable
    public int getSelectedPosition() {
        // Returns the index of the first selected item, or -1 when none is selected or the bar is
        // empty.
        int res = -1;
        for (int i = 0; i < mItemViews.size(); ++i) {
            ItemView v = mItemViews.get(i);
            if (v instanceof ItemView) {
                if (v.isSelected()) {
                    res = i;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Called from ItemView.dispatchSetSelected when an item becomes selected; clears every other
     * item and leaves the given one selected.
     */
    private void itemSelected(ItemView itemView) {
        for (ItemView i : mItemViews) {
            if (i != itemView) {
                i.setSelected(false);
            }
        }
    }
}
