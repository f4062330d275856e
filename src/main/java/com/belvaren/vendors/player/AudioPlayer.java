/*
 * Runs playback of locally stored audio tracks as an Android service, with one live instance
 * reached through static methods called from notification buttons, the phone-call listener and
 * other screens. The track list is a static list mirrored into the "as_storage" preferences by
 * slot index, and the last played uid is kept in "bs_storage". Static commands pick an item, make
 * it current, then call the instance's play, pause, resume or stop, which share a mutex and drive
 * a single MediaPlayer. Every state change goes through setState, which rebuilds the ongoing
 * foreground notification and informs the one registered IPlayerListener. A polling thread pushes
 * progress to that listener and persists positions during playback, and a short-lived thread ramps
 * the volume up after each start.
 */
package com.belvaren.vendors.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.belvaren.extended.__;
import com.belvaren.vendors.HackedLog;
import com.belvaren.vendors.MainScreen;
import com.belvaren.vendors.OrderInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import ms.app2.R;

public class AudioPlayer extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener
{
	// shared preferences
	private static final String APSP_COUNT="APSP_COUNT";
	/**
	 * Each key is a prefix with the slot index appended, so slot 2's title is stored under
	 * "APSP_TITLE2".
	 */
	private static final String APSP_UID = "APSP_UID";
	private static final String APSP_TITLE = "APSP_TITLE";
	private static final String APSP_AUTHOR = "APSP_AUTHOR";
	private static final String APSP_LOCAL_URL = "APSP_LOCAL_URL";
	private static final String APSP_POSITION = "APSP_POSITION";

	/**
	 * While true, updateNotification returns at once and the missing-file toast is skipped;
	 * setNextFirstIfEmpty sets it around a silent load.
	 */
	public static boolean b_not_show_notifycation=false;
	/**
	 * Set in onCreate and cleared on destroy or actionStop; the static commands do nothing while
	 * it is null.
	 */
	public static AudioPlayer instance=null;

	
	// MEDIA PLAYER INFO
	public static final int MAX_ATTEMPTS_TO_START = 0;
	/**
	 * Set by startMain and cleared by the first isRequestGoBasket call that reads it.
	 */
	private static boolean b_request_go_basket = false;

	// what state is the MediaPlayer in?
	// 0 - stopped, 1 - preparing, 2 - playing, 3 - paused
	private int state = __.STATE_WAIT;

	/// the currently playing url
	private String current_play_url = null; 

	// Phone state listener
	private TelephonyManager telephonyManager = null;

	/**
	 * Last percent reported to onBufferingUpdate, from 0 to 100.
	 */
	private int buffered = 0;
	
	/**
	 * True while the foreground notification is up; the polling thread then rebuilds it every 10
	 * seconds, counted in milliseconds from last_notify_showed.
	 */
	private static boolean b_notify_showed = false;
	private static long last_notify_showed = 0;
	private Notification notification = null;
	
	/**
	 * Milliseconds between progress updates; the polling loop sleeps 300 ms, so any delay below
	 * that yields an update on every pass.
	 */
	static public final int	PROGRESS_UPDATE_DELAY_DEFAULT = 100;
	private static int update_delay = PROGRESS_UPDATE_DELAY_DEFAULT;

	private static int save_position_delay = 10000;

	/**
	 * Created with the service, so posted runnables such as the toast run on the thread that
	 * created the service.
	 */
	private final Handler handler = new Handler();

	/**
	 * current_volume is the step the ramp has reached and target_volume the step it moves toward,
	 * both within 0..MAX_VOLUME.
	 */
	private int current_volume = 0;
	private int target_volume = 0;
	private static final int MAX_VOLUME = 20;
	/**
	 * Non-null only while a ramp runs; _goVolume starts a new ramp thread only when this is null.
	 */
	private static Thread thread_volume = null;

	/**
	 * One listener shared by all instances; a new setPlayerListener call replaces the previous
	 * one.
	 */
	private static IPlayerListener listener=null;
	/**
	 * The running polling thread, interrupted when start() creates a new one.
	 */
	private static Thread thread = null;

    // --------------------- tracklist --------------------------

	private static ArrayList<AudioItem> arr_tracks = new ArrayList<AudioItem>();
	/**
	 * The item being played or paused; its position field is the offset that _play resumes from.
	 */
	private static AudioItem current_play_item = null;
	/**
	 * Survives stopTrack, which clears current_play_item, so next and previous still know where in
	 * the list playback stood.
	 */
	private static String last_track_uid=null;

	// --------------------- process commands --------------------------

	private boolean alive;

	/**
	 * Without a NOTIFICATION_UID extra the start delivers -1, which playerAction ignores, so this
	 * only creates the service if it is not running.
	 */
	public static void actionStart(Context ctx)
	{
		HackedLog.d(__.APP_TAG, "Player service actionStart(Context ctx)");
		Intent i = new Intent(ctx, AudioPlayer.class);
		ctx.startService(i);
	}

	/**
	 * destroyPlayer ends the polling loop through alive=false and releases the player. The statics
	 * are cleared, so a new instance starts with no current track.
	 */
	public static void actionStop()
	{
		HackedLog.d(__.APP_TAG, "actionStop()");
		if( null != instance )
		{
			instance.destroyPlayer();
			instance.stopSelf();
			current_play_item = null;
			last_track_uid= null;
			instance = null;
		}
	}

	public static void actionStop(Context ctx)
	{
		// Nothing is sent when no instance exists; stopService makes the system call onDestroy,
		// which does the teardown.
		HackedLog.d(__.APP_TAG, "actionStop(Context ctx)");
		if( null != instance )
		{
			Intent i = new Intent(ctx, AudioPlayer.class);
			ctx.stopService(i);
		}
	}

	// ======================== Lifecycle methods =====================================

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; all control goes through start intents and the
		// static methods.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		HackedLog.d(__.APP_TAG, "AudioPlayer service was created");

		instance=this;

		loadTrackList();

		// The polling thread starts once the instance is set and the saved track list loaded, so the
		// listener's start call finds both. A previous thread, which is static and shared, is
		// interrupted first.
		start();

		 // If a current item survives in the static field, the notification reappears at once;
		 // otherwise updateNotification returns without showing anything.
		 updateNotification();

	 	// Call-state changes are watched so a ringing or active call pauses playback; onDestroy
	 	// unregisters the listener.
	 	telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(playerPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

	}

	@Override
	public void onStart(Intent intent, int startId) {
		// onStartCommand below calls Service's own onStart through super, not this override, so on
		// platforms that use onStartCommand a button id is dispatched once.
		super.onStart(intent, startId);

		HackedLog.d(__.APP_TAG, "onStart");
		if( null== instance)
			HackedLog.d(__.APP_TAG, "Player instance == null");
		if( null != intent)
		{
			// The extra names the notification button that was pressed, or -1 when absent.
			int button_id=intent.getIntExtra("NOTIFICATION_UID", -1);
			HackedLog.d(__.APP_TAG, "button "+button_id);
			playerAction(button_id);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStart(intent, startId);

		HackedLog.d(__.APP_TAG, "onStartCommand");
		if( null== instance)
			HackedLog.d(__.APP_TAG, "Player instance == null");
		if( null != intent)
		{
			// Every notification button's PendingIntent arrives here carrying its id.
			int button_id=intent.getIntExtra("NOTIFICATION_UID", -1);
			HackedLog.d(__.APP_TAG, "button "+button_id);
			playerAction(button_id);
		}

		// the system recreates the service after killing it, passing a null intent
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		HackedLog.d(__.APP_TAG, "Player service was stopped & destroyed");
		// The foreground notification is removed before the player is released.
		hideNotification();
		// A stop by the system or on low memory also ends the playing and the polling thread.
		destroyPlayer();
		instance=null;
		// Unregisters the call-state listener registered in onCreate.
		if( null != playerPhoneStateListener && null != telephonyManager)
			telephonyManager.listen(playerPhoneStateListener, PhoneStateListener.LISTEN_NONE);

		if( thread_volume!=null)
		{
			thread_volume.interrupt();
			thread_volume = null;
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		HackedLog.d(__.APP_TAG, ">>>> onLowMemory()");
		super.onLowMemory();
	    hideNotification();
		// Low memory stops the whole service through stopService, so onDestroy performs the
		// teardown.
		actionStop(this);
	}

	// =========================================== public static ====================

	public static boolean isRequestGoBasket()
	{
		// Read-and-clear: the first caller after startMain gets true, and later callers get false
		// until startMain runs again.
		boolean b_ret = b_request_go_basket;
		b_request_go_basket = false;
		return b_ret;
	}


	/**
	 метод запуска нужного трека по его uid из списка
	 */
	public synchronized static void playTrack(String uid)
	{
		HackedLog.i(__.APP_TAG, "Player request : " + uid);

		if (null != instance)
		{
			// The uid must already be in the track list; an unknown uid leaves playback untouched.
			AudioItem item = findDownloadItem(uid);
			if (item != null)
			{
				String url = item.getLocalUrl();

				HackedLog.i(__.APP_TAG, "Player request : "+ url);
				current_play_item = item;
				last_track_uid = current_play_item.getUid();

				// Persisting the uid lets setNextFirstIfEmpty and clickPlayPause find this track
				// again after the service restarts.
				instance.saveLastPlayUid(last_track_uid);

				instance.play(url);

				HackedLog.i(__.APP_TAG, "Player request was registered");
			}
		}
		else
		{
			HackedLog.i(__.APP_TAG, "Player request not registered. Player is not initialized.");
		}
	}

	/*
	 поиск по tracklist
	 */
	public synchronized static void setNextFirstIfEmpty()
	{
		// Acts only while no track has been chosen since the instance started, picking the saved
		// last uid or else the first non-null item.
		if( null != instance)
		{
			if( arr_tracks.isEmpty())
			{
				instance.loadTrackList();
				if( arr_tracks.isEmpty())
					return;
			}

			if( null == last_track_uid && null == current_play_item)
			{
				int count=arr_tracks.size();
				AudioItem item = null;
				int index=-1;
				last_track_uid = instance.lastPlayUid();
				if( null != last_track_uid)
					for(int a = 0;a<count;a++)
					{
						item = arr_tracks.get(a);
						if( item!=null && last_track_uid.equals(item.getUid()))
						{
							current_play_item = item;
							break;
						}

						item = null;
					}


				// item is null here when the saved uid matched no slot, so the first non-null
				// track is taken instead.
				if( null == item)
				{
					// count-- >= 0 allows size+1 passes, and starting from index -1 the first pass
					// reads slot 0.
					while( count-- >= 0 && false == arr_tracks.isEmpty())
					{
						index++;
						if( index>=arr_tracks.size())
							index=0;
						item = arr_tracks.get(index);
						if( item!=null)
						{
							current_play_item=item;
							last_track_uid = current_play_item.getUid();
							break;
						}
					}
				}
				if( item != null )
				{
					// The track is loaded and paused straight away with notification and toast
					// suppressed, leaving the player ready at the item's saved position.
					b_not_show_notifycation = true;
					if( instance.play(item.getLocalUrl()))
					{
						instance.pause();
					}
					b_not_show_notifycation = false;
				}
			}
		}
	}

	public synchronized static void playNextTrack()
	{
		if( null != instance)
		{
			if( arr_tracks.isEmpty())
			{
				instance.loadTrackList();
				if( arr_tracks.isEmpty())
					return;
			}

			// Finds the slot of last_track_uid, then plays the next non-null slot with
			// wrap-around. With three tracks and the last at slot 2, index becomes 3 and wraps to
			// 0; with no known uid index stays -1 and slot 0 plays.
			int index=-1;
			if( null != last_track_uid)
				for(int a = 0;a<arr_tracks.size();a++)
				{
					AudioItem item = arr_tracks.get(a);
					if( item.getUid().equals(last_track_uid))
					{
						index = a;
						break;
					}
				}

			// stopTrack saves the old item's position and clears current_play_item before the new
			// item is chosen.
			stopTrack();

			AudioItem item = null;
			int count=arr_tracks.size();
			while( count-- >= 0 && false == arr_tracks.isEmpty())
			{
				index++;
				if( index>=arr_tracks.size())
					index=0;
				item = arr_tracks.get(index);
				if( item!=null)
				{
					current_play_item=item;
					last_track_uid = current_play_item.getUid();

					instance.saveLastPlayUid(last_track_uid);

					// play reads the new item's saved position, so each track resumes where it was
					// left.
					instance.play(item.getLocalUrl());
					break;
				}
			}
		}
	}

	public synchronized static void playPrevTrack()
	{
		if( null != instance)
		{
			if( arr_tracks.isEmpty())
			{
				instance.loadTrackList();
				if( arr_tracks.isEmpty())
					return;
			}

			// More than 2000 ms into the current track restarts it; otherwise the previous slot
			// plays, wrapping from 0 to the last. An unknown uid leaves index -1, which becomes -2
			// and wraps to the last track.
			int pos=instance.getPosition();
			if( null != current_play_item && pos>2000)
			{
				instance.setPosition(0);
			}
			else
			{
				int index=-1;
				if( null != last_track_uid)
					for(int a = 0;a<arr_tracks.size();a++)
					{
						AudioItem item = arr_tracks.get(a);
						if( item.getUid().equals(last_track_uid))
						{
							index = a;
							break;
						}
					}

				stopTrack();

				AudioItem item = null;
				int count=arr_tracks.size();
				while( count-- >= 0)
				{
					index--;
					if( index<0)
						index=arr_tracks.size()-1;
					item = arr_tracks.get(index);
					if( item!=null)
					{
						current_play_item=item;
						last_track_uid = current_play_item.getUid();

						instance.saveLastPlayUid(last_track_uid);

						instance.play(item.getLocalUrl());
						break;
					}
				}
			}
		}
	}

	public synchronized static void seekBackTrack()
	{
		if( null != instance && null != current_play_item )
		{
			int pos=instance.getPosition();
			// Jumps are PLAYER_SCROLL_TIME (3 min), and the result is clamped at 0.
			if ( pos >= __.PLAYER_SCROLL_TIME)
				 instance.setPosition(pos - __.PLAYER_SCROLL_TIME);
			else instance.setPosition(0);
		}
	}

	public synchronized static void seekForwardTrack()
	{
		if( null != instance && null != current_play_item )
		{
			// Within one jump of the end, the seek goes to the duration. When stopped, both values
			// are 0 and setPosition ignores the call.
			int pos = instance.getPosition();
			int dur = instance.getDuration();
			if ( pos < dur - __.PLAYER_SCROLL_TIME)
				instance.setPosition(pos + __.PLAYER_SCROLL_TIME);
			else instance.setPosition(dur);
		}
	}

	public synchronized static void clickPlayPause()
	{
		HackedLog.d(__.APP_TAG, "clickPlayPause");
		if( null != instance)
		{
			HackedLog.d(__.APP_TAG, "clickPlayPause 2");
			if( arr_tracks.isEmpty())
			{
				instance.loadTrackList();
			}

			// With no current item, the last saved uid is played, or playNextTrack runs when that
			// uid is not in the list; with a current item the call toggles pause.
			if( null == current_play_item)
			{
				HackedLog.d(__.APP_TAG, "clickPlayPause 3");
				// findDownloadItem returns null for a null uid, which falls through to
				// playNextTrack.
				current_play_item = findDownloadItem(last_track_uid);
				HackedLog.d(__.APP_TAG, "clickPlayPause: "+current_play_item);
				if( null != current_play_item)
				{
					last_track_uid=current_play_item.getUid();
					HackedLog.d(__.APP_TAG, "clickPlayPause 4: last_track_uid: "+last_track_uid);

					instance.saveLastPlayUid(last_track_uid);

					instance.play(current_play_item.getLocalUrl());
				}
				else
				{
					HackedLog.d(__.APP_TAG, "clickPlayPause 5: playNextTrack();");
					playNextTrack();
				}
			}
			else
			{
				HackedLog.d(__.APP_TAG, "clickPlayPause 4");

				if (paused())
					resumeTrack();
				else
					pauseTrack();

				// Rebuilding the notification swaps the play/pause icon.
				instance.updateNotification();
			}
		}
	}

	public synchronized static void stopTrack()
	{
		// last_track_uid is kept, so playNextTrack and clickPlayPause can continue from this
		// track.
		if( null != instance)
		{
			HackedLog.i(__.APP_TAG, "Player stop request was registered");
			instance.stop();
			current_play_item = null;
		}
		else
		{
			HackedLog.i(__.APP_TAG, "Player request not registered. Player is not initialized.");
		}
	}

	public synchronized static void startMain()
	{
		// The b_starting_app check blocks a second launch while one is pending.
		if( null != instance && MainScreen.b_starting_app==false)
		{
			if( null != MainScreen.instance)
				MainScreen.instance.finish();

			MainScreen.b_starting_app=true;

			// если "показать корзину" от программы
			b_request_go_basket=true;

			Intent i = new Intent();
			i.setAction(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			ComponentName cn = new ComponentName(instance.getBaseContext(), MainScreen.class);
			i.setComponent(cn);
			// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
			// context.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			i.putExtra("NOTIFICATION_UID", __.PLAYER_BUTTON_MAIN);

			instance.startActivity(i);

			// goBasket is called on whatever MainScreen.instance holds at this point; a screen
			// created later can pick up the request through isRequestGoBasket.
			if( null != MainScreen.instance)
				MainScreen.instance.goBasket();
		}
	}


	public static boolean isPlaying(String uid)
	{
		// True for the current item even while paused; uid must not be null.
		return ( null != current_play_item && uid.equals(current_play_item.getUid()));
	}

	public synchronized static void pauseTrack()
	{
		if(instance!=null)
		{
			HackedLog.i(__.APP_TAG, "Player pause request was registered");
			instance.pause();
		}
		else
		{
			HackedLog.i(__.APP_TAG, "Player request not registered. Player is not initialized.");
		}
	}

	public static boolean paused()
	{
		// A stopped player (STATE_WAIT) also counts as paused, so play/pause resumes it rather than pausing
		// it.
		return( instance != null && (instance.state == __.STATE_PAUSE || instance.state == __.STATE_WAIT));
	}

	public synchronized static void resumeTrack()
	{
		HackedLog.i(__.APP_TAG, "Player resume request");
		if(instance!=null)
		{
			instance.resume();
			HackedLog.i(__.APP_TAG, "Player resume request was registered");
		}
		else
		{
			HackedLog.i(__.APP_TAG, "Player request not registered. Player is not initialized.");
		}
	}

	public static int state()
	{
		// STATE_UNKNOWN means no service instance exists.
		return (instance != null) ? instance.state : __.STATE_UNKNOWN;
	}

	public static String currentTrackUid()
	{
		// last_track_uid survives stopTrack, so a uid can come back while nothing plays.
		return (instance != null) ? last_track_uid : null;
	}

    public synchronized static void setPlayerListener(IPlayerListener listener)
    {
    	setPlayerListener(listener,PROGRESS_UPDATE_DELAY_DEFAULT);
    }

    public synchronized static void setPlayerListener(IPlayerListener listener,int _update_delay)
    {
    	// update_delay is in milliseconds and is static, shared by all instances.
    	AudioPlayer.listener = listener;
    	update_delay=_update_delay;
    }

    private void start()
    {
    	// Interrupting the old thread makes its sleep throw, which ends its loop.
    	if( null != thread)
    		thread.interrupt();
    	thread = new Thread()
    	{
    		@Override
    		public void run()
    		{
    			HackedLog.i(__.APP_TAG, "Player instance was started : "+toString());

    			// The listener hears onServiceStarted once per polling thread, right after it
    			// starts.
    			if( null!=listener)
    				listener.onServiceStarted();

    			long time_point=System.currentTimeMillis();
    			long time_point2=System.currentTimeMillis();
    			boolean b_pause_sended=false;

    			// alive belongs to the instance; destroyPlayer clears it and the loop ends within
    			// one 300 ms sleep.
    			alive=true;
    			while (alive)
    			{
    				if( true == b_notify_showed)
    				{
    					long curr = System.currentTimeMillis();
    					if( curr - last_notify_showed > 10000)
    					{
    						updateNotification();
    						last_notify_showed=System.currentTimeMillis();
    					}
    				}

    				// progress is sent while playing, and once more after a pause; the item and the
    				// listener are read once, as a stop on another thread may clear them meanwhile
    				AudioItem play_item = current_play_item;
    				IPlayerListener play_listener = listener;
    				if( null != play_item && null!=play_listener
    						&& ( state == __.STATE_PLAY
    								|| state == __.STATE_PAUSE && b_pause_sended==false))
    				{
    					long current = System.currentTimeMillis();
    					if( current - time_point > update_delay)
    					{
    						// Set by the update sent while paused and cleared by the next update
    						// in STATE_PLAY, so a pause yields a single final progress report.
    						b_pause_sended = state == __.STATE_PAUSE;

    						time_point=current;
    						play_item.position=getPosition();
    						play_listener.onProgressUpdate(play_item.position,getDuration());

    						// The position is persisted to preferences and to the order record on
    						// each update.
    						updatePosition(play_item);

    						if( current - time_point2 > save_position_delay)
    						{
    							time_point2=current;
    						}
    					}
    				}

    				try
    				{
    					Thread.sleep(300);
    				} catch (InterruptedException e) {
    					HackedLog.e(__.APP_TAG, "AudioPlayer. Thread.sleep", e);
    					// a newer instance's thread has taken over
    					break;
    				}
    			}

    			HackedLog.i(__.APP_TAG, "Player instance was stopped : "+toString());
    			// Only the thread still registered clears the static field, so an old thread
    			// ending late leaves a newer thread's reference intact.
    			if( thread == this)
    				thread=null;
    		}
    	};

    	thread.start();
    }

	/**
	 * Guards the MediaPlayer sequences in play, resume, stop and pause against each other.
	 */
	private Object mutex = new Object();

	private boolean play(String url)
	{
		synchronized (mutex)
		{
			// The loading state is set before loading, so _play never sees STATE_PAUSE here and always takes
			// the fresh setDataSource/prepare branch instead of resuming the old player.
			setState(__.STATE_LOADING_PRELISTEN);
			// _stop(false) releases the old player and creates a fresh one while keeping the
			// loading state.
			_stop(false);
			return _play(url);
		}
	}


	private boolean resume()
	{
		synchronized (mutex)
		{
			// In STATE_PAUSE this resumes the same player. Otherwise it reloads current_play_url,
			// which stop() clears to null.
			return _play(current_play_url);
		}
	}

	private void stop()
	{
		synchronized (mutex)
		{
			if(current_play_item != null)
			{
				HackedLog.d(__.APP_TAG, "set POSITION stop "+current_play_item.position);
				// The position is read before the player is released, so the next play of this
				// item resumes from here.
				current_play_item.position=getPosition();
				updatePosition(current_play_item);
			}
			setState(__.STATE_WAIT);
			current_play_url=null;

			// The state is already STATE_WAIT, so the reset inside _stop changes nothing and sends
			// no second notification.
			_stop(true);
		}
	}

	private void pause()
	{
		synchronized (mutex)
		{
			if(current_play_item != null)
			{
				HackedLog.d(__.APP_TAG, "set POSITION pause "+current_play_item.position);
				// Saved before pausing so the paused offset is on disk and in the order record.
				current_play_item.position=getPosition();
				updatePosition(current_play_item);
			}

			_pause();
		}
	}

	private void destroyPlayer()
	{
		setState(__.STATE_WAIT);
		// With mediaPlayer null, later _play calls fail through the wrong-state branch.
		alive=false;
		if( mediaPlayer!=null)
		{
			mediaPlayer.release();
			mediaPlayer=null;
		}
	}

	private int getDuration()
	{
		int duration = 0;
		AudioItem item = current_play_item;
		if( (state == __.STATE_PLAY || state == __.STATE_PAUSE)
				&& mediaPlayer!=null
				&& null != item)
		{
			if( item!=null)
			{
				// The duration is refreshed from MediaPlayer on each call. It is 0 outside STATE_PLAY
				// and STATE_PAUSE.
				item.setDuration(mediaPlayer.getDuration());
				duration=(int)item.getDuration();
			}
		}
		return duration;
	}

	/**
	 * Returns the live MediaPlayer offset in milliseconds and caches it in the item; 0 when
	 * stopped, loading or without a current item.
	 */
	public int getPosition()
	{
		int position = 0;
		AudioItem item = current_play_item;
		if( (state == __.STATE_PLAY || state == __.STATE_PAUSE)
				&& mediaPlayer!=null
				&& null != item)
		{
			if( item != null)
			{
				item.position =  mediaPlayer.getCurrentPosition();
				position = item.position;
			}
		}
		return position;
	}
	public void setPosition(int position)
	{
		// Expects a current item whenever the player is playing or paused; the new position is
		// persisted before the seek.
		if( (state == __.STATE_PLAY
				|| state == __.STATE_PAUSE) && mediaPlayer!=null)
		{
			current_play_item.position =  position;
			updatePosition(current_play_item);
			HackedLog.d(__.APP_TAG, "set POSITION setPosition "+current_play_item.position);
			mediaPlayer.seekTo(position);
		}
	}

	private int getBuffered()
	{
		int result=0;

		if( state == __.STATE_PLAY
				&& mediaPlayer!=null && (true == mediaPlayer.isPlaying()))
		{
			result=buffered;
		}

		return result;
	}

	/**
	 * Synchronized on the instance; setting the current state again does nothing, so notification
	 * rebuilds and listener calls happen only on real changes.
	 */
	private synchronized void setState(int _state)
	{
		if(instance!=null && state!=_state)
		{
        	state = _state;
        	updateNotification();
        	if( listener != null)
        		listener.onStateChanged(state);
		}
	}


	private static final int PLAY    =    0;
	private static final int STOP    =    1;
	private static final int PAUSE    =    2;

	private void _setVolume(int soundVolume)
	{
		// The curve maps the 0..MAX_VOLUME step onto a gain of 1 - ln(21 - v) / ln(21). For
		// example, v=0 gives 0.0, v=10 gives about 0.21, and v=20 gives 1.0, so most of the
		// audible rise comes in the last few steps.
		if( mediaPlayer!=null)
		{
			// logarithmic volume curve
			float volume = (float) (1 - Math.log(MAX_VOLUME + 1 - soundVolume) / Math.log(MAX_VOLUME + 1));
			try
			{
				mediaPlayer.setVolume(volume, volume);
			}
			catch(IllegalStateException e){}
		}
	}

	private void _goVolume(int volume)
	{
		// If a ramp is already running, only the target changes and that thread picks it up on its
		// next pass.
		target_volume = volume;
		// здесь тоже нет синхронизации
		if (thread_volume == null)
		{
			thread_volume = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					HackedLog.d(__.APP_TAG, "start volume thread");
					while(true)
					{
						if( current_volume != target_volume)
						{
							// One step per 100 ms, so a ramp from 0 to MAX_VOLUME takes about two
							// seconds.
							current_volume +=  current_volume > target_volume ? -1 : 1;
							_setVolume(current_volume);
							HackedLog.d(__.APP_TAG, "volume = " + current_volume);
							try {
								Thread.sleep(100);
							} catch (InterruptedException ex) { }
						}

						if( current_volume == target_volume)
							break;
					}
					thread_volume = null;
					HackedLog.d(__.APP_TAG, "end volume thread");
				}
			});

			thread_volume.start();
		}
	}

	private boolean _play(String url)
	{
		boolean result = true;

		// Stored first so resume can reload this url after a stop or failure.
		current_play_url = url;

		//запоминаем последнюю точку воспроизведения
		int last_positon=0;
		// The current item's saved offset is read before the player is touched; it stays 0 without
		// an item.
		if( null != current_play_item)
		{
			last_positon=current_play_item.position;
			HackedLog.d(__.APP_TAG, "_play last_positon = "+last_positon);
		}

		if( null!=mediaPlayer)
		{
			if( state == __.STATE_PAUSE)
			{
				HackedLog.d(__.APP_TAG, "Player in _play(). Resume play...");

				boolean b_catched=false;
				try
				{
					current_volume=0;
					_setVolume(current_volume);

					mediaPlayer.start();

					_goVolume(MAX_VOLUME);
					setState(__.STATE_PLAY);

					// The saved offset is restored after playback restarts and the state is
					// already STATE_PLAY.
					mediaPlayer.seekTo(last_positon);

				} catch (Exception e)
				{
					b_catched=true;
					HackedLog.e(__.APP_TAG, "Player. Can't resume.", e);
				}

				if (b_catched)
				{
					// reset returns the player to its idle state so a later play can set a new
					// data source.
					mediaPlayer.reset();
					setState(__.STATE_WAIT);
					result = false;
				}
			}
			else
			{ // else stop mediaplayer and start again.
				// Releases the player again and creates another; the state set by the caller is
				// kept.
				_stop(false);
				File file=null;
				if( null != current_play_url)
					file=new File(current_play_url);

				// A null url or a missing file takes the not-found branch below.
				if( file!=null && file.exists())
				{
					int count = 0;
					boolean success = false;
					try
					{
						// With MAX_ATTEMPTS_TO_START at 0, the first failure evaluates count++ >=
						// 0 with count 0 and breaks, so exactly one attempt is made.
						while (true && success == false && mediaPlayer!=null)
						{
							try
							{
								HackedLog.d(__.APP_TAG, "Player. Set data source in _play()");
								mediaPlayer.setDataSource(current_play_url);
								HackedLog.d(__.APP_TAG, "Player. Prepare in _play()");
								mediaPlayer.prepare();

								HackedLog.d(__.APP_TAG, "Player. Start in _play()");
								current_volume=0;
								_setVolume(current_volume);
								mediaPlayer.start();

								HackedLog.d(__.APP_TAG, "Player. Set onCompletionListener in _play()");
								// Listeners are attached to each new MediaPlayer because _stop
								// replaces the object.
								mediaPlayer.setOnCompletionListener(instance);

								mediaPlayer.setOnBufferingUpdateListener( this );

								mediaPlayer.setOnPreparedListener( this );

								HackedLog.d(__.APP_TAG, "PLAYER FORM POSITION 2: "+last_positon);
								// возобновляемся с того места где остановились
								if( last_positon != 0)
									mediaPlayer.seekTo(last_positon);

								success = true;
								_goVolume(MAX_VOLUME);
							}
							catch (Exception e)
							{
								HackedLog.e(__.APP_TAG, "Player. Can't start. I try again...", e);
								mediaPlayer.reset();

								if(count++ >= MAX_ATTEMPTS_TO_START)
								{
									break;
								}
							}
						}
						if (success)
						{
							setState(__.STATE_PLAY);
						}
						else
						{
							// error. More than n unsuccesful attempts to start
							// the media player.
							onError(mediaPlayer, 0, 0);
							result = false;
						}
					} catch (Exception ex)
					{
						HackedLog.e(__.APP_TAG, "getTrackPrelisten> _play() exception : ", ex);
						setState(__.STATE_WAIT);
						result = false;
					}
				} else
				{
					// Clearing the item and url makes playingAudio false, so the notification
					// stops being rebuilt.
					setState(__.STATE_WAIT);
					current_play_url=null;
					current_play_item=null;
					if( null != listener)
						listener.onError();

					if( false == b_not_show_notifycation)
					{
						// Posted through the handler so the toast shows on the thread that created
						// the service, whichever thread called _play.
						handler.post(new Runnable()
						{
			                    @Override
								public void run()
			                    {
			                    	Toast.makeText(instance.getBaseContext(), getResources().getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
			                    }
			              });
					}
					result = false;
				}
			}
		} else {
			// mediaPlayer is null only after destroyPlayer.
			HackedLog.e(__.APP_TAG, "Player in _play() has wrong state!");
			result = false;
		}
		return result;
	}

	private void _pause()
	{
		// Without a player nothing is paused and the state stays as it is.
		if( null!=mediaPlayer)
		{
			HackedLog.i(__.APP_TAG, "PLAYER in _pause()");
			mediaPlayer.pause();
			setState(__.STATE_PAUSE);
			HackedLog.i(__.APP_TAG, "ended _pause()");
		}
	}

	private void _stop(boolean reset_state)
	{
		// The listener gets (0,0) first so its progress display resets before the player goes.
		if(null!=listener)
			listener.onProgressUpdate(0,0);

		if( null!=mediaPlayer)
		{
			HackedLog.i(__.APP_TAG, "RELEASE PLAYER in _stop()");
			mediaPlayer.release();
			// A new player replaces the released one, so mediaPlayer stays non-null after this
			// call.
			mediaPlayer = new MediaPlayer();

			// play() passes false so that the loading state survives until loading succeeds or fails.
			if( reset_state)
				setState(__.STATE_WAIT);
		}
	}

	// ----------------------- events ----------------------------------------

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if(null!=listener)
		{
			listener.onProgressUpdate(0,0);
			listener.onComplete();
		}

		AudioItem tmp_item = current_play_item;
		// The finished item is reset to 0 first so it starts over the next time it is played.
		current_play_item.position=0;
		updatePosition(current_play_item);
		// playNextTrack stops the player, which stores the position read from it into the finished
		// item, and then starts the next slot.
		playNextTrack();

		HackedLog.d(__.APP_TAG, "PLAYER SET POSITION onCompletion "+tmp_item.position);

		// With one track the next slot wraps to the same item, which restarts from 0; otherwise
		// the finished item's position, overwritten by the stop, is set back to 0 and saved again.
		if( tmp_item == current_play_item)
			setPosition(0);
		else
		{
			tmp_item.position=0;
			updatePosition(tmp_item);
		}

		HackedLog.i(__.APP_TAG, "RESET PLAYER in onCompletion()");
	}

	private void updatePosition(AudioItem audio_item)
	{
		// Writes the item's slot to preferences and, when OrderInfo has a record for the uid,
		// stores the position there as a string.
		if( null != audio_item)
		{
			saveTrack(audio_item);
			HashMap<String, String> item = OrderInfo.get(audio_item.getUid());
			if( item != null)
			{
				item.put("ORDER_PLAYER_POSITION",""+audio_item.position);
				OrderInfo.saveOrder(item, this);
			}
		}
	}

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
		// Returning true tells MediaPlayer the error is handled, so the completion listener is not
		// called for it.
		HackedLog.e(__.APP_TAG, "Player ERROR : "+what+", extra : "+extra);
		if(null!=current_play_item)
			updatePosition(current_play_item);

    	if( null != listener)
	    	listener.onError();

    	// reset_state true drops the state to STATE_WAIT, so paused() reports true afterwards.
    	_stop(true);

    	return true;
    }

	private PhoneStateListener playerPhoneStateListener = new PhoneStateListener()
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			HackedLog.d(__.APP_TAG, "audio onCallStateChanged: "+state);
			// Ringing or off-hook pauses a playing track; going back to idle leaves it paused.
			switch (state)
			{
			case TelephonyManager.CALL_STATE_IDLE:
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
			case TelephonyManager.CALL_STATE_RINGING:
				if( paused() == false && playingAudio())
				{
					HackedLog.d(__.APP_TAG, "stop track");
					pauseTrack();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Created with the service; _stop swaps in a new instance and destroyPlayer sets it to null.
	 */
	private MediaPlayer mediaPlayer = new MediaPlayer();

	public void onBufferingUpdate( MediaPlayer mp, int percent)
	{
		buffered = percent;
        HackedLog.d(__.APP_TAG, "onBufferingUpdate: "+percent);
	}

	public void onPrepared(MediaPlayer mp)
	{
		HackedLog.d(__.APP_TAG, "audio prepared: ");
	}

	public boolean playingAudio()
	{
		// True whenever an item is current, paused included; it gates the notification and the
		// pause on calls.
		boolean playing=false;
		if( null!=current_play_item)
		{
			playing=true;
		}
		return playing;
	}

	// ---------------------------- tracklist preferences --------------------------------

	public void loadTrackList()
	{
        HackedLog.i(__.APP_TAG, "loadTrackList() ");
		// The list is rebuilt from slots 0 to count-1. Slots lacking uid or path are skipped, but
		// each item keeps its slot as index, so saves write back to the same keys; with count 3
		// and slot 1 missing its path, the list holds indexes 0 and 2.
		arr_tracks.clear();
		SharedPreferences sp = getSharedPreferences("as_storage", Context.MODE_PRIVATE);
    	int count = sp.getInt(APSP_COUNT, 0);

    	HackedLog.i("%% DownloadService %%","loadTrackList() count = "+count);


 	    for(int i = 0;i<count;i++)
 	    {
 	    	String uid = sp.getString(APSP_UID+i,null);
 	    	String title = sp.getString(APSP_TITLE+i,null);
 	    	String author = sp.getString(APSP_AUTHOR+i,null);
 	    	String path = sp.getString(APSP_LOCAL_URL+i,null);
 	    	int position = sp.getInt(APSP_POSITION+i, 0);

 	    	if(uid!=null && path!=null)
 	    	{
 	    		AudioItem item = new AudioItem();
 	    		item.setUid(uid);
 	    		item.setTitle(title);
 	    		item.setAuthor(author);
 	    		item.setLocalUrl(path);
 	    		item.position = position;
 	    		item.index = i;
  	    		arr_tracks.add(item);
  	    		HackedLog.d(__.APP_TAG, "load_track: [" +uid+ "/"+i+"] "+author+" - "+title+"  "+position);
 	    	}
 	    }
	}

	public AudioItem addTrackItem(String uid, String author, String title, String path, int position)
	{
		AudioItem item = null;

		HackedLog.i("%% DownloadService %%", "addTrackItem: "+uid+" "+title+" "+path);
		// A known uid returns the existing item unchanged, and a null uid returns null; an empty
		// uid also returns null without adding anything.
		if( null != uid && null != (item = findDownloadItem(uid)) || uid == null)
			return item;

		if( uid!=null && false == "".equals(uid))
		{
			item = new AudioItem();
			item.setUid(uid);
			item.setTitle(title);
			item.setAuthor(author);
	 	    item.setLocalUrl(path);
	 	   	item.position = position;
	 	   	// The index is the stored count, the first slot past every saved entry, including those
	 	   	// skipped on load. It serves as the suffix of the preference keys, for example "APSP_UID3".
	 	   	item.index = getSharedPreferences("as_storage", Context.MODE_PRIVATE).getInt(APSP_COUNT, 0);
	 	    arr_tracks.add(item);

 	    	saveTrack(item);
		}
		return item;
	}

	public void saveTrack(AudioItem item)
	{
		SharedPreferences sp = getSharedPreferences("as_storage", Context.MODE_PRIVATE);
		// commit writes synchronously, and this runs on every progress update through
		// updatePosition.
		SharedPreferences.Editor spe = sp.edit();
		// The count covers every slot up to this item's, so no saved entry is cut off.
		spe.putInt(APSP_COUNT, Math.max(sp.getInt(APSP_COUNT, 0), item.index + 1));
		spe.putString(APSP_UID+item.index, item.getUid());
		spe.putString(APSP_TITLE+item.index, item.getTitle());
		spe.putString(APSP_AUTHOR+item.index, item.getAuthor());
		spe.putString(APSP_LOCAL_URL+item.index, item.getLocalUrl());
		spe.putInt(APSP_POSITION+item.index, item.position);
		spe.commit();
	}

	public static AudioItem findDownloadItem(String uid)
	{
		// Linear scan returning the first match; null for a null or unknown uid.
		if( null != uid)
			for(int a = 0;a<arr_tracks.size();a++)
			{
				AudioItem item = arr_tracks.get(a);
				if( item.getUid().equals(uid))
					return item;
			}
		return null;
	}

	public void clearTracklist()
	{
		// Only the count is reset; old keyed values stay but are ignored on load, and new items
		// start writing at slot 0 again.
		arr_tracks.clear();
		SharedPreferences sp = getSharedPreferences("as_storage", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt(APSP_COUNT, 0);
		spe.commit();
	}

	public ArrayList<AudioItem> getTracklist()
	{
		// Returns the shared static list itself, so callers see and change the live list.
		return arr_tracks;
	}

	public AudioItem getTrack()
	{
		return current_play_item;
	}

	public static boolean isStarted()
	{
		return( null != instance);
	}

	private synchronized void updateNotification()
	{
		// Returns early when suppressed or when no item is current, so no notification is built
		// for a stopped player.
		if( null == instance || true == b_not_show_notifycation)
			return;

		if( false == playingAudio())
		{
			HackedLog.d(__.APP_TAG, "not play...");
			return;
		}

		HackedLog.d(__.APP_TAG, "updateNotification()");

		NotificationManager systemService = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

	 	Intent intent = new Intent( this,AudioPlayer.class );
	 	intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP |
	 					 Intent.FLAG_ACTIVITY_CLEAR_TOP );

	    PendingIntent pendingIntent = PendingIntent.getService( this, 0, intent, 0 );

	    notification = new Notification(R.drawable.icon_panel,""+current_play_item.getAuthor()+" - "+current_play_item.getTitle(), System.currentTimeMillis());

	    notification.flags |= Notification.FLAG_ONGOING_EVENT;

	    // The SDK level string is parsed; below 9 the player_notify2 layout is used.
	    int version = Integer.parseInt(Build.VERSION.SDK);
	    if (version > 0 && version < 9)
	    	notification.contentView = new RemoteViews(getPackageName(),R.layout.player_notify2);
	    else
	    	notification.contentView = new RemoteViews(getPackageName(),R.layout.player_notify);

 	    notification.contentIntent = pendingIntent;

 	    notification.tickerText =""+current_play_item.getAuthor()+" - "+current_play_item.getTitle();

 	    if( null != notification.contentView)
	    {

	    	notification.contentView.setTextViewText(R.id.player_authors,current_play_item.getAuthor()+" - "+current_play_item.getTitle());

	    	// Shows the pause icon while playing and the play icon when paused or stopped.
	    	notification.contentView.setImageViewResource(R.id.player_play_track, playingAudio() && false == paused() ? R.drawable.b_player_pause : R.drawable.b_player_play);

	    	// button ids handled in playerAction()
	    	int[] butt_uids = {__.PLAYER_BUTTON_PLAY, __.PLAYER_BUTTON_PREV, __.PLAYER_BUTTON_NEXT, __.PLAYER_BUTTON_FWD, __.PLAYER_BUTTON_RWD, __.PLAYER_BUTTON_CLOSE};
	    	int[] butt_rids = {R.id.player_play_track, R.id.player_prev_track, R.id.player_next_track, R.id.player_next_scroll, R.id.player_prev_scroll, R.id.player_close};
			// Request codes a+1, from 1 to 6, keep each button's PendingIntent separate, since
			// extras alone do not distinguish them.
			for(int a=0;a<butt_rids.length;a++)
			{
				Intent updateServiceIntent = new Intent(this, AudioPlayer.class);
				updateServiceIntent.putExtra("NOTIFICATION_UID", butt_uids[a]);

				PendingIntent updateServicePendingIntent = PendingIntent.getService(this, a + 1, updateServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				notification.contentView.setOnClickPendingIntent(butt_rids[a], updateServicePendingIntent);
			}

			Intent updateServiceIntent = new Intent(this, AudioPlayer.class);
			updateServiceIntent.putExtra("NOTIFICATION_UID", __.PLAYER_BUTTON_MAIN);
			// This PendingIntent uses request code 0, the same as contentIntent above. Extras
			// don't make PendingIntents distinct, so FLAG_UPDATE_CURRENT gives both of them the
			// PLAYER_BUTTON_MAIN extra that opens the main screen.
			PendingIntent updateServicePendingIntent = PendingIntent.getService(this, 0, updateServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// The layout's root view id makes a tap anywhere outside the buttons send
			// PLAYER_BUTTON_MAIN.
			notification.contentView.setOnClickPendingIntent(notification.contentView.getLayoutId(), updateServicePendingIntent);

			b_notify_showed = true;
			// Running in the foreground keeps the service alive during playback, and
			// hideNotification removes it.
			startForeground(__.PLAYER_NOTIFICATION_ID, notification);
	    }
	}

	private synchronized void hideNotification()
	{
		HackedLog.d(__.APP_TAG, "hideNotification: "+b_notify_showed);
		// stopForeground(true) also removes the notification, and clearing b_notify_showed stops
		// the periodic rebuild.
		stopForeground(true);
		b_notify_showed=false;

	}

	private void playerAction(int id)
	{
			// -1 and any other unknown id fall to default and are ignored.
			switch( id)
			{
				case __.PLAYER_BUTTON_PREV:
					playPrevTrack();
					break;
				case __.PLAYER_BUTTON_NEXT:
					playNextTrack();
					break;
				case __.PLAYER_BUTTON_PLAY:
					clickPlayPause();
					break;
				case __.PLAYER_BUTTON_FWD:
					seekForwardTrack();
					break;
				case __.PLAYER_BUTTON_RWD:
					seekBackTrack();
					break;
				case __.PLAYER_BUTTON_CLOSE:
					closePlayer();
					break;
				case __.PLAYER_BUTTON_MAIN:
					startMain();
					break;
				default:
					break;
			}
	}

	public static void closePlayer()
	{
		if( null != instance)
		{
			HackedLog.d(__.APP_TAG, "closePlayer...");
			// stopTrack saves the position before the notification is removed.
			stopTrack();
			instance.hideNotification();
			// While MainScreen is open, the service keeps running without a notification.
			if( null == MainScreen.instance)
				actionStop();
		}
	}

	private String lastPlayUid()
    {
		// Kept in "bs_storage", apart from the track slots in "as_storage"; null when nothing was
		// saved.
		SharedPreferences global = getSharedPreferences("bs_storage", Context.MODE_PRIVATE);
		return global.getString(__.LAST_PLAY_UID,null);
    }

	public void saveLastPlayUid(String uid)
    {
		SharedPreferences global = getSharedPreferences("bs_storage", Context.MODE_PRIVATE);
		SharedPreferences.Editor global_editor = global.edit();
		global_editor.putString(__.LAST_PLAY_UID,uid);
		// commit writes synchronously, so the uid is on disk before playback starts.
		global_editor.commit();
    }

}
