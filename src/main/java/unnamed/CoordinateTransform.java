package unnamed;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * This class just wraps the android matrix.
 */
class CoordinateTransform {
	Matrix matrix;

	/**
	 * The default transform does nothing.
	 */
	public CoordinateTransform(){
		matrix  = new Matrix();
		matrix.reset();
	}

	public CoordinateTransform(Matrix matrix) {
		this.matrix = matrix;
	}

	/**
	 * Scales by the x and y precision of the event.
	 */
	public CoordinateTransform(MotionEvent first, Context context) {
		GeometryUtil.logDeviceInfo(context);

		float xPrecision = first.getXPrecision();
		float yPrecision = first.getYPrecision();
		matrix  = new Matrix();
		// x is multiplied by xPrecision and y by yPrecision.
		matrix.postScale(xPrecision, yPrecision);
	}


	/**
	 * Scales by the precision of the event and also translates by the
	 * location of the view on screen.
	 */
	public CoordinateTransform(MotionEvent event, View view) {
		this(event, view.getContext());
		int [] location = new int[2];
		view.getLocationOnScreen(location);
		// preTranslate applies the offset before the scale, so p maps to ((p.x+left)*xPrecision,
		// (p.y+top)*yPrecision).
		matrix.preTranslate(location[0], location[1]);
	}

	/** Returns a CoordinateTransform that does the inverse of this.
	 */
	public CoordinateTransform inverse() throws EventException {
		// invert fails for a singular matrix, for example when a precision is 0. That case throws
		// EventException.
		Matrix inverse = new Matrix();
		boolean success = matrix.invert(inverse);
		if(!success) {
			throw new EventException();
		}
		return new CoordinateTransform(inverse);
	}

	/** Returns a new Point with the results of applying this transform
	 * to the point.
	 */
	public PointF mapPoint(PointF point) {
		float[] vec = new float[]{point.x, point.y};
		matrix.mapPoints(vec);
		return new PointF(vec[0], vec[1]);
	}

	@Override
	public String toString() {
		return matrix.toShortString();
	}
}
