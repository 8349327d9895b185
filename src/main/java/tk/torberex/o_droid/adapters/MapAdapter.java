/*
 * Lists maps as rows, followed by one trailing "add map" button row. Binding a map row fills its
 * name and affixment quality label, then starts a thread that decodes a region of the map image
 * and posts the bitmap back through a Handler taken from the RecyclerView. Button and row taps
 * report a type code and the current MapModel through MapClickListener. The list comes in through
 * replaceAll and is edited in place by removeItem.
 */
package tk.torberex.o_droid.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tk.torberex.o_droid.R;
import tk.torberex.o_droid.bean.MapModel;
import tk.torberex.o_droid.util.Util;

public class MapAdapter extends RecyclerView.Adapter<MapAdapter.MapHolder> {

    /**
     * Action codes passed to MapClickListener.onMapClicked, one per button, plus GALLERY for the
     * add row and ENTIRE_VIEW for a tap on the row body.
     */
    public static final int TRAIN = 1;
    public static final int COMPETE = 2;
    public static final int AFFIX = 3;
    public static final int GALLERY = 4;
    public static final int ENTIRE_VIEW = 5;

    /**
     * View type of the trailing add row, distinct from the default type that super returns for map
     * rows.
     */
    private final int TYPE_BUTTON = 9;

    private List<MapModel> items;
    private MapClickListener mListener;
    /**
     * Handler of the RecyclerView, captured on the first view creation. Loader threads post
     * decoded bitmaps through it, and a bind always follows a create.
     */
    private Handler mHandler;

    public MapAdapter(MapClickListener listener) {
        this.mListener = listener;
        items = new ArrayList<>();
    }

    @Override
    public MapHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (mHandler == null) {
            mHandler = parent.getHandler();
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType == TYPE_BUTTON ? R.layout.map_list_item_button
                                : R.layout.view_map_item, parent, false);
        return new MapHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(final MapHolder holder, final int pos) {
        System.out.println("binding " + pos);
        final View itemView = holder.getItemView();
        // The add row is found by its goFindButton and left unbound, since its position has no
        // entry in items.
        if (itemView.findViewById(R.id.goFindButton) != null) {
            return;
        }

        final MapModel model = items.get(pos);

        // The explore button and quality label appear only for maps that have an affixment.
        boolean hasAffixment = model.hasAffixment();
        itemView.findViewById(R.id.exploreButton).setVisibility(hasAffixment ? View.VISIBLE : View.GONE);

        View titleView = itemView.findViewById(R.id.mapTitleTextView);

        if (titleView != null) {
            ((TextView) titleView).setText(model.getName());
        }

        final View qualityView = itemView.findViewById(R.id.mapQualityTextView);
        if (qualityView != null) {
            qualityView.setVisibility(model.hasAffixment() ? View.VISIBLE : View.GONE);
            // A quality of 0 shows the has_affixment text instead of a number; 85 shows as the
            // quality label, then ": 85%".
            if (model.getQuality() != 0) {
                ((TextView) qualityView).setText(String.format(Locale.CANADA, "%s: %d%%",
                        qualityView.getContext().getString(R.string.quality), model.getQuality()));
            } else {
                ((TextView) qualityView).setText(R.string.has_affixment);
            }
        }

        final ImageView imageView = itemView.findViewById(R.id.mapImageView);
        // The full path comes from the map storage location; it stays null when the row has no
        // quality view, and the loader then returns without decoding.
        final String fullPath = qualityView == null ? null : model.getFullPath(Util.getMapStorageUri(qualityView.getContext()).getPath());
        // Tagging with the path and clearing the image stop a recycled view from showing the
        // previous map's preview while the new one loads.
        imageView.setTag(fullPath);
        imageView.setImageDrawable(null);
        Runnable bitmapLoader = new Runnable() {
            @Override
            public void run() {
                try {
                    if (qualityView == null) {
                        return;
                    }
                    // Read on the loader thread; it is only used in the log lines.
                    int pos = holder.getAdapterPosition();
                    System.out.println("before decoder " + pos + " path " + fullPath);
                    final BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(fullPath, false);
                    // Decodes only the 600×200 px region from (400,400) to (1000,600) as a
                    // preview, rather than the whole map image. A map that the region misses
                    // (400 px or less on a side) is decoded whole, as the decoder refuses it.
                    Rect region = new Rect(400, 400, 1000, 600);
                    if (!Rect.intersects(region, new Rect(0, 0, decoder.getWidth(), decoder.getHeight()))) {
                        region.set(0, 0, decoder.getWidth(), decoder.getHeight());
                    }
                    final Bitmap bmp = decoder.decodeRegion(region, null);
                    System.out.println("iv " + pos + " hash " + imageView.hashCode());

                    // The bitmap is applied on the handler's thread, and only if the view is still
                    // tagged with this path; otherwise the view now belongs to another map and the
                    // result is dropped.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            System.out.println("posting " + pos + " path " + fullPath);

                            if (imageView.getTag().equals(fullPath)) {
                                imageView.setImageBitmap(bmp);
                            }
                        }
                    });
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        System.out.println(holder.getItemView().isAttachedToWindow());
                    }
                    // The decoder is released once decoding ends; the bitmap already posted does
                    // not depend on it.
                    decoder.recycle();
                    System.out.println("after decoder " + pos);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        // Each bind starts its own thread, so fast scrolling can leave several loaders running for
        // one recycled view; the tag check decides which result is shown.
        new Thread(bitmapLoader).start();

    }

    public interface MapClickListener {

        void onMapClicked(int position, int type, MapModel item);
    }

    /**
     * Takes the list by reference and redraws every row.
     */
    public void replaceAll(List<MapModel> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * The position must be a map row; the add row's position equals items.size() and is out of
     * range for items.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    public MapModel getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        // One extra row for the add button, so an empty list still shows one row.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position just past the last map is the button row.
        if (position == items.size()) {
            return TYPE_BUTTON;
        }
        return super.getItemViewType(position);
    }

    class MapHolder extends RecyclerView.ViewHolder {

        private View itemView;

        MapHolder(View itemView, final MapClickListener listener) {
            super(itemView);
            this.itemView = itemView;

            View exploreButton = itemView.findViewById(R.id.exploreButton);
            if (exploreButton != null) {
                exploreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Position and item are looked up at click time, so a row moved by earlier
                        // removals reports its current entry.
                        listener.onMapClicked(getAdapterPosition(), TRAIN, items.get(getAdapterPosition()));
                    }
                });
            }

            View competitionButton = itemView.findViewById(R.id.competitionButton);
            if (competitionButton != null) {
                competitionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onMapClicked(getAdapterPosition(), COMPETE, items.get(getAdapterPosition()));
                    }
                });
            }

            View affixmentButton = itemView.findViewById(R.id.affixmentButton);
            if (affixmentButton != null) {
                affixmentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onMapClicked(getAdapterPosition(), AFFIX, items.get(getAdapterPosition()));
                    }
                });
            }

            View buttonAdd = itemView.findViewById(R.id.goFindButton);
            if (buttonAdd != null) {
                buttonAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The add row has no entry in items, so a fresh MapModel built from fixed
                        // arguments is sent with GALLERY.
                        listener.onMapClicked(getAdapterPosition(), GALLERY, new MapModel("", false, 100));
                    }
                });
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int adapterPos = getAdapterPosition();
                    // Taps on the add row's body are ignored, since its position equals
                    // items.size().
                    if (adapterPos < items.size()) {
                        listener.onMapClicked(adapterPos, ENTIRE_VIEW, items.get(adapterPos));
                    }
                }
            });
        }

        View getItemView() {
            return itemView;
        }
    }
}
