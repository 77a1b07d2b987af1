/*
 * Holds an integer span given by a start position and a non-negative length, with helpers to test
 * membership, clip the end to a limit and widen the span about its centre.
 */
package com.dordanor.Utilities;

import android.support.annotation.IntRange;
import android.support.annotation.Nullable;

public final class IRange {
    public int mLength;
    private int mPosition;

    public IRange(final int pos, @IntRange(from = 0) final int len) {
        set(pos, len);
    }

    public IRange() {
        this(0, 0);
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(@IntRange(from = 0) final int pos) {
        mPosition = Math.max(pos, 0);
    }

    public int getLength() {
        return mLength;
    }

    public void setLength(@IntRange(from = 0) final int len) {
        mLength = Math.max(len, 0);
    }

    /**
     * Only the length is clamped here; the position is stored as given, unlike setPosition, which
     * stops it at 0.
     */
    public void set(int pos, @IntRange(from = 0) int len) {
        mPosition = pos;
        setLength(len);
    }

    public void set(@Nullable IRange range) {
        if (range == null) {
            set(0, 0);
        } else {
            set(range.getPosition(), range.getLength());
        }
    }

    public boolean equals(IRange range) {
        return (range != null && getPosition() == range.getPosition() && getLength() == range.getLength());
    }

    public int getMax() {
        return mPosition + mLength;
    }

    /**
     * Shortens the length so the end stays at or below maxValue: position 5 and length 10 capped
     * to 12 give length 7, and a cap below the position leaves length 0.
     */
    public void capTo(int maxValue) {
        int max = getMax();

        if (max > maxValue) {
            setLength(mLength - (max - maxValue));
        }
    }

    public boolean contains(int idx) {
        // The end is exclusive, so position 5 and length 3 contain 5, 6 and 7.
        return idx >= mPosition && idx < getMax();
    }

    /**
     * Adds count to the length and moves the start back by count / 2, so count 5 grows the length
     * by 5 and moves the start back 2; the start stops at 0.
     */
    public void expandBy(int count) {
        setLength(getLength() + count);
        setPosition(getPosition() - count / 2);
    }
}
