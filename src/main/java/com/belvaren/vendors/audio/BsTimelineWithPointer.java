/*
 * Works as a play/stop toggle for a book preview and shows the player's state. Each constructor
 * registers the view as the BSPlayer listener with a 500 ms progress delay. The player's callbacks
 * store progress, where a negative value means idle, and then call refresh, which posts to a
 * Handler that switches the icon, text and background between the play and stop looks. A click
 * stops playback when progress is 0 or more; otherwise it starts a preview URL built from uid.
 */
package com.belvaren.vendors.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvaren.extended.__;
import com.belvaren.vendors.HackedLog;

import ms.app2.R;

public class BsTimelineWithPointer extends LinearLayout implements IBSPlayerListener, View.OnClickListener
{
	/**
	 * Holds the most recently constructed view.
	 */
	public static BsTimelineWithPointer instance = null;

	//! playback progress in percents (-1 - not playing)
	protected int progress = -1;

	//! buffering progress (0-100)
	protected int buffered = -1;

	protected ImageView icon_view = null;
	protected TextView text_view = null;

	/**
	 * Bound to the looper of the thread that builds the view, so refresh runs view updates there
	 * even when the player calls back from its worker.
	 */
	protected Handler mHandler = new Handler();

	protected String uid = null;


	public BsTimelineWithPointer(Context context)
	{
		super(context);

		instance = this;
		// The children may not be inflated yet at this point; refresh looks them up again if these
		// are null.
		icon_view = (ImageView) findViewById(R.id.play_icon);
		text_view = (TextView) findViewById(R.id.play_text);
		setProgress(-1, -1);
		setOnClickListener(this);

		// listener
		BSPlayer.setPlayerListener(this, 500);

		HackedLog.i("% test %", ">> BsTimelineWithPointer 2");
	}


	public BsTimelineWithPointer(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		instance = this;
		setProgress(-1, -1);
		setOnClickListener(this);

		// listener
		BSPlayer.setPlayerListener(this, 500);

		HackedLog.i("% test %", ">> BsTimelineWithPointer");
	}


	public void setProgress(int progress, int buffered)
	{
		this.progress = progress;
		this.buffered = buffered;
	}


	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}


	@Override
	public void onError()
	{
		refresh();
	}


	@Override
	public void onStateChanged(int state)
	{
		HackedLog.i("% test %", ">> onStateChanged");
		refresh();
	}


	@Override
	public void onComplete()
	{
		setProgress(-1, -1);
		refresh();
	}


	@Override
	public void onProgressUpdate(int progress, int buffered)
	{
		HackedLog.i("% test %", ">> onProgressUpdate: "+progress+"   "+buffered);
		setProgress(progress, buffered);
		refresh();
	}


	@Override
	public void onClick(View v)
	{
		HackedLog.i("% test %", ">> onClick");
		// Progress 0 or more means a track is loading or playing: 0 is set here on play and by the
		// player while it prepares a new track.
		if (progress >= 0)
		{
			BSPlayer.stopTrack();
			setProgress(-1, -1);
		}
		else if (uid != null)
		{
			// Progress is set to 0 first so a second tap stops playback. The listener is
			// registered again because registration is ignored while the service is not running.
			setProgress(0, 0);
			BSPlayer.setPlayerListener(this, 500);
			BSPlayer.playTrack("http://books.example/index?type=prelisten&idBook="+uid+__.URL_MCC_MNC+__.URL_PACKAGE);
		}
	}


	public void refresh()
	{
		mHandler.post(new Runnable() {
			@Override
			public void run()
			{
				if (icon_view == null) {
					icon_view = (ImageView) findViewById(R.id.play_icon);
				}
				if (text_view == null) {
					text_view = (TextView) findViewById(R.id.play_text);
				}


				if (icon_view != null && text_view != null)
				{
					// A negative value, -1 from a stop or from onComplete, shows the play look.
					if (progress < 0)
					{
						icon_view.setImageResource(R.drawable.play_icon);
						text_view.setText(R.string.play_part);
						setBackgroundResource(R.drawable.button_play);
					}
					else
					{
						icon_view.setImageResource(R.drawable.stop_icon);
						text_view.setText(R.string.stop_playing);
						setBackgroundResource(R.drawable.button_stop);
					}
				}

				// Invalidates whether or not the children were found.
				invalidate();
			}
		});
	}


	public void setUid(String id)
	{
		uid = id;
	}


	/**
	 * Resets progress at once, without waiting for the player's callback.
	 */
	public void stop()
	{
		BSPlayer.stopTrack();
		setProgress(-1, -1);
	}
}
