package tk.torberex.o_droid;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import tk.torberex.o_droid.activity.MapListActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Puts the sample map folder (sample/maps/park: park.png 1200x800 affixed to 55.76..55.75 N,
 * 37.60..37.62 E, park.txt, morning.gpx) into the app's storage folder, and drives the screens.
 */
public final class TestMaps {

    private TestMaps() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The park map with its affixment and track; returns the map image. */
    public static File park() throws IOException {
        File folder = new File(MapListActivity.getStoragePath(context(), true), "park");
        folder.mkdirs();
        for (File file : new File("sample/maps/park").listFiles()) {
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return new File(folder, "park.png");
    }

    /** A copy of the park picture as a map of its own, without an affixment. */
    public static File unaffixed(String name) throws IOException {
        File folder = new File(MapListActivity.getStoragePath(context(), true), name);
        folder.mkdirs();
        File map = new File(folder, name + ".png");
        Files.copy(new File("sample/maps/park/park.png").toPath(), map.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return map;
    }

    public static void grantLocation() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** A GPS fix as the location manager delivers it to the screen, a second after the last. */
    public static void fix(double latitude, double longitude) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Wall-clock time, as the app reads it, plus the time that the test has let pass.
        location.setTime(System.currentTimeMillis() + SystemClock.uptimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    /**
     * A finger put down and lifted at a point of the view, on the looper's clock: taps that follow
     * each other are never a double tap, whatever time the test takes between them.
     */
    public static void tap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Lays the list out and returns the view of a row. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The first view of the type in the tree. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (!(root instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
