package com.dordanor.Utilities;

/**
 * Queue roles shared by the work queues (WeightedCache feeds BoundedThreadPool's workers).
 */
public final class AbstractQueue {
    public interface Dequeue<T> {
        /**
         * Removes and returns the next element, or null when there is none.
         */
        T dequeue();
    }
}
