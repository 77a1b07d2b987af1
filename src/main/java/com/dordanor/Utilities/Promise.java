package com.dordanor.Utilities;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A promise is a handle for an asynchronous action which may eventually succeed or fail.
 * It is cancelable, allows registering callbacks and can be chained with other promises.
 *
 * A Promise instance must be used once only and cannot be re-used.
 *
 * Once created it must be started be calling {@link #runAsync()}, {@link #runInMainThread()} or {@link #runLater()}.
 * Or the convenient method {@link #runAsync} can be used to create and start a promise.
 *
 * @param <T> The Type for the result of the promise.
 */
public abstract class Promise<T> implements Runnable {

    /**
     * PENDING and RUNNING are the only non-terminal states; all others are terminal and reached at
     * most once through setState.
     */
    private static final int STATE_PENDING = 0;
    private static final int STATE_RUNNING = -1;
    private static final int STATE_SUCCESS = 1;
    private static final int STATE_ERROR = 2;
    private static final int STATE_CANCELLED = 3;
    private static final int STATE_COMPLETED = 4;
    public static final int SUPPORTS_RUNNING_CANCELLATION = 1;
    public static final int THROW_EXCEPTION = 1 << 4;

    /**
     * Unbounded cached pool shared by all promises started with runAsync.
     */
    private static final ExecutorService gThreadPool = Executors.newCachedThreadPool();
    /**
     * One Handler per calling thread, reused by runLater so repeated calls do not allocate.
     */
    private static final ThreadLocal<Handler> gDefaultExecutionHandler = new ThreadLocal<>();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private AtomicReference<T> mResult = new AtomicReference<>();
    private AtomicReference<Throwable> mError = new AtomicReference<>();
    private int mState = STATE_PENDING;
    /**
     * Callbacks grouped by the state that triggers them; STATE_COMPLETED holds callbacks run on
     * any terminal state.
     */
    private Map<Integer, List<Callback>> mCallbacks = new TreeMap<>();
    /**
     * Released once when a terminal state is reached; block re-releases after acquiring so every
     * waiter gets through.
     */
    private Semaphore mCompletionSemaphore = new Semaphore(0);
    private int mFlags = 0;

    /**
     * Creates a Promise.
     */
    public Promise() {
        this(0);
    }

    public Promise(int flags) {
        mFlags = flags;
    }

    /**
     * The code that computes the result for this promise once it runs.
     * It has to return the returned value.
     * If an error occurred it may throw an exception.
     * @return The result returned by the promise.
     * @throws Throwable If computing the result failed; the promise then fails with that error.
     */
    protected abstract T execute() throws Throwable;

    /**
     * Register a callback to be sent once the promise successfully computed it's result.
     * <p> The callback is guarantied to execute only when promise finished successfully i.e. {@link #execute} returned or {@link #finish} was called (not by cancel or fail).
     * <p> The callback will be executed on the thread the callback was created on.
     * @param c The callback to be executed on success.
     */
    public Promise<T> onSuccess(@NonNull SuccessCallback<T> c) {
        return addCallback(c, STATE_SUCCESS, false);
    }

    /**
     * Register a callback to be sent in case the promise failed to compute it's result.
     * <p> If an exception was thrown in the promise body or {@link #fail} was called, the error is available through getError.
     * <p> The callback will be executed on the thread the callback was created on.
     *
     *  @param c The callback to be executed on error.
     */
    public Promise<T> onError(@NonNull Callback<T> c) {
        return addCallback(c, STATE_ERROR, false);
    }

    /**
     * Register a callback to be send on promise cancellation.
     * It's called only when the promise was cancelled by the cancel method.
     * <p> The callback will be executed on the thread the callback was created on.
     *
     * @param c The callback to be executed on cancellation.
     */
    public Promise<T> onCanceled(@NonNull Callback<T> c) {
        return addCallback(c, STATE_CANCELLED, false);
    }

    public Promise<T> onCompletion(@NonNull Callback<T> c) {
        return addCallback(c, STATE_COMPLETED, false);
    }

    @Override
    public void run() {
        // Only the first caller moves PENDING to RUNNING, so a promise posted several times
        // executes at most once.
        if (setState(STATE_PENDING, STATE_RUNNING, null, null)) {
            try {
                // If the promise was cancelled while running, this transition fails and the
                // computed result is dropped.
                setState(STATE_RUNNING, STATE_SUCCESS, execute(), null);
            } catch (final Throwable e){
                // With THROW_EXCEPTION the error is rethrown on the main thread and the promise
                // stays RUNNING, so completion callbacks and block waiters are never released.
                if ((mFlags & THROW_EXCEPTION) != 0) {
                    Looper mainLooper = Looper.getMainLooper();
                    if (mainLooper == Looper.myLooper()) {
                        throw new RuntimeException(e);
                    }

                    new Handler(mainLooper).post(new Runnable() {
                        @Override
                        public void run() {
                            throw new RuntimeException(e);
                        }
                    });
                } else {
                    setState(STATE_RUNNING, STATE_ERROR, null, e);
                }

            }
        }
    }

    /**
     * Start running the promise on the caller thread's looper after a delay.
     * <p> Does nothing if the promise isn't pending anymore.
     *
     * @param timeout Number of milliseconds to wait before running the promise.
     */
    public Promise<T> runLater(long timeout) {
        if (getState() == STATE_PENDING) {
            Handler h = gDefaultExecutionHandler.get();
            if (h == null) {
                // new Handler() needs a Looper on the calling thread.
                h = new Handler();
                gDefaultExecutionHandler.set(h);
            }

            h.postDelayed(this, timeout);
        }

        return this;
    }

    public Promise<T> runLater() {
        return runLater(0);
    }

    /**
     * Start running the promise asynchronously using a cached thread pool.
     * The number of threads created is not limited.
     * After 60 seconds of inactivity, a thread will be killed and removed from the pool.
     * @return The same promise that started running.
     */
    public Promise<T> runAsync() {
        if (getState() == STATE_PENDING) {
            gThreadPool.submit(this);
        }

        return this;
    }

    /**
     * Start running the promise on the main thread.
     * <p> This will run the promise code on the main thread using a Handler.
     *
     */
    public Promise<T> runInMainThread() {
        // Unlike runAsync and runLater this posts without checking the state; run still ignores it
        // if not pending.
        new Handler(Looper.getMainLooper()).post(this);
        return this;
    }

    /**
     * Adds a promise that runs asynchronously once this promise completes.
     *
     * @param p The promise the need be run when this promise completes.
     */
    public <X>Promise<X> then(@NonNull final Promise<X> p) {
        // a promise chained to itself will never run next
        if (this != p) {
            addCallback(new Callback<T>() {
                @Override
                public void run() {
                    // The chained promise is started on the pool regardless of how this one ended,
                    // including error or cancel.
                    p.runAsync();
                }
            }, STATE_COMPLETED, true);
        }

        return p;
    }

    /**
     * Cancel the promise if it's still pending.
     * A running promise is cancelled only if it supports running cancellation.
     *
     */
    public Promise<T> cancel() {
        // A pending promise is always cancellable; a running one only with
        // SUPPORTS_RUNNING_CANCELLATION, and the execute body keeps running either way.
        if (!setState(STATE_PENDING, STATE_CANCELLED, null, null) &&
                (mFlags & SUPPORTS_RUNNING_CANCELLATION) != 0) {
            setState(STATE_RUNNING, STATE_CANCELLED, null, null);
        }

        return this;
    }

    /**
     * Terminate this promise by failing with in error state.
     * Has no effect unless the promise is still pending.
     *
     * @param error The error passed to the on return.
     */
    public Promise<T> fail(@Nullable Throwable error) {
        setState(STATE_PENDING, STATE_ERROR, null, error);
        return this;
    }


    /** Terminate this promise by finishing with a result.
     * <p> Note that if the promise is currently running it cannot be forcibly "finished"
     *
     * @param result The result passed to the on return.
     */
    public Promise<T> finish(@Nullable T result) {
        setState(STATE_PENDING, STATE_SUCCESS, result, null);
        return this;
    }

    /**
     * Wait for the promise to complete by blocking the caller.
     * @param runIfNeeded If this promise wasn't run it will be executed on this thread.
     *
     * @return This promise.
     */
    public Promise<T> block(boolean runIfNeeded) {
        if (runIfNeeded) {
            // If the promise already ran or is running elsewhere, run does nothing and this thread
            // just waits.
            run();
        }

        boolean interrupted = false;
        while (true) {
            try {
                mCompletionSemaphore.acquire();
                break;
            } catch (InterruptedException e) {
                // Block the caller thread until the promise completes.
                // if interrupted retry, and restore the interrupt once done
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();

        // Returning the permit keeps the semaphore open for later block calls once the promise has
        // completed.
        mCompletionSemaphore.release(); // let other waiters pass
        return this;
    }

    public Promise<T> block() {
        return block(true);
    }

    public T waitResult() {
        block();
        return getResult();
    }

    /**
     *
     * @return The result of the promise computation.
     */
    public T getResult() {
        return mResult.get();
    }

    /**
     *
     * @return The error returned from the computation.
     */
    public Throwable getError() {
        return mError.get();
    }

    /**
     * see {@link #runLater(long)}.
     */
    public static Promise<Object> runLater(long tiemout, @NonNull final ThrowingRunnable r) {
        return new Promise<Object>() {
            @Override
            protected Object execute() throws Throwable {
                r.run();
                return null;
            }
        }.runLater(tiemout);
    }

    /**
     * see {@link #runLater(long)}.
     */
    public static Promise<Object> runLater(long tiemout, @NonNull final Runnable r) {
        return new Promise<Object>() {
            @Override
            protected Object execute() throws Throwable {
                r.run();
                return null;
            }
        }.runLater(tiemout);
    }

    /**
     * see {@link #runLater()}.
     */
    public static Promise<Object> runLater(@NonNull final ThrowingRunnable r) {
        return runLater(0, r);
    }

    /**
     * see {@link #runLater()}.
     */
    public static Promise<Object> runLater(@NonNull final Runnable r) {
        return runLater(0, r);
    }

    /**
     * Convenient method to create a runnable and run it asynchronously.
     *
     * The code is run on the cached thread pool.
     *
     * @param r The code to run.
     * @return The created promise after returning.
     */
    public static Promise<Object> runAsync(@NonNull final ThrowingRunnable r) {
        return new Promise<Object>() {
            @Override
            protected Object execute() throws Throwable {
                r.run();
                return null;
            }
        }.runAsync();
    }

    /**
     * Convenient method to create a runnable and run it asynchronously.
     *
     * The code is run on the cached thread pool.
     *
     * @param r The code to run.
     * @return The created promise after returning.
     */
    public static Promise<Object> runAsync(@NonNull final Runnable r) {
        return new Promise<Object>() {
            @Override
            protected Object execute() throws Throwable {
                r.run();
                return null;
            }
        }.runAsync();
    }

    /**
     * Convenient method to create a runnable and run it in the main thread.
     *
     * The code is run on the main thread.
     *
     * @param r The code to run.
     * @return The created promise.
     */
    public static Promise<Object> inMainThread(@NonNull final ThrowingRunnable r) {
        // Raw type because the anonymous class must return null as Object.
        Promise p =  new Promise() {
            @Override
            protected Object execute() throws Throwable {
                r.run();
                return null;
            }
        };

        sMainHandler.post(p);
        return  p;
    }

    /**
     * Convenient method to create a runnable and run it in the main thread.
     *
     * The code is run on the main thread.
     *
     * @param r The code to run.
     * @return The created promise after returning.
     */
    public static Promise<Object> inMainThread(@NonNull final Runnable r) {
        Promise p =  new Promise() {
            @Override
            protected Object execute() throws Throwable {
                r.run();
                return null;
            }
        };

        sMainHandler.post(p);
        return  p;
    }

    public static Promise successPromise(Object result) {
        Promise p = new Promise() {
            @Override
            protected Object execute() {
                return null;
            }
        };

        // finish on a fresh pending promise moves it straight to SUCCESS without ever calling
        // execute.
        return  p.finish(result);
    }

    public static Promise failurePromise(Throwable error) {
        Promise p = new Promise() {
            @Override
            protected Object execute() {
                return null;
            }
        };

        return  p.fail(error);
    }

    public static Promise dummyPromise() {
        return new Promise() {
            @Override
            protected Object execute() {
                return null;
            }
        };
    }

    /**
     * Joins a list of promises to create a combined promise that finishes once all of them completed.
     *
     * Its result is true only if all the promises finished successfully.
     *
     * @param promises A list of promises to join.
     */
    public static Promise<Boolean> join(@NonNull final Promise... promises) {
        // An empty join completes immediately with false rather than true.
        if (promises == null || promises.length == 0) {
            return  successPromise(false);
        }

        // Counts the completed promises and whether all of them succeeded
        final class Counter {
            int count = 0;
            boolean success = true;
        }

        final Counter count = new Counter();


        Promise<Boolean> result = new Promise<Boolean>() {
            @Override
            protected Boolean execute() {
                return null;
            }
        };

        for (final Promise p : promises) {
            final Promise<Boolean> joinResult = result;
            p.onCompletion(new Callback() {
                @Override
                public void run() {
                    // Success requires every promise to end in SUCCESS; errors and cancellations
                    // make the result false.
                    count.success = count.success && getPromise().isFinished();
                    // Counted per completion, so passing the same promise twice only works if its
                    // completion fires for each registration.
                    if (++count.count == promises.length) {
                        joinResult.finish(count.success);
                    }
                }
            });
        }

        return result;
    }

    public static Promise<Boolean> join(@NonNull List<Promise> promises) {
        return join(promises.toArray(new Promise[0]));
    }

    private Promise addCallback(@NonNull final Callback c, int state, boolean async) {
        boolean executeImmediately = false;
        synchronized (this) {
            // A callback for a state already reached, or a completion callback after any terminal
            // state, runs right away; callbacks for another terminal state are dropped.
            if (mState == state || (mState != STATE_PENDING && mState != STATE_RUNNING && state == STATE_COMPLETED)) {
                executeImmediately = true;
            } else if (mState == STATE_PENDING || mState == STATE_RUNNING) {
                List<Callback> callbacks = mCallbacks.get(state);
                if (callbacks == null) {
                    callbacks = new LinkedList<>();
                    mCallbacks.put(state, callbacks);
                }

                callbacks.add(c);
            }
        }

        if (executeImmediately) {
            if (async) {
                final Promise<T> self = this;
                // The async path posts from the caller's looper, so it needs a Looper on the
                // calling thread.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        c.execute(self);
                    }
                });
            } else {
                c.execute(this);
            }
        }

        return this;
    }

    /**
     *
     * @return True if the promise execution successfully ended.
     */
    public boolean isFinished() {
        return  getState() == STATE_SUCCESS;
    }

    /**
      *
      * @return True if the promise is pending and hasn't started running yet.
     */
    public boolean isPending() {
        return  getState() == STATE_PENDING;
    }

    /**
      *
      * @return True if the promise has been completed and have failed, either was rejected or had an exception.
      */
    public boolean isFailure() {
        return getState() == STATE_ERROR;
    }

    /**
      *
      * @return True if the promise has been completed. Either by finishing, by failing or by cancellation.
      */
    public boolean isCompleted() {
        int s = getState();
        return s != STATE_PENDING && s != STATE_RUNNING;
    }

    private int getState() {
        synchronized (this) {
            return mState;
        }

    }

    private boolean setState(int allowedState, int newState, T result, Throwable error) {
        boolean changed = false;
        synchronized(this) {
            // Transition only from the expected state; this is what makes every terminal state
            // reachable once.
            if (mState == allowedState && newState != mState) {
                mState = newState;
                changed = true;
                mResult.set(result);
                mError.set(error);
            }
        }

        // RUNNING is not terminal, so entering it neither releases waiters nor fires callbacks.
        if (changed && newState != STATE_RUNNING) {
            mCompletionSemaphore.release();
            executeAllCallbacks();
        }

        return  changed;
    }

    private void executeAllCallbacks() {
        // copy the callbacks to another list so they run outside the lock
        List<Callback> callbacks = new ArrayList<>();
        synchronized(this) {
            // Only callbacks for the reached state plus completion callbacks run; all others are
            // discarded with the clear.
            List<Callback> states = mCallbacks.get(mState);
            if (states != null) {
                callbacks.addAll(states);
            }

            states = mCallbacks.get(STATE_COMPLETED);
            if (mState != STATE_COMPLETED && states != null) {
                callbacks.addAll(states);
            }

            mCallbacks.clear();
        }

        for (Callback c : callbacks) {
            c.execute(this);
        }
    }

    public static abstract class Callback<T> implements Runnable {
        private Promise<T> mPromise;
        /**
         * Created with the registering thread's looper, so that thread needs one and callbacks run
         * there.
         */
        private Handler mHandler = new Handler();

        private void execute(Promise<T> promise) {
            mPromise = promise;
            final Callback<T> callback = this;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.run();
                    // getPromise is valid only while run executes; it returns null afterwards.
                    mPromise = null;
                }
            });
        }

        /**
         * Returns the completed promise while the callback is running.
         *
         * @return The promise who's completed.
         */
        protected Promise<T> getPromise() {
            return mPromise;
        }

        public abstract void run();
    }

    public static abstract class SuccessCallback<T> extends Callback<T> {
        @Override
        public void run() {
            onSuccess(getPromise().getResult());
        }

        public abstract void onSuccess(T result);
    }

    public static abstract class ErrorCallback<T> extends Callback<T> {
        @Override
        public void run() {
            onError(getPromise().getError());
        }

        public abstract void onError(Throwable error);
    }

    public interface ThrowingRunnable {
        void run() throws Throwable;
    }
}
