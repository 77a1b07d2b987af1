/*
 * Lays out adapter-supplied item views as square cells in a fixed number of columns inside a
 * vertically scrolling view, and creates views only for positions near the viewport. The adapter
 * gives the item count, a view type per position and the views themselves. Each view sits in an
 * absolutely positioned content layout, at a frame computed from its position, the column count,
 * the item gap and a cell size taken from the measured width. recalculateFrames ties it together:
 * it sizes the content to all rows plus extra padding, frames the positions in the visible range,
 * and moves views outside that range into per-type caches that fetchItemViewAtIndex reuses.
 * Measuring, size changes, scroll range changes and adapter changes all lead back to it, and
 * ThumbView is a ready-made item that shows a reference-counted bitmap or a shared placeholder.
 */
package com.dordanor.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;

import com.dordanor.Application;
import com.dordanor.Utilities.BitmapRef;
import com.dordanor.Utilities.IRange;
import com.dordanor.Utilities.ObjectPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GridView
        extends ScrollView
{
    public static final int POSITION_NONE = -1;

    /**
     * Gap between neighbouring cells, both across and down, converted to pixels in the
     * constructor; the outer edges use the view's own padding instead.
     */
    private static final float GRID_PADDING = 3.f; //dp

    /**
     * Single child of the scroll view; every item view is added to it and framed in its
     * coordinates, so frames start at 0 without the view padding.
     */
    private AbsoluteLayout mContentView;
    private Adapter mAdapter;
    
    /**
     * Read from the adapter only in reloadVisibleItems, so a change in the adapter's count shows
     * only after reload.
     */
    private int mItemCount = 0;
    private int mColumnCount = 3;
    private int mPadding = 0;
    /**
     * Added below the last row in getContentHeight; set through setExtraPadding.
     */
    private int mExtraPadding;

    /**
     * Views taken off their positions, filed by view type; they stay children of the content view,
     * hidden, until fetched again.
     */
    private Map<Integer, List<ItemView>> mCachedItemViews = new HashMap<>();
    /**
     * Views currently bound, keyed by adapter position, so each position has at most one view.
     */
    private Map<Integer, ItemView> mVisibleItemViews = new HashMap<>();

    /**
     * Scratch ranges and rects reused across layout passes; each acquire is paired with a release
     * in the same method.
     */
    private ObjectPool<IRange> mRangePool = new ObjectPool<>(new ObjectPool.SimpleConstructor(IRange.class));
    private ObjectPool<Rect> mRectPool = new ObjectPool<>(new ObjectPool.SimpleConstructor(Rect.class));
    
    private List<OnScrollListener> mOnScrollListeners = new ArrayList<>();

    /**
     * Source of items; the type returned for a position chooses the cache a view is drawn from and
     * the cache it goes back to when recycled.
     */
    public static abstract class Adapter
    {
        /*
         * abstract methods
         */
        public abstract int getItemCount(@NonNull GridView parent);
        /**
         * convertView is a cached view of the same type or null; the returned view is the one
         * positioned, whether or not it is convertView.
         */
        public abstract ItemView getItemView(@NonNull GridView parent, int position, ItemView convertView, ViewGroup container);

        /*
         * optional methods
         */
        public int getItemViewType(@NonNull GridView parent,
                                   int position)
        {
            return 0;
        }
    }

    /**
     * Order matters: positions in range are framed first, which creates or reuses their views, and
     * only then are views outside the range recycled.
     */
    private void recalculateFrames()
    {
        // The height covers all rows plus extra padding, clamped to zero.
        mContentView.setFixedSize(-1, Math.max(getContentHeight(), 0));
        
        IRange r = mRangePool.acquire();
        getVisibleRangeAtOffset(getScrollY(), r);
        layoutItemsInRange(r);
        mRangePool.release(r);
        recycleInvisibleItems();
    }

    public GridView(Context _context,
                    AttributeSet _attrs,
                    int _defStyleAttr,
                    int _defStyleRes)
    {
        super(_context, _attrs, _defStyleAttr, _defStyleRes);

        // Lets cells draw across the padded margins as they scroll instead of being cut off at the
        // padding edge.
        setClipToPadding(false);
        setWillNotDraw(true);

        mContentView = new AbsoluteLayout(_context);
        mContentView.setWillNotDraw(true);
        addView(mContentView);

        // 3dp between cells and 14dp around the grid, both converted to whole pixels.
        setItemPadding(UIUtils.dpToPxi(GRID_PADDING, _context));
        int padding = UIUtils.dpToPxi(14.f, _context);
        setPadding(padding, padding, padding, padding);
    }

    public GridView(Context context) {
        this(context, null);
    }
    
    public GridView(Context _context,
                    AttributeSet _attrs)
    {
        this(_context, _attrs, 0);
    }

    public GridView(Context _context,
                    AttributeSet _attrs,
                    int _defStyleAttr)
    {
        this(_context, _attrs, _defStyleAttr, 0);
    }

    public final int getColumnCount() { return mColumnCount; }
    public final void setColumnCount(@IntRange(from = 1) int _columnCount)
    {
        // Values below 1 are raised to 1, which keeps the divisions by the column count elsewhere
        // from dividing by zero.
        int count = Math.max(_columnCount, 1);
        if(mColumnCount != count) {
            mColumnCount = count;
            // requestLayout leads to onMeasure, which recalculates frames with the new cell size.
            requestLayout();
        }
    }

    public final int getPadding() { return mPadding; }
    public final void setItemPadding(int padding) {
        if(mPadding != padding) {
            mPadding = padding;
            requestLayout();
        }
    }

    public Adapter getAdapter() { return mAdapter; }
    public void setAdapter(Adapter adapter)
    {
        // Setting the same adapter instance again does nothing, so call reload after its data
        // changes.
        if(mAdapter != adapter) {
            mAdapter = adapter;
            reload();
        }
    }

    public void reload()
    {
        reloadVisibleItems();
    }

    /**
     * Recycles the bound views through a range set to (0, 0), then detaches item views from the
     * content view and empties both maps, so later fetches get a null convertView and new views
     * from the adapter.
     */
    public void clear() {
        IRange r = mRangePool.acquire();
        r.set(0, 0);
        recycleItemsNotInRange(r);
        mRangePool.release(r);

        for(ItemView view : mVisibleItemViews.values()) {
            view.onRecycled();
            mContentView.removeView(view);
            mVisibleItemViews.remove(view);
        }
        mVisibleItemViews.clear();

        for(List<ItemView> views : mCachedItemViews.values()) {
            for(ItemView v : views) {
                v.onRecycled();
                mContentView.removeView(v);
            }
            views.clear();
        }
        mCachedItemViews.clear();
    }

    public int getItemSize()
    {
        int padding = mPadding;
        int cols = mColumnCount;

        // Width inside the view padding, minus one gap between each pair of columns, split evenly
        // and truncated: width 360, padding 14 on each side, 3 columns and gap 3 give (360 - 28 -
        // 6) / 3 = 108. Before measuring it can be zero or negative.
        return (getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - (Math.max(cols - 1, 0) * padding)) / cols;
    }

    public int getExtraPadding()
    {
        return mExtraPadding;
    }
    
    public void setExtraPadding(int padding)
    {
        // Applied at once without a new measure pass; the content grows by this amount below the
        // last row.
        mExtraPadding = padding;
        recalculateFrames();
    }
    
    public int getContentHeight()
    {
        return getBaseContentHeight() + mExtraPadding;
    }

    /**
     * Rows times cell size plus one gap between each pair of rows: 10 items in 3 columns make 4
     * rows, so with cell 108 and gap 3 the height is 4 * 108 + 3 * 3 = 441.
     */
    public int getBaseContentHeight()
    {
        int rowCount = calcRowCount();
        if(rowCount == 0) {
            return 0;
        }

        int padding = mPadding;

        return (rowCount * getItemSize()) + (Math.max(rowCount - 1, 0) * padding);
    }

    @Override
    protected void onMeasure(int _widthMeasureSpec, int _heightMeasureSpec)
    {
        super.onMeasure(_widthMeasureSpec, _heightMeasureSpec);

        recalculateFrames();
        // The cells' size comes from the width measured above; when the content's height changed
        // with it, measuring again gives the content that height in this same pass.
        if (mContentView.getMeasuredHeight() != Math.max(getContentHeight(), 0)) {
            super.onMeasure(_widthMeasureSpec, _heightMeasureSpec);
        }
    }

    @Override
    protected final void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        
        // Layout is redone only when the new offset maps to a different range; scrolling within
        // the same rows only notifies the listeners.
        IRange oldRange = mRangePool.acquire();
        IRange newRange = mRangePool.acquire();
        getVisibleRangeAtOffset(oldt, oldRange);
        getVisibleRangeAtOffset(t, newRange);
        if(!oldRange.equals(newRange)) {
            recalculateFrames();
        }
        mRangePool.release(oldRange);
        mRangePool.release(newRange);

        for(OnScrollListener l2 : mOnScrollListeners) {
            l2.onScroll(this, l, t, oldl, oldt);
        }
    }

    @Nullable
    public final ItemView getItemViewAtPosition(int index)
    {
        return mVisibleItemViews.get(index);
    }

    /**
     * Linear scan by identity over the bound views; a cached view, or one not in this grid, gives
     * POSITION_NONE.
     */
    public int getPositionForView(@NonNull ItemView v)
    {
        for(Map.Entry<Integer, ItemView> entry : mVisibleItemViews.entrySet()) {
            if(entry.getValue() == v) {
                return entry.getKey();
            }
        }
        return POSITION_NONE;
    }
    
    /**
     * Works from the computed frame, so the position needs no view; the content view's screen
     * location adds the view padding and the current scroll.
     */
    public void getScreenRectForPosition(int position, Rect outRect)
    {
        frameForIndex(position, outRect);
        int[] loc = new int[2];
        mContentView.getLocationOnScreen(loc);
        outRect.offset(loc[0], loc[1]);
    }

    public void getScreenRectForPosition(int position, RectF outRect)
    {
        // Same result, computed through a pooled integer rect.
        Rect r = mRectPool.acquire();
        getScreenRectForPosition(position, r);
        outRect.set(r);
        mRectPool.release(r);
    }

    public enum ScrollPosition { Top, Bottom, Center }

    public void scrollToPosition(int pos, ScrollPosition _scrollPosition, boolean _animated)
    {
        Rect r = mRectPool.acquire();
        frameForIndex(pos, r);

        // The frame top is turned into the scroll view's coordinates by adding the content view's
        // top.
        int y = r.top + mContentView.getTop();

        switch(_scrollPosition) {
            case Top:
            {
                // Leaves one item gap above the cell.
                y -= getPadding();
                break;
            }
            case Bottom:
            {
                // Scrolls so the cell's bottom plus one gap ends at the bottom padding edge.
                y -= (getHeight() - (r.height() + getPadding()) - getPaddingBottom());
                break;
            }
            case Center:
            {
                // Centres the cell: with height 300 and cell 108, the scroll target is 96 pixels
                // above the cell's top.
                y -= (getHeight() - r.height()) / 2;
                break;
            }
        }
        
        mRectPool.release(r);

        if(_animated) {
            smoothScrollTo(getScrollX(), y);
        }
        else {
            scrollTo(getScrollX(), y);
        }
    }

    public int rowForPosition(int pos)
    {
        // Integer division: position 7 in 3 columns is row 2.
        return pos / getColumnCount();
    }

    public boolean getPositionVisible(int pos)
    {
        IRange r = mRangePool.acquire();
        // Uses the range before the widening that getVisibleRangeAtOffset adds, so only positions
        // in rows the viewport touches count.
        getMinimumVisibleRangeAtOffset(getScrollY(), r);
        boolean result = r.contains(pos);
        mRangePool.release(r);
        return result;
    }

    public float getVisibleAreaOfPosition(int pos)
    {
        float result = 0.f;

        Rect r = mRectPool.acquire();
        Rect frame = mRectPool.acquire();

        // Binds and frames a view if the position has none; one made here for a position outside
        // the visible range stays bound until the next recycleInvisibleItems.
        ItemView itemView = fetchItemViewAtIndex(pos);
        frameForIndex(pos, frame);
        mContentView.setFrame(itemView, frame);

        if(itemView.getGlobalVisibleRect(r)) {
            // Fraction of the cell's height on screen, left at 0 when getGlobalVisibleRect reports
            // nothing visible.
            result = (float)r.height() / frame.height();
        }

        mRectPool.release(frame);
        mRectPool.release(r);

        return result;
    }

    /**
     * The range runs from the first row the offset touches to the last row the viewport's bottom
     * touches. For example, with offset 250, cell 108, padding 3, height 300 and 3 columns, rows
     * floor(250/111) = 2 to floor(549/111) = 4, so the start is 6 and the length 9.
     */
    private final void getMinimumVisibleRangeAtOffset(int yOffset, IRange outRange)
    {
        int cols = mColumnCount;
        int itemHeight = getItemSize();

        yOffset = Math.max(yOffset - getPaddingTop(), 0);

        int viewHeight = getHeight();
        int padding = mPadding;

        int firstRow = (int)Math.floor((float)yOffset / (itemHeight + padding));
        outRange.setPosition(firstRow * cols);
        outRange.setLength(((int)Math.floor((float)(yOffset + viewHeight - 1) / (itemHeight + padding)) - firstRow + 1) * cols);
    }

    /**
     * Widens the minimum range by mColumnCount * 4 positions through expandBy, so nearby rows off
     * screen are built ahead of scrolling, then caps it to the item count.
     */
    private final void getVisibleRangeAtOffset(int yOffset, IRange outRange)
    {
        getMinimumVisibleRangeAtOffset(yOffset, outRange);

        outRange.expandBy(mColumnCount * 4);
        outRange.capTo(mItemCount);
    }

    private final void layoutItemsInRange(IRange _range)
    {
        Rect r = mRectPool.acquire();
        // Frames each position from getPosition up to but not including getMax.
        for(int i=_range.getPosition(); i < _range.getMax(); ++i) {
            frameForIndex(i, r);
            mContentView.setFrame(fetchItemViewAtIndex(i), r);
        }
        mRectPool.release(r);
    }

    /**
     * Returns the bound view for the position or binds one: the cache for its type gives up its
     * most recently recycled view, or null, as convertView, and whatever the adapter returns
     * becomes the bound view.
     */
    private final ItemView fetchItemViewAtIndex(int idx)
    {
        assert(mAdapter != null);

        ItemView v = mVisibleItemViews.get(idx);
        if(v == null) {
            int type = mAdapter.getItemViewType(this, idx);
            List<ItemView> cachedViews = mCachedItemViews.get(type);
            if(cachedViews != null) {
                int size = cachedViews.size();
                if(size > 0) {
                    v = cachedViews.get(size - 1);
                    cachedViews.remove(size - 1);
                }
            }

            v = mAdapter.getItemView(this, idx, v, this);
            v.setPosition(idx);
            // The type is stored so the view returns to the matching cache when recycled.
            v.setType(mAdapter.getItemViewType(this, idx));

            // Cached views are never detached, so a reused view is usually already a child.
            if(v.getParent() != mContentView) {
                mContentView.addView(v);
            }

            mVisibleItemViews.put(idx, v);
            // Undoes the GONE set in enqueueUnusedItemView.
            v.setVisibility(View.VISIBLE);
        }
        return v;
    }

    /**
     * Frame in content coordinates: row = idx / cols and column = idx % cols, each step one cell
     * plus one gap. With cell 108, gap 3 and 3 columns, index 7 gives left 111, top 222, right
     * 219, bottom 330.
     */
    private final void frameForIndex(int idx,
                                     Rect outFrame)
    {
        int size = getItemSize();    
        int padding = mPadding;
        int cols = mColumnCount;

        outFrame.top = (idx / cols) * (size + padding);
        outFrame.left = (idx % cols) * (size + padding);
        outFrame.bottom = outFrame.top + size;
        outFrame.right = outFrame.left + size;
    }
    
    /**
     * Recycles every bound view, since a position may now show different data, then re-reads the
     * count (0 without an adapter) and rebuilds the visible range.
     */
    private final void reloadVisibleItems()
    {
        IRange r = mRangePool.acquire();
        r.set(0, 0);
        recycleItemsNotInRange(r);
        mRangePool.release(r);

        mItemCount = mAdapter != null ? mAdapter.getItemCount(this) : 0;

        recalculateFrames();
    }

    private final void recycleItemsNotInRange(IRange visibleRange)
    {
        Iterator<Map.Entry<Integer, ItemView>> iter = mVisibleItemViews.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<Integer, ItemView> entry = iter.next();
            int pos = entry.getKey();
            if(!visibleRange.contains(pos)) {
                enqueueUnusedItemView(entry.getValue());
                // Removal goes through the iterator so the map can change while it is walked.
                iter.remove();
            }
        }
    }

    private final void recycleInvisibleItems()
    {
        IRange r = mRangePool.acquire();
        getVisibleRangeAtOffset(getScrollY(), r);
        recycleItemsNotInRange(r);
        mRangePool.release(r);
    }

    /**
     * Hides the view, clears its position and lets the subclass reset before filing it under its
     * type; a type's list is created on first use.
     */
    private final void enqueueUnusedItemView(ItemView v)
    {
        v.setVisibility(View.GONE);
        v.setPosition(GridView.POSITION_NONE);
        v.onRecycled();

        List<ItemView> cache = mCachedItemViews.get(v.getType());
        if(cache == null) {
            cache = new ArrayList<>();
            mCachedItemViews.put(v.getType(), cache);
        }
        cache.add(v);
    }

    private final int calcRowCount()
    {
        // Rounds up: 10 items in 3 columns need 3 + 1 = 4 rows, 9 items need 3.
        return (mItemCount / mColumnCount) + (mItemCount % mColumnCount != 0 ? 1 : 0);
    }

    @Override
    protected void onSizeChanged(int _w, int _h, int _oldw, int _oldh)
    {
        super.onSizeChanged(_w, _h, _oldw, _oldh);
        // A new width changes the cell size and a new height changes the visible range, so frames
        // are rebuilt.
        recalculateFrames();
    }

    public interface OnScrollListener {
        void onScroll(@NonNull GridView gridView, int _x, int _y, int _oldx, int _oldy);
    }

    public void addOnScrollListener(@NonNull OnScrollListener l)
    {
        // A listener already registered is not added again, so each is called once per scroll.
        if(!mOnScrollListeners.contains(l)) {
            mOnScrollListeners.add(l);
        }
    }

    public void removeOnScrollListener(@NonNull OnScrollListener l)
    {
        mOnScrollListeners.remove(l);
    }

    public boolean canScrollDown()
    {
        // True while there is still content below the viewport; the limit includes the extra
        // padding and the top padding that the content sits below.
        return getScrollY() < getPaddingTop() + getContentHeight() - getHeight();
    }

    public boolean canScrollUp()
    {
        return getScrollY() > 0;
    }

    public View getContentView()
    {
        return mContentView;
    }

    public Collection<ItemView> getVisibleItemViews()
    {
        // Read-only live view over the bound views; it changes as scrolling recycles them.
        return Collections.unmodifiableCollection(mVisibleItemViews.values());
    }

    /**
     * Item view that fills its cell with a bitmap scaled to fill, or with a shared placeholder
     * when there is none.
     */
    public static class ThumbView extends ItemView
    {
        /**
         * Created once for the class from the application context and shared by every ThumbView.
         */
        private static final Drawable sPlaceholderDrawable;

        static {
            sPlaceholderDrawable = BorderDrawable.create(Application.get(),
                                                         StyleGuide.COLOR.BACKGROUND_LIGHT,
                                                         StyleGuide.COLOR.SEPARATOR,
                                                         15);
        }
        
        private static Drawable createPlaceholderDrawable()
        {
            return sPlaceholderDrawable;
        }
        
        private DrawableView mDrawableView;

        public ThumbView(Context _context,
                         AttributeSet _attrs,
                         int _defStyleAttr,
                         int _defStyleRes)
        {
            super(_context, _attrs, _defStyleAttr, _defStyleRes);

            mDrawableView = new DrawableView(_context);
            mDrawableView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                     ViewGroup.LayoutParams.MATCH_PARENT));
            mDrawableView.setScaleType(UIUtils.ScaleType.AspectFill);
            // The BitmapRef passed as extra data to setBitmap comes back here, so each reference
            // taken in setBitmapRef is released when the drawable view clears that bitmap.
            mDrawableView.setCleanupHandler(new DrawableView.CleanupHandler() {
                @Override
                public void onDrawableCleared(@NonNull Drawable _drawable, @Nullable Object _extraData) {
                    if(_extraData != null && _extraData instanceof BitmapRef) {
                        ((BitmapRef)_extraData).decrement();
                    }
                }
            });
            mDrawableView.getAnimator().setInterpolator(new DecelerateInterpolator());

            addView(mDrawableView);
            
            setWillNotDraw(true);
            
            // Starts on the placeholder.
            setBitmapRef(null, false);
        }

        public ThumbView(Context _context,
                         AttributeSet _attrs)
        {
            this(_context, _attrs, 0);
        }

        public ThumbView(Context _context) {
            this(_context, null);
        }
        
        public ThumbView(Context _context,
                         AttributeSet _attrs,
                         int _defStyleAttr)
        {
            this(_context, _attrs, _defStyleAttr, 0);
        }

        public DrawableView getDrawableView() { return mDrawableView; }

        public void setBitmapRef(BitmapRef _bitmapRef, boolean _animated)
        {
            // increment both takes a reference and gives the bitmap; when no ref is given or it
            // yields null, the placeholder is shown.
            Bitmap bm = _bitmapRef == null ? null : _bitmapRef.increment();
            if(bm != null) {
                mDrawableView.setBitmap(bm, _animated, _bitmapRef);
            }
            else {
                mDrawableView.setDrawable(createPlaceholderDrawable());
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
            // The drawable view always fills the whole cell.
            mDrawableView.layout(0, 0, getWidth(), getHeight());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            mDrawableView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                                  MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }

        @Override
        public void onRecycled()
        {
            // Dropping the bitmap releases its reference, and the click state is reset so a reused
            // view keeps no handler from its previous item.
            setBitmapRef(null, false);
            setOnClickListener(null);
            setClickable(false);
            super.onRecycled();
        }
    }

    /**
     * Base for cells; only GridView sets its position and type, and it takes whatever size its
     * measure specs give.
     */
    public static abstract class ItemView extends BaseLayout
    {
        /**
         * POSITION_NONE before the first bind and while cached.
         */
        private int mPosition = GridView.POSITION_NONE;
        private int mType = 0;
        
        public ItemView(Context _context,
                        AttributeSet _attrs,
                        int _defStyleAttr,
                        int _defStyleRes)
        {
            super(_context, _attrs, _defStyleAttr, _defStyleRes);

            setBackground(null);
            setWillNotDraw(true);
            
            setTouchIndicator(7);
        }

        public ItemView(Context _context,
                        AttributeSet _attrs,
                        int _defStyleAttr)
        {
            this(_context, _attrs, _defStyleAttr, 0);
        }

        public ItemView(Context _context,
                        AttributeSet _attrs)
        {
            this(_context, _attrs, 0);
        }

        public ItemView(Context _context) {
            this(_context, null);
        }

        public int getPosition() { return mPosition; }
        private void setPosition(int position) { mPosition = position; }

        private int getType() { return mType; }
        private void setType(int _type) { mType = _type; }

        @Override
        protected void onMeasure(int _widthMeasureSpec, int _heightMeasureSpec)
        {
            setMeasuredDimension(MeasureSpec.getSize(_widthMeasureSpec),
                                 MeasureSpec.getSize(_heightMeasureSpec));
        }

        /**
         * Called when the view leaves its position and from clear; subclasses reset their content
         * here.
         */
        public void onRecycled()
        {
            
        }

        @Nullable
        public GridView getGridView() {
            // The parent is the grid's content view, whose parent is the grid.
            return (GridView)getParent().getParent();
        }
    }
}
