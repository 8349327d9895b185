package tk.torberex.o_droid.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tk.torberex.o_droid.R;
import tk.torberex.o_droid.bean.TrackPoint;
import tk.torberex.o_droid.util.AffineUtils;
import tk.torberex.o_droid.util.DbHelper;
import tk.torberex.o_droid.util.LowPassFilter;
import tk.torberex.o_droid.util.RotationGestureDetector;
import tk.torberex.o_droid.util.Util;
import tk.torberex.o_droid.view.MapControlsView;

/**
 * Map screen with the position, the own track, the map controls and the compass. Base of the
 * training and competition screens.
 */
public class ExploreActivity extends MapActivity implements SensorEventListener {

    private static final float ZOOM_STEP = 1.1f;
    private static final float ROTATE_STEP = 5;

    protected SharedPreferences mPreferences;
    protected boolean hideCompass;
    protected Bundle mapData;
    protected Button tracksButton;
    protected Button routesButton;

    private View mCompass;
    private SensorManager mSensorManager;
    private final float[] mGravity = new float[3];
    private final float[] mGeomagnetic = new float[3];
    /** The own track is drawn from the fixes since the screen opened. */
    private long mOpenedAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMap(R.layout.activity_explore, R.id.exploreLayout);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mapData = AffineUtils.readAffineFile(new File(Util.affixFileName(mapPath)), this, mapPath);
        mCompass = findViewById(R.id.compassView);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mOpenedAt = System.currentTimeMillis();
        DbHelper.getInstance(this).deleteOldPoints();

        mImage.addListeners(new GestureDetector(this, new ScrollListener()),
                new ScaleGestureDetector(this, new ScaleListener()),
                new RotationGestureDetector(new RotationGestureDetector.OnRotationGestureListener() {
                    @Override
                    public void onRotation(float angle) {
                        mImage.rotateBy(angle);
                    }
                }, mImage));

        ((MapControlsView) findViewById(R.id.mapControls)).setResultReceiver(new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                float x = mImage.getWidth() / 2f;
                float y = mImage.getHeight() / 2f;
                switch (resultCode) {
                    case MapControlsView.TYPE_ZOOM_IN:
                        mImage.zoomBy(ZOOM_STEP, x, y);
                        break;
                    case MapControlsView.TYPE_ZOOM_OUT:
                        mImage.zoomBy(1 / ZOOM_STEP, x, y);
                        break;
                    case MapControlsView.TYPE_ROTATE_RIGHT:
                        mImage.rotateBy(ROTATE_STEP);
                        break;
                    case MapControlsView.TYPE_ROTATE_LEFT:
                        mImage.rotateBy(-ROTATE_STEP);
                        break;
                }
            }
        });
    }

    protected void initTrackRouteButtons() {
        tracksButton = findViewById(R.id.tracksButton);
        routesButton = findViewById(R.id.routesButton);
        tracksButton.setVisibility(View.VISIBLE);
        routesButton.setVisibility(View.VISIBLE);
    }

    /** Subclasses set hideCompass in their onCreate, so the compass is decided here. */
    @Override
    protected void onResume() {
        super.onResume();
        boolean showCompass = mPreferences.getBoolean("compass", false) && !hideCompass;
        mCompass.setVisibility(showCompass ? View.VISIBLE : View.GONE);
        if (showCompass) {
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        LowPassFilter.filter(event.values, event.sensor.getType() == Sensor.TYPE_ACCELEROMETER
                ? mGravity : mGeomagnetic);
        float[] rotation = new float[9];
        if (SensorManager.getRotationMatrix(rotation, null, mGravity, mGeomagnetic)) {
            float[] orientation = new float[3];
            SensorManager.getOrientation(rotation, orientation);
            // The needle points north on the screen.
            mCompass.setRotation(-(float) Math.toDegrees(orientation[0]));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    void locationChanged(Location location) {
        super.locationChanged(location);
        TrackPoint point = new TrackPoint();
        point.setTime(location.getTime());
        point.setLatitude(location.getLatitude());
        point.setLongitude(location.getLongitude());
        DbHelper.getInstance(this).addLocation(point);
        if (mapData == null) {
            mImage.hidePos = true;
            return;
        }
        mImage.setCurrentPosition(positionOnMap(new LatLng(location.getLatitude(), location.getLongitude())),
                false);
        List<PointF> track = new ArrayList<>();
        for (TrackPoint fix : DbHelper.getInstance(this).getPoints(mOpenedAt)) {
            track.add(new PointF(positionOnMap(new LatLng(fix.getLatitude(), fix.getLongitude()))));
        }
        mImage.ownTrack = track;
        mImage.invalidate();
    }

    /** The image pixel of a place, kept inside the image. */
    private Point positionOnMap(LatLng latLng) {
        Point point = Util.getPositionOnMap(mapData, latLng);
        point.x = Math.max(0, Math.min(point.x, mapData.getInt("width")));
        point.y = Math.max(0, Math.min(point.y, mapData.getInt("height")));
        return point;
    }
}
