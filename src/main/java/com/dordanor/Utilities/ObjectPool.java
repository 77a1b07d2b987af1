/*
 * Keeps released objects for reuse: acquire takes the most recently released one or builds a new
 * one through the constructor, and release puts an object back. A recycler, when set, resets
 * objects either on release or on the next acquire, chosen by recycleOnInsert. A per-thread Paint
 * pool is reached through a ThreadLocal.
 */
package com.dordanor.Utilities;

import android.graphics.Paint;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class ObjectPool<T> {
    /**
     * Used as a stack; taking from the end means removal needs no shifting.
     */
    private List<T> mObjects = new ArrayList<>();
    private ObjectConstructor<T> mConstructor;
    private ObjectRecycler<T> mRecycler;
    private boolean mRecycleOnInsert = false;

    public ObjectPool(ObjectConstructor<T> constructor, ObjectRecycler<T> recycler, boolean recycleOnInsert) {
        mConstructor = constructor;
        mRecycler = recycler;
        mRecycleOnInsert = recycleOnInsert;
    }

    public ObjectPool(ObjectConstructor<T> constructor) {
        this(constructor, null, false);
    }

    public static ObjectPool<Paint> createPaintObjectPool() {
        return new ObjectPool<>(new SimpleConstructor<>(Paint.class), new ObjectRecycler<Paint>() {
            @Override
            public Paint recycle(Paint val) {
                // Paint.reset restores default settings, so a reused paint carries no state from
                // earlier users.
                val.reset();
                return val;
            }
        }, false);
    }

    /**
     * Each thread gets its own Paint pool on first use, so pools are not shared across threads.
     */
    private static ThreadLocal<ObjectPool<Paint>> gThreadPaintPool = new ThreadLocal<ObjectPool<Paint>>() {
        @Override
        protected ObjectPool<Paint> initialValue() {
            return createPaintObjectPool();
        }
    };

    public static ObjectPool<Paint> sharedPaintObjectPool() {
        return gThreadPaintPool.get();
    }

    public T acquire() {
        T o;
        if (mObjects.size() > 0) {
            int idx = mObjects.size() - 1;
            o = mObjects.get(idx);
            mObjects.remove(idx);
            // When recycling is not done on insert, it happens here on the way out.
            if (!mRecycleOnInsert && mRecycler != null) {
                o = mRecycler.recycle(o);
            }
        } else {
            // With no constructor an empty pool hands out null.
            o = mConstructor == null ? null : mConstructor.construct();
        }
        return o;
    }

    public void release(T val) {
        // Duplicates are not checked, so releasing the same object twice lets two acquires return
        // it.
        T o = mRecycleOnInsert && mRecycler != null ? mRecycler.recycle(val) : val;
        mObjects.add(o);
    }

    public interface ObjectRecycler<V> {
        V recycle(V val);
    }

    public interface ObjectConstructor<V> {
        V construct();
    }

    public static final class SimpleConstructor<X> implements ObjectConstructor<X> {
        private Class<X> mClass;

        public SimpleConstructor(@NonNull Class c) {
            mClass = c;
        }

        @Override
        public X construct() {
            X o;
            try {
                // Needs an accessible no-argument constructor; reflection failures give null
                // instead of throwing.
                o = mClass.newInstance();
            } catch (IllegalAccessException | InstantiationException e) {
                o = null;
            }
            return o;
        }
    }
}
