/*
 * Robolectric tests of the track list: the GPX files beside a map appear as rows with time,
 * distance and pace, which fill in once each file has been read off the main thread. The tests
 * check that a row rebound to another track before a slow read ends never takes the late result.
 * They also check that a file picked elsewhere is copied into the map's folder and added, and that
 * a swiped track's file is deleted. awaitTime polls the main looper until a row shows its time.
 */
package tk.torberex.o_droid.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import tk.torberex.o_droid.R;
import tk.torberex.o_droid.TestMaps;
import tk.torberex.o_droid.adapters.GpxAdapter;
import tk.torberex.o_droid.util.ItemTouchCallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackListActivityTest {

    /**
     * Starts the activity with the map's absolute path as the "mapPath" extra.
     */
    private static TrackListActivity open(File map) {
        return Robolectric.buildActivity(TrackListActivity.class,
                new Intent().putExtra("mapPath", map.getAbsolutePath())).setup().get();
    }

    /** The row once its track has been read on the adapter's own thread. */
    private static View readRow(RecyclerView list, int position) throws InterruptedException {
        return awaitTime(TestMaps.row(list, position));
    }

    /** Waits until the row shows the time of its track. */
    private static View awaitTime(View row) throws InterruptedException {
        // Polls at most 100 times at 20 ms, about 2 s, and runs the main looper each time so
        // posted results reach the row. On timeout it still returns the row, and the text checks
        // then fail.
        TextView time = row.findViewById(R.id.timeTextView);
        for (int i = 0; i < 100 && time.getText().length() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return row;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theMapsTracksShowTimeDistanceAndPaceAndAreChosenAndShared() throws Exception {
        File park = TestMaps.park();
        TrackListActivity activity = open(park);
        RecyclerView list = activity.findViewById(R.id.list);
        // The park folder holds one track, so the list has that row and the add row.
        assertEquals(2, list.getAdapter().getItemCount());

        View row = readRow(list, 0);
        assertEquals("morning.gpx", text(row, R.id.titleTextView));
        // The track lasts 600 s and is about 1558 m long, so it shows "1.6 km". That is about 385
        // s per km, a pace of 06:25.
        assertEquals("00:10:00", text(row, R.id.timeTextView));
        assertEquals("1.6 km", text(row, R.id.distanceTextView));
        assertTrue(text(row, R.id.speedTextView).startsWith("06:2"));

        row.findViewById(R.id.shareButton).performClick();
        // Sharing sends the track file itself, as a file Uri in EXTRA_STREAM of an ACTION_SEND
        // wrapped in a chooser.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(new File(park.getParentFile(), "morning.gpx")),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Clicking a track row returns the track's absolute path as the "track" extra.
        row.performClick();
        assertEquals(new File(park.getParentFile(), "morning.gpx").getAbsolutePath(),
                shadowOf(activity).getResultIntent().getStringExtra("track"));
    }

    @Test
    public void aTrackReadLateNeverShowsOnARowBoundSinceToAnother() throws Exception {
        File park = TestMaps.park();
        File late = new File(park.getParentFile(), "late.gpx");
        // A named pipe is read only once the test writes it, as a slow file would be.
        assertEquals(0, new ProcessBuilder("mkfifo", late.getPath()).start().waitFor());
        TrackListActivity activity = open(park);
        RecyclerView list = activity.findViewById(R.id.list);
        // The returned row is not used; the call only makes the adapter bind its rows.
        TestMaps.row(list, 0);
        // The two tracks may come in either order, so the position of the pipe's track is looked
        // up.
        int latePosition = ((GpxAdapter) list.getAdapter()).getItem(0).equals(late.getPath()) ? 0 : 1;
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(latePosition);
        // Rebinds the holder still waiting on the pipe to the other track, as happens when a row
        // is recycled.
        list.getAdapter().onBindViewHolder(holder, 1 - latePosition);
        // The rebound row gets the morning track's ten minutes while the pipe is still unread.
        TextView time = awaitTime(holder.itemView).findViewById(R.id.timeTextView);
        assertEquals("00:10:00", time.getText().toString());

        // Writing the pipe lets the pending read finish, with a one-hour track.
        Files.write(late.toPath(), ("<gpx><trk><trkseg><trkpt lat=\"55.75\" lon=\"37.6\"><time>2020-01-01T10:00:00Z</time>"
                + "</trkpt><trkpt lat=\"55.76\" lon=\"37.6\"><time>2020-01-01T11:00:00Z</time></trkpt></trkseg></trk></gpx>")
                .getBytes(StandardCharsets.UTF_8));
        // Gives the late result about 500 ms to be posted and run.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The row still shows the track it was rebound to, not the late hour.
        assertEquals("00:10:00", time.getText().toString());
        assertEquals("morning.gpx", text(holder.itemView, R.id.titleTextView));
    }

    @Test
    public void aPickedFileIsAddedAndASwipedTrackDeleted() throws Exception {
        File park = TestMaps.park();
        // The file to pick lies outside the map's folder, so adding it must copy it in.
        File picked = new File(park.getParentFile().getParentFile(), "evening.gpx");
        Files.copy(new File("sample/maps/park/morning.gpx").toPath(), picked.toPath());
        TrackListActivity activity = open(park);
        RecyclerView list = activity.findViewById(R.id.list);

        // With one track, the add row is at position 1.
        View addRow = TestMaps.row(list, 1);
        addRow.performClick();
        // Clicking the add row itself sets no result that ends the activity; only its button acts.
        assertFalse(activity.isFinishing());
        addRow.findViewById(R.id.goFindButton).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT,
                ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Returning the file's Uri copies it into the map's folder under the same name and adds a
        // third row.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        File copy = new File(park.getParentFile(), "evening.gpx");
        assertEquals(picked.length(), copy.length());
        assertEquals(3, list.getAdapter().getItemCount());

        java.lang.reflect.Field field = TrackListActivity.class.getDeclaredField("mSwipeCallback");
        field.setAccessible(true);
        // The new track's position is found by its title, since rows may come in either order.
        int position = text(TestMaps.row(list, 0), R.id.titleTextView).equals("evening.gpx") ? 0 : 1;
        ((ItemTouchCallback) field.get(activity)).onSwiped(list.findViewHolderForAdapterPosition(position),
                ItemTouchHelper.LEFT);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted work after the confirm, then the file and its row must both be gone.
        ShadowLooper.idleMainLooper();
        assertFalse(copy.exists());
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
