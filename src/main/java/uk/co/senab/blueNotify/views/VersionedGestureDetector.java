/*
 * Turns touch events into pinch and drag callbacks. Every event goes to a ScaleGestureDetector,
 * whose scale steps are passed on to the listener. A move made while no pinch is in progress is
 * reported as a drag measured from the last recorded point. lastX and lastY carry over between
 * events, so onTouchEvent must see the whole gesture, starting at ACTION_DOWN.
 */
package uk.co.senab.blueNotify.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Reports pinch zoom and drag gestures to its listener.
 */
public class VersionedGestureDetector {

	public interface OnGestureListener {
		public void onScale(float scaleFactor, float focusX, float focusY);

		public void onDrag(float dx, float dy);
	}

	private final OnGestureListener listener;
	private final ScaleGestureDetector scaleDetector;
	private float lastX;
	private float lastY;

	public static VersionedGestureDetector newInstance(Context context, OnGestureListener listener) {
		return new VersionedGestureDetector(context, listener);
	}

	private VersionedGestureDetector(Context context, final OnGestureListener listener) {
		this.listener = listener;
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The factor is relative to the previous step, so 1.1 means 10% larger than at the
				// last call.
				listener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				// Returning true makes the detector measure its next factor from this step rather
				// than from the start of the pinch.
				return true;
			}
		});
	}

	public boolean onTouchEvent(MotionEvent ev) {
		scaleDetector.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// Drags are held back during a pinch, but the fall-through still updates the last
			// point, so the drag does not jump when the pinch ends.
			if (!scaleDetector.isInProgress()) {
				listener.onDrag(ev.getX() - lastX, ev.getY() - lastY);
			}
			// fall through
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// the drag goes on with the finger that stays down
			int stays = ev.getActionIndex() == 0 ? 1 : 0;
			lastX = ev.getX(stays);
			lastY = ev.getY(stays);
			break;
		}
		// Always returns true, so the view keeps receiving the rest of the gesture.
		return true;
	}
}
