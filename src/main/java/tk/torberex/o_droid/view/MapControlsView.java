/*
 * Shows four map buttons that send a type code to a ResultReceiver when pressed and keep resending
 * it while held. A press sends the code at once, then posts a Runnable that calls
 * startSendingEvents again after EVENT_DELAY ms. This repeats while isEventSending stays true.
 * Release or cancel clears the flag, so the next pending run stops without sending.
 */
package tk.torberex.o_droid.view;

import android.content.Context;
import android.os.ResultReceiver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import tk.torberex.o_droid.R;

public class MapControlsView extends LinearLayout
{
	/**
	 * These codes are passed as the resultCode of ResultReceiver.send, with a null bundle.
	 */
	public static final int
			TYPE_ZOOM_IN = 1,
			TYPE_ZOOM_OUT = 2,
			TYPE_ROTATE_RIGHT = 3,
			TYPE_ROTATE_LEFT = 4;
	private ResultReceiver mResultReceiver;
	private boolean isEventSending;
	/** The repeat last posted, ended when a button is pressed again so one loop runs at a time. */
	private Runnable mRepeat;
	private final int EVENT_DELAY = 100;

	public MapControlsView(Context context)
	{
		super(context);

		init();
	}

	public MapControlsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init();
	}

	public MapControlsView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		init();
	}



	private void init()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.view_map_controls, this);

		findViewById(R.id.zoomInButton).setOnTouchListener(getTouchListener(TYPE_ZOOM_IN));
		findViewById(R.id.zoomOutButton).setOnTouchListener(getTouchListener(TYPE_ZOOM_OUT));
		findViewById(R.id.rotateLeftButton).setOnTouchListener(getTouchListener(TYPE_ROTATE_LEFT));
		findViewById(R.id.rotateRightButton).setOnTouchListener(getTouchListener(TYPE_ROTATE_RIGHT));
	}

	private OnTouchListener getTouchListener(final int type)
	{
		return new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked())
				{
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						// Only the flag is cleared, so the run already posted still fires once but
						// sends nothing and posts no more.
						isEventSending = false;
						break;
					case MotionEvent.ACTION_DOWN:
						// Drops a repeat still pending from an earlier press before the new loop
						// starts.
						removeCallbacks(mRepeat);
						isEventSending = true;
						startSendingEvents(type);
						break;
				}

				// Returning true keeps the UP or CANCEL event coming to this listener.
				return true;
			}
		};
	}

	// Repeats the event every EVENT_DELAY ms while the button is held
	private void startSendingEvents(final int type)
	{
		if(isEventSending)
		{
			// With no receiver set, the loop still repeats but sends nothing, so a receiver set
			// mid-press starts getting events.
			if(mResultReceiver != null)
				mResultReceiver.send(type, null);

			// A button held about 350 ms sends its code at roughly 0, 100, 200 and 300 ms.
			postDelayed(mRepeat = new Runnable() {
				@Override
				public void run() {
					startSendingEvents(type);
				}
			}, EVENT_DELAY);
		}
	}

	public void setResultReceiver(ResultReceiver resultReceiver)
	{
		mResultReceiver = resultReceiver;
	}
}
