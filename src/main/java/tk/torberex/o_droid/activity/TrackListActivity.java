/*
 * Lists the .gpx files that sit in the same directory as the map file whose path arrives in the
 * "mapPath" extra, and lets the user open, share, delete or import them. onCreate reads that
 * directory and hands the paths to a GpxAdapter, whose click callback either shares a file,
 * returns the chosen path to the caller or opens a file picker. A picked file comes back through
 * onActivityResult, is copied into the same directory and the list is re-read. Swipe handling is
 * built after the adapter exists, and a confirmation dialog guards each deletion. mAdapter and
 * placeholderView are shared by all of these paths so the empty-state view stays in step with the
 * list.
 */
package tk.torberex.o_droid.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import tk.torberex.o_droid.R;
import tk.torberex.o_droid.adapters.GpxAdapter;
import tk.torberex.o_droid.util.ItemTouchCallback;
import tk.torberex.o_droid.util.Util;

public class TrackListActivity extends AppCompatActivity {

    /**
     * Request code for the file picker opened from the adapter's add row; onActivityResult acts
     * only on results that carry it.
     */
    private static final int REQUEST_GET_FILE = 22;

    private GpxAdapter mAdapter;
    private ItemTouchCallback mSwipeCallback;
    /**
     * Empty-state view, set visible or gone in onCreate, after a deletion and after an import; it
     * may be absent from the layout, hence the null checks.
     */
    private View placeholderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_list);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(R.drawable.ic_arrow_back_white_24dp);
            actionBar.setTitle(R.string.tracks);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }

        RecyclerView recyclerView = findViewById(R.id.list);
        placeholderView = findViewById(R.id.placeholder);

        // Read before the adapter is filled so the placeholder can be set from the same list.
        List<String> gpxes = getGpx();

        // SHARE hands a file URI to the share helper, SELECT returns the path as the "track" extra
        // with RESULT_OK and closes, and GALLERY opens the picker whose answer returns to
        // onActivityResult under REQUEST_GET_FILE.
        mAdapter = new GpxAdapter(new GpxAdapter.ClickListener() {
            @Override
            public void onItemClicked(int position, int type, String path) {
                switch (type) {
                    case GpxAdapter.SHARE:
                        File file = new File(path);
                        Util.shareTrack(TrackListActivity.this, Uri.fromFile(file));
                        break;
                    case GpxAdapter.SELECT:
                        Intent result = new Intent();
                        result.putExtra("track", path);
                        setResult(RESULT_OK, result);
                        finish();
                        break;
                    case GpxAdapter.GALLERY:
                        Util.findTrack(TrackListActivity.this, REQUEST_GET_FILE,
                                getString(R.string.choose_track));
                        break;
                }
            }
        });

        // Decided from the raw list: the adapter always adds a trailing add row, so its own count
        // never reaches zero.
        if (gpxes.isEmpty() && placeholderView != null) {
            placeholderView.setVisibility(View.VISIBLE);
        } else if (placeholderView != null) {
            placeholderView.setVisibility(View.GONE);
        }

        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(mAdapter);
        }

        mAdapter.replaceAll(gpxes);

        // The layout's own add button is hidden because the adapter supplies an add row of its
        // own.
        View menuButton = findViewById(R.id.goFindButton);
        menuButton.setVisibility(View.GONE);
        TextView emptyText = findViewById(R.id.empty);
        if (emptyText != null) {
            emptyText.setText(R.string.no_tracks_yet);
            emptyText.setBackgroundColor(Color.TRANSPARENT);
        }
        if (placeholderView != null) {
            placeholderView.setBackgroundResource(R.drawable.placeholder_track_3);
        }

        // Must exist before setupSwipe runs, because setupSwipe registers the swipe handler on
        // this object and attaches it to the list.
        mSwipeCallback = new ItemTouchCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,
                this);
        setupSwipe();
    }

    private void setupSwipe() {
        mSwipeCallback.setCallback(new ItemTouchCallback.SwipingCallback() {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder) {
                // Position and path are captured when the swipe happens; both the delete action
                // and the dismiss handler reuse them.
                final int position = viewHolder.getAdapterPosition();
                final String path = mAdapter.getItem(position);
                new AlertDialog.Builder(TrackListActivity.this)
                        .setMessage(R.string.delete_track_confirm)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The row is removed only if the file was really deleted; on
                                // failure the row stays and the dismiss handler redraws it.
                                if (new File(path).delete()) {
                                    mAdapter.removeItem(position);
                                    // the adapter always holds the trailing "add" button row
                                    if (mAdapter.getItemCount() == 1 && placeholderView != null) {
                                        placeholderView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Runs after either button or a back press, and rebinds the row at
                                // the swiped position so a declined delete brings the swiped-away
                                // view back.
                                mAdapter.notifyItemChanged(position);
                            }
                        }).show();
            }
        });
        ItemTouchHelper helper = new ItemTouchHelper(mSwipeCallback);
        // Attached to the same list that onCreate filled.
        helper.attachToRecyclerView(findViewById(R.id.list));
    }

    /**
     * Scans the parent directory of the map path and keeps every entry whose absolute path ends in
     * ".gpx", matched case-sensitively and kept in the order listFiles returns. An unreadable or
     * empty directory yields an empty list.
     */
    private List<String> getGpx() {
        String mapPath = getIntent().getStringExtra("mapPath");
        File mapFile = new File(mapPath);
        File parentDir = mapFile.getParentFile();
        List<String> gpxes = new ArrayList<>();
        if (parentDir.listFiles() != null && parentDir.listFiles().length > 0) {
            for (File child : parentDir.listFiles()) {
                String path = child.getAbsolutePath();
                if (path.endsWith(".gpx")) {
                    gpxes.add(path);
                }
            }
        }
        return gpxes;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and other request codes are ignored.
        if (resultCode == RESULT_OK && requestCode == REQUEST_GET_FILE) {
            final View progress = findViewById(R.id.progressBar);
            progress.setVisibility(View.VISIBLE);

            InputStream in = null;
            BufferedOutputStream out = null;
            //noinspection TryFinallyCanBeTryWithResources
            try {
                Uri uri = data.getData();
                // With no URI nothing is copied; the finally block still runs, but both streams
                // are still null.
                if (uri == null) {
                    progress.setVisibility(View.GONE);
                    return;
                }
                String filename = MapListActivity.getFileName(uri, getContentResolver());
                in = getContentResolver().openInputStream(uri);

                String mapPath = getIntent().getStringExtra("mapPath");
                File mapFile = new File(mapPath);
                File parentDir = mapFile.getParentFile();
                File targetFile = new File(parentDir, filename);
                // The name comes from the content provider, so a name such as "../x.gpx" could
                // resolve outside the map directory. Throwing here sends the request to the catch
                // block, which shows the error toast.
                if (!isInsideDir(parentDir, targetFile)) {
                    throw new IOException("Invalid file name: " + filename);
                }
                // An existing file with the same name is overwritten, because FileOutputStream
                // truncates it.
                if (!targetFile.exists()) {
                    targetFile.createNewFile();
                }
                out = new BufferedOutputStream(new FileOutputStream(targetFile));
                MapListActivity.copyFile(in, out);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "File error", Toast.LENGTH_SHORT).show();
            } finally {
                // Each stream is closed in its own try so a failure on one still closes the other.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {}
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {}
                }
            }

            progress.setVisibility(View.GONE);

            // The directory is read again instead of appending the one path, so the new file takes
            // its place in listFiles order; the placeholder is hidden only if at least one track
            // is found.
            List<String> gpxes = getGpx();
            if (!gpxes.isEmpty() && placeholderView != null) {
                placeholderView.setVisibility(View.GONE);
            }
            mAdapter.replaceAll(gpxes);
        }
    }

    /**
     * Both paths are made canonical so ".." parts and links are resolved before the prefix test.
     * Adding a trailing separator stops sibling names from matching: for dir /a/maps,
     * /a/maps2/x.gpx fails because it does not start with "/a/maps/", while /a/maps/x.gpx passes.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes back; every other menu item opens the preferences screen. Returning true marks
        // each item as handled.
        if (item.getItemId() != android.R.id.home) {
            startActivity(new Intent(getApplicationContext(), PreferencesActivity.class));
        } else {
            onBackPressed();
        }
        return true;
    }
}
