/*
 * Extends ListView so a horizontal drag slides a row sideways and exposes a right-hand area of
 * rightViewWidth pixels, while vertical drags keep normal scrolling. onInterceptTouchEvent records
 * the down point and the touched row and decides when to take the gesture. onTouchEvent classifies
 * the drag once, scrolls the row with the finger, and on release opens or closes it. currentView,
 * previousView and rightViewOpen carry state between gestures, so a new touch can close the row
 * left open by the last one. Open and close motions run through SlideHandler, which steps the
 * row's scrollX every 10 ms.
 */
package zalravik.voicechanger.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import zalravik.voicechanger.R;

public class SwipeListView extends ListView {

	private float downX;
	private float downY;
	private boolean touchOnItem = false;

	private final int animationDuration = 100;
	private final int stepThreshold = 10;
	/**
	 * Width of the hidden area, loaded from a dimension resource in every constructor;
	 * setRightViewWidth can override it.
	 */
	private int rightViewWidth = 0; // The width of rigth item layout.
	private View currentView; // The item accept touch event.
	private View previousView; // The right view is openning.
	private boolean rightViewOpen;
	/**
	 * A boxed value with three states: null means the current gesture is not yet classified, and
	 * true or false means horizontal or vertical. It is reset to null on each ACTION_DOWN.
	 */
	private Boolean horizontalSwipe;

	public SwipeListView(Context context) {
		super(context);
		loadRightViewWidth();
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadRightViewWidth();
	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadRightViewWidth();
	}

	/**
	 * Start the open animation of rigth view.
	 */
	private void startOpenAnimation(View view) {
		// Each call builds a new SlideHandler, so every animation keeps its own step state, and
		// the first message starts it.
		Message message = new SlideHandler().obtainMessage();
		message.obj = view;
		message.arg1 = view.getScrollX();
		message.arg2 = rightViewWidth;
		message.sendToTarget();

		rightViewOpen = true;
	}

	/**
	 * Check whether x is before the right view.
	 */
	private boolean isXBeforeRightView(float x) {
		// True when x lies left of the strip the open area covers at the right edge, which
		// onInterceptTouchEvent uses to close an open row on a tap outside it.
		return x < getWidth() - rightViewWidth;
	}

	/**
	 * Check swipe direction is horizontal or vertical.
	 */
	private boolean checkSwipeDirection(float deltaX, float deltaY) {
		boolean checkPassed = true;
		// A direction is chosen only after 30 px of travel with a 2:1 ratio. deltaX 40, deltaY 10
		// gives horizontal. deltaX 10, deltaY 40 gives vertical. deltaX 10, deltaY 15 returns
		// false and leaves the direction unset for the next move.
		if (Math.abs(deltaX) > 30.0f && Math.abs(deltaX) > Math.abs(deltaY) * 2) {
			horizontalSwipe = true;
		} else if (Math.abs(deltaY) <= 30.0f || !(Math.abs(deltaY) > Math.abs(deltaX) * 2)) {
			checkPassed = false;
		} else {
			horizontalSwipe = false;
		}
		return checkPassed;
	}

	private void loadRightViewWidth() {
		rightViewWidth = getResources().getDimensionPixelSize(R.dimen.swiplist_right_width);
	}

	/**
	 * Start the close animation of right view.
	 */
	private void startCloseAnimation(View view) {
		// The guard checks currentView, not the view passed in, and rightViewOpen is cleared only
		// when the message is sent.
		if (currentView != null) {
			Message message = new SlideHandler().obtainMessage();
			message.obj = view;
			message.arg1 = view.getScrollX();
			message.arg2 = 0;
			message.sendToTarget();

			rightViewOpen = false;
		}
	}

	/**
	 * Reset pressed status.
	 */
	private void resetPressedState() {
		if (currentView != null) {
			currentView.setPressed(false);
			setPressed(false);
			refreshDrawableState();
		}

	}

	/**
	 * Close the rigth view which is opening.
	 */
	public void closeRightView() {
		if (rightViewOpen) {
			startCloseAnimation(currentView);
		}
	}

	/**
	 * Get the right view width.
	 */
	public int getRightViewWidth() {
		return rightViewWidth;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result;
		final float x = ev.getX();
		final float y = ev.getY();

		// Touches on the rows (y at or below the top edge) take the swipe branch; touches above
		// the top edge go straight to the normal ListView handling.
		if (y < 0) {
			result = super.onInterceptTouchEvent(ev);
		} else {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				horizontalSwipe = null;
				downX = x;
				downY = y;

				// A point off any row gives a negative position, so touchOnItem stays false and
				// the swipe logic is skipped for the gesture.
				int position = pointToPosition((int) downX, (int) downY);
				touchOnItem = false;
				if (position >= 0) {
					previousView = currentView;
					// getChildAt takes a visible-child index, so the adapter position is shifted
					// by the first visible position; the old row is kept in previousView for
					// closing.
					currentView = getChildAt(position - getFirstVisiblePosition());
					touchOnItem = true;
				}
				result = super.onInterceptTouchEvent(ev);
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (rightViewOpen && touchOnItem) {
					// A release on another row, or left of the open area on the same row, closes
					// the open row; a release inside the open area falls through so its buttons
					// can still be tapped.
					if (previousView != currentView || isXBeforeRightView(x)) {
						startCloseAnimation(previousView);
						result = super.onInterceptTouchEvent(ev);
						break;
					}
				}
				// falls through to the same check as a move

			case MotionEvent.ACTION_MOVE: {
				float distance = Math.abs(x - downX);
				float vertical = y - downY;
				// Once the finger has moved at least 5 px on both axes, the list takes the gesture
				// from the child and onTouchEvent handles the swipe.
				if (distance >= 5 && Math.abs(vertical) >= 5) {
					result = true;
				} else {
					result = super.onInterceptTouchEvent(ev);
				}
				break;
			}

			default:
				result = super.onInterceptTouchEvent(ev);
				break;
			}
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result;
		final float x = ev.getX();
		final float y = ev.getY();

		if (y < 0) {
			resetPressedState();
			result = super.onTouchEvent(ev);
		} else {

			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;

			case MotionEvent.ACTION_MOVE:
				if (touchOnItem) {
					float deltaX = x - downX;
					float deltaY = y - downY;

					// After the first classification the check is skipped, so a gesture locked as
					// horizontal stays horizontal even if later movement turns vertical.
					if (horizontalSwipe != null || checkSwipeDirection(deltaX, deltaY)) {
						Log.w("ttttttt", "dx " + deltaX + " dy " + deltaY);
						// A vertical drag closes any open row and leaves the list to scroll.
						if (!horizontalSwipe) {
							if (rightViewOpen) {
								startCloseAnimation(previousView);
							}
							break;
						}
						if (rightViewOpen && previousView != currentView) {
							startCloseAnimation(previousView);
						}
						if (rightViewOpen && previousView == currentView) {
							// When the touched row is already open, the offset is shifted by its
							// width so dragging continues from the open position. With width 200
							// and a 50 px drag right, deltaX becomes -150 and the row scrolls to
							// 150.
							deltaX -= rightViewWidth;
						}

						// The row scrolls only while the offset lies strictly between
						// -rightViewWidth and 0, so it never moves right of rest or past fully
						// open.
						if (!(deltaX >= 0 || deltaX <= -rightViewWidth)) {// in slide area
							currentView.scrollTo((int) -deltaX, 0);
						}
						return true;
					}
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				resetPressedState();
				if (touchOnItem) {
					if (rightViewOpen) {
						startCloseAnimation(previousView);
					}

					if (horizontalSwipe != null && horizontalSwipe) {
						// The row opens if the finger moved left more than half the hidden width.
						// With width 200, a release 120 px left of downX opens it, because 120 >
						// 100; a release 80 px left closes it.
						if (downX - x > rightViewWidth / 2) {
							startOpenAnimation(currentView);
						} else {
							startCloseAnimation(currentView);
						}
						return true;
					}
				}
				break;
			}
			result = super.onTouchEvent(ev);
		}

		return result;
	}

	public void setRightViewWidth(int rightViewWidth) {
		this.rightViewWidth = rightViewWidth;
	}

	@SuppressLint("HandlerLeak")
	class SlideHandler extends Handler {
		private boolean animating = false;
		int step = 0;
		View targetView;
		int startX;
		int targetX;

		private void resetAnimation() {
			animating = false;
			step = 0;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A nonzero step means an animation is running and this is a tick. Zero with animating
			// false means the first message carries the view and the start and target offsets.
			if (step != 0) {
				startX += step;
				boolean endAnimation = false;
				// Overshoot is detected in the direction of travel, and the position is clamped to
				// targetX so the row stops exactly at its end.
				if (step > 0 && startX > targetX || step < 0 && startX < targetX) {
					endAnimation = true;
				}

				if (endAnimation) {
					startX = targetX;
				}

				targetView.scrollTo(startX, 0);
				invalidate();

				if (endAnimation) {
					resetAnimation();
				} else {
					sendEmptyMessageDelayed(0, 10);
				}

			} else if (!animating) {
				animating = true;
				targetView = (View) msg.obj;
				startX = msg.arg1;
				targetX = msg.arg2;
				// Takes about ten 10 ms ticks to cover the distance. Opening from 0 to 240 gives
				// (240 - 0) * 10 / 100 = 24 px per tick.
				step = (int) ((targetX - startX) * 10 * 1.0 / animationDuration);
				if (step < 0 && step > -1) {
					step = -1;
				} else if (step > 0 && step < 1) {
					step = 1;
				}
				// Distances under stepThreshold jump straight to the target instead of animating.
				if (Math.abs(targetX - startX) < stepThreshold) {
					targetView.scrollTo(targetX, 0);
					resetAnimation();
				} else {
					sendEmptyMessageDelayed(0, 10);
				}
			}
		}
	}
}
