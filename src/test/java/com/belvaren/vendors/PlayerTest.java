/*
 * Drives AudioPlayer and BSPlayer as the user would, through the basket's play button, the player
 * bar, the notification's button intents, the car screen and a book's preview. Downloaded books
 * are written as files of silence, whose byte count Host turns into a length in ms, and are saved
 * as orders. Playback time passes by advancing the main looper's clock with advance, and assertAt
 * pumps before it reads the position, so that seeks posted to the player's handler have already
 * landed. Each test gets a fresh Host and MainScreen, and tearDown stops both players and resets
 * their statics.
 */
package com.belvaren.vendors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvaren.extended.Constants;
import com.belvaren.extended.__;
import com.belvaren.vendors.audio.BSPlayer;
import com.belvaren.vendors.audio.BsTimelineWithPointer;
import com.belvaren.vendors.player.AudioPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

import ms.app2.R;

/** The audio player through the basket, the player bar, its notification and the car screen; previews. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private Host host;
	private MainScreen main;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		main = host.main();
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	/** A downloaded audio book of that many bytes, so that many ms long. */
	private void audioBook(String bid, int bytes) throws Exception {
		// By Host's media rule the file's byte count is its length in ms.
		File file = new File(Environment.getExternalStorageDirectory(), "AudioBooks/book" + bid + ".mp3");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[bytes]);
		HashMap<String, String> order = new HashMap<>();
		order.put("NAME", "Title " + bid);
		order.put("AUTHORS", "Author " + bid);
		order.put("BID", bid);
		order.put("STATUS", "6");
		order.put("BOOK_TYPE", "3");
		OrderInfo.add(order);
		order.put("FILE_PATH", file.getPath());
		OrderInfo.saveOrder(order, host.app);
	}

	/** Taps the play button of the book's row in the basket. */
	private void playButton(String bid) throws Exception {
		main.goBasket();
		host.pump();
		// Drawing the window lays out the basket, so its rows exist as children below.
		host.draw(main);
		host.pump();
		BasketListView basket = host.view(Constants.VIEW_MYBOOKS);
		// Only visible rows are children, so the child index is the list position minus the first
		// visible position.
		int row = OrderInfo.list_orders.indexOf(OrderInfo.get(bid)) - basket.list.getFirstVisiblePosition();
		basket.list.getChildAt(row).findViewById(R.id.book_cover).performClick();
		host.pump();
	}

	private void advance(long ms) {
		// Moving the looper's clock also moves the shadow media player's position and runs the
		// player's timers.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The player's position, give or take the host clock's few ms. */
	private void assertAt(int ms) throws Exception {
		host.pump(); // a seek lands when the player's handler runs
		// Allows a 100 ms difference either way.
		assertEquals(ms, AudioPlayer.instance.getPosition(), 100);
	}

	private int icon(ImageView view) {
		// The resource id the drawable was created from, compared with R.drawable ids.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private void notificationButton(int uid) throws Exception {
		// The same start that a notification button sends; pump delivers it to the running
		// AudioPlayer.
		host.app.startService(new Intent(host.app, AudioPlayer.class).putExtra("NOTIFICATION_UID", uid));
		host.pump();
	}

	@Test
	public void playPauseAndResumeKeepThePositionAcrossARestart() throws Exception {
		// 400000 bytes make a 6:40 track, the duration shown in the time text below.
		audioBook("201", 400000);
		playButton("201");
		assertTrue(AudioPlayer.isPlaying("201"));
		assertEquals(2, AudioPlayer.state());
		assertEquals(View.VISIBLE, main.findViewById(R.id.playerGroup).getVisibility());
		assertEquals("Author 201 - Title 201", ((TextView) main.findViewById(R.id.player_title)).getText().toString());
		assertEquals(R.drawable.b_player_pause, icon(main.findViewById(R.id.player_play_track)));

		advance(60000);
		playButton("201");
		assertTrue(AudioPlayer.paused());
		// Pausing saves the position in the order's ORDER_PLAYER_POSITION.
		assertEquals(60000, Integer.parseInt(OrderInfo.get("201").get("ORDER_PLAYER_POSITION")), 100);
		assertEquals(R.drawable.b_player_play, icon(main.findViewById(R.id.player_play_track)));
		// A minute spent paused must not move the position.
		advance(60000);
		assertAt(60000);
		playButton("201");
		assertEquals(2, AudioPlayer.state());
		assertAt(60000);
		assertTrue(host.waitFor(() -> ((TextView) main.findViewById(R.id.player_time)).getText().toString()
				.equals("1:00 / 6:40"), 2000));

		// The pause after this minute leaves the position at 90000 before the restart.
		advance(30000);
		playButton("201");
		AudioPlayer.actionStop();
		AudioPlayer.setPlayerListener(null); // restarted with no screen listening
		AudioPlayer.actionStart(host.app);
		assertTrue(host.waitFor(() -> AudioPlayer.instance != null, 5000));
		playButton("201");
		assertTrue(AudioPlayer.isPlaying("201"));
		// A restarted player with no listening screen resumes from the position saved in the
		// order.
		assertAt(90000);
	}

	@Test
	public void theBarShowsTheTracksInformationClosesAndTellsOfAMissingFile() throws Exception {
		audioBook("201", 400000);
		playButton("201");
		// While the book plays, item 1 of its row menu is pause.
		assertEquals(main.getString(R.string.basket_pause), host.menu("201")[1]);
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(AudioPlayer.paused());

		main.findViewById(R.id.player_inform).performClick();
		host.pump();
		assertEquals("Title 201", ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog()
				.findViewById(R.id.bookInfoTitle)).getText().toString());
		main.findViewById(R.id.player_close).performClick();
		host.pump();
		// Closing the bar drops the track and hides the bar.
		assertNull(AudioPlayer.instance.getTrack());
		assertEquals(View.GONE, main.findViewById(R.id.playerGroup).getVisibility());

		// With the file gone the play button shows the cant_open_file toast and does not show the
		// bar.
		new File(OrderInfo.get("201").get("FILE_PATH")).delete();
		playButton("201");
		assertTrue(org.robolectric.shadows.ShadowToast.showedToast(main.getString(R.string.cant_open_file)));
		assertEquals(View.GONE, main.findViewById(R.id.playerGroup).getVisibility());
	}

	@Test
	public void nextAndPreviousWalkTheTrackListAndPreviousLaterRestarts() throws Exception {
		audioBook("202", 400000);
		audioBook("203", 400000); // the basket lists 203, then 202
		playButton("202");
		// next goes from 202 to 203, and previous goes back to 202.
		AudioPlayer.playNextTrack();
		assertTrue(AudioPlayer.isPlaying("203"));
		AudioPlayer.playPrevTrack();
		assertTrue(AudioPlayer.isPlaying("202"));
		// After 5 s of play, previous restarts the current track at 0 instead of going back.
		advance(5000);
		AudioPlayer.playPrevTrack();
		assertTrue(AudioPlayer.isPlaying("202"));
		assertAt(0);
	}

	@Test
	public void seekingThreeMinutesStopsAtTheEnds() throws Exception {
		audioBook("201", 400000);
		playButton("201");
		// Seeking back from 0 stays at 0.
		AudioPlayer.seekBackTrack();
		assertAt(0);
		advance(100000);
		// Seeking forward moves 180000 ms: from 100000 to 280000, and back again from there to
		// 100000.
		AudioPlayer.seekForwardTrack();
		assertAt(280000);
		AudioPlayer.seekBackTrack();
		assertAt(100000);
		// The position is now 280000, so another 180000 would pass the 400000 end.
		advance(180000);
		AudioPlayer.seekForwardTrack(); // to the end: the track is over and starts again
		assertTrue(AudioPlayer.isPlaying("201"));
		assertAt(0);
	}

	@Test
	public void theVolumeRampsUpToFull() throws Exception {
		audioBook("201", 400000);
		playButton("201");
		MediaPlayer player = ReflectionHelpers.getField(AudioPlayer.instance, "mediaPlayer");
		// The ramp is over when current_volume reaches 20; the volume is read only after a short
		// real sleep.
		assertTrue(host.waitFor(() -> ReflectionHelpers.<Integer>getField(AudioPlayer.instance, "current_volume") == 20, 4000));
		Thread.sleep(50);
		// Both channels must be exactly 1.
		assertEquals(1f, shadowOf(player).getLeftVolume(), 0);
		assertEquals(1f, shadowOf(player).getRightVolume(), 0);
	}

	@Test
	public void aRestartedPlayerTakesUpTheSavedTrack() throws Exception {
		audioBook("202", 400000);
		audioBook("203", 400000);
		playButton("202");
		advance(20000);
		playButton("202");
		AudioPlayer.actionStop();
		AudioPlayer.actionStart(host.app);
		// the player's thread is alive once the basket has heard that it started; the test's calls
		// below would race that call otherwise
		assertTrue(host.waitFor(() -> AudioPlayer.instance != null
				&& ReflectionHelpers.<Boolean>getField(AudioPlayer.instance, "alive"), 5000));
		// The track list is rebuilt from the orders, then the first track is chosen if none is
		// set, which brings back the saved 202, paused at 20000.
		OrderInfo.updateTracklist();
		AudioPlayer.setNextFirstIfEmpty();
		assertEquals("202", AudioPlayer.instance.getTrack().getUid());
		assertTrue(AudioPlayer.paused());
		assertAt(20000);
	}

	@Test
	public void aTrackAddedAfterAnEntryThatLoadingSkipsLeavesTheSavedOnes() throws Exception {
		assertTrue(host.waitFor(() -> AudioPlayer.instance != null
				&& ReflectionHelpers.<Boolean>getField(AudioPlayer.instance, "alive"), 5000));
		AudioPlayer player = AudioPlayer.instance;
		player.addTrackItem("200", "Author", "Title 200", null, 0); // saved without a path: loading skips it
		player.addTrackItem("202", "Author", "Title 202", "/sdcard/AudioBooks/book202.mp3", 0);
		// Loading on both sides of the second add checks that the skipped entry does not drop or
		// reorder the saved ones: the list must be exactly 202, 203.
		player.loadTrackList();
		player.addTrackItem("203", "Author", "Title 203", "/sdcard/AudioBooks/book203.mp3", 0);
		player.loadTrackList();
		assertEquals(java.util.Arrays.asList("202", "203"), player.getTracklist().stream()
				.map(track -> track.getUid()).collect(java.util.stream.Collectors.toList()));
	}

	@Test
	public void aPlayerTheSystemStopsStopsPlayingAndEndsItsThread() throws Exception {
		audioBook("201", 400000);
		playButton("201");
		MediaPlayer media = ReflectionHelpers.getField(AudioPlayer.instance, "mediaPlayer");
		// onLowMemory leads to the service stopping itself, which pump then destroys.
		AudioPlayer.instance.onLowMemory();
		host.pump(); // the host stops the service, as the system would
		assertNull(AudioPlayer.instance);
		// The media player ends up in END, and the static thread field is cleared within 2 s.
		assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(media).getState());
		assertTrue(host.waitFor(() -> ReflectionHelpers.getStaticField(AudioPlayer.class, "thread") == null, 2000));
	}

	@Test
	public void notificationButtonsDriveThePlayerAndARingingPhonePausesIt() throws Exception {
		audioBook("201", 400000);
		playButton("201");
		// uid 3 toggles pause and play, 4 seeks forward 180000 from about 0, and 5 seeks back to
		// 0.
		notificationButton(3);
		assertTrue(AudioPlayer.paused());
		notificationButton(3);
		assertFalse(AudioPlayer.paused());
		notificationButton(4);
		assertAt(180000);
		notificationButton(5);
		assertAt(0);

		// A ringing call state pauses playback.
		shadowOf(host.app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		host.pump();
		assertTrue(AudioPlayer.paused());

		// uid 6 closes the player as the bar's close button does.
		notificationButton(6);
		assertNull(AudioPlayer.instance.getTrack());
		assertEquals(View.GONE, main.findViewById(R.id.playerGroup).getVisibility());
	}

	@Test
	public void theNotificationOpensTheBasket() throws Exception {
		audioBook("201", 400000);
		playButton("201");
		main.notifySelect(Constants.VIEW_NEWS);
		MainScreen first = main;
		// uid 7 makes the app start a new MainScreen, which pump launches; the basket view is
		// shown in it.
		notificationButton(7);
		assertTrue(host.waitFor(() -> MainScreen.instance != first && MainScreen.instance != null, 5000));
		main = MainScreen.instance;
		assertEquals(View.VISIBLE, host.view(Constants.VIEW_MYBOOKS).getVisibility());
	}

	@Test
	public void theCarScreenShowsTheTrackAndDrivesThePlayer() throws Exception {
		audioBook("201", 400000);
		playButton("201");
		// pump launches AutoScreen on top of main, which is paused and stopped under it.
		main.findViewById(R.id.button_car).performClick();
		host.pump();
		assertTrue(host.latest() instanceof AutoScreen);
		AutoScreen car = (AutoScreen) host.latest();
		assertEquals("Title 201", ((TextView) car.findViewById(R.id.player_title)).getText().toString());
		assertEquals("Author 201", ((TextView) car.findViewById(R.id.player_authors)).getText().toString());
		// The car screen uses its own pause and play icons; its next_scroll button seeks forward
		// 180000.
		assertEquals(R.drawable.auto_pause, icon(car.findViewById(R.id.player_play_track)));
		car.findViewById(R.id.player_play_track).performClick();
		host.pump();
		assertTrue(AudioPlayer.paused());
		assertEquals(R.drawable.auto_play, icon(car.findViewById(R.id.player_play_track)));
		car.findViewById(R.id.player_next_scroll).performClick();
		assertAt(180000);
	}

	@Test
	public void backFromTheCarScreenTheBarFollowsThePlayerAgain() throws Exception {
		audioBook("201", 400000);
		playButton("201");
		main.findViewById(R.id.button_car).performClick();
		host.pump();
		// back finishes AutoScreen, and Host.finish restarts and resumes main before AutoScreen
		// stops.
		host.latest().findViewById(R.id.button_back).performClick();
		host.pump();
		assertSame(main, host.latest());
		notificationButton(3);
		// The bar's icon follows the notification's pause again, and its time text follows
		// playback after the resume.
		assertEquals(R.drawable.b_player_play, icon(main.findViewById(R.id.player_play_track)));
		notificationButton(3);
		advance(60000);
		assertTrue(host.waitFor(() -> ((TextView) main.findViewById(R.id.player_time)).getText().toString()
				.equals("1:00 / 6:40"), 2000));
	}

	@Test
	public void aPreviewPlaysFromBookInfoAndStops() throws Exception {
		host.openBook("Сказки");
		BsTimelineWithPointer preview = main.findViewById(R.id.audio_timeline);
		preview.performClick();
		assertTrue(host.waitFor(() -> BSPlayer.state() == 2, 5000));
		// The preview streams the book's prelisten URL with the same MCC/MNC and package suffixes,
		// so Host gives it 30 s.
		assertEquals("http://books.example/index?type=prelisten&idBook=111" + __.URL_MCC_MNC + __.URL_PACKAGE, BSPlayer.currentUrl());
		assertTrue(host.waitFor(() -> main.getString(R.string.stop_playing)
				.equals(((TextView) preview.findViewById(R.id.play_text)).getText().toString()), 2000));
		assertEquals(R.drawable.stop_icon, icon(preview.findViewById(R.id.play_icon)));
		// A second click stops the preview and turns its label back to play_part; the player's
		// state returns to 0.
		preview.performClick();
		assertTrue(host.waitFor(() -> main.getString(R.string.play_part)
				.equals(((TextView) preview.findViewById(R.id.play_text)).getText().toString()), 2000));
		assertEquals(0, BSPlayer.state());
	}
}
