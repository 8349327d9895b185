/*
 * Lists every map that has an affixment text file, showing its stored declination beside the
 * declination TSAGeoMag computes from the map's stored latitude and longitude, and lets the user
 * overwrite the stored value. onCreate builds the list once through adjustList, which scans each
 * subfolder of the storage path for images and text files. Tapping a row opens a numeric dialog
 * whose value saveNewDeclination writes back into the affixment bundle and passes to the adapter.
 * An explanation dialog types its text out character by character; it opens by itself on the first
 * visit, tracked by a shared preference flag, and again from the menu.
 */
package tk.torberex.o_droid.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tk.torberex.o_droid.R;
import tk.torberex.o_droid.adapters.DeclinationAdapter;
import tk.torberex.o_droid.bean.MapModel;
import tk.torberex.o_droid.util.TSAGeoMag;
import tk.torberex.o_droid.util.Util;

public class DeclinationListActivity extends AppCompatActivity {

    /**
     * Created in adjustList only when the recycler view is found; saveNewDeclination uses it to
     * refresh the edited row.
     */
    private DeclinationAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_declination);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(R.drawable.ic_arrow_back_white_24dp);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
        adjustList(); //Adjust List
        // The flag is set right after the dialog is shown, so the automatic explanation appears
        // only on the first opening; after that it is reached through the options menu.
        if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("declination_explain",false)) {
            showExplanationDialog(); //If it is first time to open this Activity, show messages explaining declination.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("declination_explain", true).apply();
        }
    }

    /**
     * Adjust list and link all the data.
     */
    private void adjustList() {
        //Get map files.
        File mainStorageDir = new File(MapListActivity.getStoragePath(this,true));
        List<File> mapFiles = new ArrayList<>();
        List<File> textFiles = new ArrayList<>();
        for(File file : mainStorageDir.listFiles()) {
            if(file.isDirectory()) {
                // Only an image whose base name equals its folder's name counts as that folder's
                // map, e.g. folder "forest" keeps forest.jpg but skips extra.png.
                List<File> fileList = Arrays.asList(file.listFiles(MapListActivity.filterMime(
                        "image/jpeg","image/png","image/gif")));
                for(File mapFile : fileList) {
                    String name = mapFile.getAbsolutePath();
                    // Cuts everything up to the last separator and from the last dot on, so
                    // "/x/forest/forest.jpg" becomes "forest".
                    name = name.substring(name.lastIndexOf(File.separator)+1,name.lastIndexOf("."));
                    if(name.equals(file.getName())) {
                        mapFiles.add(mapFile);
                    }
                }
                // Every text file in the folder is collected, whatever its name; pairing with maps
                // happens later by base name.
                textFiles.addAll(Arrays.asList(file.listFiles(MapListActivity.filterMime("text/plain"))));
            }
        }

        // Kept index for index with textFiles, so indexOf on this list selects the matching File.
        List<String> textFileNames = new ArrayList<>();
        for(File file : textFiles) {
            textFileNames.add(MapListActivity.reduceExtension(file.getName()));
        }

        ArrayList<MapModel> modelList = new ArrayList<>();
        //Create MapModel data.
        for(File file : mapFiles) {
            String name = MapListActivity.reduceExtension(file.getName());
            // If several collected text files share this base name, indexOf returns the first.
            boolean hasAffixment = textFileNames.contains(name);
            String quality;
            if (hasAffixment) {
                quality = Util.readAffixmentFile(textFiles.get(textFileNames.indexOf(name)), this).getString("quality");
            } else {
                // Maps without an affixment get quality 0, although such models are not added to
                // the list below.
                quality = "0";
            }
            MapModel mapModel = new MapModel(file.getName(), hasAffixment, Integer.valueOf(quality));
            if(hasAffixment) {
                // The affixment is read again, this time from the path Util.affixFileName derives
                // from the image path rather than from the matched text file.
                Bundle bundle = Util.readAffixmentFile(
                        new File(Util.affixFileName(file.getAbsolutePath())), this);
                mapModel.setDeclination(bundle.getDouble("declination"));
                mapModel.setMagneticModelDeclination(new TSAGeoMag().getDeclination(
                        bundle.getDouble("latitude"), bundle.getDouble("longitude")));
                // Only maps with an affixment enter the list.
                modelList.add(mapModel);
            }
        }

        //Create RecyclerView and Adapter.
        RecyclerView view = findViewById(R.id.recycler_view);
        if(view!=null) {
            view.setLayoutManager(new LinearLayoutManager(this));
            mAdapter = new DeclinationAdapter(modelList, new DeclinationAdapter.DeclinationClickListener() {
                @Override
                public void onItemClicked(final MapModel model) {
                    final EditText input = new EditText(DeclinationListActivity.this);
                    // Signed decimal input lets values such as -3.5 be typed.
                    input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                            | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    new AlertDialog.Builder(DeclinationListActivity.this).setTitle(R.string.new_declination)
                            .setView(input).setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Double.valueOf rejects empty or malformed text such as "" or
                                    // "-" before anything is written, so the file and model stay
                                    // unchanged and only the toast appears.
                                    try {
                                        saveNewDeclination(model, input.getText().toString());
                                    } catch (NumberFormatException e) {
                                        Toast.makeText(DeclinationListActivity.this, R.string.wrong_number,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }).show();
                }
            });
            view.setAdapter(mAdapter);
        }
    }

    /**
     * Reads the whole affixment bundle, replaces only "declination" and writes it back so the
     * other stored keys keep their values, then updates the in-memory model and the adapter row.
     */
    private void saveNewDeclination(MapModel model, String text) {
        File affixFile = new File(
                Util.affixFileName(model.getFullPath(Util.getMapStorageUri(this).getPath())));
        Bundle bundle = Util.readAffixmentFile(affixFile, this);
        double newDeclination = Double.valueOf(text);
        bundle.putDouble("declination", newDeclination);
        Util.createAffixmentFile(affixFile, bundle);
        model.setDeclination(newDeclination);
        mAdapter.notifyModelChanged(model);
    }

    private void showExplanationDialog(){
        View view = View.inflate(this,R.layout.view_declination_explain,null);
        final TextView explain = view.findViewById(R.id.declinationText);
        AlertDialog alertDialog = new AlertDialog.Builder(this).setView(view)
                .setPositiveButton(R.string.ok, null)
                .show();
        // getButton returns the button only after show() has built the dialog, so this must follow
        // show().
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).
                setTextColor(Color.parseColor("#29D63F"));
        String expText = getString(R.string.declination_explanation);
        //Type the explanation out one character at a time.
        for(int i=0; i<=expText.length(); i++) {
            final String text = expText.substring(0,i);
            explain.postDelayed(new Runnable() {
                @Override
                public void run() {
                    explain.setText(text);
                }
            }, i*50);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item gets no explicit id; onOptionsItemSelected treats any item other than home as
        // this help item.
        MenuItem item = menu.add(R.string.options);
        item.setIcon(R.drawable.ic_help_outline_24px);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow in the action bar behaves like the back button.
        if(item.getItemId()==android.R.id.home) {
            onBackPressed();
            return true;
        }

        showExplanationDialog();
        return true;
    }

}
