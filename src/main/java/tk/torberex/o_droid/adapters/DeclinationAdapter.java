/*
 * Shows one row per MapModel with its name and two declination values, and reports row taps
 * through DeclinationClickListener. notifyModelChanged swaps an updated model into the list by
 * name and redraws only that row.
 */
package tk.torberex.o_droid.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import tk.torberex.o_droid.R;
import tk.torberex.o_droid.bean.MapModel;

public class DeclinationAdapter extends RecyclerView.Adapter<DeclinationAdapter.DeclinationViewHolder> {

    /**
     * Held by reference: notifyModelChanged writes into the caller's list.
     */
    private List<MapModel> mItems;
    private DeclinationClickListener mListener;

    public DeclinationAdapter(List<MapModel> items, DeclinationClickListener listener) {
        mItems = items;
        mListener = listener;
    }

    @Override
    public DeclinationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.view_declination_item, null);
        return new DeclinationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DeclinationViewHolder holder, int position) {
        // The tapped item is captured per bind, so each click reports the model shown at bind
        // time.
        final MapModel item = mItems.get(position);
        ((TextView) holder.itemView.findViewById(R.id.mapNameText)).setText(item.getName());
        ((TextView) holder.itemView.findViewById(R.id.declinationText)).setText(String.format(Locale.CANADA,
                "%.2f%s(%.2f%s)", item.getDeclination(), "\u02DA", item.getMagneticModelDeclination(), "\u02DA"));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onItemClicked(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Only the first model with an equal name is replaced; if no name matches, nothing changes.
     */
    public void notifyModelChanged(MapModel model) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getName().equals(model.getName())) {
                mItems.set(i, model);
                notifyItemChanged(i);
                return;
            }
        }
    }

    class DeclinationViewHolder extends RecyclerView.ViewHolder {

        DeclinationViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface DeclinationClickListener {
        void onItemClicked(MapModel model);
    }
}
