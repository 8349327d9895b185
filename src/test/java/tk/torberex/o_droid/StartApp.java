/*
 * Copies each subfolder of the maps folder into the app's storage path, then resolves the app's
 * launcher activity and starts it through its startup under Robolectric. The texts of each row are
 * gathered depth first from the first RecyclerView in the window. The result goes to standard
 * output; nothing is asserted.
 */
package tk.torberex.o_droid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import tk.torberex.o_droid.activity.MapListActivity;

/**
 * Starts the app under Robolectric as a launcher would, on the maps folder given by -Dmaps
 * (sample/maps by default), and prints what its first screen lists. Run it with the README's
 * start command; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        File storage = new File(MapListActivity.getStoragePath(TestMaps.context(), true));
        // The maps folder must exist and hold only folders: listFiles returns null for a missing
        // folder or for a plain file, and the loop then throws a NullPointerException.
        for (File folder : new File(System.getProperty("maps", "sample/maps")).listFiles()) {
            new File(storage, folder.getName()).mkdirs();
            for (File file : folder.listFiles()) {
                // Existing files are replaced, so a second run over the same storage succeeds and
                // takes the newer copies.
                Files.copy(file.toPath(), new File(storage, folder.getName() + "/" + file.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(TestMaps.context().getPackageName());
        // setPackage keeps resolution to this app, so info names its own launcher activity; if
        // there is none, resolveActivity returns null and this line throws.
        ActivityInfo info = TestMaps.context().getPackageManager().resolveActivity(launcher, 0).activityInfo;
        // Class.forName gives a Class of unknown type, hence the unchecked cast; setup runs the
        // activity through create, start and resume before get returns it.
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.name),
                launcher.setClassName(info.packageName, info.name)).setup().get();

        RecyclerView list = TestMaps.find(activity.getWindow().getDecorView(), RecyclerView.class);
        StringBuilder out = new StringBuilder("\n" + activity.getTitle() + " (" + info.name + ") lists "
                + storage + ":\n");
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Every shown TextView adds its text and " | ", so the regex trims the last separator:
            // texts A and B give "A | B | " and print as "A | B".
            out.append("  ").append(texts(TestMaps.row(list, i)).replaceAll(" \\| $", "")).append('\n');
        }
        System.out.println(out);
    }

    /** The shown texts of a row, " | " between them. */
    private static String texts(View view) {
        // A view that is invisible or gone yields nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + " | ";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
