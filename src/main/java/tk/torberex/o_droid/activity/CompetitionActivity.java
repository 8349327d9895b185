package tk.torberex.o_droid.activity;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tk.torberex.o_droid.R;
import tk.torberex.o_droid.bean.ProtocolPoint;
import tk.torberex.o_droid.fragment.Camera2Fragment;
import tk.torberex.o_droid.fragment.CameraFragment;
import tk.torberex.o_droid.fragment.ProtocolFragment;
import tk.torberex.o_droid.util.Util;

/**
 * The run of a route: each point of the "route" extra counts as reached, in order, when a GPS fix
 * comes within the "precision" preference of it. After the finish the protocol shows.
 */
public class CompetitionActivity extends ExploreActivity {

    private ArrayList<PointF> mRoute;
    private final List<ProtocolPoint> mReached = new ArrayList<>();
    private int locationClicks;
    private View mCameraContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRoute = getIntent().getParcelableArrayListExtra("route");
        mImage.mRoutePoints = mRoute;
        mImage.routeMode = true;
        // On the hard level the runner finds the way without the own position.
        mImage.hidePos = "hard".equals(getIntent().getStringExtra("level"));
        mCameraContainer = findViewById(R.id.cameraContainer);

        findViewById(R.id.locationButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationClicks++;
                mImage.animateToCurrentPosition(true);
            }
        });
        findViewById(R.id.cameraButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment camera = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        ? new Camera2Fragment() : new CameraFragment();
                mCameraContainer.setVisibility(View.VISIBLE);
                mCameraContainer.bringToFront();
                getSupportFragmentManager().beginTransaction().replace(R.id.cameraContainer, camera).commit();
            }
        });
    }

    @Override
    void locationChanged(Location location) {
        super.locationChanged(location);
        if (mapData == null || mReached.size() == mRoute.size()) return;
        Point position = Util.getPositionOnMap(mapData, location);
        PointF next = mRoute.get(mReached.size());
        double meters = Math.hypot(position.x - next.x, position.y - next.y) * mapData.getDouble("meters per pixel");
        // As in the settings, a precision that is no number counts as 20 metres.
        float precision = 20;
        try {
            precision = Float.parseFloat(mPreferences.getString("precision", "20"));
        } catch (NumberFormatException ignored) {}
        if (meters > precision) return;
        mReached.add(new ProtocolPoint(location, location.getTime(), mReached.size()));
        if (mReached.size() == mRoute.size()) {
            ProtocolFragment.newInstance(mReached, locationClicks).show(getSupportFragmentManager(), "protocol");
        }
    }

    public void hideCamera() {
        Fragment camera = getSupportFragmentManager().findFragmentById(R.id.cameraContainer);
        if (camera != null) getSupportFragmentManager().beginTransaction().remove(camera).commit();
        mCameraContainer.setVisibility(View.GONE);
    }

    public void confirmPhotoSaved(String folder) {
        Toast.makeText(this, getString(R.string.photo_saved) + " " + folder, Toast.LENGTH_LONG).show();
    }

    /** Lets the gallery find the new photo. */
    public void sendNewPhotoBroadcast(String path) {
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
    }
}
