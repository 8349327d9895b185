/*
 * Shows a map with a chosen route and any number of GPX tracks drawn over it, and lets the user
 * start a competition on that route. A route arrives either as an encoded string in the "deepLink"
 * extra or as the "route" result of RouteListActivity; its decoded points go both to the map view
 * and to mRoute, which chooseLevel hands to LevelActivity. Tracks come back from TrackListActivity
 * as file paths and need the affine data in mapData to turn coordinates into map pixels.
 * mTrackList, the track adapter and the map view are kept in step: names are added and removed
 * together, and the adapter and view drop a track by the same position. When the competition
 * screen returns OK, this screen closes as well.
 */
package tk.torberex.o_droid.activity;

import android.content.Intent;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tk.torberex.o_droid.R;
import tk.torberex.o_droid.adapters.TrackIndicatorAdapter;
import tk.torberex.o_droid.util.AffineUtils;
import tk.torberex.o_droid.util.Gpx;
import tk.torberex.o_droid.util.Util;

public class MapDisplayActivity extends ExploreActivity {

	/**
	 * Request codes that onActivityResult uses to tell which child screen answered.
	 */
	private final int REQUEST_ROUTE = 11;
	private final int REQUEST_TRACK = 21;
	private final int REQUEST_COMPETITION = 22;
	private View startButton;
	private TrackIndicatorAdapter mTrackAdapter;
	/**
	 * Track file names without their folder, one per track shown; it is created on the first track
	 * result, together with mTrackAdapter.
	 */
	private List<String> mTrackList;

	/**
	 * Points of the selected route, set from the deep link or the route list result and sent on by
	 * chooseLevel.
	 */
	private ArrayList<PointF> mRoute;
	private Handler mHandler;
	private boolean needMapCentering = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHandler = new Handler();
		// The "auto_center" preference defaults to true; when it is false, lifting a finger never
		// schedules re-centering.
		needMapCentering = mPreferences.getBoolean("auto_center", true);
		AffineUtils.test();
		hideCompass = true;
		View btnTrackLayout = findViewById(R.id.track_layout);
		if (btnTrackLayout != null) btnTrackLayout.setVisibility(View.GONE);
		initTrackRouteButtons();
		startButton = findViewById(R.id.startBtn);
		if (startButton != null) {
			startButton.bringToFront();
			startButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseLevel(v);
				}
			});
		}
		handleDeepLink();
		mImage.showTrack = true;
		mImage.invalidate();
		// Re-center the map on the current position 5 seconds after the user stops touching it
		mImage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					// A new touch drops any pending re-centering, so the 5-second wait restarts
					// after each gesture.
					mHandler.removeCallbacksAndMessages(null);
				} else if ((event.getActionMasked() == MotionEvent.ACTION_CANCEL ||
						event.getActionMasked() == MotionEvent.ACTION_UP) && needMapCentering) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mImage.animateToCurrentPosition(true);
						}
					}, 5000);
				}
				// Returning false lets the map view still handle the gesture itself.
				return false;
			}
		});
	}

	@Override
	protected void initTrackRouteButtons() {
		super.initTrackRouteButtons();
		if (tracksButton != null) {
			tracksButton.setText(R.string.tracks);
			tracksButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MapDisplayActivity.this, TrackListActivity.class);
					// Both list screens get the map path; the route list uses its file name to
					// find the routes saved for this map.
					intent.putExtra("mapPath", mapPath);
					startActivityForResult(intent, REQUEST_TRACK);
				}
			});
		}
		if (routesButton != null) {
			routesButton.setText(R.string.routes);
			routesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MapDisplayActivity.this, RouteListActivity.class);
					intent.putExtra("mapPath", mapPath);
					// Whether this map has affine data; RouteListActivity passes it on to
					// CreateRouteActivity.
					intent.putExtra("affix", mapData != null);
					startActivityForResult(intent, REQUEST_ROUTE);
				}
			});
		}
	}

	private void handleDeepLink() {
		String points = getIntent().getStringExtra("deepLink");
		if (points == null) return;

		mImage.mRoutePoints = Util.decodePoints(points);
		mImage.routeMode = true;
		// As with a route from the route list, the linked route can be started.
		mRoute = mImage.mRoutePoints;
		startButton.setVisibility(View.VISIBLE);
		mImage.invalidate();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results other than OK leave the map unchanged, so a competition that does not return OK
		// keeps this screen open.
		if (resultCode != RESULT_OK) return;
		switch (requestCode) {
			case REQUEST_ROUTE:
				String route = data.getStringExtra("route");
				mImage.mRoutePoints = Util.decodePoints(route);
				mImage.routeMode = true;
				mRoute = mImage.mRoutePoints;
				startButton.setVisibility(View.VISIBLE);
				mImage.invalidate();
				break;
			case REQUEST_TRACK:
				// Track coordinates can only be placed through the affine data, so without it the
				// user gets a hint and no track is added.
				if (mapData == null) {
					Toast.makeText(MapDisplayActivity.this, R.string.need_affixment, Toast.LENGTH_LONG).show();
					return;
				}

				String trackPath = data.getStringExtra("track");

				final View button = findViewById(R.id.trackListButton);
				final RecyclerView rv = findViewById(R.id.tracksRecyclerView);

				if (button != null) {
					button.setVisibility(View.VISIBLE);
					button.bringToFront();
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Rotation doubles as the toggle state: 0 means the list is shown, 180
							// means it is hidden.
							if (button.getRotation() == 0) {
								button.setRotation(180);
								if (rv != null) rv.setVisibility(View.GONE);
							} else {
								button.setRotation(0);
								if (rv != null) rv.setVisibility(View.VISIBLE);
							}
						}
					});
				}

				if (mTrackList == null) {
					mTrackList = new ArrayList<>();

					mTrackAdapter = new TrackIndicatorAdapter(new TrackIndicatorAdapter.ClickListener() {
						@Override
						public void onItemClicked(int position, int action, Pair<String, Integer> model) {
							if (action == TrackIndicatorAdapter.CLOSE) {
								if (mTrackAdapter.getItemCount() == 0) return;
								// The name is removed from mTrackList by value so the same file
								// can be added again later.
								String trackName = mTrackAdapter.getItem(position).first;
								for (int i = 0; i < mTrackList.size(); i++) {
									if (trackName.equals(mTrackList.get(i))) {
										mTrackList.remove(i);
										break;
									}
								}
								mTrackAdapter.removeItem(position);
								// Adapter and map view are both cut at the same position, which
								// works only while both keep tracks in the order they were added.
								mImage.removeTrack(position);

								// After the last track is closed, the toggle is hidden and reset
								// to the hidden-list rotation for the next track.
								if (mTrackAdapter.getItemCount() == 0) {
									if (button != null) {
										button.setVisibility(View.GONE);
										button.setRotation(180);
									}
									if (rv != null) rv.setVisibility(View.GONE);
								}
							}
						}
					});
					if (rv != null) {
						rv.setLayoutManager(new LinearLayoutManager(MapDisplayActivity.this));
						rv.setAdapter(mTrackAdapter);
						View listLayout = findViewById(R.id.tracksLayout);
						if (listLayout != null) listLayout.bringToFront();
					}
				}

				// Only the file name is the duplicate key, e.g. "/maps/run.gpx" becomes "run.gpx",
				// so same-named files from different folders count as one track.
				trackPath = trackPath.substring(trackPath.lastIndexOf(File.separator) + 1);
				boolean trackExists = false;
				for (String t : mTrackList) {
					if (t.equals(trackPath)) {
						trackExists = true;
						break;
					}
				}
				if (!trackExists) {
					mTrackList.add(trackPath);
					// The int that addTrack returns is stored with the name in the adapter entry.
					int color = mImage.addTrack(getPathFromGpx(data.getStringExtra("track")));
					mTrackAdapter.addItem(new Pair<>(trackPath, color));
					mImage.invalidate();
				}
				break;
			case REQUEST_COMPETITION:
				finish();
				break;
		}
	}

	/**
	 * Reads the GPX points, maps each to map pixels through mapData (x as latitude, y as
	 * longitude), and joins them into one Path: moveTo for the first point, then lineTo for each
	 * following one.
	 */
	private Path getPathFromGpx(String path) {
		File gpx = new File(path);
		List<PointF> segment = Gpx.readGpx(gpx, true).getPoints();
		int width = mapData.getInt("width");
		int height = mapData.getInt("height");
		Path result = new Path();
		// A track without points draws nothing.
		if (segment.isEmpty()) return result;
		// Points are clamped to the map bounds
		Point point = Util.getPositionOnMap(mapData, new LatLng(segment.get(0).x, segment.get(0).y));
		// Clamping example with width 1000: x = -20 becomes 0, and x = 1200 becomes 1000.
		point.x = (point.x < 0) ? 0 : (point.x > width) ? width : point.x;
		point.y = (point.y < 0) ? 0 : (point.y > height) ? height : point.y;
		result.moveTo(point.x, point.y);
		for (int i = 1; i < segment.size(); i++) {
			point = Util.getPositionOnMap(mapData, new LatLng(segment.get(i).x, segment.get(i).y));
			point.x = (point.x < 0) ? 0 : (point.x > width) ? width : point.x;
			point.y = (point.y < 0) ? 0 : (point.y > height) ? height : point.y;
			result.lineTo(point.x, point.y);
		}
		return result;
	}

	public void chooseLevel(View v) {

		// A route needs at least three points to start; shorter ones only show a message from
		// Util.getJokeRes.
		if (mRoute.size() > 2) {
			Intent intent = new Intent(getApplicationContext(), LevelActivity.class);
			// The level screen gets this activity's own extras plus the route points.
			intent.putExtras(getIntent().getExtras());
			intent.putParcelableArrayListExtra("route", mRoute);
			startActivityForResult(intent, REQUEST_COMPETITION);
		} else {
			Toast.makeText(MapDisplayActivity.this, getString(Util.getJokeRes(MapDisplayActivity.this, 2)), Toast.LENGTH_SHORT).show();

		}
	}

}
