/*
 * Tests create one Host, call main() to launch MainScreen, and then poll with waitFor. Every poll
 * runs pump: it idles the main looper, creates DataService once a connection is bound, destroys
 * services that were stopped or stopped themselves, starts the services and activities that were
 * asked for, and finishes finishing activities. Activities are kept as a stack in launch order,
 * together with the set of covered ones, so launch and finish go through pause, stop, restart and
 * resume in the system's order. close tears everything down in a fixed order and resets static
 * fields, so the next test starts from a fresh process's state.
 */
package com.belvaren.vendors;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.belvaren.extended.Constants;
import com.belvaren.extended.__;
import com.belvaren.vendors.audio.BSPlayer;
import com.belvaren.vendors.downloader.DownloaderService;
import com.belvaren.vendors.downloader.MainLoop;
import com.belvaren.vendors.player.AudioPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ms.app2.R;
import standin.Catalogue;

/**
 * The host's part, which Android would do under a real device: it mounts external storage with
 * free space, gives MediaPlayer the media info of what it opens (files are read at 8 kbit/s, one
 * byte a millisecond; a stream plays 30 s), creates the services the app starts and hands
 * DataService's binder to bindService, launches the app's own activities and destroys finished
 * ones. The app's URLs reach the catalogue stand-in through the JVM's proxy setting.
 */
public class Host implements AutoCloseable {
	public final Application app = RuntimeEnvironment.getApplication();
	public final Catalogue catalogue;
	/** Activities of other applications that the app started. */
	public final List<Intent> outside = new ArrayList<>();

	/**
	 * Started services keyed by class name: one controller per class, which later starts reuse.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	/**
	 * The activity stack in launch order; the last entry is the top.
	 */
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	/** Activities stopped under another. */
	private final java.util.Set<ActivityController<? extends Activity>> covered = new java.util.HashSet<>();
	/**
	 * Built up front so that its binder can be registered before the app binds; it is created only
	 * in pump, once a connection exists.
	 */
	private final ServiceController<DataService> data = Robolectric.buildService(DataService.class);
	private boolean data_created;
	/**
	 * Incremented before each startCommand, so start ids begin at 1.
	 */
	private int start_id;

	public Host() throws Exception {
		catalogue = Catalogue.get();
		System.setProperty("http.proxyHost", "127.0.0.1");
		// These properties affect only plain http URLs.
		System.setProperty("http.proxyPort", "" + catalogue.port());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Total, free and available block counts are all 1<<20, so the storage reads as completely
		// free.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// Reads the player's private dataSource. An existing file's length in bytes becomes
			// its duration in ms, so 400000 bytes play 6:40; anything else, such as a URL, lasts
			// 30000 ms.
			File f = new File(ReflectionHelpers.<String>getField(source, "dataSource"));
			return new ShadowMediaPlayer.MediaInfo(f.isFile() ? (int) f.length() : 30000, 0);
		});
		// Binding to DataService hands out this controller's binder without running the service's
		// create.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DataService.class),
				data.get().onBind(null));
		// Android calls onServiceDisconnected only when the service's process dies, not on unbind
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
	}

	/** Starts the activity over the one on top, which pauses first and stops after. */
	public <T extends Activity> T launch(Class<T> type, Intent intent) {
		// No pause when the stack is empty or the top is already finishing, because pump will
		// finish that one.
		ActivityController<? extends Activity> under = activities.isEmpty() || latest().isFinishing() ? null
				: activities.get(activities.size() - 1).pause();
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		// The covered activity stops only after the new one has been set up, as on a device.
		if (under != null) covered.add(under.stop());
		activities.add(c);
		return c.get();
	}

	/** Ends a finished activity; when it was on top, the one under it comes back before it stops. */
	private void finish(ActivityController<? extends Activity> c) {
		// Decided before the removal, while c can still be the last entry.
		boolean top = c == activities.get(activities.size() - 1);
		activities.remove(c);
		// A covered activity is already stopped, so it is only destroyed.
		if (covered.remove(c)) {
			c.destroy();
			return;
		}
		c.pause();
		// The activity below comes back only when the finished one was on top and had covered it.
		if (top && !activities.isEmpty() && covered.remove(activities.get(activities.size() - 1)))
			activities.get(activities.size() - 1).restart().resume();
		c.stop().destroy();
	}

	/** The activity launched last. */
	public Activity latest() {
		return activities.get(activities.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> c = services.get(type.getName());
		return c == null ? null : (T) c.get();
	}

	/** Runs what Android would run now: the main looper, and the starts the app asked for. */
	public void pump() throws Exception {
		// Posted work runs first, so the starts and stops checked below include whatever it asked
		// for.
		shadowOf(Looper.getMainLooper()).idle();
		// DataService is created once, on the first pump that sees a bound connection.
		if (!data_created && !shadowOf(app).getBoundServiceConnections().isEmpty()) {
			data_created = true;
			data.create();
		}
		for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null;)
			destroy(services.remove(i.getComponent().getClassName()));
		// Iterates over a copy because matching entries are removed during the loop.
		for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet()))
			if (shadowOf(e.getValue().get()).isStoppedBySelf()) destroy(services.remove(e.getKey()));
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			String name = i.getComponent().getClassName();
			if (name.equals(DataService.class.getName())) continue; // bound, not started
			ServiceController<? extends Service> c = services.get(name);
			if (c == null) {
				// The first start creates the service with that intent; later starts go to the
				// same instance with the new intent.
				c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create();
				services.put(name, c);
			}
			c.withIntent(i).startCommand(0, ++start_id);
		}
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
			// Explicit intents for the app's own package are launched here; implicit ones and
			// other packages are only recorded in outside.
			if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName()))
				launch(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
			else outside.add(i);
		}
		// A copy again, because finish removes from activities.
		for (ActivityController<? extends Activity> c : new ArrayList<>(activities))
			if (c.get().isFinishing()) finish(c);
		// A second idle runs what the lifecycle calls above posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public boolean waitFor(BooleanSupplier condition, long ms) throws Exception {
		// It pumps before the first check, so the condition sees fresh state. Even with ms 0 it
		// checks once. It returns false only after the deadline has passed.
		long end = System.currentTimeMillis() + ms;
		while (true) {
			pump();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			// A real sleep gives the app's background threads, such as network loads, time to
			// progress.
			Thread.sleep(20);
		}
	}

	/** The app's MainScreen, started and bound, with the basket loaded. */
	public MainScreen main() throws Exception {
		launch(MainScreen.class, new Intent(app, MainScreen.class));
		// Waits for the binder and the loaded basket, but the result of the wait is not checked
		// here.
		waitFor(() -> MainScreen.getBinder() != null && OrderInfo.was_loaded, 5000);
		return MainScreen.instance;
	}

	/** The DataService that the app is bound to. */
	public DataService data() {
		return data.get();
	}

	/** MainScreen's view of that index (Constants VIEW_*). */
	@SuppressWarnings("unchecked")
	public <T extends View> T view(int index) {
		// The index is the child's position in viewsGroup.
		return (T) ((ViewGroup) MainScreen.instance.findViewById(R.id.viewsGroup)).getChildAt(index);
	}

	/** Draws the activity's window once, as the screen would. */
	public Bitmap draw(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// Needs a laid out window, because Bitmap.createBitmap rejects a width or height of 0.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		return screen;
	}

	/** Opens the book of that title from the new books, as the user would, once registered. */
	@SuppressWarnings("unchecked")
	public BookInfoScreen openBook(String title) throws Exception {
		BookListView news = view(Constants.VIEW_NEWS);
		// 12 is the number of new books the catalogue serves; book info needs the user id, hence
		// the second check.
		if (!waitFor(() -> news.list.getAdapter().getCount() == 12 && __.userID != null, 5000))
			throw new AssertionError("no new books");
		int position = 0;
		// An unknown title runs past the end of the adapter.
		while (!title.equals(((Map<String, String>) news.list.getAdapter().getItem(position)).get("TITLE")))
			position++;
		click(news.list, position);
		if (!waitFor(news::isHasChild, 5000)) throw new AssertionError("no book info");
		return (BookInfoScreen) news.getChildAt(news.getChildCount() - 1);
	}

	/** The SMS "sent" result, which only a test delivers: billing is not rebuilt. */
	public void smsResult(String action, int code) throws Exception {
		// Sent as an ordered broadcast whose initial result code is code, so receivers read it
		// through getResultCode.
		app.sendOrderedBroadcast(new Intent(action), null, null, null, code, null, null);
		pump();
	}

	/** The state shown in the order's row of the basket. */
	public String row(String bid) {
		BasketListView basket = view(Constants.VIEW_MYBOOKS);
		// The row's position in list_orders is its adapter position.
		int position = OrderInfo.list_orders.indexOf(OrderInfo.get(bid));
		return ((TextView) basket.list.getAdapter().getView(position, null, basket.list)
				.findViewById(R.id.progressState)).getText().toString();
	}

	/** Taps the order's row of the basket and gives the labels of the menu it opened. */
	public CharSequence[] menu(String bid) throws Exception {
		click(((BasketListView) view(Constants.VIEW_MYBOOKS)).list, OrderInfo.list_orders.indexOf(OrderInfo.get(bid)));
		pump();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
	}

	/** Chooses the item of that label in the menu of the order's row, as the user would. */
	public void choose(String bid, int label) throws Exception {
		int item = Arrays.asList(menu(bid)).indexOf(app.getString(label));
		if (item < 0) throw new AssertionError("no " + app.getString(label) + " in the menu of " + bid);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		pump();
	}

	/** Taps a row of a list as the user would. */
	public void click(AbsListView list, int position) {
		// A fresh row view, made with no convertView, is passed as the clicked view; the position
		// also serves as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private void destroy(ServiceController<? extends Service> c) {
		if (c != null) c.destroy();
	}

	/** Ends what a test started, and clears the app's process-wide state for the next one. */
	@Override
	public void close() throws Exception {
		// the download loop ends first, so that it does not see the screen gone and stop the
		// service of the next test
		MainLoop loop = MainLoop.instance;
		if (loop != null) {
			// Aborts the loop and waits for up to 5 s for it to end.
			loop.abort();
			loop.join(5000);
			// a loop that found the screen gone stops the downloader a second later
			if (ReflectionHelpers.<Boolean>getField(loop, "b_closing")) Thread.sleep(1200);
		}
		for (ActivityController<? extends Activity> c : activities)
			(covered.contains(c) ? c : c.pause().stop()).destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// The players are stopped before their services are destroyed below.
		AudioPlayer.actionStop();
		BSPlayer.actionStop();
		Collection<ServiceController<? extends Service>> all = new ArrayList<>(services.values());
		for (ServiceController<? extends Service> c : all)
			c.destroy();
		// Only a DataService that pump created is destroyed.
		if (data_created) data.destroy();
		shadowOf(Looper.getMainLooper()).idle();

		// Static state survives from test to test in the same JVM, so every field from here on is
		// reset by hand, including private ones through reflection.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		AudioPlayer.setPlayerListener(null);
		AudioPlayer.isRequestGoBasket();
		DownloaderService.isRequestGoBasket();
		DownloaderService.clearListener();
		ReflectionHelpers.<List<?>>getStaticField(DownloaderService.class, "arr_download").clear();
		ReflectionHelpers.<Collection<?>>getStaticField(DataService.class, "queue").clear();
		ReflectionHelpers.<Map<?, ?>>getStaticField(DataService.class, "receivers").clear();
		ReflectionHelpers.setStaticField(DataService.class, "basket", null);
		OrderInfo.clear();
		OrderInfo.setContext(null);
		// -1 in all three type fields means that no view type is recorded.
		MainScreen.parrent_type = MainScreen.child_type = MainScreen.book_parrent_type = -1;
		MainScreen.data_child.clear();
		MainScreen.b_starting_app = false;
		__.net_unavailable_msg_showed = false;
		__.simcard_not_in_service = false;
		__.book_info.clear();
		__.sms_text = null;
		__.userID = null;
		__.was_init = false;
	}
}
