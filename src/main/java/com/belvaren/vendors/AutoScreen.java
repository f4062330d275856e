/*
 * Full-screen player controls that drive the shared AudioPlayer and show its state. onCreate
 * registers the activity as the player listener, fills in title and author from the current track,
 * and wires up each button. Every player button registers the activity again before it acts, and
 * next, previous and play/pause first call OrderInfo.updateTracklist. Each player callback goes
 * through runOnUiThread before it touches any view. update reads the current track and the playing
 * and paused flags, then shows the pause or play icon.
 */
package com.belvaren.vendors;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belvaren.extended.__;
import com.belvaren.vendors.player.AudioItem;
import com.belvaren.vendors.player.AudioPlayer;
import com.belvaren.vendors.player.IPlayerListener;

import ms.app2.R;

public class AutoScreen extends Activity implements IPlayerListener {

	/**
	 * View references filled in by onCreate; update checks the two text views for null before it
	 * writes to them.
	 */
	private TextView player_title = null;
	private TextView player_author = null;
	private ImageButton player_button_prev = null;
	private ImageButton player_button_next= null;
	private ImageButton player_button_forw = null;
	private ImageButton player_button_rew = null;
	private ImageButton player_button_play= null;
	private Button player_button_back = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_player);
		// Keeps the display from turning off while this screen is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Registers the activity to receive state, progress, completion and service-start
		// callbacks.
		AudioPlayer.setPlayerListener(this);

		player_title = (TextView) findViewById(R.id.player_title);
		player_author = (TextView) findViewById(R.id.player_authors);

		// Shows the current track at once; with no track, the labels keep the text from the
		// layout.
		AudioItem ai = AudioPlayer.instance.getTrack();
		if (ai!=null) {
			player_author.setText(ai.getAuthor());
			player_title.setText(ai.getTitle());
		}

		player_button_next = (ImageButton) findViewById(R.id.player_next_track);
		player_button_next.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Registered again on every press, so this screen gets callbacks even if another
				// screen has set its own listener in the meantime.
				AudioPlayer.setPlayerListener(AutoScreen.this);
				// The track list is refreshed before moving on to another track.
				OrderInfo.updateTracklist();
				AudioPlayer.playNextTrack();
			}
		});
		player_button_prev = (ImageButton) findViewById(R.id.player_prev_track);
		player_button_prev.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AudioPlayer.setPlayerListener(AutoScreen.this);
				OrderInfo.updateTracklist();
				AudioPlayer.playPrevTrack();
			}
		});
		player_button_forw = (ImageButton) findViewById(R.id.player_next_scroll);
		player_button_forw.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AudioPlayer.setPlayerListener(AutoScreen.this);
				// Seeking does not refresh the track list, unlike next, previous and play/pause.
				AudioPlayer.seekForwardTrack();
			}
		});
		player_button_rew = (ImageButton) findViewById(R.id.player_prev_scroll);
		player_button_rew.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AudioPlayer.setPlayerListener(AutoScreen.this);
				AudioPlayer.seekBackTrack();
			}
		});
		player_button_play = (ImageButton) findViewById(R.id.player_play_track);
		player_button_play.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AudioPlayer.setPlayerListener(AutoScreen.this);
				OrderInfo.updateTracklist();
				AudioPlayer.clickPlayPause();
			}
		});
		player_button_back = (Button) findViewById(R.id.button_back);
		player_button_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Finishing leads to onPause, which clears the player listener.
				finish();
			}
		});		
	}

	@Override
	protected void onResume() {
		super.onResume();
		HackedLog.d(__.APP_TAG, "onResume!");
		// Refreshes the labels and the play icon, since the track or the state may have changed
		// while the screen was hidden.
		update();
	}
	
	@Override
	protected void onPause() {
		// Cleared when the screen is left, before the screen under it resumes and takes the
		// player, so player callbacks stop reaching this finished activity.
		if (isFinishing()) AudioPlayer.setPlayerListener(null);
		super.onPause();
	}
	
	public void onError() {
	}


	public void onStateChanged(int state) {
		// Play shows the pause icon, while wait and pause show the play icon. Loading, stop and
		// unknown leave the icon as it is.
		switch(state) {
			case __.STATE_WAIT:
				runOnUiThread(new Runnable() {
					public void run() {
						player_button_play.setImageResource(R.drawable.auto_play);
					}
				});
				break;
			case __.STATE_PLAY:
				runOnUiThread(new Runnable() {
					public void run() {
						player_button_play.setImageResource(R.drawable.auto_pause);
					}
				});
				break;
			case __.STATE_PAUSE:
				runOnUiThread(new Runnable() {
					public void run() {
						player_button_play.setImageResource(R.drawable.auto_play);
					}
				});
				break;
		}
	}

	public void onComplete() {
		// Completion, progress and service start all run update again on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				update();
			}
		});
	}

	public void onProgressUpdate(int percent, int completedBytes) { 
		runOnUiThread(new Runnable() {
			public void run() {
				update();
			}
		});
	}

	public void onServiceStarted() {
		runOnUiThread(new Runnable() {
			public void run() {
				update();
			}
		});
	}	
	
	public void update() {
		AudioItem ai = AudioPlayer.instance.getTrack();
		if (ai!=null) {
			if (player_author!=null && player_title!=null) {
				player_author.setText(ai.getAuthor());
				player_title.setText(ai.getTitle());
			}			
		}
	
		// The pause icon shows only while audio is playing and not paused; playing but paused
		// shows the play icon.
		if (AudioPlayer.instance != null
				&& AudioPlayer.instance.playingAudio() && !AudioPlayer.paused()) {
			player_button_play.setImageResource(R.drawable.auto_pause);
		} else {
			player_button_play.setImageResource(R.drawable.auto_play);
		}
	}

}
