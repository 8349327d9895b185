package tk.torberex.o_droid.activity;

import android.content.DialogInterface;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import tk.torberex.o_droid.R;
import tk.torberex.o_droid.util.AffineUtils;
import tk.torberex.o_droid.util.Util;

/**
 * Taps on the map add the points of a new route: start, controls, finish. Save names and stores it.
 */
public class CreateRouteActivity extends MapActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMap(R.layout.activity_create_route, R.id.createRouteLayout);
        mImage.routeMode = true;
        mImage.addListeners(new GestureDetector(this, new ScrollListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                mImage.mRoutePoints.add(mImage.getPointOnMap(new PointF(e.getX(), e.getY())));
                mImage.invalidate();
                return true;
            }
        }), new ScaleGestureDetector(this, new ScaleListener()), null);

        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askName();
            }
        });
    }

    private void askName() {
        final EditText name = new EditText(this);
        name.setHint(R.string.route_name);
        new AlertDialog.Builder(this).setTitle(R.string.route_name).setView(name)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        save(name.getText().toString());
                    }
                }).show();
    }

    /** The distance is known only when the map has an affixment. */
    private void save(String name) {
        String mapFileName = new File(mapPath).getName();
        Double meters = null;
        if (getIntent().getBooleanExtra("affix", false)) {
            Bundle mapData = AffineUtils.readAffineFile(new File(Util.affixFileName(mapPath)), this, mapPath);
            meters = Util.routeDistanceInPx(mImage.mRoutePoints) * mapData.getDouble("meters per pixel");
        }
        try {
            Util.saveEncodedRoute(this, Util.encodeRoute(mImage.mRoutePoints, URLEncoder.encode(name, "UTF-8"),
                    mapFileName, meters), mapFileName, false);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        setResult(RESULT_OK);
        finish();
    }
}
