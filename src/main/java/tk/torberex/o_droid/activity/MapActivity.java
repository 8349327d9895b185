package tk.torberex.o_droid.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;

import tk.torberex.o_droid.R;
import tk.torberex.o_droid.util.Util;
import tk.torberex.o_droid.view.MapImageView;

/**
 * Base of the screens that show a map image: the "mapPath" extra, the map view (each subclass
 * adds it to its layout) and the GPS fixes.
 */
public class MapActivity extends AppCompatActivity {

    private static final int REQUEST_LOCATION = 31;

    public String mapPath;
    protected MapImageView mImage;
    protected ViewGroup mLayout;
    Location lastGpsLocation;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            locationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapPath = getIntent().getStringExtra("mapPath");
        mImage = new MapImageView(this, BitmapFactory.decodeFile(mapPath));
        if (!hasLocationPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION);
        }
    }

    /** Shows the layout, with the map under the other views of its container. */
    protected void showMap(int layoutResID, int containerId) {
        setContentView(layoutResID);
        mLayout = findViewById(containerId);
        mLayout.addView(mImage, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        View quit = findViewById(R.id.quitBtn);
        if (quit != null) quit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** The answer to the permission request resumes the screen, which then starts the updates. */
    @SuppressLint("MissingPermission")
    @Override
    protected void onResume() {
        super.onResume();
        if (hasLocationPermission()) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE))
                    .requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
    }

    void locationChanged(Location location) {
        lastGpsLocation = location;
    }

    /** Writes the text beside the map and says where. */
    public void saveTextFile(String text, String fileName) {
        File file = Util.createTextFile(Uri.fromFile(new File(mapPath).getParentFile()), fileName, text);
        Toast.makeText(this, file == null ? getString(R.string.file_error)
                : getString(R.string.file_saved) + " " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
    }

    /** Pans the map. */
    class ScrollListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            mImage.translate(-distanceX, -distanceY);
            return true;
        }
    }

    /** Zooms the map about the fingers. */
    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mImage.zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }
}
