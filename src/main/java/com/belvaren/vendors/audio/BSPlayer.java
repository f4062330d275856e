/*
 * Runs a background service that plays one audio URL at a time through a MediaPlayer. Static
 * methods act on the single instance set in onCreate and cleared in onDestroy, and they only log
 * when no service exists. Play requests go into a command list drained by a worker thread, which
 * is started in the constructor and polls every 300 ms; stop acts at once on the caller's thread.
 * One mutex guards both the list and the replacement of the player. State changes and progress go
 * to one IBSPlayerListener, and progress is reported at most once per update_delay ms while
 * playing. A ringing or active phone call stops playback.
 */
package com.belvaren.vendors.audio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.belvaren.extended.__;
import com.belvaren.vendors.HackedLog;
import com.belvaren.vendors.player.AudioPlayer;

import java.util.ArrayList;

public class BSPlayer extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener
{
	public static final int MAX_ATTEMPTS_TO_START = 0;

	//! common tag for logging
	public static String APP_TAG = "% BS Player %";

	//! Singleton instance of class
	private static BSPlayer instance = null;

	/**
	 * Registered in onCreate and removed in onDestroy.
	 */
	private PhoneStateListener playerPhoneStateListener = null;
	private TelephonyManager tm = null;

	//! Pointer to commands hot queue.
	private ArrayList<BSPlayerCommand> commands = null;

	//! Pointer to file to play
	private MediaPlayer media_player = null;
	/**
	 * Set by play and cleared by stop; read through currentUrl.
	 */
	private String url = null;

	//! UI listener
	private IBSPlayerListener listener = null;

	// real state of playing
	private int state = __.STATE_WAIT; //! 0 - stop, 1 - preparing, 2 - playing, 3 - pause

	/**
	 * Milliseconds between progress reports when the listener gives no delay.
	 */
	public static final int PROGRESS_UPDATE_DELAY_DEFAULT = 100;
	private int update_delay = PROGRESS_UPDATE_DELAY_DEFAULT;

	//! state of working thread
	private boolean alive;

	//! Buffering value (0-100)
	private int buffered = 0;

	//! Mutex for the command queue
	private Object mutex = new Object();


	//commands
	private static final int PLAY = 0;
	private static final int STOP = 1;
	private static final int PAUSE = 2;

	/**
	 * The worker starts here, before onCreate assigns instance, so it is already polling when the
	 * service is registered.
	 */
	public BSPlayer()
	{
		commands = new ArrayList<BSPlayerCommand>();
		media_player = new MediaPlayer();

		start();
	}


	public static void actionStart(Context ctx)
	{
		HackedLog.d(APP_TAG, "Player service actionStart(Context ctx)");
		Intent i = new Intent(ctx, BSPlayer.class);
		ctx.startService(i);
	}

	/**
	 * Ends the worker loop and releases the player before asking the system to stop the service.
	 */
	public static void actionStop()
	{
		if (instance != null) {
			instance.destroyPlayer();
			instance.stopSelf();
		}
	}

	/** Called when the service is first created. */
	@Override
	public void onCreate()
	{
		super.onCreate();
		HackedLog.d(APP_TAG, "Player service was created");

		instance = this;
		HackedLog.d(APP_TAG, "Player instance = "+instance);

		playerPhoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber)
			{
				// Only the ringing and off-hook states stop playback; idle is ignored.
				switch (state)
				{
					case TelephonyManager.CALL_STATE_RINGING:
					case TelephonyManager.CALL_STATE_OFFHOOK:
						// called when someone is ringing to this phone.
						BSPlayer.stopTrack();
						break;
				}
			}
		};
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(playerPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		HackedLog.d(APP_TAG, "Player service was started");
	}

	@Override
	public void onDestroy()
	{
		HackedLog.d(APP_TAG, "Player service was stopped & destroyed");

		// LISTEN_NONE unregisters the listener, so calls made after the service is gone reach no
		// handler.
		tm.listen(playerPhoneStateListener, PhoneStateListener.LISTEN_NONE);

		instance = null;
		HackedLog.d(APP_TAG, "Player instance 2 = "+instance);

		super.onDestroy();
	}


	/**
	 * Synchronized on the class, so static requests from different threads run one at a time.
	 * AudioPlayer.stopTrack is called before the request is queued.
	 */
	public static synchronized void playTrack(String url)
	{
		HackedLog.i(APP_TAG, "Player request : "+url+"  "+instance);
		if (instance != null) {
			AudioPlayer.stopTrack();
			instance.play(url);
			HackedLog.i(APP_TAG, "Player request was registered");
		} else {
			HackedLog.i(APP_TAG, "Player request not registered. Player is not initialized. 1");
		}
	}

	public static synchronized void stopTrack()
	{
		if (instance != null) {
			HackedLog.i(APP_TAG, "Player stop request was registered");
			instance.stop();
		} else {
			HackedLog.i(APP_TAG, "Player request not registered. Player is not initialized. 2");
		}
	}

	public static synchronized void pauseTrack()
	{
		if (instance != null) {
			HackedLog.i(APP_TAG, "Player pause request was registered");
			instance.stop(); // 'stop' is called instead of pause
		} else {
			HackedLog.i(APP_TAG, "Player request not registered. Player is not initialized. 3");
		}
	}

	public static boolean paused()
	{
		// True only in STATE_PAUSE. pauseTrack never leads there, because it goes through stop.
		return (instance != null && instance.state == __.STATE_PAUSE);
	}


	public static synchronized void resumeTrack()
	{
		HackedLog.i(APP_TAG, "Player resume request");
		if (instance != null) {
			// Queues a PLAY command with an empty url through the same path as playTrack.
			instance.play("");
			HackedLog.i(APP_TAG, "Player resume request was registered");
		} else {
			HackedLog.i(APP_TAG, "Player request not registered. Player is not initialized. 4");
		}
	}

	public static int state()
	{
		// STATE_UNKNOWN means the service is not running.
		return (instance != null) ? instance.state : __.STATE_UNKNOWN;
	}

	public static String currentUrl()
	{
		// Null when the service is not running or destroyPlayer has released the player.
		return (instance != null && instance.media_player != null) ? instance.url : null;
	}

	public static synchronized void setPlayerListener(IBSPlayerListener listener)
	{
		setPlayerListener(listener, BSPlayer.PROGRESS_UPDATE_DELAY_DEFAULT);
	}

	/**
	 * Does nothing while no service exists, so a listener set before onCreate has run is not kept.
	 */
	public static synchronized void setPlayerListener(IBSPlayerListener listener, int update_delay)
	{
		if (instance != null) {
			instance.listener = listener;
			instance.update_delay = update_delay;
		}
	}

	private void start()
	{
		new Thread() {
			public void run()
			{
				HackedLog.i(APP_TAG, "Player instance was started : "+toString());
				long time_point = System.currentTimeMillis();

				// Each pass handles at most one command, then reports progress only while in
				// STATE_PLAY.
				alive = true;
				// The loop ends within one sleep of destroyPlayer setting alive to false.
				while (alive) {
					BSPlayerCommand c = getNextCommand();
					if (c != null) {
						HackedLog.d(APP_TAG, "Player. Processing next command : "+c.code);
						// under the lock that play and stop hold while they replace the player
						synchronized (mutex) {
						switch (c.code) {
							case PLAY:
								_play(c.data);
								break;
							case STOP:
								_stop(true);
								break;
							case PAUSE:
								_pause();
								break;
						}
						}
					}

					if (listener != null && state == __.STATE_PLAY) {
						long current = System.currentTimeMillis();
						// The check runs only once per pass, e.g. with update_delay 500 and passes
						// at 0, 300 and 600 ms, the first report comes at 600 and the next at
						// 1200.
						if (current - time_point > update_delay) {
							time_point = current;
							listener.onProgressUpdate(getProgress(), getBuffered());
						}
					}

					try {
						// This sleep sets the polling period, so a queued command may wait up to
						// 300 ms.
						Thread.sleep(300);
					}
					catch (InterruptedException e) {
						HackedLog.e(APP_TAG, "BSPlayer. Thread.sleep", e);
					}
				}
				HackedLog.i(APP_TAG, "Player instance was stopped : "+toString());
			}
		}.start();
	}


	private BSPlayerCommand getNextCommand()
	{
		BSPlayerCommand c = null;
		synchronized (mutex) {
			if (commands != null && commands.size() > 0) {
				// play and stop clear the list before adding, so it holds at most one of their
				// commands, and taking the newest runs the latest request.
				c = commands.remove(commands.size()-1); // LIFO - last in - first out
			}
		}
		return c;
	}


	private void play(final String url)
	{
		synchronized (mutex) {
			// The loading state is set at once so the listener sees "preparing" before the worker
			// runs the command.
			setState(__.STATE_LOADING_PRELISTEN);

			// The url is stored before the player is replaced, so currentUrl already returns the
			// new url while it loads.
			this.url = url;
			// Drops any command the worker has not taken yet, so only this request runs.
			commands.clear();
			// Releases and replaces the player on the caller's thread, keeping the loading state.
			_stop(false);
			commands.add(new BSPlayerCommand() {{code = PLAY; data = url;}});
		}
	}


	private void stop()
	{
		synchronized (mutex) {
			// WAIT is set before _stop, so the listener sees the stop first and then the -1
			// progress that shows the play look.
			setState(__.STATE_WAIT);

			url = null;
			commands.clear();
			_stop(true);
		}
	}


	private void pause()
	{
		setState(__.STATE_WAIT);

		commands.add(new BSPlayerCommand() {{code = PAUSE;}});
	}

	/**
	 * Leaves media_player null, so a later PLAY only logs an error and progress queries return 0.
	 */
	private void destroyPlayer()
	{
		setState(__.STATE_WAIT);

		alive = false;
		synchronized (mutex) {
		if (media_player != null) {
			media_player.release();
			media_player = null;
		}
		}
		commands.clear();
	}


	// in percents (0-100)
	private int getProgress()
	{
		int result = 0;
		HackedLog.i("% test %", "getProgress: "+(state == __.STATE_PLAY)+" "+(media_player != null));
		synchronized (mutex) {
		if (state == __.STATE_PLAY && media_player != null && media_player.isPlaying()) {
			// Positions are in whole seconds, e.g. 45000 ms of 180000 ms gives 45 * 100 / 180 =
			// 25. The multiplication comes before the integer division so the result is not
			// truncated to 0.
			int cur_pos = media_player.getCurrentPosition() / 1000;
			int max_pos = media_player.getDuration() / 1000;
			result = (max_pos != 0) ? (cur_pos * 100 / max_pos) : 0;

			HackedLog.i("% test %", "cur_pos: "+cur_pos+" max_pos: "+max_pos+" result: "+result);
		}
		}
		return result;
	}


	// in percents (0-100)
	private int getBuffered()
	{
		int result = 0;
		synchronized (mutex) {
		if (state == __.STATE_PLAY && media_player != null && media_player.isPlaying()) {
			// Written by onBufferingUpdate and reported only while playing.
			result = buffered;
		}
		}
		return result;
	}


	/**
	 * The listener hears only real changes, and it is called on whichever thread sets the state:
	 * the worker, the caller of play or stop, or a MediaPlayer callback.
	 */
	private synchronized void setState(int _state)
	{
		if (state != _state) {
			state = _state;
			if (listener != null) {
				listener.onStateChanged(state);
			}
		}
	}


	/**
	 * Runs on the worker while it holds the mutex.
	 */
	private void _play(String _url)
	{
		if (media_player != null) {
			// STATE_PAUSE resumes the existing prepared player instead of opening the source again.
			if (state == __.STATE_PAUSE) {
				HackedLog.e(APP_TAG, "Player in _play(). Resume play...");
				try {
					media_player.start();
					setState(__.STATE_PLAY);
				}
				catch (Exception e) {
					HackedLog.e(APP_TAG, "Player. Can't resume.", e);
					media_player.reset();
					setState(__.STATE_WAIT);
				}
			} else {
				// Gives setDataSource a fresh player in the idle state, which MediaPlayer requires
				// before a source is set.
				_stop(false);
				try {
					HackedLog.d(APP_TAG, "Player. Set data source in _play() : "+_url);
					media_player.setDataSource(_url);

					HackedLog.d(APP_TAG, "setOnPreparedListener");
					// Set before prepareAsync so the prepared event has a listener.
					media_player.setOnPreparedListener(this);

					HackedLog.d(APP_TAG, "Player. Prepare in _play()");
					// Returns at once. Playback begins in onPrepared, and the loading state stays
					// until then.
					media_player.prepareAsync();
				}
				catch (Exception ex) {
					// reset returns the player to idle so the next PLAY can set a source on it.
					media_player.reset();
					HackedLog.e(APP_TAG, "getTrackPrelisten> _play() exception : ", ex);
					setState(__.STATE_WAIT);
				}
			}
		} else {
			HackedLog.e(APP_TAG, "Player in _play() has wrong state!");
		}
	}


	private void _pause()
	{
		if (media_player != null) {
			HackedLog.i(APP_TAG, "PLAYER in _pause()");
			media_player.pause();
			setState(__.STATE_PAUSE);
		}
	}

	/**
	 * Releases the player and creates a new one, so the field stays non-null unless destroyPlayer
	 * has already cleared it.
	 */
	private void _stop(boolean reset_state)
	{
		// A stop shows the play look (-1); a new track keeps the stop look (0) while it prepares.
		if (listener != null) {
			listener.onProgressUpdate(reset_state ? -1 : 0, 0);
		}

		synchronized (mutex) {
		if (media_player != null) {
			HackedLog.i(APP_TAG, "RELEASE PLAYER in _stop()");
			media_player.release();
			media_player = new MediaPlayer();

			// With reset_state false, the state chosen by the caller, e.g. the loading state set
			// in play, is kept.
			if (reset_state) {
				setState(__.STATE_WAIT);
			}
		}
		}
	}


	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (listener != null) {
			listener.onProgressUpdate(0, 0); // ensure about progress bar is hided
			listener.onComplete();
		}

		// The finished player is reset to idle rather than released, so it can take a new source.
		media_player.reset(); // try to reset player (if playing of the track finished)
		setState(__.STATE_WAIT);

		HackedLog.i(APP_TAG, "RESET PLAYER in onCompletion()");
	}


	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		HackedLog.e(APP_TAG, "Player ERROR : "+what+", extra : "+extra);
		if (listener != null) {
			listener.onError();
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		_stop(true);
		return true;
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}


	@Override
	public void onPrepared(MediaPlayer mp)
	{
		HackedLog.d(APP_TAG, "audio prepared: ");
		HackedLog.d(APP_TAG, ">>> onPrepared");

		{
			boolean success = false;
			try {
				HackedLog.d(APP_TAG, "Player. Start in _play()");
				media_player.start(); // NOTE >> test for exception start

				HackedLog.d(APP_TAG, "Player. Set onCompletionListener in _play()");
				// The completion and buffering listeners are attached only after start has
				// succeeded.
				media_player.setOnCompletionListener(instance);

				media_player.setOnBufferingUpdateListener(this);

				success = true;
			}
			catch (Exception e) {
				HackedLog.e(APP_TAG, "Player. Can't start. I try again...", e);
				media_player.reset();
			}

			if (success) {
				setState(__.STATE_PLAY);
			} else {
				setState(__.STATE_WAIT);
				// onError notifies the listener, replaces the player and sets WAIT again, which is
				// already the state, so no second state change is sent.
				onError(media_player, 0, 0);
			}
		}
	}


	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		// Written on the MediaPlayer callback and read by getBuffered under the mutex.
		buffered = percent;
		HackedLog.d(APP_TAG, "onBufferingUpdate: "+percent);
	}
}
