/*
 * Runs keyed jobs on a capped set of daemon worker threads that poll a shared weighted queue, and
 * delivers results on the thread that created the pool. schedule reuses a ticket already queued
 * under the same key, replacing its job and adding the callback, then starts a worker when there
 * are fewer workers than both the cap and the queued tickets. Each processed ticket posts its
 * callbacks to the creator's Handler, which then checks whether the queue is empty and all workers
 * are sleeping. If so, it schedules terminate two seconds later, and a later schedule cancels
 * that.
 */
package com.dordanor.Utilities;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs scheduled jobs on at most the maximum number of worker threads defined.
 * Workers are shut down after the pool has been idle for a while.
 */
public class BoundedThreadPool<K> {
    private static final long SHUTDOWN_MILLIS = 2_000;
    private static final long POLL_INTERVAL_MILLIS = 100;

    private List<Worker> mActiveWorkers = new ArrayList<>();
    /**
     * Keyed pending tickets; this object is also the lock for every enqueue and dequeue.
     */
    private WeightedCache<K, Ticket> mWorkQueue = new WeightedCache<>();

    private int mMaxWorkers;
    private Handler mCallbackThreadHandler;
    /**
     * True while a delayed terminate is posted and not yet cancelled.
     */
    private boolean mIsIdle;
    private String mWorkerName;
    private Runnable mShutdownRunnable = new Runnable() {
        @Override
        public void run() {
            terminate();
        }
    };

    public BoundedThreadPool(int maxWorkers) {
        // At least one worker, even if zero or fewer is requested.
        mMaxWorkers = Math.max(maxWorkers, 1);
        // Callbacks and the delayed shutdown run on the constructing thread, so that thread needs
        // a Looper.
        mCallbackThreadHandler = new Handler(Looper.myLooper());
        mIsIdle = false;
        mWorkerName = "BoundedThreadPool";
        // Whenever the cache hands an entry to this handler, its ticket is cancelled, so a later
        // process of that ticket skips its callbacks.
        mWorkQueue.setCleanupHandler(new WeightedCache.CleanupHandler<K, Ticket>() {
            @Override
            public void cleanup(K key, Ticket ticket, Number weight) {
                ticket.cancel();
            }
        });
    }

    public BoundedThreadPool() {
        // Half the processor count, e.g. 8 cores give 4 workers; 1 core gives 0, which the other
        // constructor raises to 1.
        this(Runtime.getRuntime().availableProcessors()/2);
    }

    public Ticket schedule(@NonNull K key, @NonNull Job job, @Nullable Callback callback) {
        Ticket ticket;
        long ticketsCount;
        synchronized (mWorkQueue) {
            // An existing ticket for the key is reused: its job is replaced and the new callback
            // joins the earlier ones, so both callers get the same ticket back.
            if ((ticket = mWorkQueue.get(key)) == null) {
                ticket = new Ticket(mCallbackThreadHandler, this);
            }
            ticket.setJob(job);
            ticket.addCallback(callback);
            mWorkQueue.add(key, ticket);
            ticketsCount = mWorkQueue.size();
        }
        cancelShutdownIfNeeded();
        int activeWorkersCount = mActiveWorkers.size();
        // A worker is added only if queued tickets outnumber workers, e.g. with a cap of 4, 2
        // workers and 3 tickets a third worker starts, but with 2 tickets none does.
        if ((activeWorkersCount < mMaxWorkers) && (activeWorkersCount < ticketsCount)) {
            spawnWorker();
        }
        return ticket;
    }

    public void setTaskLimit(int limit) {
        // Zero or a negative limit removes the cap by using the largest double as the maximum
        // weight.
        double val = limit <= 0 ? Double.MAX_VALUE : limit;
        synchronized (mWorkQueue) {
            mWorkQueue.setMaxWeight(val);
        }
    }

    /**
     * Only sets cancel flags: a worker inside a job finishes that job and exits at its next loop
     * check.
     */
    public void terminate() {
        for(Worker worker : mActiveWorkers) {
            worker.cancel();
        }
        mActiveWorkers.clear();
        // Reset so a later idle check can schedule shutdown again.
        mIsIdle = false;
        synchronized (mWorkQueue) {
            mWorkQueue.clear();
        }
    }

    public void setWorkerName(@NonNull String prefix) {
        mWorkerName = prefix;
        for(Worker w : mActiveWorkers) {
            // Existing workers get the bare prefix, without the numeric suffix that spawnWorker
            // adds.
            w.setName(mWorkerName);
        }
    }

    private void shutdownWorkersIfNeeded() {
        // Runs on the callback thread after each processed ticket; mIsIdle stops repeated posts,
        // and shutdown is posted only when every worker reports inactive.
        if(!mIsIdle && mWorkQueue.size() == 0) {
            boolean canShutdown = true;
            for(Worker w : mActiveWorkers) {
                if(w.isActive()) {
                    canShutdown = false;
                    break;
                }
            }

            if(canShutdown) {
                mIsIdle = true;
                mCallbackThreadHandler.postDelayed(mShutdownRunnable, SHUTDOWN_MILLIS);
            }
        }
    }

    private void cancelShutdownIfNeeded() {
        if(mIsIdle) {
            mCallbackThreadHandler.removeCallbacks(mShutdownRunnable);
            mIsIdle = false;
        }
    }

    private void spawnWorker() {
        Worker w = new Worker(mWorkQueue);
        mActiveWorkers.add(w);
        // The suffix is the 1-based worker count at spawn time, e.g. the third worker is named
        // BoundedThreadPool_3.
        w.setName(mWorkerName + "_" + mActiveWorkers.size());
        w.start();
    }

    private static final class Worker extends Thread {
        private AtomicBoolean mCancelled = new AtomicBoolean(false);
        private AtomicBoolean mActive = new AtomicBoolean(true);
        private AbstractQueue.Dequeue<Ticket> mWorkQueue;

        public Worker(AbstractQueue.Dequeue<Ticket> workQueue) {
            mWorkQueue = workQueue;
            setDaemon(true);
            setPriority(MAX_PRIORITY);
        }

        @WorkerThread @Override
        public void run() {
            Ticket ticket;
            // Idle polling doubles the sleep from 2 ms up to 100 ms (2, 4, 8, 16, 32, 64, 100),
            // and any dequeued ticket resets it to 2.
            long sleepMs = 2;
            while((mWorkQueue != null) && !mCancelled.get()) {
                // Synchronizes on the same cache object as schedule, so the dequeue never overlaps
                // an add.
                synchronized(mWorkQueue) {
                    ticket = mWorkQueue.dequeue();
                }
                if (ticket != null) {
                    ticket.process();
                    sleepMs = 2;
                } else {
                    yield();
                    // A worker is inactive only during its sleep, and shutdownWorkersIfNeeded
                    // reads this flag.
                    mActive.set(false);
                    try {
                        sleep(sleepMs);
                    } catch (InterruptedException e) {
                    }
                    mActive.set(true);
                    yield();
                    sleepMs = Math.min(2*sleepMs, POLL_INTERVAL_MILLIS);
                }
            }
        }

        public void cancel() {
            mCancelled.set(true);
        }

        public boolean isActive() {
            return mActive.get();
        }
    }

    public static final class Ticket {
        /**
         * 0 is pending, 1 is cancelled, -1 is done; both transitions start from 0, so a done
         * ticket can't become cancelled, nor the reverse.
         */
        private AtomicInteger mState = new AtomicInteger(0);
        private AtomicReference<Object> mResultRef = new AtomicReference<Object>();
        private List<Callback> mCallbacks = new ArrayList<Callback>();
        private AtomicReference<Job> mJobRef = new AtomicReference<Job>();
        private Handler mCallbackHandler;
        private BoundedThreadPool mThreadPool;

        private Ticket(Handler handler, BoundedThreadPool threadPool) {
            mCallbackHandler = handler;
            mThreadPool = threadPool;
        }

        public boolean isCancelled() {
            return mState.get() == 1;
        }

        public boolean cancel() {
            mState.compareAndSet(0, 1);
            // Also true if the ticket was already cancelled; false once it is done.
            return mState.get() == 1;
        }

        public boolean isDone() {
            return mState.get() == -1;
        }

        public Object getResult() {
            return mResultRef.get();
        }

        private void process() {
            // The job runs even for a cancelled ticket, and cancellation only suppresses
            // callbacks; the result is stored before the state can flip to done.
            mResultRef.set(mJobRef.get().run());
            final boolean invokeCallback = mState.compareAndSet(0, -1);
            final Ticket ticket = this;

            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(invokeCallback) {
                        synchronized(mCallbacks) {
                            for (Callback c : mCallbacks) {
                                c.onTicketMarked(ticket);
                            }
                        }
                    }
                    // The idle check runs for every processed ticket, whether cancelled or not.
                    mThreadPool.shutdownWorkersIfNeeded();
                }
            });
        }

        public void addCallback(@Nullable Callback callback) {
            if(callback != null) {
                synchronized (mCallbacks) {
                    mCallbacks.add(callback);
                }
            }
        }

        public void setJob(@NonNull Job job) {
            mJobRef.set(job);
        }
    }

    public interface Callback {
        void onTicketMarked(Ticket ticket);
    }

    public interface Job {
        Object run();
    }
}
