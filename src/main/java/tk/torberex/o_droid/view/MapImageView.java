package tk.torberex.o_droid.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import tk.torberex.o_droid.util.RotationGestureDetector;

/**
 * The map bitmap under one pan/zoom/rotate matrix, with the overlays drawn in image pixels:
 * affixment points, the route, added GPX tracks, the own track and the position marker.
 */
public class MapImageView extends View {

    /** Colours of added tracks, taken in turn. */
    private static final int[] TRACK_COLORS = {Color.BLUE, Color.rgb(0, 150, 0), Color.MAGENTA,
            Color.rgb(255, 140, 0), Color.CYAN, Color.BLACK};

    private final Bitmap mBitmap;
    private final Matrix mMatrix = new Matrix();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    private RotationGestureDetector mRotationDetector;

    private final List<Pair<Path, Integer>> mTracks = new ArrayList<>();
    private int mTracksAdded;
    /** The running move to the position, ended when a new one starts. */
    private ValueAnimator mAnimator;

    /** The own position in image pixels, null before the first fix. */
    public Point currentPosition;
    public List<PointF> affixmentPoints = new ArrayList<>();
    public boolean hidePos;
    public boolean showTrack;
    /** The own recorded track, in image pixels. */
    public List<PointF> ownTrack = new ArrayList<>();
    public ArrayList<PointF> mRoutePoints = new ArrayList<>();
    public boolean routeMode;

    public MapImageView(Context context, Bitmap bitmap) {
        super(context);
        mBitmap = bitmap;
    }

    public void addListeners(GestureDetector gestureDetector, ScaleGestureDetector scaleDetector,
                             RotationGestureDetector rotationDetector) {
        mGestureDetector = gestureDetector;
        mScaleDetector = scaleDetector;
        mRotationDetector = rotationDetector;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mScaleDetector != null) mScaleDetector.onTouchEvent(event);
        if (mRotationDetector != null) mRotationDetector.onTouchEvent(event);
        if (mGestureDetector != null) mGestureDetector.onTouchEvent(event);
        return true;
    }

    public void translate(float dx, float dy) {
        mMatrix.postTranslate(dx, dy);
        invalidate();
    }

    /** Zooms by the factor about a view point. */
    public void zoomBy(float factor, float x, float y) {
        mMatrix.postScale(factor, factor, x, y);
        invalidate();
    }

    /** Turns the map by degrees about the centre of the view. */
    public void rotateBy(float degrees) {
        mMatrix.postRotate(degrees, getWidth() / 2f, getHeight() / 2f);
        invalidate();
    }

    /** The image pixel under a point of the view. */
    public PointF getPointOnMap(PointF viewPoint) {
        Matrix inverse = new Matrix();
        mMatrix.invert(inverse);
        float[] point = {viewPoint.x, viewPoint.y};
        inverse.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    /** Sets the position in image pixels, and centres it with center. */
    public void setCurrentPosition(Point position, boolean center) {
        currentPosition = position;
        if (center) animateToCurrentPosition(false);
        invalidate();
    }

    /** Moves the map so that the position stands in the middle of the view. */
    public void animateToCurrentPosition(boolean animate) {
        if (mAnimator != null) mAnimator.cancel();
        if (currentPosition == null) return;
        float[] point = {currentPosition.x, currentPosition.y};
        mMatrix.mapPoints(point);
        final float dx = getWidth() / 2f - point[0];
        final float dy = getHeight() / 2f - point[1];
        if (!animate) {
            translate(dx, dy);
            return;
        }
        mAnimator = ValueAnimator.ofFloat(0, 1);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private float done;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();
                translate(dx * (fraction - done), dy * (fraction - done));
                done = fraction;
            }
        });
        mAnimator.start();
    }

    /** Adds a track in image pixels and returns the colour it is drawn in. */
    public int addTrack(Path track) {
        int color = TRACK_COLORS[mTracksAdded++ % TRACK_COLORS.length];
        mTracks.add(new Pair<>(track, color));
        invalidate();
        return color;
    }

    public void removeTrack(int index) {
        mTracks.remove(index);
        invalidate();
    }

    private int preferenceColor(String key, String defaultColor) {
        return Color.parseColor(PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString(key, defaultColor));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The whole map fits the view when it is first laid out.
        if (mBitmap == null || oldWidth != 0 || width == 0) return;
        float scale = Math.min((float) width / mBitmap.getWidth(), (float) height / mBitmap.getHeight());
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((width - scale * mBitmap.getWidth()) / 2, (height - scale * mBitmap.getHeight()) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null) return;
        canvas.save();
        canvas.concat(mMatrix);
        canvas.drawBitmap(mBitmap, 0, 0, null);
        // Widths and sizes below are screen pixels, whatever the zoom.
        float px = 1 / mMatrix.mapRadius(1);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4 * px);
        for (Pair<Path, Integer> track : mTracks) {
            mPaint.setColor(track.second);
            canvas.drawPath(track.first, mPaint);
        }
        if (showTrack) {
            mPaint.setColor(preferenceColor("track_color", "blue"));
            drawLine(canvas, ownTrack);
        }
        if (routeMode) {
            mPaint.setColor(preferenceColor("CP_color", "red"));
            drawLine(canvas, mRoutePoints);
            for (PointF point : mRoutePoints) canvas.drawCircle(point.x, point.y, 20 * px, mPaint);
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.rgb(255, 87, 34));
        for (PointF point : affixmentPoints) canvas.drawCircle(point.x, point.y, 8 * px, mPaint);
        if (currentPosition != null && !hidePos) {
            mPaint.setColor(Color.rgb(30, 136, 229));
            canvas.drawCircle(currentPosition.x, currentPosition.y, 10 * px, mPaint);
        }
        canvas.restore();
    }

    private void drawLine(Canvas canvas, List<PointF> points) {
        for (int i = 1; i < points.size(); i++) {
            canvas.drawLine(points.get(i - 1).x, points.get(i - 1).y, points.get(i).x, points.get(i).y, mPaint);
        }
    }
}
