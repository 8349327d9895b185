/*
 * Lists the routes saved for one map and lets the user choose one, share it, create a new one or
 * swipe it away to delete it. Routes are loaded as encoded strings by map file name through
 * Util.getEncodedRoutes and are loaded again whenever the creator screen returns OK. Choosing a
 * route ends the screen with the encoded string as the "route" result. On start, routes saved
 * without a distance are checked against the map's affine file, then encoded and saved again with
 * a distance in meters.
 */
package tk.torberex.o_droid.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tk.torberex.o_droid.R;
import tk.torberex.o_droid.adapters.RoutesAdapter;
import tk.torberex.o_droid.util.AffineUtils;
import tk.torberex.o_droid.util.ItemTouchCallback;
import tk.torberex.o_droid.util.Util;

public class RouteListActivity extends AppCompatActivity {

	private RoutesAdapter mAdapter;
	private ItemTouchCallback mSwipeCallback;
	private View placeholderView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_list);

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setIcon(R.drawable.ic_arrow_back_white_24dp);
			ab.setTitle(R.string.routes);
			ab.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		}

		RecyclerView rv = findViewById(R.id.list);
		placeholderView = findViewById(R.id.placeholder);

		// "mapPath" must be present; only its file name keys the stored routes.
		final String mapPath = getIntent().getStringExtra("mapPath");
		String mapName = mapPath.substring(mapPath.lastIndexOf(File.separator) + 1);
		List<String> encodedRoutes = Util.getEncodedRoutes(this, mapName);

		mAdapter = new RoutesAdapter(new RoutesAdapter.ClickListener() {
			@Override
			public void onItemClicked(int position, int action, String model) {
				// The caller gets the still-encoded route and decodes it itself.
				if (action == RoutesAdapter.SELECT) {
					Intent intent = new Intent();
					intent.putExtra("route", model);
					setResult(RESULT_OK, intent);
					finish();
				} else if (action == RoutesAdapter.SHARE) {
					Util.shareRoute(RouteListActivity.this, model);
				} else if (action == RoutesAdapter.CREATE) {
					Intent intent = new Intent(getApplicationContext(), CreateRouteActivity.class);
					intent.putExtra("mapPath", mapPath);
					intent.putExtra("affix", getIntent().getBooleanExtra("affix", false));
					// Request code 1 is the only request started here, so onActivityResult reloads
					// on any OK result.
					startActivityForResult(intent, 1);
				}
			}
		});
		// Placeholder visibility follows the routes loaded at start.
		if (encodedRoutes.isEmpty()) {
			if (placeholderView != null) placeholderView.setVisibility(View.VISIBLE);
		} else {
			if (placeholderView != null) placeholderView.setVisibility(View.GONE);
		}
		if (rv != null) {
			rv.setLayoutManager(new LinearLayoutManager(this));
			rv.setAdapter(mAdapter);
		}

		mAdapter.replaceAll(encodedRoutes);
		findViewById(R.id.goFindButton).setVisibility(View.GONE);
		TextView tvEmpty = findViewById(R.id.empty);
		if (tvEmpty != null) {
			tvEmpty.setText(R.string.no_routes);
			tvEmpty.setBackgroundColor(Color.TRANSPARENT);
		}
		if (placeholderView != null) placeholderView.setBackgroundResource(R.drawable.placeholder_route_3);

		// No drag directions, and swipes to either side lead to deletion.
		mSwipeCallback = new ItemTouchCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, this);
		setupSwipe();

		// Run after the adapter is filled, because recalculateDistance reloads the adapter.
		checkNewAffixments(encodedRoutes);
	}

	// Routes saved without a distance get it computed once their map has an affine file
	private void checkNewAffixments(List<String> encodedRoutes) {
		for (String encoded: encodedRoutes) {
			String distance = Util.decodeDistance(encoded);
			// The distance may be missing or may be the text "null" if the route was encoded
			// without one.
			if (distance == null || distance.equals("null")) {
				String map = Util.decodeMap(encoded);
				// The map's folder is named after the map without its extension, e.g. "forest.jpg"
				// gives "forest".
				String mapName = map.substring(0, map.lastIndexOf("."));
				File folder = new File(MapListActivity.getStoragePath(this, true) + File.separator + mapName);
				File[] files = folder.listFiles();
				// A map whose folder is gone has no affine file either.
				if (files == null) continue;
				for (File file: files) {
					// The affine file is the one whose path ends in the map name plus ".txt".
					if (file.getAbsolutePath().endsWith(mapName + ".txt")) {
						Bundle mapData = AffineUtils.readAffineFile(file, this, map);
						if (mapData != null) {
							// The pixel scale turns the route's length in pixels into meters.
							double meters = mapData.getDouble("meters per pixel");
							recalculateDistance(encoded, map, meters);
						}
					}
				}
			}
		}
	}

	private void recalculateDistance(String encoded, String map, double meters) {
		String routeName = Util.decodeName(encoded);
		ArrayList<PointF> routePoints = Util.decodePoints(encoded);
		// Example: a route 500 px long at 0.8 meters per pixel is encoded again with 400 as its
		// distance, keeping the same points, name and map.
		String newEncoded = Util.encodeRoute(routePoints, routeName, map, Util.routeDistanceInPx(routePoints) * meters);
		Util.saveEncodedRoute(this, newEncoded, map, true);

		try {
			// The decoded route name is still URL-encoded, so it is decoded as UTF-8 for the
			// toast.
			String name = URLDecoder.decode(routeName, "UTF-8");
			Toast.makeText(this, String.format(Locale.getDefault(), "%s: %s", name, getString(R.string.distance_updated)), Toast.LENGTH_LONG).show();
			mAdapter.replaceAll(Util.getEncodedRoutes(this, map));
		} catch (UnsupportedEncodingException e) {}
	}

	private void setupSwipe() {
		mSwipeCallback.setCallback(new ItemTouchCallback.SwipingCallback() {
			@Override
			public void onSwiped(RecyclerView.ViewHolder vh) {
				// The position taken at swipe time is used both for deletion and for restoring the
				// row.
				final int position = vh.getAdapterPosition();
				final String model = mAdapter.getItem(position);
				new AlertDialog.Builder(RouteListActivity.this)
						.setMessage(R.string.delete_route_confirm)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The list entry is removed only if deleting it from storage
								// succeeded.
								if (Util.deleteEncodedRoute(RouteListActivity.this, model)) {
									mAdapter.removeItem(position);
									if (mAdapter.getItemCount() == 1 && placeholderView != null) {
										placeholderView.setVisibility(View.VISIBLE);
									}
								}
							}
						}).setNegativeButton(R.string.no, null)
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// Runs on every dismissal, so a row swiped away but not deleted is
								// bound again and comes back into view.
								mAdapter.notifyItemChanged(position);
							}
						}).show();
			}
		});
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(mSwipeCallback);
		itemTouchHelper.attachToRecyclerView(findViewById(R.id.list));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			String mapPath = getIntent().getStringExtra("mapPath");
			// Same file-name key as in onCreate, so the reloaded list holds the same map's routes.
			mapPath = mapPath.substring(mapPath.lastIndexOf(File.separator) + 1);
			mAdapter.replaceAll(Util.getEncodedRoutes(this, mapPath));
			if (mAdapter.getItemCount() > 0 && placeholderView != null) {
				placeholderView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item other than Up opens the preferences screen.
		if (item.getItemId() != android.R.id.home) {
			startActivity(new Intent(getApplicationContext(), PreferencesActivity.class));
		} else {
			onBackPressed();
		}
		return true;
	}
}
