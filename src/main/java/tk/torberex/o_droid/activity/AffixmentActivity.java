/*
 * Ties a map image to geographic coordinates, either from three tapped image points with typed
 * coordinates or from an imported text file, and shows a Mapbox map for looking coordinates up. A
 * single tap on the image drops a pin and opens a coordinates dialog. The first two answers wait
 * in default SharedPreferences, and the third computes affine coefficients, writes them to a file
 * and reloads mapData. locationChanged then uses mapData to place the GPS position on the image.
 * Map clicks drop a marker and copy its coordinates to the clipboard, and every lifecycle event is
 * forwarded to the MapView.
 */
package tk.torberex.o_droid.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ListPopupWindow;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mapbox.android.core.permissions.PermissionsManager;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.HillshadeLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.RasterDemSource;
import com.mapbox.mapboxsdk.style.sources.VectorSource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tk.torberex.o_droid.R;
import tk.torberex.o_droid.util.AffineUtils;
import tk.torberex.o_droid.util.CoordinatesDialogUtil;
import tk.torberex.o_droid.util.RotationGestureDetector;
import tk.torberex.o_droid.util.RuntimePermissionHelper;
import tk.torberex.o_droid.util.Util;

/**
 * Activity that also acts as the map-ready and style-loaded callback, so a style switch from the
 * layers menu comes back through onStyleLoaded.
 */
public class AffixmentActivity extends MapActivity implements OnMapReadyCallback, Style.OnStyleLoaded {

    /**
     * Set in onMapReady; the button listeners that use it assume the map has become ready before
     * they are pressed.
     */
    private MapboxMap mapboxMap;
    private MapView mapBox;
    /**
     * Pairs of style URL and label resource; position in this list is the index the layers popup
     * returns, and index 1 marks the style that gets hillshade and contour lines.
     */
    private List<Pair<String, Integer>> stylesList;
    /**
     * Camera saved just before a style switch and restored once rendering finishes; null when
     * nothing is waiting to be restored.
     */
    private CameraPosition mTempCameraPosition;
    /**
     * Null until the first style has loaded; addMarker does nothing while it is null.
     */
    private Style currentMapboxStyle;

    /**
     * Affixment data read from the file beside the map, or null when the map has none; most
     * features check this before use.
     */
    Bundle mapData;
    Point mPositionOnMap;
    double mpp;
    /**
     * File written by the last successful three-point affixment.
     */
    File affixmentFile;

    /**
     * Request code that marks the text-file pick, so onActivityResult ignores other results.
     */
    private static final int REQUEST_GET_FILE = 93;

    /**
     * Ids and tileset for the hillshade added to the outdoors style; SOURCE_ID ties the layer to
     * its DEM source.
     */
    private static final String HILLSHADE_HIGHLIGHT_COLOR = "#008924";
    private static final String SOURCE_ID = "hillshade-source";
    private static final String LAYER_ID = "hillshade-layer";
    private static final String SOURCE_URL = "mapbox://mapbox.terrain-rgb";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mapbox needs initialising before setContentView inflates the MapView in the layout.
        Mapbox.getInstance(this, "YOUR_MAPBOX_ACCESS_TOKEN");
        setContentView(R.layout.affixment);

        mapBox = findViewById(R.id.mapBox);
        mapBox.getMapAsync(this);

        // Loads any saved affixment for this map; without one, meters per pixel falls back to 1.
        mapData = AffineUtils.readAffineFile(new File(Util.affixFileName(mapPath)),
                AffixmentActivity.this, mapPath);
        if (mapData == null) mpp = 1;
        else mpp = mapData.getDouble("meters per pixel");
        mLayout = findViewById(R.id.layoutAffixment);
        // The image gets three detectors: scroll and single tap, pinch scale, and a two-finger
        // rotation that turns the image by the reported angle.
        mImage.addListeners(new GestureDetector(getApplicationContext(), new ScrollAndTapListener()),
                new ScaleGestureDetector(getApplicationContext(), new ScaleListener()),
                new RotationGestureDetector(new RotationGestureDetector.OnRotationGestureListener() {
                    @Override
                    public void onRotation(float angle) {
                        mImage.rotateBy(angle);
                    }
                }, mImage));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mLayout.addView(mImage, params);
        findViewById(R.id.quitBtn).bringToFront();

        TextView textView = findViewById(R.id.explanationText);
        textView.bringToFront();
        View startBtn = findViewById(R.id.startBtn);
        if (startBtn != null) startBtn.bringToFront();
        Intent intent = getIntent();
        String level = intent.getStringExtra("level");
        // With a "level" extra the explanation shows the full text, and the start button opens
        // CompetitionActivity with the same extras, then finishes so Back does not return here.
        if (level != null) {
            textView.setText(R.string.affix_explain_full);
            if (startBtn != null) startBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), CompetitionActivity.class);
                    intent.putExtras(getIntent().getExtras());
                    startActivity(intent);
                    finish();
                }
            });
        }

        final View moreButton = findViewById(R.id.moreButton);
        if (moreButton != null) {
            moreButton.bringToFront();
            final View anchorView = findViewById(R.id.dropDownAnchor);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final ListPopupWindow listPopupWindow = new ListPopupWindow(AffixmentActivity.this);

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(AffixmentActivity.this,
                            android.R.layout.simple_dropdown_item_1line);
                    adapter.add(getString(R.string.download_affixment));
                    // The share entry appears only when an affixment exists, so position 0 is
                    // always the download entry and position 1 is share.
                    if (mapData != null) adapter.add(getString(R.string.share_affixment));

                    listPopupWindow.setAdapter(adapter);
                    listPopupWindow.setAnchorView(anchorView);
                    listPopupWindow.setModal(true);
                    listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                            // Opens a chooser for a plain-text file; the result arrives in
                            // onActivityResult under REQUEST_GET_FILE.
                            if (position == 0) {
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                intent.setType("text/plain");
                                startActivityForResult(Intent.createChooser(intent,
                                        getString(R.string.choose_photo)), REQUEST_GET_FILE);
                            }
                            else {
                                // Keeps only the file name, e.g. "/maps/forest.jpg" gives
                                // "forest.jpg", which is encoded with the affixment data for
                                // sharing.
                                String fileName = mapPath.substring(mapPath.lastIndexOf(File.separator) + 1);
                                String data = Util.encodeAffixment(mapData, fileName);
                                Util.shareRoute(AffixmentActivity.this, data);
                            }
                            listPopupWindow.dismiss();
                        }
                    });
                    listPopupWindow.show();
                }
            });
        }

        final ImageView mapBoxBtn = findViewById(R.id.mapBoxBtn);
        final ImageView layersBtn = findViewById(R.id.layersBtn);
        stylesList = new ArrayList<>();
        stylesList.add(new Pair<>("mapbox://styles/mapbox/light-v10", R.string.mapbox_light));
        stylesList.add(new Pair<>("mapbox://styles/mapbox/outdoors-v11", R.string.mapbox_outdoors));
        stylesList.add(new Pair<>("mapbox://styles/mapbox/satellite-v9", R.string.mapbox_satellite));

        final View controlsLayout = findViewById(R.id.controlsLayout);
        if (mapBoxBtn != null) {
            mapBoxBtn.bringToFront();
            mapBox.bringToFront();
            mapBox.onCreate(savedInstanceState);
            mapBoxBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // show or hide MapBox view
                    int h = mapBox.getHeight();
                    // A height of 0 means the map panel is hidden. Each press switches between 0
                    // and half the screen height (1920 px gives 960), and the icon, layers button
                    // and controls follow the same state.
                    boolean showMapBox = h == 0;
                    ViewGroup.LayoutParams params = mapBox.getLayoutParams();
                    params.height = showMapBox ? Util.getScreenHeight(AffixmentActivity.this) / 2 : 0;
                    mapBox.setLayoutParams(params);
                    mapBoxBtn.setImageResource(showMapBox ? R.drawable.ic_expand_more_24px :
                            R.drawable.ic_language_24px);
                    layersBtn.setVisibility(showMapBox ? View.VISIBLE : View.GONE);
                    layersBtn.bringToFront();
                    if (controlsLayout != null) {
                        controlsLayout.bringToFront();
                        controlsLayout.setVisibility(showMapBox ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }

        if (layersBtn != null) layersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ListPopupWindow listPopupWindow = new ListPopupWindow(AffixmentActivity.this);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(AffixmentActivity.this,
                        android.R.layout.simple_dropdown_item_1line);
                for (Pair<String, Integer> style : stylesList) adapter.add(getString(style.second));
                listPopupWindow.setAdapter(adapter);
                listPopupWindow.setAnchorView(findViewById(R.id.mapDropDownAnchor));
                listPopupWindow.setModal(true);
                listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                        // Switching style moves the camera, so its position is saved here and put
                        // back by the render-finished listener set in onMapReady.
                        mTempCameraPosition = mapboxMap.getCameraPosition();
                        mapboxMap.setStyle(stylesList.get(position).first, AffixmentActivity.this);
                        listPopupWindow.dismiss();
                    }
                });
                listPopupWindow.show();
            }
        });

        View zoomInBtn = findViewById(R.id.zoomInBtn);
        if (zoomInBtn != null) {
            zoomInBtn.bringToFront();
            zoomInBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mapboxMap.animateCamera(CameraUpdateFactory.zoomIn());
                }
            });
        }

        View zoomOutBtn = findViewById(R.id.zoomOutBtn);
        if (zoomOutBtn != null) {
            zoomOutBtn.bringToFront();
            zoomOutBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mapboxMap.animateCamera(CameraUpdateFactory.zoomOut());
                }
            });
        }

        View currentLocationBtn = findViewById(R.id.locationBtn);
        if (currentLocationBtn != null) {
            currentLocationBtn.bringToFront();
            currentLocationBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Does nothing until a GPS fix has arrived.
                    if (lastGpsLocation != null) {
                        mapboxMap.animateCamera(CameraUpdateFactory.newLatLng(
                                new LatLng(lastGpsLocation.getLatitude(),
                                        lastGpsLocation.getLongitude())));
                    }
                }
            });
        }

        // Saved affixment points are given to the image view, which is left to display them.
        if (mapData != null) {
            List<PointF> affPoints = AffineUtils.getAffixmentCoordinates(mapData);
            mImage.affixmentPoints.addAll(affPoints);
        }

    }

    @Override
    void locationChanged(final Location location) {
        super.locationChanged(location);
        if (mapData == null) {
            mImage.hidePos = true; return;
        }
        mImage.hidePos = false;
        mPositionOnMap = Util.getPositionOnMap(mapData, location);
        int width = mapData.getInt("width");
        int height = mapData.getInt("height");
        if (mPositionOnMap.x < 0) mPositionOnMap.x = 0;
        if (mPositionOnMap.x > width) mPositionOnMap.x = width;
        if (mPositionOnMap.y < 0) mPositionOnMap.y = 0;
        if (mPositionOnMap.y > height) mPositionOnMap.y = height;
        mImage.setCurrentPosition(mPositionOnMap, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes are ignored.
        if ((resultCode != RESULT_OK) || (requestCode != REQUEST_GET_FILE))
            return;
        InputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        try {
            Uri uri = data.getData();
            if (uri == null) return;
            inputStream = getContentResolver().openInputStream(uri);
            File mapFile = new File(mapPath);
            File dir = mapFile.getParentFile();
            String mapFileName = mapFile.getName();
            File affixmentFile = new File(dir, mapFileName.substring(0, mapFileName.lastIndexOf(".")) + ".txt");
            if (!affixmentFile.exists()) affixmentFile.createNewFile();
            outputStream = new BufferedOutputStream(new FileOutputStream(affixmentFile));
            MapListActivity.copyFile(inputStream, outputStream);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "File error", Toast.LENGTH_SHORT).show();
        } finally {
            // Both streams are closed in finally whether the copy worked or not; errors on close
            // are dropped.
            if (inputStream != null) try {
                inputStream.close();
            } catch (IOException e) {}
            if (outputStream != null) try {
                outputStream.close();
            } catch (IOException e) {}
        }
        // Runs even after a copy error, so mapData reflects whatever the affixment file now holds.
        mapData = AffineUtils.readAffineFile(new File(Util.affixFileName(mapPath)),
                AffixmentActivity.this, mapPath);
        if (mapData == null) mpp = 1;
        else mpp = mapData.getDouble("meters per pixel");
        if (mapData != null) Toast.makeText(getApplicationContext(), getString(R.string.success_affixment) + " "
                + mapData.getInt("quality") + " %", Toast.LENGTH_LONG).show();
        else Toast.makeText(getApplicationContext(), R.string.affixment_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Adds tap handling to the inherited scroll behaviour: a single tap places a temporary pin and
     * asks for that spot's coordinates.
     */
    private class ScrollAndTapListener extends ScrollListener {

        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            final ImageView imageView = new ImageView(getApplicationContext());
            imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_add_location_black_48dp));
            final float x = e.getX();
            final float y = e.getY();
            // Pin is 36 dp square. At density 2 that is 72 px, so margins of x-36 and y-72 put the
            // pin's bottom centre on the tap.
            int pinSize = Math.round(36 * getResources().getDisplayMetrics().density);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pinSize, pinSize);
            params.leftMargin = (int)(x - pinSize / 2);
            params.topMargin = (int)(y - pinSize);
            mLayout.addView(imageView, params);
            final SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            createDialog(preferences, imageView, x, y);
            TextView explanationText = findViewById(R.id.explanationText);
            // The explanation is hidden once the user starts placing points.
            if (explanationText != null) explanationText.setVisibility(View.GONE);
            return true;
        }

        /**
         * Builds and shows the coordinates dialog for one tapped point; the pin it receives is
         * removed when the dialog closes.
         */
        void createDialog(final SharedPreferences preferences, final ImageView imageView,
                          final float x, final float y) {
            // Storage permission is requested on Android 6.0 and later before anything is written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                RuntimePermissionHelper.checkAndRequestStoragePermission(AffixmentActivity.this,
                        null, true);
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(AffixmentActivity.this,
                    R.style.DialogTheme);
            // One-element holder so listeners created before builder.create() can reach the dialog
            // they belong to.
            final AlertDialog[] alerts = new AlertDialog[1];
            final CoordinatesDialogUtil coordinatesDialogUtil = new CoordinatesDialogUtil();
            builder.setTitle(R.string.coords)
                    .setCancelable(true).setView(R.layout.dialog)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mLayout.removeView(imageView);
                            dialog.cancel();
                        }
                    }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Missing or unparseable coordinates show a toast and store nothing, so the
                    // same point must be tapped again.
                    String[] coordinatesExtracted = coordinatesDialogUtil.getEnteredCoordinates(alerts[0]);
                    float lat = 0;
                    float lon = 0;
                    try {
                        if (coordinatesExtracted == null) throw new NumberFormatException();
                        lat = Float.parseFloat(coordinatesExtracted[0]);
                        lon = Float.parseFloat(coordinatesExtracted[1]);
                    } catch (NumberFormatException exception) {
                        Toast.makeText(getApplicationContext(), R.string.wrong_coord,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Fills the first free slot: lat1 set means point 1 is taken, lat2 means point
                    // 2. A stored latitude of 0 counts as free. Tap positions become image pixels
                    // through getPointOnMap before storing.
                    if (preferences.getFloat("lat1", 0) == 0) {
                        PointF position = mImage.getPointOnMap(new PointF(x, y));
                        preferences.edit().putFloat("lat1", lat).putFloat("lon1", lon)
                                .putFloat("x1", position.x).putFloat("y1", position.y).apply();
                        Toast.makeText(getApplicationContext(), R.string.success_1_point,
                                Toast.LENGTH_SHORT).show();
                    } else if (preferences.getFloat("lat2", 0) == 0) {
                        PointF position = mImage.getPointOnMap(new PointF(x, y));
                        preferences.edit().putFloat("lat2", lat).putFloat("lon2", lon)
                                .putFloat("x2", position.x).putFloat("y2", position.y).apply();
                        Toast.makeText(getApplicationContext(), getString(R.string.success_2_point),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // Third point: together with the two stored points it completes the
                        // affixment.
                        PointF position = mImage.getPointOnMap(new PointF(x, y));
                        endAffixment(preferences, position.x, position.y, lat, lon);
                    }
                }
            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                // Fires after OK, Cancel or outside touch alike, so the temporary pin never stays
                // on the image.
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mLayout.removeView(imageView);
                }
            });
            alerts[0] = builder.create();
            // Keeps the soft keyboard open for typing coordinates.
            alerts[0].getWindow().setSoftInputMode(WindowManager.LayoutParams.
                    SOFT_INPUT_STATE_VISIBLE);
            alerts[0].show();
            // Runs after show(), because the dialog's views exist only once it is shown.
            coordinatesDialogUtil.initClickListeners(alerts[0]);

            // Fills the coordinate fields from the last GPS fix; does nothing without a fix.
            alerts[0].findViewById(R.id.iAmHereButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (lastGpsLocation != null) {
                        coordinatesDialogUtil.pasteCoordinates(new com.google.android.gms.maps.model.
                                LatLng(lastGpsLocation.getLatitude(), lastGpsLocation.getLongitude()),
                                alerts[0]);
                    }
                }
            });
        }

        /**
         * Combines the two stored points and the current one into three (latitude/longitude, image
         * pixel) pairs and asks AffineUtils for coefficients. Null shows an error. Otherwise the
         * file is written, mapData reloaded, RESULT_OK set and the start button revealed when a
         * level is given.
         */
        private void endAffixment(SharedPreferences preferences, float x, float y, float lat, float lon) {
            float lat1 = preferences.getFloat("lat1", 0);
            float lon1 = preferences.getFloat("lon1", 0);
            float lat2 = preferences.getFloat("lat2", 0);
            float lon2 = preferences.getFloat("lon2", 0);
            float x1 = preferences.getFloat("x1", 0);
            float y1 = preferences.getFloat("y1", 0);
            float x2 = preferences.getFloat("x2", 0);
            float y2 = preferences.getFloat("y2", 0);
            PointF point1 = new PointF(x1, y1);
            PointF clickedPoint = new PointF(x, y);
            PointF point2 = new PointF(x2, y2);
            File map = new File(mapPath);
            Bundle coeffs = AffineUtils.getAffineCoefficients(new PointF(lat1, lon1), point1,
                    new PointF(lat, lon), clickedPoint, new PointF(lat2, lon2), point2);
            if (coeffs == null) Toast.makeText(AffixmentActivity.this, R.string.affixment_error,
                    Toast.LENGTH_SHORT).show();
            else {
                affixmentFile = AffineUtils.createAffineFile(map, coeffs);
                // The new affixment places the position and can be shared at once.
                mapData = AffineUtils.readAffineFile(new File(Util.affixFileName(mapPath)),
                        AffixmentActivity.this, mapPath);
                // Reloaded right away so the position marker and the share entry work without
                // reopening the screen.
                mpp = mapData == null ? 1 : mapData.getDouble("meters per pixel");
                setResult(RESULT_OK);
                Intent intent = getIntent();
                String level = intent.getStringExtra("level");
                if (level != null) {
                    View startBtn = findViewById(R.id.startBtn);
                    if (startBtn != null) startBtn.setVisibility(View.VISIBLE);
                }
                Toast.makeText(getApplicationContext(),getString(R.string.success_affixment),
                        Toast.LENGTH_LONG).show();
            }
            // All stored points are cleared after success and failure alike, so the next tap
            // starts again at point 1.
            preferences.edit().putFloat("lat1", 0).putFloat("lon1", 0).putFloat("x1", 0).
                    putFloat("y1", 0).putFloat("lat2", 0).putFloat("lon2", 0).putFloat("x2", 0).
                    putFloat("y2", 0).apply();
        }

        private void correctDeclination(Bundle coeffs, float x, float y, float lat, float lon) {
            // calculate angle between north and vertical line of map
            // for that calculate location of lat, lon on picture
            coeffs.putDouble("declination", 0.0);
            PointF clickedPoint = new PointF(x, y);
            Point locationOnPicture = Util.getPositionOnMap(coeffs, new com.google.android.gms.maps.model.
                    LatLng(lat, lon));
            PointF origin = new PointF();
            if (coeffs.getFloat("originX", Float.MAX_VALUE) != Float.MAX_VALUE) {
                origin.x = coeffs.getFloat("originX", Float.MAX_VALUE);
                origin.y = coeffs.getFloat("originY", Float.MAX_VALUE);
            }
            double declination = Util.getAngleDifference(origin, locationOnPicture,
                    clickedPoint);
            declination = declination * 180.0 / Math.PI;
            coeffs.putDouble("declination", declination);
        }

    }

    @Override
    public void onMapReady(@NonNull final MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        mapboxMap.setStyle("mapbox://styles/mapbox/light-v10", this);

        mapboxMap.addOnMapClickListener(new MapboxMap.OnMapClickListener() {
            @Override
            public boolean onMapClick(@NonNull LatLng latLng) {
                addMarker(latLng);
                return true;
            }
        });

        if (!animateToMapLocation()) {
            CameraPosition position = new CameraPosition.Builder().zoom(16.0).build();
            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
        }

        // Puts back the camera saved before a style switch, then clears it so later renders leave
        // the camera alone.
        mapBox.addOnDidFinishRenderingMapListener(new MapView.OnDidFinishRenderingMapListener() {
            @Override
            public void onDidFinishRenderingMap(boolean fully) {
                if (mTempCameraPosition != null) {
                    mapboxMap.setCameraPosition(mTempCameraPosition);
                    mTempCameraPosition = null;
                }
            }
        });

        // When the camera settles, the saved position is dropped, so it is restored only by a
        // render that finishes before that.
        mapboxMap.addOnCameraIdleListener(new MapboxMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                mTempCameraPosition = null;
            }
        });
    }

    /**
     * With an affixment, animates to its centre latitude/longitude at zoom 22 and returns true;
     * otherwise does nothing and returns false.
     */
    private boolean animateToMapLocation() {
        if (mapData != null) {
            LatLng mapCenter = new LatLng(mapData.getDouble("latitude"), mapData.getDouble("longitude"));
            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder().zoom(22).target(mapCenter).build()));
            return true;
        }
        return false;
    }

    /**
     * The first click on a style creates the icon, GeoJSON source and symbol layer, and later
     * clicks only move the point. A newly switched style lacks the source, so it is created again.
     * The coordinates go to the clipboard as "lat,lon".
     */
    private void addMarker(LatLng position) {
        if (currentMapboxStyle != null) {
            if (currentMapboxStyle.getSource("source-id") == null) {
                currentMapboxStyle.addImage("marker-icon-id",
                        BitmapFactory.decodeResource(this.getResources(), R.drawable.mapbox_marker_icon_default));
                GeoJsonSource geoJsonSource = new GeoJsonSource("source-id", Feature.fromGeometry(
                        com.mapbox.geojson.Point.fromLngLat(position.getLongitude(), position.getLatitude())));
                currentMapboxStyle.addSource(geoJsonSource);
                SymbolLayer symbolLayer = new SymbolLayer("layer-id", "source-id");
                symbolLayer.withProperties(PropertyFactory.iconImage("marker-icon-id"));
                currentMapboxStyle.addLayer(symbolLayer);
            } else {
                ((GeoJsonSource) currentMapboxStyle.getSource("source-id")).setGeoJson(
                        com.mapbox.geojson.Point.fromLngLat(position.getLongitude(), position.getLatitude()));
            }

            Util.copyToClipboard(this, position.getLatitude() + "," + position.getLongitude());
        }
    }

    @Override
    public void onStyleLoaded(@NonNull Style style) {
        // currentMapboxStyle is null only before the first style has loaded, so the jump to the
        // map location happens once. Later style switches rely on the saved camera position
        // instead.
        if (currentMapboxStyle == null) animateToMapLocation(); // for the first run
        // Stored before the extra layers are added, since addHillShades and addVectorTiles work on
        // this field.
        currentMapboxStyle = style;
        enableLocationComponent(style);
        // Only the outdoors style, index 1 in stylesList, gets the hillshade and contour layers.
        if (style.getUrl().equals(stylesList.get(1).first)) addHillShades();
        if (style.getUrl().equals(stylesList.get(1).first)) addVectorTiles();
        // For a Russian locale, every layer whose id ends in "-label" shows the name_ru field.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru"))
            for (Layer layer: style.getLayers()) {
                if (layer.getId().endsWith("-label"))
                    layer.setProperties(PropertyFactory.textField("{name_ru}"));
            }
    }

    /**
     * Shows the device location on the map with tracking camera and compass rendering, only when
     * location permission is already granted; otherwise the map shows no location puck.
     */
    private void enableLocationComponent(@NonNull Style loadedMapStyle) {
        // Check if permissions are enabled
        if (PermissionsManager.areLocationPermissionsGranted(this)) {

            // Get an instance of the component
            LocationComponent locationComponent = mapboxMap.getLocationComponent();

            // Activate with options
            locationComponent.activateLocationComponent(
                    LocationComponentActivationOptions.builder(this, loadedMapStyle).build());

            // Enable to make component visible
            locationComponent.setLocationComponentEnabled(true);

            // Set the component's camera mode
            locationComponent.setCameraMode(CameraMode.TRACKING);

            // Set the component's render mode
            locationComponent.setRenderMode(RenderMode.COMPASS);

        }
    }

    /**
     * Shades terrain from the terrain-RGB DEM with a green highlight and black shadow, inserted
     * below the style's "aerialway" layer so that layer draws on top.
     */
    private void addHillShades() {
        // Create a raster DEM source and pass in the Mapbox Terrain RGB tileset
        RasterDemSource rasterDemSource = new RasterDemSource(SOURCE_ID, SOURCE_URL);
        // Add the source to the map
        currentMapboxStyle.addSource(rasterDemSource);
        // Create a HillshadeLayer and set the source
        HillshadeLayer hillshadeLayer = new HillshadeLayer(LAYER_ID, SOURCE_ID)
                .withProperties(PropertyFactory.hillshadeHighlightColor(Color.parseColor(HILLSHADE_HIGHLIGHT_COLOR)),
                        PropertyFactory.hillshadeShadowColor(Color.BLACK));
        // Add the HillshadeLayer to the map below the aerialway layer
        currentMapboxStyle.addLayerBelow(hillshadeLayer, "aerialway");
    }

    /**
     * Draws the "contour" source layer of the terrain vector tileset as thin rounded brown lines
     * on top of the current style.
     */
    private void addVectorTiles() {
        currentMapboxStyle.addSource(new VectorSource("terrain-data", "mapbox://mapbox.mapbox-terrain-v2"));
        LineLayer terrainData = new LineLayer("terrain-data","terrain-data");
        terrainData.setSourceLayer("contour");
        terrainData.setProperties(
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                PropertyFactory.lineColor(Color.parseColor("#BB5E1A")),
                PropertyFactory.lineWidth(1f));
        currentMapboxStyle.addLayer(terrainData);
    }

    /**
     * Each lifecycle callback is passed on to the MapView after the superclass runs, as the Mapbox
     * MapView requires.
     */
    @Override
    public void onStart() {
        super.onStart();
        mapBox.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapBox.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapBox.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapBox.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapBox.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapBox.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapBox.onSaveInstanceState(outState);
    }
}
