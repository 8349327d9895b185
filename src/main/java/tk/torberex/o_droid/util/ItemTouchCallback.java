/*
 * Handles swipe gestures for a RecyclerView list with drag-reordering turned off. Each completed
 * swipe is forwarded to an optional SwipingCallback. While a row is being swiped, a transparent
 * background and a white delete icon at each end are drawn beneath it. The drawables are loaded
 * lazily on the first draw, and one adapter position can be excluded from all drawing.
 */
package tk.torberex.o_droid.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import tk.torberex.o_droid.R;

public class ItemTouchCallback extends ItemTouchHelper.SimpleCallback {

    private boolean initiated;

    private int delMarkMargin;
    private Drawable delMark, delMark2, background;

    /**
     * The default of -2 matches neither a real adapter position nor RecyclerView.NO_POSITION (-1),
     * so no row is blocked until setBlockedPosition is called.
     */
    private int blockedPosition = -2;

    private Context mContext;
    private SwipingCallback mCallback;

    public interface SwipingCallback{

        void onSwiped(RecyclerView.ViewHolder viewHolder);
    }

    public ItemTouchCallback(int dragDirs, int swipeDirs, Context context) {
        super(dragDirs, swipeDirs);

        mContext = context;
    }

    /**
     * Loads the same icon twice, tints both white over their own pixels with SRC_ATOP, and turns
     * the margin dimension into whole pixels by truncation.
     */
    private void init(){

        background = new ColorDrawable(Color.TRANSPARENT);

        delMark = ContextCompat.getDrawable(mContext, R.drawable.ic_delete_forever_white);
        delMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        delMark2 = ContextCompat.getDrawable(mContext, R.drawable.ic_delete_forever_white);
        delMark2.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        delMarkMargin = (int) mContext.getResources().getDimension(R.dimen.activity_vertical_margin);

        initiated = true;
    }

    public void setCallback(SwipingCallback callback){

        mCallback = callback;
    }

    public void setBlockedPosition(int blockedPosition) {
        this.blockedPosition = blockedPosition;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        // Returning false means a drag never moves an item.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Without a registered callback the swipe is ignored here, and the adapter is not told
        // anything.
        if(mCallback != null) mCallback.onSwiped(viewHolder);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float
            dX, float dY, int actionState, boolean isCurrentlyActive) {

        // Returning before the super call also skips the default translation, so the blocked row
        // is drawn unmoved.
        if (viewHolder.getAdapterPosition() == blockedPosition) return;

        View itemView = viewHolder.itemView;

        // The holder no longer has an adapter position, e.g. while it is being removed.
        if(viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return;

        // Loading is deferred to the first draw and happens once, because the initiated flag is
        // set when it finishes.
        if(!initiated) init();

        //draw background
        background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(),
                itemView.getBottom());
        background.draw(c);

        int itemHeight = itemView.getBottom() - itemView.getTop();
        // Both icons come from the same resource, so the first icon's size is used to place both
        // of them.
        int intrinsicWidth = delMark.getIntrinsicWidth();
        int intrinsicHeight = delMark.getIntrinsicHeight();

        //right markers
        int xMarkLeft = itemView.getRight() - delMarkMargin - intrinsicWidth;
        int xMarkRight = itemView.getRight() - delMarkMargin;
        // Centres the icon vertically: a 72 px row with a 24 px icon puts its top 24 px below the
        // row's top.
        int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
        int xMarkBottom = xMarkTop + intrinsicHeight;

        delMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);
        delMark.draw(c);

        //left marks
        int xMarkLeft2 = itemView.getLeft() + delMarkMargin;
        int xMarkRight2 = itemView.getLeft() + delMarkMargin
                + intrinsicWidth;

        delMark2.setBounds(xMarkLeft2, xMarkTop, xMarkRight2, xMarkBottom);
        delMark2.draw(c);

        // The super call comes last and moves the row by dX over the background and icons already
        // drawn on the canvas.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY,
                actionState, isCurrentlyActive);
    }
}
