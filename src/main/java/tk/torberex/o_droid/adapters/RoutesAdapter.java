/*
 * Lists saved routes held as encoded strings, decoding each one through Util into a name, a point
 * count and a distance. One extra trailing row holds a create-route button. Taps go to
 * ClickListener with a type code (SELECT, SHARE or CREATE) and the raw item string. The list is
 * swapped by replaceAll, which keeps the caller's reference, or shortened by removeItem.
 */
package tk.torberex.o_droid.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tk.torberex.o_droid.R;
import tk.torberex.o_droid.util.Util;

public class RoutesAdapter extends RecyclerView.Adapter<RoutesAdapter.RouteHolder> {

    /**
     * This view type marks the trailing button row and only needs to differ from the default type
     * that super returns for route rows.
     */
    private final int BUTTON_TYPE = 41;

    /**
     * These are the type codes passed to ClickListener.onItemClicked.
     */
    public static final int SELECT = 2, CREATE = 3, SHARE = 1;

    private ClickListener mListener;

    private List<String> items;

    public interface ClickListener {
        /**
         * The string is the raw encoded route for SELECT and SHARE, and empty for CREATE.
         */
        void onItemClicked(int position, int type, String nameAndPoints);
    }

    public RoutesAdapter(ClickListener listener) {
        super();
        mListener = listener;
        // The adapter starts empty, so only the button row is shown until replaceAll is called.
        items = new ArrayList<>();
    }

    @Override
    public RouteHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType == BUTTON_TYPE ?
                                R.layout.map_list_item_button :
                                R.layout.view_route_item,
                        parent,
                        false
                );
        return new RouteHolder(view);
    }

    @Override
    public void onBindViewHolder(RouteHolder holder, int position) {
        // Listeners are re-attached on every bind, replacing those of whatever row the recycled
        // holder showed before.
        holder.bind(mListener);
        View view = holder.itemView;
        // The button row is recognised by its layout containing goFindButton, not by comparing its
        // position.
        TextView go = view.findViewById(R.id.goFindButton);
        if (go != null) {
            go.setText(R.string.create_route);
        } else {
            String item = items.get(position);
            View textView = view.findViewById(R.id.titleTextView);
            try {
                if (textView != null) {
                    ((TextView) textView).setText(
                            URLDecoder.decode(Util.decodeName(item), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The count shown is the decoded point list size minus 2, so five decoded points
            // display as 3.
            textView = view.findViewById(R.id.quantityTextView);
            if (textView != null) {
                ((TextView) textView).setText(String.valueOf(
                        Util.decodePoints(item).size() - 2));
            }
            textView = view.findViewById(R.id.distanceTextView);
            if (textView != null) {
                String value = Util.decodeDistance(item);
                // The decoded distance can be null or the literal text "null", and either case
                // leaves the field blank. Otherwise the value is divided by 1000 and labelled km,
                // so "1500" shows as "1.5 km".
                if (value != null && !value.equals("null")) {
                    ((TextView) textView)
                            .setText(String.format(
                                    Locale.CANADA,
                                    "%.1f %s",
                                    Double.valueOf(value) / 1000,
                                    textView.getContext().getString(R.string.km)
                            ));
                } else {
                    ((TextView) textView).setText("");
                }
            }
        }
    }

    class RouteHolder extends RecyclerView.ViewHolder {
        RouteHolder(View itemView) {
            super(itemView);
        }

        public void bind (final ClickListener listener){
            View shareButton = itemView.findViewById(R.id.shareButton);
            if (shareButton != null) {
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        // The button row's position equals items.size(), so this check keeps a tap
                        // there from indexing past the list.
                        if (position < items.size()) {
                            listener.onItemClicked(
                                    getAdapterPosition(),
                                    SHARE,
                                    items.get(position)
                            );
                        }
                    }
                });
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position < items.size()) {
                        listener.onItemClicked(
                                getAdapterPosition(),
                                SELECT,
                                items.get(position)
                        );
                    }
                }
            });
            View button = itemView.findViewById(R.id.goFindButton);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // CREATE carries no route, so it sends an empty string.
                        listener.onItemClicked(getAdapterPosition(), CREATE, "");
                    }
                });
            }
        }
    }

    public void replaceAll(List<String> items) {
        // The caller's list is kept by reference, so removeItem later changes that same list.
        this.items = items;
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The position just past the last route is the button row.
        if (position == items.size()) {
            return BUTTON_TYPE;
        }
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the trailing create-route button row.
        return items.size() + 1;
    }

}
