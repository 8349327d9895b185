/*
 * Shows a recorded training protocol in a dialog with a list of points, a title with the start
 * date, the total result time, the average pace, and a count of location clicks when it is
 * nonzero. A save button writes the list to a text file. newInstance flattens the points into
 * parallel arrays in the fragment arguments, and onViewCreated rebuilds the same points from them
 * by index. Start time, duration and distance all come from the list in its given order, first to
 * last.
 */
package tk.torberex.o_droid.fragment;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tk.torberex.o_droid.R;
import tk.torberex.o_droid.activity.MapActivity;
import tk.torberex.o_droid.adapters.ProtocolAdapter;
import tk.torberex.o_droid.bean.ProtocolPoint;
import tk.torberex.o_droid.util.Util;

public class ProtocolFragment extends DialogFragment {

    /**
     * Each point's location, time and number go into three arrays at the same index, so element i
     * of each array describes point i; the click count is stored under "locationClicks".
     */
    public static ProtocolFragment newInstance(List<ProtocolPoint> points, int locationClickCount) {

        ArrayList<Location> locations = new ArrayList<>();
        long[] times = new long[points.size()];
        int[] cpNumbers = new int[points.size()];

        for (int i = 0; i < points.size(); i++) {
            locations.add(points.get(i).location);
            times[i] = points.get(i).time;
            cpNumbers[i] = points.get(i).number;
        }

        Bundle args = new Bundle();
        args.putParcelableArrayList("locations", locations);
        args.putLongArray("times", times);
        args.putIntArray("cpNumbers", cpNumbers);
        args.putInt("locationClicks", locationClickCount);

        ProtocolFragment fragment = new ProtocolFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_protocol, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reading from the arguments rather than from fields lets the view be rebuilt after the
        // fragment is recreated, because the arguments stay with the fragment.
        ArrayList<Location> locations = getArguments().getParcelableArrayList("locations");
        long[] times = getArguments().getLongArray("times");
        int[] cpNumbers = getArguments().getIntArray("cpNumbers");


        ArrayList<ProtocolPoint> points = new ArrayList<>();
        // The loop runs over the location list's size, so the time and number arrays must be at
        // least that long; newInstance makes all three equal.
        for (int i = 0; i < locations.size(); i++) {
            points.add(new ProtocolPoint(locations.get(i), times[i], cpNumbers[i]));
        }

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        final ProtocolAdapter adapter = new ProtocolAdapter(points);
        recyclerView.setAdapter(adapter);

        // With no points the title falls back to the current time, and the duration below becomes
        // 0.
        final long startTime = points.isEmpty() ? System.currentTimeMillis() : points.get(0).time;

        ((TextView)view.findViewById(R.id.titleText)).setText(String.format(Locale.getDefault(), "%s - %s",
                getString(R.string.training),
                new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(startTime))));


        // Duration is the last time minus the first time, so times 1000 and 61000 give 60000; the
        // result is correct only when the list is ordered by time.
        long duration = points.isEmpty() ? 0 : points.get(points.size() - 1).time - startTime;
        String sDur = Util.getTimeString(duration);
        ((TextView)view.findViewById(R.id.resultText)).setText(String.format(Locale.getDefault(),
                "%s: %s", getString(R.string.result), sDur));

        float distance = getTotalDistance(points);
        ((TextView)view.findViewById(R.id.averageSpeedText)).setText(String.format(Locale.getDefault(),
                "%s: %s", getString(R.string.average_speed),
                Util.getPaceString(Util.getPace(distance, duration))));

        view.findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startTime is captured as a final value, so the saved file name carries the same
                // date as the title.
                saveProtocol(adapter, startTime);
            }
        });


        int locationClicks = getArguments().getInt("locationClicks");
        if (locationClicks != 0) {
            TextView clicksText = view.findViewById(R.id.locationClicksText);
            clicksText.setVisibility(View.VISIBLE);
            clicksText.setText(String.format(Locale.getDefault(), "%s: %d",
                    getString(R.string.location_clicks), locationClicks));
        }

    }

    private void saveProtocol(ProtocolAdapter adapter, long startTime) {
        // The date pattern is the same as the title's, and the cast means the host activity must
        // be a MapActivity.
        String fileName = "Protocol " + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(startTime)) + ".txt";

        ((MapActivity)getActivity()).saveTextFile(adapter.getProtocolString(getContext()), fileName);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is sized here because the dialog exists by onStart; it then spans the full
        // width and wraps its content's height.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
    }


    /**
     * Sums the straight-line distances in metres between consecutive points, so points A, B, C
     * give AB + BC. Zero or one point gives 0, because the loop bound size() - 1 is then at most
     * 0.
     */
    public static float getTotalDistance(List<ProtocolPoint> points) {
        float ret = 0;
        for (int i = 0; i < points.size() - 1; i++) {
            ret += points.get(i + 1).location.distanceTo(points.get(i).location);
        }

        return ret;
    }
}
