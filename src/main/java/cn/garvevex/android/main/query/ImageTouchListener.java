/*
 * Tracks a one- or two-finger gesture on an ImageView and rewrites its image matrix on every touch
 * event. The first finger down copies the view's current matrix into matrix and savedMatrix. Each
 * move then rebuilds matrix from savedMatrix plus the whole offset or scale since the gesture
 * began, so changes never compound between move events. mode, start, mid and oldDistance hold the
 * gesture state between events, and lifting any finger ends the gesture.
 */
package cn.garvevex.android.main.query;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Pans an ImageView (scaleType matrix) with one finger and zooms it with two, starting from the
 * matrix the view has when the first finger goes down.
 */
public class ImageTouchListener implements View.OnTouchListener {
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private int mode = NONE;
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDistance;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			matrix.set(view.getImageMatrix());
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDistance = distance(event);
			// Pointers closer than 10 px do not start a zoom. This also keeps oldDistance above
			// 10, so the scale division below always stays finite.
			if (oldDistance > 10f) {
				savedMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				// The full offset from the first touch is applied to the saved matrix. A finger
				// moved 30 px right ends up 30 px right, not 30 px further per event.
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (mode == ZOOM) {
				float newDistance = distance(event);
				if (newDistance > 10f) {
					// Example: fingers 100 px apart at the second touch and 150 px apart now give
					// scale 1.5, centred on the midpoint recorded at the second touch.
					float scale = newDistance / oldDistance;
					matrix.set(savedMatrix);
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		}
		// The matrix is applied on every event, DOWN and UP included. Returning true keeps the
		// later events of the gesture coming to this listener.
		view.setImageMatrix(matrix);
		return true;
	}

	private static float distance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
