/*
 * Shows a strip of tracks as label and colour pairs, each row with a text and a colour rectangle.
 * Tapping the row reports SELECT and tapping its close button reports CLOSE, both through
 * ClickListener with the current position and pair. The adapter does not drop rows on its own; the
 * caller removes them with removeItem. Click listeners are attached once per holder and read the
 * adapter position only when tapped, so they stay correct after the holder is recycled.
 */
package tk.torberex.o_droid.adapters;

import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tk.torberex.o_droid.R;

public class TrackIndicatorAdapter
        extends RecyclerView.Adapter<TrackIndicatorAdapter.TrackHolder> {

    public interface ClickListener {
        void onItemClicked(int position, int type,
                          Pair<String, Integer> item);
    }

    private ClickListener mListener;
    /**
     * The String is the label shown, and the Integer is used directly as an ARGB colour.
     */
    private List<Pair<String, Integer>> items;

    /**
     * These are the type codes passed to ClickListener.onItemClicked.
     */
    public static final int CLOSE = 1;
    public static final int SELECT = 2;

    public TrackIndicatorAdapter(ClickListener listener) {
        super();
        this.mListener = listener;
        this.items = new ArrayList<>();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.view_track_small_item, parent, false);
        // The listener is wired once, in the holder constructor, rather than on each bind.
        return new TrackHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        View itemView = holder.getItemView();
        Pair<String, Integer> pair = items.get(position);
        View view = itemView.findViewById(R.id.text);
        if (view != null) {
            ((TextView) view).setText(pair.first);
        }
        view = itemView.findViewById(R.id.colorRectView);
        if (view != null) {
            view.setBackgroundColor(pair.second);
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder {

        /**
         * This holds the same view as ViewHolder.itemView and is exposed through getItemView.
         */
        private View itemView;

        TrackHolder(View itemView, final ClickListener listener) {
            super(itemView);
            this.itemView = itemView;

            View view = itemView.findViewById(R.id.closeButton);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A row already removed, e.g. by a second quick tap, has no position.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        listener.onItemClicked(
                                getAdapterPosition(),
                                CLOSE,
                                items.get(getAdapterPosition())
                        );
                    }
                });
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    listener.onItemClicked(
                            getAdapterPosition(),
                            SELECT,
                            items.get(getAdapterPosition())
                    );
                }
            });
        }

        View getItemView() {
            return itemView;
        }

    }

    public void replaceAll(List<Pair<String, Integer>> items) {
        // The caller's list is kept by reference, so addItem and removeItem mutate that same list.
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * After a CLOSE tap the caller must call this to actually drop the row.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    public void addItem(Pair<String, Integer> item) {
        items.add(item);
        // The new pair goes at the end, so the insertion is announced at the last index.
        notifyItemInserted(items.size() - 1);
    }

    public Pair<String, Integer> getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
