/*
 * Shows an image loaded from a URL, optionally with rounded corners, and when zoom is on lets the
 * user scale and pan it. Touch events go to a double-tap detector and a scale/drag detector. Their
 * listeners write the shared scale factor, pan offset and focal point, then call invalidate.
 * onDraw reads those fields to translate and scale the canvas before drawing the image. The
 * detectors are built only by setZoomable(true), so touch handling stays off until that call.
 */
package uk.co.senab.blueNotify.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.github.droidfu.support.DisplaySupport;
import com.handmark.friendcaster.chat.R;
import com.handmark.friendcaster.chat.helper.ImageUtils;

import greendroid.widget.AsyncImageView;

import java.net.URLEncoder;

public class TouchWebImageView extends AsyncImageView {

	/**
	 * Pinches are clamped to MIN..MAX, while double taps step the scale to MID, then MAX, then
	 * back to MIN.
	 */
	private static final float MIN_ZOOM = 1f;
	private static final float MID_ZOOM = 1.75f;
	private static final float MAX_ZOOM = 3f;

	private boolean zoomable = false;
	private boolean roundedCorners = false;
	private int roundedCornerRadius = 5;

	private GestureDetector gestureScanner;
	private VersionedGestureDetector mScaleDetector;
	/**
	 * Scale 1 means unzoomed; the pan offsets change only while the scale is above MIN and are
	 * zeroed by resetScalePan.
	 */
	private float mScaleFactor = 1.f;
	private float mPosX;
	private float mPosY;
	private float mFocalPointX;
	private float mFocalPointY;

	public TouchWebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		zoomable = false;
		super.setDefaultImageResource(R.drawable.wait);
		// Replaces the field default of 5 with 4dp converted to pixels for the screen density.
		roundedCornerRadius = DisplaySupport.dipToPx(getContext(), 4);
	}

	public TouchWebImageView(Context context, boolean zoomable) {
		super(context);
		this.zoomable = zoomable;
		super.setDefaultImageResource(R.drawable.wait);
		roundedCornerRadius = DisplaySupport.dipToPx(getContext(), 4);
	}

	public boolean isZoomable() {
		return zoomable;
	}

	@Override
	public void setUrl(String urlString) {
		super.setUrl(urlString);
	}

	public void setUrl(String urlString, String accessToken) {
		// The token is URL-encoded and appended after '&', so urlString must already carry a query
		// string.
		setUrl(urlString + "&access_token=" + URLEncoder.encode(accessToken));
	}

	public void setZoomable(boolean zoomable) {
		this.zoomable = zoomable;

		// Each detector is created once and reused; after setZoomable(false) they stay, but
		// onTouchEvent ignores them.
		if (this.zoomable) {
			if (mScaleDetector == null) mScaleDetector = VersionedGestureDetector.newInstance(getContext(),
					new ScaleListener());
			if (gestureScanner == null) {
				gestureScanner = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onDown(MotionEvent e) {
						return false;
					}
				});
				gestureScanner.setOnDoubleTapListener(new DoubleTapListner());
			}
		}
	}
	
	public void setRoundedCorners(boolean roundedCorners)
	{
		this.roundedCorners = roundedCorners;
	}
	
	public void setRadiusOfRounded(int radius)
	{
		roundedCornerRadius = radius;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// Rounding is applied when the bitmap is set, so setRoundedCorners and setRadiusOfRounded
		// affect only images set afterwards.
		super.setImageBitmap(roundedCorners ? ImageUtils.getRoundedCornerBitmap(bm, roundedCornerRadius) : bm);
	}

	private class DoubleTapListner implements GestureDetector.OnDoubleTapListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Repeated double taps go 1 -> 1.75 -> 3 -> 1; a pinched value such as 2.2 jumps to 3.
			// The equality test works because pinching clamps to exactly MAX_ZOOM.
			if (mScaleFactor == MAX_ZOOM) {
				resetScalePan();
			} else if (mScaleFactor < MID_ZOOM) {
				mScaleFactor = MID_ZOOM;
				try {
					// The zoom centres on the tapped point.
					mFocalPointX = e.getX();
					mFocalPointY = e.getY();
				} catch (ArrayIndexOutOfBoundsException exi) {
					// Fail  for some unknown reason
				}
				invalidate();
			} else if (mScaleFactor >= MID_ZOOM && mScaleFactor < MAX_ZOOM) {
				mScaleFactor = MAX_ZOOM;
				try {
					mFocalPointX = e.getX();
					mFocalPointY = e.getY();
				} catch (ArrayIndexOutOfBoundsException exi) {
					// Fail  for some unknown reason
				}
				invalidate();
			}
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean retVal = false;

		// Returns false when zoom is off or the detectors are missing, leaving the touch to other
		// handlers. Otherwise both detectors see every event and it is consumed.
		if (zoomable && gestureScanner != null && mScaleDetector != null) {
			gestureScanner.onTouchEvent(ev);
			mScaleDetector.onTouchEvent(ev);
			retVal = true;
		}

		return retVal;
	}

	@Override
	public void onDraw(Canvas canvas) {

		if (zoomable) {
			// Translates by the pan offset first, then scales around the focal point; save/restore
			// keeps this transform from reaching later drawing on the canvas.
			canvas.save();
			canvas.translate(mPosX, mPosY);
			canvas.scale(mScaleFactor, mScaleFactor, mFocalPointX, mFocalPointY);
			super.onDraw(canvas);
			canvas.restore();
		} else {
			super.onDraw(canvas);
		}
	}

	public void resetScalePan() {
		mScaleFactor = 1;
		mPosX = 0;
		mPosY = 0;
		mFocalPointX = 0;
		mFocalPointY = 0;
		invalidate();
	}

	private class ScaleListener implements VersionedGestureDetector.OnGestureListener {

		public void onScale(float scaleFactor, float focusX, float focusY) {

			// Multiplies in the incremental factor, then clamps it: at 2.0 a factor of 0.4 gives
			// 0.8, clamped to 1, which resets pan and focal point.
			mScaleFactor *= scaleFactor;
			mScaleFactor = Math.max(MIN_ZOOM, Math.min(mScaleFactor, MAX_ZOOM));

			if (mScaleFactor > MIN_ZOOM) {
				mFocalPointX = focusX;
				mFocalPointY = focusY;
				invalidate();
			} else {
				resetScalePan();
			}
		}

		public void onDrag(float dx, float dy) {
			// Drags only pan while zoomed in; at MIN scale they are ignored.
			if (mScaleFactor > MIN_ZOOM) {
				mPosX += dx;
				mPosY += dy;
				invalidate();
			}
		}
	}
}
