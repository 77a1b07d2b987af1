/*
 * Flattens sections of rows into one RecyclerView list, where each non-empty section takes a
 * header position followed by its rows and an empty section takes none. reload caches each
 * section's size in mSectionSizes, and every count and position lookup walks that cache from
 * section 0. So reload must run after the data changes, and before the first reload the count is
 * 0. View types carry the header flag in bit 31, and item ids come from mIdGenerator fed with the
 * subclass's string keys.
 */
package com.dordanor.Utilities;

import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public abstract class SectionedRecyclerViewAdapter<ItemHolder extends SectionedRecyclerViewAdapter.ViewHolder,
												   HeaderHolder extends SectionedRecyclerViewAdapter.ViewHolder> extends RecyclerView.Adapter<SectionedRecyclerViewAdapter.ViewHolder> {

	private static final int TYPE_ROW = 0;
	/**
	 * Both are bit 31, Integer.MIN_VALUE, leaving the low 31 bits for the subclass's own type.
	 */
	private final static int TYPE_MASK = 1 << 31;
	private static final int TYPE_HEADER = 1 << 31;
	private final HashMap<Integer, Integer> mSectionSizes = new HashMap<>();
	
	private final LongIdGenerator mIdGenerator = new LongIdGenerator();

	@Override
	public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// With the default header type -1, the stripped value passed to onCreateHeaderViewHolder
		// is Integer.MAX_VALUE.
		int type = viewType & ~TYPE_MASK;

		if ((viewType & TYPE_MASK) == TYPE_HEADER) {
			return onCreateHeaderViewHolder(parent, type);
		}

		return onCreateItemViewHolder(parent, type);
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void onBindViewHolder(ViewHolder holder, int position) {
		int viewType = getItemViewType(position);
		int section = sectionIndexForPosition(position);

		holder.mPosition = position;
		holder.mSection = section;

		if ((viewType & TYPE_MASK) == TYPE_HEADER) {
			onBindHeaderViewHolder((HeaderHolder)holder, section);
			return;
		}

		int row = rowIndexForPosition(position);
		holder.mRow = row;
		onBindItemViewHolder((ItemHolder) holder, section, row);
	}

	@Override
	public final int getItemCount() {
		
		// Relies on keys 0 to n-1, as reload stores them. With sizes [3, 0, 2] the count is 4 + 3
		// = 7.
		int n = mSectionSizes.size();
		int ans = 0;
		
		for (int i = 0 ; i < n ; i++) {
			
			int s = mSectionSizes.get(i);
			
			if (s > 0) {
				ans = ans + s + 1;
			}
		}
		
		return ans;
	}

	/* (non-Javadoc)
	 * @see android.support.v7.widget.RecyclerView.Adapter#getItemViewType(int)
	 */
	@Override
	public final int getItemViewType(int position) {
		
		int pos = position;
		int i = 0;
		
		// The position must be below getItemCount(). With sizes [3, 0, 2], position 4 uses up
		// section 0 (pos becomes 0), skips the empty section 1 and lands on section 2's header.
		// Position 5 is its row 0.
		while (true) {
			
			int s = mSectionSizes.get(i);
			
			if (s > 0) {

				if (pos == 0) {
					return TYPE_HEADER | typeForHeaderView(i);
				}
				
				if (pos <= s) {
					return TYPE_ROW | typeForItemView(i, pos - 1);
				}
				
				pos = pos - s - 1;
			}

			i++;
		}
	}
	
	/**
	 * Uses the same walk as getItemViewType, returning -1 for a header position and otherwise the
	 * row within its section.
	 */
	public int rowIndexForPosition(int position) {

		int pos = position;
		int i = 0;
		
		while (true) {
			
			int s = mSectionSizes.get(i);
			
			if (s > 0) {

				if (pos == 0) {
					return -1;
				}
				
				if (pos <= s) {
					return pos - 1;
				}
				
				pos = pos - s - 1;
			}
			
			i++;
		}
	}

	public int sectionIndexForPosition(int position) {

		int pos = position;
		int i = 0;
		
		while (true) {
			
			int s = mSectionSizes.get(i);
			
			if (s > 0) {

				// The test includes pos 0, so a header maps to the section it heads.
				if (pos <= s) {
					return i;
				}
				
				pos = pos - s - 1;
			}
			
			i++;
		}
	}

	@Override
	public final long getItemId(int position) {

		// For a header the row is -1, so keyForPosition must give headers keys distinct from those
		// of rows.
		return mIdGenerator.getId(keyForPosition(sectionIndexForPosition(position), rowIndexForPosition(position)));
	}
	
	@NonNull
	public abstract String keyForPosition(int section, int position);

	public int typeForItemView(int section, int position) {
		// Row types must leave the header bit clear; subclasses returning negative types lose the
		// row/header split.
		return 0;
	}

	public int typeForHeaderView(int section) {
		return -1;
	}

	public abstract int getSectionCount();

	public abstract int getItemCountForSection(int section);

	public abstract ItemHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

	public abstract HeaderHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType);

	public abstract void onBindItemViewHolder(ItemHolder holder, int section, int row);

	public abstract void onBindHeaderViewHolder(HeaderHolder holder, int section);

	@Override
	public void onViewRecycled(ViewHolder holder) {
		super.onViewRecycled(holder);
		holder.recycle();
	}

	public void notifyItemChanged(ViewHolder holder) {
		// mPosition is -1 after recycle, so a recycled holder triggers nothing.
		if (holder.mPosition >= 0) {
			notifyItemChanged(holder.mPosition);
		}
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		private int mPosition;
		private int mSection;
		private int mRow;
		private final Map mData = new HashMap();


		public ViewHolder(View itemView) {
			super(itemView);
		}

		@SuppressWarnings("unchecked")
		public <T> T getView() {
			return (T)itemView;
		}

		@CallSuper
		public void recycle() {
			mData.clear();
			mPosition = -1;
			mSection = -1;
			mRow = -1;
		}

		@SuppressWarnings("unchecked")
		public <T> T get(@NonNull String key) {
			return (T) mData.get(key);
		}

		public <T> void put(@NonNull String key, @Nullable T value) {
			if (value == null) {
				mData.remove(key);
			} else {
				mData.put(key, value);
			}
		}

		public int getSection() {
			return mSection;
		}

		public int getRow() {
			return mRow;
		}
	}

	public void reload() {
		
		int n = getSectionCount();

		// Cleared first so that sections past the new count do not linger in the cache.
		mSectionSizes.clear();
		
		for (int i = 0 ; i < n ; i++) {
			
			int s = getItemCountForSection(i);
			
			mSectionSizes.put(i, s);
		}

		notifyDataSetChanged();
	}
}
