package com.dordanor;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.dordanor.Utilities.Promise;
import com.dordanor.Views.AbsoluteLayout;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

/**
 * <p>
 *     A ControllerStack is a subcontroller stack that comes with animations.
 * </p>
 * <p>
 *     The most notable element of this class is  the {@link Transition} class.
 * </p>
 * <p>
 *     As a reminder, a Transition is a class that provided basic functionality for the transition between two controllers:
 *     <li><code>in transition</code>: the transition for the incoming controller (controller being pushed / popped <b>to</b>)</li>
 *     <li><code>out transition</code>: the transition for the exiting controller (controller being popped <b>from</b> / pushed <b>from</b>)</li>
 *     <br>
 * </p>
 * <p>
 *     The implementation of the class is generic enough so that its base functionality is easily extended.
 * </p>
 */
public class ControllerStack {

	/**
	 * A {@link Transition} a class that provided basic functionality for the transition between two controllers:
	 * <li><code>in transition</code>: the transition for the incoming controller (controller being pushed / popped <b>to</b>)</li>
	 * <li><code>out transition</code>: the transition for the exiting controller (controller being popped <b>from</b> / pushed <b>from</b>)</li>
	 * <br>
	 */
	public static class Transition {
		public void animateIn(@Nullable final View prevView, @NonNull final View newView, @NonNull final TransitionCallbacks callbacks) {
			// Completes synchronously, so the caller's follow-up runs before animateIn returns.
			callbacks.onComplete();
		}
		public void animateOut(@Nullable final View prevView, @NonNull final View newView, @NonNull final TransitionCallbacks callbacks) {
			callbacks.onComplete();
		}
	}

	public interface TransitionCallbacks {
		void onComplete();
	}

	public static class ValueTransition extends Transition {
		private ValueAnimator mAnimator;
		public ValueTransition(@NonNull final ValueAnimator animator) {
			mAnimator = animator;
		}

		public ValueAnimator getAnimator() {
			return mAnimator;
		}

		public void setAnimator(final ValueAnimator animator) {
			this.mAnimator = animator;
		}

		protected ValueAnimator.AnimatorListener listenerForCallbacks(@NonNull final TransitionCallbacks callbacks) {
			return new ValueAnimator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {}
				@Override
				public void onAnimationEnd(Animator animation) {
					// The listener removes itself before completing. The same animator is reused
					// for every push and pop, so a listener left attached would fire a stale
					// callback on the next run.
					mAnimator.removeListener(this);
					// Cancel also completes, so the stack's follow-up step runs even when the
					// animation is interrupted.
					callbacks.onComplete();
				}
				@Override
				public void onAnimationCancel(Animator animation) {
					mAnimator.removeListener(this);
					callbacks.onComplete();
				}
				@Override
				public void onAnimationRepeat(Animator animation) {}
			};
		}

		@Override
		public void animateIn(@Nullable final View prevView, @NonNull final View newView, @NonNull final TransitionCallbacks callbacks) {
			// The listener is attached before start(). An animator with zero duration can end
			// during start() itself.
			mAnimator.addListener(listenerForCallbacks(callbacks));
			mAnimator.setTarget(newView);
			mAnimator.start();
		}

		@Override
		public void animateOut(@Nullable final View prevView, @NonNull final View newView, @NonNull final TransitionCallbacks callbacks) {
			mAnimator.addListener(listenerForCallbacks(callbacks));
			mAnimator.setTarget(newView);
			// Pop plays the push animation backwards. For the fade, that runs alpha from 1 down to
			// 0.
			mAnimator.reverse();
		}

		public ValueTransition setDuration(final long durationMs) {
			mAnimator.setDuration(durationMs);
			return this;
		}

		public ValueTransition setStartDelay(final long ms) {
			// Start delay is opt-in per subclass, and calling this on the base ValueTransition
			// throws. The fade transition enables it.
			if (!supportsStartDelay()) {
				throw new RuntimeException(String.format("This %s instance doesn't support start delay", this.getClass().getSimpleName()));
			}
			mAnimator.setStartDelay(ms);

			return this;
		}

		public boolean supportsStartDelay() {
			return false;
		}
	}

	public static class AnimatorTransition extends Transition {
		private Animator mInAnimator;
		private Animator mOutAnimator;

		public AnimatorTransition(@Nullable final Animator inAnimator, @Nullable final Animator outAnimator) {
			mInAnimator = inAnimator;
			mOutAnimator = outAnimator;
		}

		protected Animator.AnimatorListener listenerForCallbacks(@NonNull final TransitionCallbacks callbacks) {
			return new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {}
				@Override
				public void onAnimationEnd(Animator animation) {
					// Removes from the animator that fired, not from a field, so the in and out
					// animators each clean up their own listener.
					animation.removeListener(this);
					callbacks.onComplete();
				}
				@Override
				public void onAnimationCancel(Animator animation) {
					animation.removeListener(this);
					callbacks.onComplete();
				}
				@Override
				public void onAnimationRepeat(Animator animation) {}
			};
		}


		@Override
		public void animateIn(@Nullable final View prevView, @NonNull final View newView, @NonNull final TransitionCallbacks callbacks) {
			// A null animator falls back to the base behavior, which completes immediately without
			// animating.
			if (mInAnimator != null) {
				mInAnimator.addListener(listenerForCallbacks(callbacks));
				mInAnimator.start();
			}
			else super.animateIn(prevView, newView, callbacks);
		}
		@Override
		public void animateOut(@Nullable final View prevView, @NonNull final View newView, @NonNull final TransitionCallbacks callbacks) {
			if (mOutAnimator != null) {
				mOutAnimator.addListener(listenerForCallbacks(callbacks));
				mOutAnimator.start();
			}
			else super.animateOut(prevView, newView, callbacks);
		}
	}

	public static ValueTransition fadeTransition() {
		// The target is null here and is set per call in animateIn or animateOut, so one instance
		// can be shared across views.
		ObjectAnimator animator = ObjectAnimator.ofFloat(null, "alpha", 0.f, 1.f);
		animator.setDuration(300);
		animator.setInterpolator(new DecelerateInterpolator());
		return new ValueTransition(animator) {
			@Override
			public boolean supportsStartDelay() {
				return true;
			}
			@Override
			public void animateIn(@Nullable View prevView, @NonNull View newView, @NonNull TransitionCallbacks callbacks) {
				// Starting at alpha 0 keeps the new view from showing fully opaque for a frame
				// before the animator applies its first value.
				newView.setAlpha(0);
				super.animateIn(prevView, newView, callbacks);
			}
			@Override
			public void animateOut(@Nullable View prevView, @NonNull View newView, @NonNull TransitionCallbacks callbacks) {
				super.animateOut(prevView, newView, callbacks);
			}
		};
	}
	public Transition enterBottomTransition() {
		// The container height is read when the transition is created, not when it runs. A
		// container that is not laid out yet reports 0, and then nothing slides.
		ObjectAnimator animator = ObjectAnimator.ofFloat(null, "translationY", mContainerView.getHeight(), 0);
		animator.setDuration(250);
		animator.setInterpolator(new DecelerateInterpolator());
		return new ValueTransition(animator);
	}

	/**
	 * <p>
	 *     The wizard screen transition animator is a special animation that is used when one controller is animating into the center of the screen, and another slides off.
	 *     The difference between this transition and the others is that it doesn't change the two element's alpha; they're are always opaque.
	 * </p>
	 */
	public static Transition wizardScreenTransition() {
		return new Transition() {
			@Override
			public void animateIn(@Nullable final View prevView, final @NonNull View newView, @NonNull final TransitionCallbacks callbacks) {
				// Reads the width from prevView's parent, so this needs a previous view. It fails
				// when used as the first push onto an empty stack.
				int contentWidth = ((View) prevView.getParent()).getWidth();

				ValueAnimator transitin = ObjectAnimator.ofFloat(newView, "translationX", contentWidth, 0);
				ValueAnimator tranitout = ObjectAnimator.ofFloat(prevView, "translationX", 0, -contentWidth);

				AnimatorSet anim = new AnimatorSet();
				anim.playTogether(transitin, tranitout);
				anim.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animator) {

					}

					@Override
					public void onAnimationEnd(Animator animator) {
						callbacks.onComplete();
					}

					@Override
					public void onAnimationCancel(Animator animator) {
						callbacks.onComplete();
					}

					@Override
					public void onAnimationRepeat(Animator animator) {

					}
				});
				anim.start();

			}

			@Override
			public void animateOut(@Nullable final View prevView, @NonNull final View newView, @NonNull final TransitionCallbacks callbacks) {
				int contentWidth = ((View) prevView.getParent()).getWidth();

				// This mirrors animateIn. The previous view comes back from the left while the
				// exiting view slides off to the right.
				ValueAnimator transitin = ObjectAnimator.ofFloat(prevView, "translationX", -contentWidth, 0);
				ValueAnimator tranitout = ObjectAnimator.ofFloat(newView, "translationX", 0, contentWidth);

				AnimatorSet anim = new AnimatorSet();
				anim.playTogether(transitin, tranitout);
				anim.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animator) {

					}

					@Override
					public void onAnimationEnd(Animator animator) {
						callbacks.onComplete();
					}

					@Override
					public void onAnimationCancel(Animator animator) {
						callbacks.onComplete();
					}

					@Override
					public void onAnimationRepeat(Animator animator) {

					}
				});
				anim.start();
			}
		};
	}


	public Transition fadeSlideBottomTransition() {
		return new Transition() {

			private static final float SLIDE_FACTOR = .1f;
			private static final long DURATION = 250;

			@Override
			public void animateIn(@Nullable final View prevView, @NonNull final View newView, @NonNull final TransitionCallbacks callbacks) {
				ObjectAnimator fadein = ObjectAnimator.ofFloat(newView, "alpha", 0, 1);
				fadein.setStartDelay(20);
				newView.setAlpha(0);
				// The slide distance is SLIDE_FACTOR times the container height. With a 1000px
				// container, the view moves 100px.
				ObjectAnimator slide = ObjectAnimator.ofFloat(newView, "translationY", mContainerView.getHeight() * SLIDE_FACTOR, 0);


				AnimatorSet anim = new AnimatorSet();
				anim.setInterpolator(new DecelerateInterpolator());
				anim.setDuration(DURATION);
				anim.playTogether(fadein, slide);
				anim.addListener(new Animator.AnimatorListener() {
					@Override public void onAnimationStart(Animator animator) {}
					@Override public void onAnimationEnd(Animator animator) {
						callbacks.onComplete();
					}
					@Override public void onAnimationCancel(Animator animator) {
						callbacks.onComplete();
					}
					@Override public void onAnimationRepeat(Animator animator) {
					}
				});

				anim.start();
			}

			@Override
			public void animateOut(@Nullable final View prevView, @NonNull final View newView, @NonNull final TransitionCallbacks callbacks) {
				// Fades from the view's current alpha rather than from 1, so a pop started
				// mid-fade does not jump.
				ObjectAnimator fadein = ObjectAnimator.ofFloat(newView, "alpha", newView.getAlpha(), 0);
				fadein.setStartDelay(20);
				ObjectAnimator slide = ObjectAnimator.ofFloat(newView, "translationY", 0, mContainerView.getHeight() * SLIDE_FACTOR);


				AnimatorSet anim = new AnimatorSet();
				anim.setInterpolator(new DecelerateInterpolator());
				anim.setDuration(DURATION);
				anim.playTogether(fadein, slide);
				anim.addListener(new Animator.AnimatorListener() {
					@Override public void onAnimationStart(Animator animator) {}
					@Override public void onAnimationEnd(Animator animator) {
						callbacks.onComplete();
					}
					@Override public void onAnimationCancel(Animator animator) {
						callbacks.onComplete();
					}
					@Override public void onAnimationRepeat(Animator animator) {
					}
				});

				anim.start();
			}
		};
	}

	/**
	 * Criteria for observing changes in the controllers stack.
	 */
	public interface NavigationObserver {
		/**
		 * <p>
		 *     Before a controller is removed from the stack.
		 * </p>
		 * @param exiting The controller that is being removed.
		 * @param entering The controller that is becoming the top of the stack after the pop operation.
		 * @param transition The transition that is used to animate from the exiting controller to the entering controller.
		 */
        void beforePop(@Nullable Controller exiting, @Nullable Controller entering, @Nullable Transition transition);

		/**
		 * <p>
		 *     After a controller is removed from the stack.
		 * </p>
		 * @param exiting The controller that was removed.
		 * @param entering The controller that became the top of the stack after the pop operation.
		 * @param transition The transition that was used to animate from the exiting controller to the entering controller.
		 */
        void afterPop(@Nullable Controller exiting, @Nullable Controller entering, @Nullable Transition transition);

		/**
		 * <p>
		 *     Before a controller is added to the stack.
		 * </p>
		 * @param exiting The controller below the position of the added controller, if any.
		 * @param entering The controller that is being added.
		 * @param transition The transition that is used to animate from the exiting controller to the entering controller.
		 */
        void beforePush(@Nullable Controller exiting, @Nullable Controller entering, @Nullable Transition transition);

		/**
		 * <p>
		 *     After a controller is pushed onto the stack.
		 * </p>
		 * @param exiting The controller that was the top of the stack before the push, if any.
		 * @param entering The controller that was pushed.
		 * @param transition The transition that was used to animate from the exiting controller to the entering controller.
		 */
        void afterPush(@Nullable Controller exiting, @Nullable Controller entering, @Nullable Transition transition);
	}

	/**
	 * <p>
	 *     A {@link NavigationObserver} object that implements no-ops.
	 * </p>
	 * <p>
	 *     To create custom {@link NavigationObserver} implementation, it may be useful to subclass this
	 * 	   and override only the methods that are intended.
	 * </p>
	 */
	public static class SimpleNavigationObserver implements NavigationObserver {
		@Override public void afterPop(@Nullable Controller exiting, @Nullable Controller entering, @Nullable Transition transition) {}
		@Override public void beforePop(@Nullable Controller exiting, @Nullable Controller entering, @Nullable Transition transition) {}
		@Override public void beforePush(@Nullable Controller exiting, @Nullable Controller entering, @Nullable Transition transition) {}
		@Override public void afterPush(@Nullable Controller exiting, @Nullable Controller entering, @Nullable Transition transition) {}
	}

	private static final class Entry {
		public @Nullable Controller controller;

		public @Nullable Transition
		transition;
		public Entry(Controller controller, Transition transition) {
			this.controller = controller;
			// A null transition is stored as the no-op base Transition. Later animateIn and
			// animateOut calls therefore never need a null check.
			this.transition = transition == null ? new Transition() : transition;
		}
	}

	public ControllerStack(@NonNull final AbsoluteLayout containerView) {
		mContainerView = containerView;
	}

	public ViewGroup getContainerView() {
		return mContainerView;
	}

	public @Nullable
	Controller getTopController() {
		return mControllersStack.size() > 0 ? mControllersStack.peek().controller : null;
	}

	public Promise<Controller> push(@NonNull Controller controller, @Nullable Transition transition) {
		return addController(controller, transition, false, true);
	}
	public Promise<Controller> push(@NonNull Controller controller, @Nullable Transition transition, boolean animated) {
		return addController(controller, transition, false, animated);
	}

	public Promise<Controller> replace(@NonNull Controller controller, @Nullable Transition transition) {
		return addController(controller, transition, true, true);
	}
    public Promise<Controller> replace(@NonNull Controller controller, @Nullable Transition transition, boolean animated) {
        return addController(controller, transition, true, animated);
    }

	/**
	 * Adds a new controller to the stack.
	 * @param controller The controller to add
	 * @param transition The transition animator, if any.
	 * @param replace true - replace the currently top controller of the stack, false - push above it.
	 */
	private Promise<Controller> addController(@NonNull final Controller controller, @Nullable final Transition transition, final boolean replace, boolean animate) {
		final View prevView;

		View controllerView = controller.getView();

		// A controller without a view is still pushed. It only skips container attachment.
		if (controllerView != null) {
			//attach the controller's view to the container screen.
			if (controllerView.getParent() != mContainerView) {
				// Only views not already in this container are attached. A view that is re-pushed
				// keeps its place and is just brought to front.
				controllerView.setLayoutParams(new ViewGroup.LayoutParams
						(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				mContainerView.addView(controllerView);
			}
			mContainerView.bringChildToFront(controllerView);

		}

		controller.setControllerStack(this);
		// Read before the push below, so this is the controller being covered or replaced.
		final Controller prevController = getTopController();
		Entry newEntry = new Entry(controller, transition);

		Entry prevEntry;
		if(mControllersStack.size()>0){
			prevEntry = mControllersStack.peek();
		}else{
			prevEntry = null;
		}

		// For a replace, the old entry stays on the stack until the animation ends. Its removal
		// happens in the callback, so both views exist while animating.
		if(replace && prevEntry!=null){
			prevEntry.controller.beforePop();
			for (NavigationObserver o : mNavigationObservers) {
				o.beforePop(prevEntry.controller, controller, transition);
			}

		}
		controller.beforePush();
		for (NavigationObserver o : mNavigationObservers) {
			o.beforePush(prevEntry==null?null:prevEntry.controller, controller, transition);
		}
		// The new entry is pushed on top even when replacing. The replaced entry sits just below
		// it until the callback removes it.
		mControllersStack.push(newEntry);

		/// Controller Callbacks
		controller.willAppear();
		if (prevController != null) {
			prevController.willDisappear();
		}

		if (prevController != null) {
			prevView = prevController.getView();
		}
		else {
			prevView = null;
		}
		// Input is blocked from here until the callback re-enables it after the transition
		// finishes.
		controller.setInteractionDisabled(true);

		final Promise<Controller> promise = new Promise<Controller>() {
			@Override
			protected Controller execute() {
				return null;
			}
		};
		final Entry replacedEntry = prevEntry;
		final View replacedView = prevView;
		// Order in the callback: disappear and appear callbacks first, then the replaced entry is
		// dropped, then afterPush, and the promise is resolved last.
		Runnable callback = new Runnable() {
			@Override
			public void run() {
				if(prevController!=null) {
					prevController.didDisappear();
				}
				controller.didAppear();
				controller.setInteractionDisabled(false);

				if(replace && replacedEntry!=null) {
					// Matched by identity, searching from the top, because the new entry now sits
					// above the replaced one.
					removeLastEntry(replacedEntry);
					mContainerView.removeView(replacedView);
					replacedEntry.controller.afterPop();
					for (NavigationObserver o : mNavigationObservers) {
						o.afterPop(replacedEntry.controller, controller, transition);
					}
				}

				controller.afterPush();
				for (NavigationObserver o : mNavigationObservers) {
					o.afterPush(replacedEntry==null?null:replacedEntry.controller, controller, transition);
				}

				promise.finish(controller);
			}
		};

		if (animate) {
			newEntry
					.transition
					.animateIn(prevView, controllerView, new TransitionCallbacks() {
						@Override
						public void onComplete() {
							// Posting defers the lifecycle callbacks to a later message on this
							// thread's looper, outside the animator's own callback. The Handler is
							// created on the calling thread, so this must run on a looper thread.
							new Handler().post(callback);
						}
					});
		}
		else new Handler().post(callback);

		return promise;
	}

	/**
	 * Replaces N controller entries with the given controller.
	 * @param N The number of controllers to replace.
	 * @param controller The new controller to put at the top of the stack.
	 * @param transition The transition to use.
     */
	public Promise<Controller> replaceN(int N, @NonNull Controller controller, @Nullable Transition transition) {
        return replaceN(N, controller, transition, false);
    }
	public Promise<Controller> replaceN(int N, @NonNull Controller controller, @Nullable Transition transition, boolean animated) {
		//Clamp N to the stack size; the top controller is replaced by addController.
		N = Math.max(0, Math.min(N, mControllersStack.size()));
		removeNControllers(N-1);
		return addController(controller, transition, true, animated);
	}

	/**
	 * Removes all controllers from this stack and adds a new controller.
	 * @param controller The controller to add after the removal of all other controllers.
	 * @param transition The transition to use.
	 */
	public Promise<Controller> replaceAll(@NonNull Controller controller, @Nullable Transition transition) {
        // Always animated, unlike the short replaceN overload, which passes false.
        return replaceN(mControllersStack.size(), controller, transition, true);
	}

	public Promise pop(@Nullable final Transition transition) {
		Promise result;

		final Controller currentController = getTopController();
		final Entry prevEntry;
		// Pop needs at least two entries. The bottom controller cannot be popped, and the result
		// is then a failure promise.
		if (mControllersStack.size()>1){
			result = Promise.dummyPromise();

			currentController.beforePop();

			final Entry currentEntry = mControllersStack.pop();
			final View currentView = currentEntry.controller.getView();
			// With no explicit transition, the one the entry was pushed with is reused, and
			// animateOut plays it in reverse.
			final Transition finalTransition = transition == null ? currentEntry.transition :  transition;

			if (currentView != null && !mControllersStack.empty()) {
				final View prevView;
				final Entry finalPrevEntry;
				prevEntry = mControllersStack.peek();
				for(NavigationObserver o : mNavigationObservers) {
					o.beforePop(currentEntry.controller, prevEntry==null?null:prevEntry.controller, finalTransition);
				}
				//restore the previous's entry's view as needed
				prevView = prevEntry.controller.getView();
				// Ensures the revealed view is attached. The exiting view is then brought back to
				// front so it stays on top during its out animation.
				if (prevView.getParent() == null) {
					//If something went wrong, and the view of the previously top controller is not a part of the container view, add it.
					mContainerView.addView(prevView);
					mContainerView.bringChildToFront(currentView);
				}
				prevEntry.controller.willAppear();
				final ControllerStack stack = this;
				finalPrevEntry = prevEntry;
				currentEntry.controller.willDisappear();
				currentController.setInteractionDisabled(true);
				final Promise promise = result;
				finalTransition.animateOut(prevView, currentView, new TransitionCallbacks() {
					@Override
					public void onComplete() {
						new Handler()
								.post(new Runnable() {
									@Override
									public void run() {
										currentController.setInteractionDisabled(false);
										// Keeps the stack reference only if the same controller
										// instance is still present lower in the stack.
										currentEntry.controller.setControllerStack(contains(currentEntry.controller) ? stack : null);
										currentEntry.controller.didDisappear();
										// didAppear goes to the controller that got willAppear,
										// even if another was pushed during the animation.
										finalPrevEntry.controller.didAppear();
										((ViewGroup) currentView.getParent()).removeView(currentView);
										currentEntry.controller.afterPop();
										for(NavigationObserver o : mNavigationObservers) {
											o.afterPop(currentEntry.controller, finalPrevEntry==null?null:finalPrevEntry.controller, finalTransition);
										}
										// The promise resolves only after all lifecycle and
										// observer callbacks have run.
										promise.finish(null);
									}
								});


					}
				});
			}

		}
		else {
			result = Promise.failurePromise(null);
		}
		return result;
	}
	public Promise pop() {
		return pop(null);
	}

	/**
	 * Removes N controllers, and optional transition the last controller to the top of the stack.
	 * @param N The number of controllers to remove.
     */
	public Promise popN(int N, @Nullable final Transition transition){
		Promise promise;
		if (N <= 0) {
			promise = Promise.failurePromise(null);
		}
		else {
			// The N-1 entries below the top are removed without animation, so only the final pop
			// animates.
			promise = popTo(size() - 1 - N, transition);
		}
		return promise;
	}

	public Promise popN(int N){
		return popN(N, null);
	}

	/**
	 * Pops the controller stack to the controller at the given index.
	 * @param idx The index of the controller to restore.
	 * @param transition The transition to use.
     * @return A promise for the final pop operation.
     */
	public Promise popTo(int idx, @Nullable final Transition transition) {
		Promise promise;

		if (idx < 0) {
			//non-existent controller
			promise = Promise.failurePromise(null);
		}
		else if (idx >= size() - 1) {
			// The controller at idx is already on top, so nothing is popped.
			promise = Promise.successPromise(null);
		}
		else {
			// The number of entries strictly between idx and the top. For example, size 6 with idx
			// 2 gives 2 removals, leaving idx directly under the top, and the pop then makes it
			// top.
			int count = (size() - idx-1)-1;
			//remove all controllers above the "idx" controller except the top one;
			//That way, we only animate the top most controller.
			while (count > 0) {
				// Always removes the entry just below the top, so the visible controller stays in
				// place until the final animated pop.
				remove(size()-2);
				--count;
			}
			promise = pop(transition);
		}
		return promise;
	}

	public Promise popTo(int idx) {
		return popTo(idx, null);
	}

	public Promise popTo(@NonNull Controller controller, @Nullable final Transition transition) {
		final int idx = indexOf(controller);
		return idx > -1 ? popTo(idx, transition) : Promise.failurePromise(null);
	}
	public Promise popTo(@NonNull Controller controller) {
		return popTo(controller, null);
	}
	/**
	 * @return The index in the stack of the controller
     */
	public int indexOf(@NonNull Controller controller) {
		int idx;
		// Searches from the top and returns -1 when the controller is absent. Comparison is by
		// identity, not equals().
		for(idx = mControllersStack.size() - 1; idx >= 0; --idx){
			Entry e = mControllersStack.get(idx);
			if(e.controller==controller)break;
		}
		return idx;
	}

	private void removeNControllers(int N) {
		// Stops when one entry is left, so the stack is never emptied. A non-positive N removes
		// nothing.
		for(int i=0; i<N && mControllersStack.size()>1; i++){
			Entry e = mControllersStack.pop();
			Controller prevController = mControllersStack.empty()? null : mControllersStack.peek().controller;
			e.controller.beforePop();
			for (NavigationObserver o : mNavigationObservers) {
				o.beforePop(e.controller, prevController, null);
			}
			e.controller.willDisappear();
			// Clears the stack reference only when this instance does not appear again lower in
			// the stack.
			e.controller.setControllerStack(contains(e.controller) ? this : null);
			e.controller.didDisappear();
			mContainerView.removeView(e.controller.getView());
			for (NavigationObserver o : mNavigationObservers) {
				o.afterPop(e.controller, prevController, null);
			}
			e.controller.afterPop();
		}
	}

	/**
	 * Removes the given controller instance from the controllers list.
	 * @param controller The controller instance to remove.
     */
	public void remove(@NonNull Controller controller) {
		if(contains(controller)) {
			remove(indexOf(controller));
		}
	}

	/**
	 * Remove the controller at a given index.
	 * @param idx
     */
	public void remove(int idx) {
		// Removing the top goes through the animated pop. Any other index is removed immediately
		// without animation or appear and disappear callbacks.
		if(idx == size()-1) {
			pop();
		}
		else {
			Entry e = mControllersStack.remove(idx);
			Controller controller = e.controller; //controller to be removed

			controller.beforePop();
			for (NavigationObserver o : mNavigationObservers) {
				o.beforePop(e.controller, controller, null);
			}

			controller.setControllerStack(null);

			mContainerView.removeView(controller.getView());
			for (NavigationObserver o : mNavigationObservers) {
				o.afterPop(e.controller, controller, null);
			}
			controller.afterPop();
		}
	}

	public void insert(int idx, @NonNull Controller controller, @Nullable Transition transition) {

		// A controller may appear only once through insert. push has no such check.
		if(contains(controller))
			throw new RuntimeException("Attempting to insert an existing controller");

		final Entry newEntry = new Entry(controller, transition);

		Entry prevEntry;
		if(idx==0){
			prevEntry = null;
		}
		else{
			prevEntry = mControllersStack.get(idx-1);
		}
		controller.setControllerStack(this);

		controller.beforePush();
		for (NavigationObserver o : mNavigationObservers) {
			o.beforePush(prevEntry==null?null:prevEntry.controller, controller, transition);
		}

		// Insert only records the entry. It attaches no view and sends no appear callbacks, so it
		// is intended for positions below the top.
		mControllersStack.insertElementAt(newEntry, idx);
	}

	public Promise<Controller> replaceRange(int start, int end, @NonNull Controller replacement, @Nullable Transition transition) {
		Promise<Controller> promise;
		int size = mControllersStack.size();
		// The loop always removes at start, because each removal shifts the later entries down.
		// The bound uses the size taken before any removal.
		for(int i=start; i<end && i<size; i++){
			Entry e = mControllersStack.remove(start);
			Controller controller = e.controller; //controller to be removed

			controller.beforePop();
			for (NavigationObserver o : mNavigationObservers) {
				o.beforePop(e.controller, controller, null);
			}

			controller.setControllerStack(null);

			mContainerView.removeView(controller.getView());
			for (NavigationObserver o : mNavigationObservers) {
				o.afterPop(e.controller, controller, null);
			}
			controller.afterPop();
		}
		// If the range reached the top, the replacement is pushed with animation. Otherwise it is
		// inserted silently, and an already-resolved promise is returned.
		if(start==mControllersStack.size()){
			promise = push(replacement, transition);
		}
		else {
			insert(start, replacement, transition);
			promise = Promise.successPromise(replacement);
		}

		return promise;
	}

	public int size() {
		return mControllersStack.size();
	}

	public @Nullable Controller getController(int index) {
		int i;
		if(index<0){
			// Negative indexes count from the top: -1 is the top controller, -2 the one below it.
			i = index + mControllersStack.size();
		}
		else{
			i = index;
		}

		return mControllersStack.get(i).controller;
	}

	public void addNavigationObserver(@NonNull NavigationObserver observer) {
		// Null is ignored here. The observers form a HashSet, so adding one twice has no effect
		// and notification order is unspecified.
		if(observer!=null) {
			mNavigationObservers.add(observer);
		}
	}

	public void removeNavigationObserver(@NonNull NavigationObserver observer) {
		if(observer!=null) {
			mNavigationObservers.remove(observer);
		}
	}

	/**
	 * Uses identity comparison, matching indexOf.
	 */
	public boolean contains(@NonNull Controller controller) {
		boolean found = false;
		for(Entry e : mControllersStack) {
			if(e.controller == controller) {
				found = true;
				break;
			}
		}
		return found;
	}

	private void removeLastEntry(Entry e){
		for(int i=mControllersStack.size()-1; i>=0; i--) {
			if(mControllersStack.get(i) == e) {
				mControllersStack.remove(i);
				break;
			}
		}
	}

	private final Stack<Entry> mControllersStack = new Stack<>();
	private final Set<NavigationObserver> mNavigationObservers = new HashSet<>();

	private final @NonNull AbsoluteLayout mContainerView;
}
