/*
 * Tracks a two-finger twist on a view and reports how far it has turned. onTouchEvent records
 * pointer ids as fingers go down and takes a starting pair of screen points when the second finger
 * lands. On each move it compares the current pair against that start, using getRawPoint and
 * angleBetweenLines. mAngle holds the total turn, while the listener gets only the change since
 * its last call.
 */
package tk.torberex.o_droid.util;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class RotationGestureDetector
{

	private static final int INVALID_POINTER_ID = -1;


	/**
	 * mFPoint holds the start point of mPtrID2 and mSPoint that of mPtrID1, both in screen
	 * coordinates.
	 */
	private PointF mFPoint = new PointF();
	private PointF mSPoint = new PointF();

	private int mPtrID1;
	private int mPtrID2;
	private float mAngle;

	private float mLastRotation;
	private OnRotationGestureListener mListener;
	private View mView;

	public float getAngle()
	{
		return mAngle;
	}

	public RotationGestureDetector(OnRotationGestureListener listener, View view)
	{
		mListener = listener;
		mView = view;
		mPtrID1 = INVALID_POINTER_ID;
		mPtrID2 = INVALID_POINTER_ID;
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		switch(event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				Log.v(toString(), "ACTION_DOWN");
				mPtrID1 = event.getPointerId(event.getActionIndex());

				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				Log.v(toString(), "ACTION_POINTER_DOWN");
				mPtrID2 = event.getPointerId(event.getActionIndex());

				// The starting pair is fixed here, and later moves measure against it until
				// another second finger lands.
				getRawPoint(event, mPtrID1, mSPoint);
				getRawPoint(event, mPtrID2, mFPoint);

				break;
			case MotionEvent.ACTION_MOVE:
				if(mPtrID1 != INVALID_POINTER_ID && mPtrID2 != INVALID_POINTER_ID)
				{
					PointF nFPoint = new PointF();
					PointF nSPoint = new PointF();

					getRawPoint(event, mPtrID1, nSPoint);
					getRawPoint(event, mPtrID2, nFPoint);

					// If mAngle goes to 10 and then 15 on two moves, the listener receives 10 and
					// then 5.
					mAngle = angleBetweenLines(mFPoint, mSPoint, nFPoint, nSPoint);
					if(mListener != null)
					{
						mListener.onRotation(mAngle - mLastRotation);
						mLastRotation = mAngle;
					}
				}

				break;
			case MotionEvent.ACTION_UP:
				mPtrID1 = INVALID_POINTER_ID;
				mLastRotation = 0;

				break;
			case MotionEvent.ACTION_POINTER_UP:
				// When the first finger goes up, the one still down becomes the first.
				if (event.getPointerId(event.getActionIndex()) == mPtrID1) mPtrID1 = mPtrID2;
				mPtrID2 = INVALID_POINTER_ID;
				// The next second finger starts a new turn from zero.
				mLastRotation = 0;

				break;
			case MotionEvent.ACTION_OUTSIDE:
				Log.d(toString(), "ACTION_OUTSIDE");

				break;
			case MotionEvent.ACTION_CANCEL:
				mPtrID1 = INVALID_POINTER_ID;
				mPtrID2 = INVALID_POINTER_ID;
				mLastRotation = 0;

				break;

		}
		// Returns true for every action so the view keeps receiving the rest of the gesture.
		return true;
	}

	/**
	 * Rotates the pointer's view-local position about the view's local origin by the view's
	 * rotation, then adds the view's on-screen offset, so the angles stay right even when the view
	 * itself is rotated.
	 */
	void getRawPoint(MotionEvent event, int id, PointF point)
	{
		int index = event.findPointerIndex(id);
		int[] location = {0,0};
		mView.getLocationOnScreen(location);

		try
		{
			float x = event.getX(index);
			float y = event.getY(index);
			double degrees = Math.toDegrees(Math.atan2(y, x));

			float viewRotation = mView.getRotation();

			degrees += viewRotation;

			float radius = PointF.length(x, y);

			x = (float)(radius * Math.cos(Math.toRadians(degrees))) + location[0];
			y = (float)(radius * Math.sin(Math.toRadians(degrees))) + location[1];

			point.set(x, y);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
	}



	/**
	 * Compares the direction of the line from the second point to the first, at the start and now.
	 */
	private float angleBetweenLines(PointF fPoint, PointF sPoint, PointF nFPoint, PointF nSPoint)
	{
		float angle1 = (float) Math.atan2(fPoint.y - sPoint.y, fPoint.x - sPoint.x);
		float angle2 = (float) Math.atan2(nFPoint.y - nSPoint.y, nFPoint.x - nSPoint.x);

		// For a line at 0° at the start and 90° now (y grows downward), this gives -90, and the
		// method returns 90, so a clockwise turn on screen is positive.
		float angle = ((float)Math.toDegrees(angle1 - angle2)) % 360 ;

		// The remainder keeps its sign within (-360, 360), and these two steps bring it into
		// [-180, 180], so 270 becomes -90.
		if (angle < -180.f) angle += 360.0f;
		if (angle > 180.f) angle -= 360.0f;

		return -angle;
	}

	public interface OnRotationGestureListener
	{
		void onRotation(float angle);
	}
}
