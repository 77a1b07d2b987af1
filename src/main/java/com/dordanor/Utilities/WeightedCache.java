/*
 * A least-recently-used cache whose capacity is a total weight rather than an entry count. Entries
 * sit in a doubly linked list between two sentinel nodes, with the most recently used entry first,
 * and a HashMap gives direct access to each node by key. Adding, reading or updating an entry
 * marks the summed weight stale, and getWeight recomputes it lazily. Whenever the total exceeds
 * the maximum, evictIfNeeded asks the eviction policy for a victim, unlinks it and passes it to
 * the optional cleanup handler.
 */
package com.dordanor.Utilities;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WeightedCache<K,V> implements AbstractQueue.Dequeue<V>
{
    public interface CleanupHandler<K,V>
    {
        void    cleanup(final K key, V value, Number weight);
    }

    private final class Node
    {
        public Node         next = null;
        public Node         prev = null;
        public Number       weight = null;
        public K            key = null;
        public V            value = null;
    }

    public interface EvictionPolicy<K,V>
    {
        /**
         * Returns the node to remove, or null to stop evicting; evictIfNeeded does the unlinking,
         * map removal and cleanup itself.
         */
        WeightedCache<K,V>.Node evict(final WeightedCache<K,V>.Node head, final WeightedCache<K,V>.Node tail);


    }

    public final EvictionPolicy<K,V> LRU = new EvictionPolicy<K,V>()
    {
        @Override
        public Node evict(final Node head, final Node tail)
        {
            // add and get insert nodes right after the head, so the node just before the tail is
            // the least recently used; in an empty list that is the head sentinel itself, and null
            // is returned instead.
            Node    out = tail.prev ;

            if (out == head)
            {
                out = null;
            }

            return out;
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private Node                mHead = new Node();
    /**
     * mHead and mTail are sentinels that are never removed, so detach and attach need no null
     * checks; real entries lie strictly between them.
     */
    private Node                mTail = new Node();
    private HashMap<K,Node>     mNodes = new HashMap<>();
    private double              mMaxWeight = Double.MAX_VALUE;
    private EvictionPolicy<K,V> mEvictionPolicy = LRU;
    /**
     * Set by every change to membership or weights, so the next getWeight walks the list again
     * instead of trusting mWeightCache.
     */
    private boolean             mDirtyWeight = false;
    private double              mWeightCache;
    private CleanupHandler      mCleanupHandler;

    public WeightedCache()
    {
        mHead.next = mTail;
        mTail.prev = mHead;
    }

    public boolean contains(final K key)
    {
        return mNodes.get(key) != null;
    }

    public boolean tryAdd(final K key, V value, final Number weight)
    {
        final double    w = getWeight();
        // An existing entry under the same key still counts in w. Example: current total 9, weight
        // 1, maximum 10 gives 10 < 10, so the add is refused.
        final boolean   out = (w + weight.doubleValue() < mMaxWeight);

        if (out)
        {
            add(key, value, weight);
        }

        return out;
    }

    public boolean tryAdd(final K key, V value)
    {
        return tryAdd(key, value, 1);
    }

    public void add(final K key, V value, @NonNull final Number weight)
    {
        // For an existing key the node and its map entry are reused, and only the node's list
        // position, value and weight change.
        Node        n = mNodes.get(key);

        if (n != null)
        {
            //already there
            detachNode(n);
        }
        else
        {
            n = new Node();
            n.key = key;
            mNodes.put(key, n);
        }

        n.value = value;
        n.weight = weight;

        // put at the front of the list
        attachNodeAfter(n, mHead);
        mDirtyWeight = true;
        // Eviction runs after insertion, so with LRU a new entry that alone exceeds the maximum is
        // evicted at once: maximum 5, empty cache, weight 7 leaves the cache empty again.
        evictIfNeeded();
    }

    public void add(final K key, V value)
    {
        add(key, value, 1);
    }

    public V get(final K key)
    {
        V           out = null;
        Node        n = mNodes.get(key);

        if (n != null)
        {
            // Moving the node to the front marks it most recently used; the total weight is
            // unchanged, so the dirty flag stays as it is.
            detachNode(n);
            attachNodeAfter(n, mHead);
            out = n.value;
        }

        return out;
    }

    public void delete(final K key)
    {
        Node        n = mNodes.get(key);

        if (n != null)
        {
            detachNode(n);
            mNodes.remove(n.key);

            if (mCleanupHandler != null)
            {
                mCleanupHandler.cleanup(n.key, n.value, n.weight);
            }

            mDirtyWeight = true;
        }
    }

    public void updateValue(final K key, V value, @NonNull final Number weight)
    {
        Node        n = mNodes.get(key);

        // Missing keys are ignored, and the node keeps its list position, so an update does not
        // count as a use.
        if (n != null)
        {
            n.weight = weight;
            n.value = value;
            mDirtyWeight = true;
            evictIfNeeded();
        }
    }

    public double getWeight()
    {
        if (mDirtyWeight)
        {
            mDirtyWeight = false;
            mWeightCache = 0;

            Node    n = mHead.next;

            // The total is computed in O(n) only when it is stale; repeated calls without changes
            // return the cached sum.
            while (n != mTail)
            {
                mWeightCache += n.weight.doubleValue();
                n = n.next;
            }
        }

        return mWeightCache;
    }

    public CleanupHandler   getCleanupHandler()
    {
        return mCleanupHandler;
    }

    public void setCleanupHandler(CleanupHandler<K,V> h)
    {
        mCleanupHandler = h;
    }

    public Number getMaxWeight()
    {
        return mMaxWeight;
    }

    public void setMaxWeight(Number n)
    {
        mMaxWeight = n.doubleValue();
        evictIfNeeded();
    }

    public long size()
    {
        return mNodes.size();
    }

    @Override
    public V dequeue()
    {
        V           out = null;
        // Takes the front entry, the most recently used one, and calls no cleanup handler for it.
        Node        n = mHead.next;

        if (n != mTail)
        {
            detachNode(n);
            mNodes.remove(n.key);
            mDirtyWeight = true;
            out = n.value;
        }

        return out;
    }

    public void clear()
    {
        mNodes.clear();

        CleanupHandler handler = getCleanupHandler();

        if (handler != null)
        {
            // The handler sees the entries from most to least recently used; the sentinels are
            // then linked back to each other, which drops every node at once.
            for (Node n = mHead.next; n != mTail && n != null; n = n.next)
            {
                handler.cleanup(n.key, n.value, n.weight);
            }
        }

        mHead.next = mTail;
        mTail.prev = mHead;
        mWeightCache = 0;
        mDirtyWeight = false;
    }

    public List<K> allKeys()
    {
        return new ArrayList<>(mNodes.keySet());
    }

    public List<V> allValues()
    {
        List<V>     out = new ArrayList<>(mNodes.size());

        for (Node   n : mNodes.values())
        {
            out.add(n.value);
        }

        return out;
    }

    protected void  evictIfNeeded()
    {
        double              w = getWeight();
        boolean             evicted = false;
        CleanupHandler      cleanupHandler = getCleanupHandler();

        // w is lowered locally per victim so the list is not summed again inside the loop; the
        // loop also ends when the policy returns null.
        while (w > mMaxWeight && mNodes.size() > 0)
        {
            // evict until we get under weight
            Node    n = mEvictionPolicy.evict(mHead, mTail);

            if (n == null)
            {
                break;
            }

            w -= n.weight.doubleValue();
            detachNode(n);
            mNodes.remove(n.key);

            if (cleanupHandler != null)
            {
                cleanupHandler.cleanup(n.key, n.value, n.weight);
            }

            evicted = true;
        }

        if (evicted)
        {
            mDirtyWeight = true;
        }
    }

    /**
     * The detached node keeps its own next and prev links; attachNodeAfter overwrites them when
     * the node is reused.
     */
    private void    detachNode(Node n)
    {
        n.prev.next = n.next;
        n.next.prev = n.prev;
    }

    private void    attachNodeAfter(Node n, Node prev)
    {
        final Node  next = prev.next;
        prev.next = n;
        next.prev = n;
        n.next = next;
        n.prev = prev;
    }
}
