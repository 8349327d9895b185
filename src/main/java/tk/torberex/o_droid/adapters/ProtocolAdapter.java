/*
 * Builds a split table from a list of checkpoint passages, where each row is the leg between two
 * consecutive ProtocolPoints. A row shows the later point's checkpoint number, the time since the
 * first point, the leg time, and the pace over the straight-line distance between the two
 * locations. getProtocolString walks the same legs to produce plain text, then adds the total
 * result and the average pace. The list is held by reference and never copied, and its first point
 * acts as the start.
 */
package tk.torberex.o_droid.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import tk.torberex.o_droid.R;
import tk.torberex.o_droid.bean.ProtocolPoint;
import tk.torberex.o_droid.fragment.ProtocolFragment;
import tk.torberex.o_droid.util.Util;

public class ProtocolAdapter extends RecyclerView.Adapter<ProtocolAdapter.ProtocolHolder> {

    /**
     * Ordered passages whose first element is the start, so N points give N-1 legs.
     */
    private List<ProtocolPoint> mItems;

    public ProtocolAdapter(List<ProtocolPoint> items) {
        mItems = items;
    }

    @Override
    public ProtocolHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.view_protocol_item, parent, false);
        return new ProtocolHolder(view);
    }

    @Override
    public void onBindViewHolder(ProtocolHolder holder, int position) {
        // Every elapsed total is measured from the first point's time.
        long start = mItems.get(0).time;
        // Row `position` covers the leg from point `position` to point `position + 1`, so row 0
        // runs from the start to the first checkpoint. The number shown belongs to the later
        // point.
        ProtocolPoint point1 = mItems.get(position + 1);
        ProtocolPoint point2 = mItems.get(position);
        // Location.distanceTo gives the straight-line distance in metres, not the path actually
        // run.
        float distance = point1.location.distanceTo(point2.location);
        long time = point1.time - point2.time;
        String pace = Util.getPaceString(Util.getPace(distance, time));
        // The first argument is the elapsed time since the start, not a start time.
        holder.bind(point1.time - start, time, pace, point1.number);
    }

    @Override
    public int getItemCount() {
        // There is one row per leg, so a list holding only the start point shows no rows.
        return mItems.size() - 1;
    }

    public String getProtocolString(Context context) {
        StringBuilder st = new StringBuilder();
        for (int i = 0; i < mItems.size() - 1; i++) {
            // This repeats the same per-leg computation as onBindViewHolder, producing one text
            // line per row.
            long start = mItems.get(0).time;
            ProtocolPoint point1 = mItems.get(i + 1);
            ProtocolPoint point2 = mItems.get(i);
            float distance = point1.location.distanceTo(point2.location);
            String cpNumber = String.format(Locale.getDefault(), "(%d)", point1.number);
            String totalTime = Util.getTimeString(point1.time - start);
            String cpTime = Util.getTimeString(point1.time - point2.time);
            String speed = Util.getPaceString(
                    Util.getPace(distance, point1.time - point2.time));
            // Each line uses the fixed CANADA locale with four-space separators and ends in a
            // newline.
            st.append(String.format(Locale.CANADA, "%s    %s    %s    %s\n",
                                    cpNumber,
                                    totalTime,
                                    cpTime,
                                    speed));
        }
        // The result is the time from the first point to the last one.
        long duration = mItems.get(mItems.size() - 1).time - mItems.get(0).time;
        st.append(String.format(Locale.getDefault(),
                "%s: %s\n", context.getString(R.string.result), Util.getTimeString(duration)));
        // The average pace uses ProtocolFragment's total distance for the whole list, not a sum of
        // the legs computed here.
        float totalDistance = ProtocolFragment.getTotalDistance(mItems);
        return st.append(String.format(Locale.getDefault(),
                "%s: %s\n", context.getString(R.string.average_speed),
                Util.getPaceString(Util.getPace(totalDistance, duration)))).toString();
    }

    class ProtocolHolder extends RecyclerView.ViewHolder {

        public ProtocolHolder(View itemView) {
            super(itemView);
        }

        void bind(long start, long cpTime, String pace, int number) {
            ((TextView) itemView.findViewById(R.id.cpNumberText))
                    .setText(String.format(Locale.getDefault(), "(%d)", number));
            ((TextView) itemView.findViewById(R.id.totalTimeText))
                    .setText(Util.getTimeString(start));
            ((TextView) itemView.findViewById(R.id.cpTimeText))
                    .setText(Util.getTimeString(cpTime));
            ((TextView) itemView.findViewById(R.id.speedText)).setText(pace);
        }

    }
}
