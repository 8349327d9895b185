/*
 * Feeds the track list with one row per GPX file path plus a trailing "add track" button row.
 * Binding a track row shows the file name at once, then reads the file on a new thread and posts
 * time, distance and pace back to the row. Clicks from share buttons, rows and the add button all
 * go through ClickListener with a type code and path. The path list is supplied through replaceAll
 * and changed in place by removeItem.
 */
package tk.torberex.o_droid.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tk.torberex.o_droid.R;
import tk.torberex.o_droid.bean.GpxModel;
import tk.torberex.o_droid.util.Gpx;

public class GpxAdapter extends RecyclerView.Adapter<GpxAdapter.GpxHolder> {

    /**
     * Type codes passed to ClickListener.onItemClicked so the caller can tell the three actions
     * apart.
     */
    public static final int SHARE = 1;
    public static final int SELECT = 2;
    public static final int GALLERY = 3;
    /**
     * View type of the trailing add row, distinct from the default type that super returns for
     * track rows.
     */
    private final int BUTTON_TYPE = 48;

    /**
     * Holds the caller's list by reference after replaceAll, so removeItem changes that list too.
     */
    private List<String> items;
    private ClickListener mListener;

    public GpxAdapter(ClickListener listener) {
        this.mListener = listener;
        items = new ArrayList<>();
    }

    @Override
    public GpxHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType == BUTTON_TYPE ? R.layout.map_list_item_button
                                : R.layout.view_track_item, parent, false);
        return new GpxHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(GpxHolder holder, int position) {
        final View itemView = holder.getItemView();
        // Only the button layout has goFindButton, so finding it marks the trailing row, which has
        // no entry in items.
        TextView addButton = itemView.findViewById(R.id.goFindButton);

        if (addButton != null) {
            addButton.setText(R.string.add_track);
            return;
        }

        final String path = items.get(position);
        // The tag records which path this view now shows; the posted runnable compares against it.
        itemView.setTag(path);
        // Text after the last separator is shown; a path with no separator gives lastIndexOf -1
        // and is shown whole.
        View titleText = itemView.findViewById(R.id.titleTextView);
        if (titleText != null) {
            ((TextView) titleText).setText(path.substring(path.lastIndexOf(File.separator) + 1));
        }

        final File file = new File(path);
        // Each bind parses the GPX file on a new thread. Results are posted back to the row's view
        // for the UI thread, and dropped if the view has since been bound to another track.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GpxModel model = Gpx.readGpx(file, false);

                // The distance is divided by 1000 to go with the km label; a zero or negative
                // distance shows as 0.
                final float distance = !(model.getDistance() <= 0) ?
                        model.getDistance() / 1000 : 0;

                itemView.post(new Runnable() {
                    @Override
                    public void run() {
                        // A recycled view may have been rebound to another track while the file
                        // was read; in that case the late result is dropped.
                        if (!path.equals(itemView.getTag())) return;
                        View timeText = itemView.findViewById(R.id.timeTextView);
                        if (timeText != null) {
                            ((TextView) timeText).setText(model.getTime());
                        }

                        View distanceText = itemView.findViewById(R.id.distanceTextView);
                        if (distanceText != null) {
                            ((TextView) distanceText).setText(String.format(Locale.CANADA,
                                    "%.1f %s", distance, distanceText.getContext().getString(R.string.km)));
                        }

                        View speedText = itemView.findViewById(R.id.speedTextView);
                        if (speedText != null) {
                            // Pace is minutes per km: 1950 seconds over 5.0 km gives 1950/60/5 =
                            // 6.5, shown as "06:30". It is 0 when the distance is not positive or
                            // the seconds are negative.
                            float pace = distance <= 0 || model.getSeconds() < 0
                                    ? 0 : (model.getSeconds() / 60f / distance);
                            int minutes = (int) Math.floor(pace);
                            // The fractional minutes become whole seconds, rounded down: 0.5 × 60
                            // = 30.
                            int seconds = (int) Math.floor((pace - minutes) * 60);
                            ((TextView) speedText).setText(String.format(Locale.CANADA,
                                    "%02d:%02d %s", minutes, seconds, speedText.getContext().getString(R.string.min_per_km)));
                        }
                    }
                });
            }
        }).start();
    }

    public interface ClickListener {

        void onItemClicked(int position, int type, String path);
    }

    /**
     * Takes the list by reference and redraws every row.
     */
    public void replaceAll(List<String> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * The position must be a track row; the add row's position equals items.size() and is out of
     * range for items.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position just past the last track is the button row.
        if (position == items.size()) {
            return BUTTON_TYPE;
        }
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // One extra row for the add button, so an empty list still shows one row.
        return items.size() + 1;
    }

    class GpxHolder extends RecyclerView.ViewHolder {

        private View itemView;

        GpxHolder(View itemView, final ClickListener listener) {
            super(itemView);
            this.itemView = itemView;

            // Only the track layout has a share button; in the button row this lookup finds
            // nothing.
            View button = itemView.findViewById(R.id.shareButton);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Position is read at click time, so it reflects any removals since the
                        // row was bound.
                        listener.onItemClicked(getAdapterPosition(), SHARE, items.get(getAdapterPosition()));
                    }
                });
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int adapterPos = getAdapterPosition();
                    // Skips the button row, whose position equals items.size().
                    if (adapterPos < items.size()) {
                        listener.onItemClicked(adapterPos, SELECT, items.get(adapterPos));
                    }
                }
            });

            View buttonAdd = itemView.findViewById(R.id.goFindButton);
            if (buttonAdd != null) {
                buttonAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The add row has no track, so an empty path is sent with GALLERY.
                        listener.onItemClicked(getAdapterPosition(), GALLERY, "");
                    }
                });
            }
        }

        View getItemView() {
            return itemView;
        }
    }
}
