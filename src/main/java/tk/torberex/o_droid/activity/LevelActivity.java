package tk.torberex.o_droid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import tk.torberex.o_droid.R;

/**
 * Picks the level of a competition, then leads on to the affixment at the start.
 */
public class LevelActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.levels)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(LevelActivity.this, AffixmentActivity.class);
                intent.putExtras(getIntent().getExtras());
                intent.putExtra("level", getResources().getStringArray(R.array.level_values)[position]);
                startActivity(intent);
                setResult(RESULT_OK);
                finish();
            }
        });
        setContentView(list);
    }
}
