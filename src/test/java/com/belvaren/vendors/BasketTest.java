/*
 * Each test builds a fresh Host and drives MainScreen and the basket through their real views,
 * menus and dialogs. It then polls OrderInfo's STATUS strings, the downloader's items,
 * notifications and files under external storage. The STATUS values used here are 2 for a
 * downloadable order, 3 while it downloads, 4 paused, 6 loaded and 8 broken. The host's catalogue
 * records requests and byte ranges, and it can be slowed or told to ignore ranges. tearDown resets
 * both settings before closing the host.
 */
package com.belvaren.vendors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.belvaren.extended.Constants;
import com.belvaren.extended.__;
import com.belvaren.vendors.downloader.DownloaderService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ms.app2.R;

/** Getting and buying books, the basket's menus, downloads, reading and restore. */
@RunWith(RobolectricTestRunner.class)
public class BasketTest {
	private Host host;
	private MainScreen main;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	@After
	public void tearDown() throws Exception {
		host.catalogue.pause_ms = 0;
		host.catalogue.ranges_ignored = false;
		host.close();
	}

	private BasketListView basket() {
		return host.view(Constants.VIEW_MYBOOKS);
	}

	/**
	 * Polls until an order with this BID exists and its STATUS equals the given string. It returns
	 * false once ms runs out, which is why callers wrap it in assertTrue.
	 */
	private boolean status(String bid, String status, long ms) throws Exception {
		return host.waitFor(() -> OrderInfo.get(bid) != null && status.equals(OrderInfo.get(bid).get("STATUS")), ms);
	}

	/**
	 * Resolves a path under the emulated external storage, where downloads land, e.g.
	 * eBooks/import/book102.epub.
	 */
	private File file(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	@Test
	public void aFreeBookGoesToTheBasketAndDownloads() throws Exception {
		main = host.main();
		BookInfoScreen info = host.openBook("Евгений Онегин");
		// A free book skips any purchase dialog: one click puts it in the basket and hands it to
		// the downloader.
		info.findViewById(R.id.buttonDownload).performClick();
		host.pump();
		assertEquals(android.view.View.VISIBLE, basket().getVisibility());
		assertNotNull(DownloaderService.instance.findDownloadItem("102"));
		assertTrue(status("102", "6", 15000));
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// the download thread cancels the progress notification once it has reported the order
		assertTrue(host.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1, 5000));
		// Notification 544 is the progress notification, so the single notification left is a
		// different one.
		assertNull(shadowOf(nm).getNotification(544));
		assertEquals(main.getString(R.string.loaded), host.row("102"));
		File book = file("eBooks/import/book102.epub");
		// The file must match the catalogue's bytes for 102 exactly, and the order must record
		// where it was written.
		assertArrayEquals(host.catalogue.file("102"), Files.readAllBytes(book.toPath()));
		assertEquals(book.getPath(), OrderInfo.get("102").get("FILE_PATH"));
	}

	/** Takes an audio book that the shop sends slowly, and waits until part of it has come. */
	private void downloadSlowly() throws Exception {
		// Slowing the catalogue's replies by 150 ms keeps the download running long enough to be
		// caught midway.
		host.catalogue.pause_ms = 150;
		main = host.main();
		host.openBook("Капитанская дочка").findViewById(R.id.buttonDownload).performClick();
		// The pattern accepts 1 to 99 percent: "Downloading 37% " matches, while "Downloading 0% "
		// and "Downloading 100% " do not. So some bytes have arrived, but not all.
		assertTrue(host.waitFor(() -> host.row("101").matches("Downloading [1-9][0-9]?% "), 15000));
	}

	@Test
	public void aDownloadShowsItsProgressPausesAndResumesWithRange() throws Exception {
		downloadSlowly();
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(host.waitFor(() -> shadowOf(nm).getNotification(544) != null, 5000));

		host.choose("101", R.string.pause);
		assertTrue(status("101", "4", 5000));
		assertEquals(main.getString(R.string.orderPaused), host.row("101"));
		long progress = DownloaderService.instance.findDownloadItem("101").getProgress();
		File book = file("AudioBooks/book101.mp3");
		// On pause, the file holds exactly the bytes counted as progress, and that count is
		// strictly between zero and the full size. This gives the resume a real offset to start
		// from.
		assertEquals(progress, book.length());
		assertTrue(progress > 0 && progress < host.catalogue.file("101").length);

		host.catalogue.pause_ms = 0;
		host.choose("101", R.string.resume);
		assertTrue(status("101", "6", 15000));
		// The last request asks for progress up to the last byte, and the range end is inclusive,
		// hence length - 1. With 1000 bytes and progress 400, it reads bytes=400-999.
		assertEquals("bytes=" + progress + "-" + (host.catalogue.file("101").length - 1),
				host.catalogue.ranges.get(host.catalogue.ranges.size() - 1));
		assertArrayEquals(host.catalogue.file("101"), Files.readAllBytes(book.toPath()));
		assertTrue(host.waitFor(() -> shadowOf(nm).getNotification(544) == null, 5000));
	}

	@Test
	public void aResumeThatTheShopAnswersWithTheWholeFileWritesTheFileAfresh() throws Exception {
		downloadSlowly();
		host.choose("101", R.string.pause);
		assertTrue(status("101", "4", 5000));
		host.catalogue.pause_ms = 0;
		// With ranges ignored, the shop answers the resume with the whole file from byte 0.
		// Appending that to the paused part would make the file longer than the catalogue's copy
		// and fail the comparison below.
		host.catalogue.ranges_ignored = true;
		host.choose("101", R.string.resume);
		assertTrue(status("101", "6", 15000));
		assertArrayEquals(host.catalogue.file("101"), Files.readAllBytes(file("AudioBooks/book101.mp3").toPath()));
	}

	@Test
	public void cancelDropsTheDownloadAndMakesTheOrderReadyAgain() throws Exception {
		host.catalogue.pause_ms = 150;
		main = host.main();
		host.openBook("Капитанская дочка").findViewById(R.id.buttonDownload).performClick();
		// Cancel is offered while the order is at STATUS 3, so the test waits for the download to
		// start first.
		assertTrue(status("101", "3", 15000));
		host.choose("101", R.string.cancelDownload);
		// the cancel's thread sets the state, then the progress
		assertTrue(host.waitFor(() -> "2".equals(OrderInfo.get("101").get("STATUS"))
				&& "0".equals(OrderInfo.get("101").get("PROGRESS")), 5000));
		// After the cancel, the downloader no longer holds an item for the order, and the row
		// reads available again.
		assertNull(DownloaderService.instance.findDownloadItem("101"));
		assertEquals(main.getString(R.string.orderAvailable), host.row("101"));
	}

	@Test
	public void aBookTheShopDoesNotHaveBreaksItsDownload() throws Exception {
		main = host.main();
		// An order added by hand with a BID the catalogue does not serve; STATUS 2 gives it the
		// download menu.
		HashMap<String, String> order = new HashMap<>();
		order.put("NAME", "Lost");
		order.put("AUTHORS", "Nobody");
		order.put("UID", __.userID);
		order.put("BID", "999");
		order.put("STATUS", "2");
		order.put("BOOK_TYPE", "0");
		OrderInfo.add(order);
		main.goBasket();
		host.choose("999", R.string.download);
		// Its download ends at STATUS 8, and the row shows the interrupt text.
		assertTrue(status("999", "8", 10000));
		assertEquals(main.getString(R.string.orderInterrupt), host.row("999"));
	}

	@Test
	public void aDownloadNotificationTapOpensTheBasket() throws Exception {
		MainScreen first = host.main();
		// Starting DownloaderService with NOTIFICATION_UID must replace the current MainScreen: a
		// new instance appears, the old one is destroyed, and the basket shows.
		host.app.startService(new Intent(host.app, DownloaderService.class).putExtra("NOTIFICATION_UID", 11));
		assertTrue(host.waitFor(() -> MainScreen.instance != null && MainScreen.instance != first, 5000));
		assertTrue(first.isDestroyed());
		main = MainScreen.instance;
		assertEquals(android.view.View.VISIBLE, basket().getVisibility());
	}

	/**
	 * Adds an order for the current user. A .mp3 file makes BOOK_TYPE 3, and anything else makes
	 * it 0. FILE_PATH is set and saveOrder called only when a file is given, and only after
	 * OrderInfo.add. The same map is returned, so callers can change it further.
	 */
	private HashMap<String, String> addOrder(String bid, String status, String price, String file) {
		HashMap<String, String> order = new HashMap<>();
		order.put("NAME", "Book " + bid);
		order.put("AUTHORS", "Author");
		order.put("UID", __.userID);
		order.put("BID", bid);
		order.put("STATUS", status);
		order.put("PRICE", price);
		order.put("BOOK_TYPE", file != null && file.endsWith(".mp3") ? "3" : "0");
		OrderInfo.add(order);
		if (file != null) {
			order.put("FILE_PATH", file);
			OrderInfo.saveOrder(order, host.app);
		}
		return order;
	}

	@Test
	public void eachStatusHasItsMenu() throws Exception {
		main = host.main();
		String[] statuses = { "0", "1", "2", "3", "4", "5", "6", "8", "9" };
		for (String status : statuses)
			addOrder("s" + status, status, "", "/sdcard/b.epub");
		main.goBasket();
		host.pump();
		// labels[i] is the expected menu, in order, for statuses[i]. For example, "3" gives pause,
		// cancelDownload and delete, and "6" adds information and downloadAgain around
		// launchReader.
		int[][] labels = { { R.string.purchase, R.string.delete }, { R.string.delete },
				{ R.string.download, R.string.delete }, { R.string.pause, R.string.cancelDownload, R.string.delete },
				{ R.string.resume, R.string.cancelDownload, R.string.delete }, { R.string.cancelDownload, R.string.delete },
				{ R.string.information, R.string.launchReader, R.string.downloadAgain, R.string.delete },
				{ R.string.download, R.string.delete }, { R.string.launchReader, R.string.delete } };
		for (int i = 0; i < statuses.length; i++) {
			CharSequence[] items = host.menu("s" + statuses[i]);
			// The status string is the assertion message, so a failure names the row it came from.
			assertEquals(statuses[i], labels[i].length, items.length);
			for (int j = 0; j < items.length; j++)
				assertEquals(main.getString(labels[i][j]), items[j]);
		}

		// With storage unmounted, choosing download only raises the SD-card alert and leaves s2 at
		// STATUS 2.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		host.choose("s2", R.string.download);
		assertEquals(main.getString(R.string.sd_card_unavailable),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("2", OrderInfo.get("s2").get("STATUS"));
	}

	@Test
	public void deletingKeepsAPaidOrderUntilTheShopHearsOfIt() throws Exception {
		main = host.main();
		// The orders and the catalogue's owned set are keyed by __.userID, which is only filled
		// some time after main() returns.
		assertTrue(host.waitFor(() -> __.userID != null, 5000));
		File paid_file = file("eBooks/import/book104.epub");
		paid_file.getParentFile().mkdirs();
		// A ten-byte file at the book's path lets the test see whether the delete removes it.
		Files.write(paid_file.toPath(), new byte[10]);
		HashMap<String, String> paid = addOrder("104", "6", "29 руб.", paid_file.getPath());
		HashMap<String, String> free = addOrder("106", "2", "", null);
		// Marking 104 as owned gives the shop's remove request a book to take away.
		host.catalogue.owned(__.userID).add("104");
		main.goBasket();

		host.choose("104", R.string.delete);
		Dialog remove = ShadowDialog.getLatestDialog();
		assertTrue(remove instanceof RemoveDialogue);
		((android.widget.CheckBox) remove.findViewById(R.id.checkBox1)).setChecked(true);
		remove.findViewById(R.id.yes).performClick();
		assertNull(OrderInfo.get("104"));
		assertFalse(paid_file.exists());
		// A paid order leaves the list at once but waits in getRemoved() until the shop has taken
		// the remove request. The wait ends when that map is empty.
		assertTrue(host.waitFor(() -> OrderInfo.getRemoved().isEmpty(), 5000));
		assertFalse(host.catalogue.owned(__.userID).contains("104"));
		assertTrue(host.catalogue.requests.stream().anyMatch(r -> r.contains("type=remove&idUser=" + __.userID + "&idBook=104")));
		// The order's preferences slot, bs_storage followed by its ID, no longer holds a BID.
		assertNull(host.app.getSharedPreferences("bs_storage" + paid.get("ID"), 0).getString("BID", null));

		// an order nobody paid for goes at once, and its slot with it
		OrderInfo.getRemoved().clear();
		host.choose("106", R.string.delete);
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		assertNull(OrderInfo.get("106"));
		// The map was cleared just before, so this shows the free order never waited for the shop.
		assertTrue(OrderInfo.getRemoved().isEmpty());
		assertNull(host.app.getSharedPreferences("bs_storage" + free.get("ID"), 0).getString("BID", null));
	}

	@Test
	public void aDownloadedBookDownloadsAgain() throws Exception {
		main = host.main();
		host.openBook("Дама с собачкой").findViewById(R.id.buttonDownload).performClick();
		assertTrue(status("106", "6", 15000));
		// The number of range requests so far; exactly one more proves that a second download
		// happened.
		int requests = host.catalogue.ranges.size();
		host.choose("106", R.string.downloadAgain);
		assertEquals(main.getString(R.string.download_again_ask),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Download again asks for confirmation first, and only the positive button goes on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(status("106", "6", 15000));
		assertEquals(requests + 1, host.catalogue.ranges.size());
	}

	/**
	 * Makes the shadow package manager report BOOK_READER_PACKAGE as installed. Without this call,
	 * launchReader starts the reader's installer instead.
	 */
	private void installReader() {
		android.content.pm.PackageInfo reader = new android.content.pm.PackageInfo();
		reader.packageName = Constants.BOOK_READER_PACKAGE;
		reader.applicationInfo = new android.content.pm.ApplicationInfo();
		reader.applicationInfo.packageName = Constants.BOOK_READER_PACKAGE;
		shadowOf(host.app.getPackageManager()).installPackage(reader);
	}

	@Test
	public void anEbookOpensInTheReader() throws Exception {
		main = host.main();
		installReader();
		addOrder("102", "6", "", "/sdcard/eBooks/import/book102.epub");
		main.goBasket();
		host.choose("102", R.string.launchReader);
		// Opening the reader finishes MainScreen. The outgoing intent is caught in host.outside,
		// and the last entry is the reader's.
		assertTrue(main.isFinishing());
		Intent read = host.outside.get(host.outside.size() - 1);
		assertEquals(Constants.BOOK_READER_CLASS_NAME, read.getComponent().getClassName());
		assertEquals("/sdcard/eBooks/import/book102.epub", read.getStringExtra("BookPath"));
	}

	@Test
	public void withoutTheReaderItsInstallerRunsThenTheBookOpensAndTheCopyGoes() throws Exception {
		main = host.main();
		addOrder("102", "6", "", "/sdcard/eBooks/import/book102.epub");
		main.goBasket();
		host.choose("102", R.string.launchReader);
		// Without the reader, the app starts the package installer for a result, pointed at a copy
		// of the raw fbr resource.
		Intent install = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("application/vnd.android.package-archive", install.getType());
		File copy = new File(install.getData().getPath());
		assertArrayEquals(Files.readAllBytes(copy.toPath()),
				main.getResources().openRawResource(R.raw.fbr).readAllBytes());

		installReader();
		// The reader is installed before the result arrives. On RESULT_OK the copy is deleted and
		// the book opens in the reader.
		shadowOf(main).receiveResult(new Intent(install), Activity.RESULT_OK, null);
		host.pump();
		assertFalse(copy.exists());
		assertEquals(Constants.BOOK_READER_CLASS_NAME, host.outside.get(host.outside.size() - 1).getComponent().getClassName());
	}

	@Test
	public void aPdfWithoutAViewerGivesTheAlert() throws Exception {
		main = host.main();
		installReader();
		addOrder("110", "6", "", "/sdcard/Journals/book110.pdf");
		main.goBasket();
		// The reader is installed, but a .pdf needs another viewer; none is registered, so the
		// alert shows and MainScreen stays open.
		host.choose("110", R.string.launchReader);
		host.pump();
		assertEquals(main.getString(R.string.cant_open_file),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(main.isFinishing());
	}

	@Test
	public void restoreBringsTheUsersBooksBack() throws Exception {
		main = host.main();
		assertTrue(host.waitFor(() -> __.userID != null, 5000));
		host.catalogue.owned(__.userID).add("104");
		host.catalogue.owned(__.userID).add("110");
		host.catalogue.owned(__.userID).add("109");
		shadowOf(main).clickMenuItem(R.string.restoreBasket);
		host.pump();
		// The confirmation names RESTORE_PHONE, the number the restore SMS is sent to.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(__.RESTORE_PHONE));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowSmsManager sms = shadowOf(android.telephony.SmsManager.getDefault());
		assertTrue(host.waitFor(() -> sms.getLastSentTextMessageParams() != null, 5000));
		assertEquals(__.RESTORE_PHONE, sms.getLastSentTextMessageParams().getDestinationAddress());
		// Only the start is checked: ODPBOOK RES, the user id and a space. Whatever follows is not
		// compared.
		assertTrue(sms.getLastSentTextMessageParams().getText().startsWith("ODPBOOK RES " + __.userID + " "));
		// Delivers RESULT_OK for the SMS's sent action, and the restored orders are awaited only
		// after that.
		host.smsResult("bs.app.SMS_SENT_R", Activity.RESULT_OK);
		assertTrue(host.waitFor(() -> OrderInfo.get("104") != null && OrderInfo.get("110") != null, 15000));
		// Restored orders come back at STATUS 2, ready to download.
		assertEquals("2", OrderInfo.get("110").get("STATUS"));
		assertEquals(main.getString(R.string.orderAvailable), host.row("110"));
		assertTrue(host.waitFor(() -> main.getString(R.string.basketWasRestored)
				.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 2000));

		host.choose("109", R.string.download); // an audio book: it downloads and plays
		assertTrue(status("109", "6", 15000));
		int position = OrderInfo.list_orders.indexOf(OrderInfo.get("109"));
		// The adapter's row for 109 shows the audio button once the book is loaded.
		assertEquals(android.view.View.VISIBLE, basket().list.getAdapter().getView(position, null, basket().list)
				.findViewById(R.id.book_audio).getVisibility());
		host.choose("109", R.string.launchReader);
		// For a loaded audio book, launchReader starts the player instead of an outside reader.
		assertTrue(com.belvaren.vendors.player.AudioPlayer.isPlaying("109"));
	}

	@Test
	public void aFinishedDownloadsTapOpensTheBasketAndCancelsItsOwnNotification() throws Exception {
		main = host.main();
		assertTrue(host.waitFor(() -> __.userID != null, 5000));
		addOrder("102", "2", "", null);
		addOrder("106", "2", "", null);
		main.goBasket();
		host.choose("102", R.string.download);
		host.choose("106", R.string.download);
		assertTrue(status("102", "6", 15000) && status("106", "6", 15000));
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each finished download leaves one notification, so there are two in all.
		assertTrue(host.waitFor(() -> nm.getActiveNotifications().length == 2, 5000));
		// Moving to the news view first makes the tap's switch to the basket observable.
		main.notifySelect(Constants.VIEW_NEWS);
		android.service.notification.StatusBarNotification[] shown = nm.getActiveNotifications();
		Arrays.sort(shown, (a, b) -> a.getId() - b.getId()); // the first posted first
		// Sending the content intent of the first notification does what a tap on it would.
		shown[0].getNotification().contentIntent.send();
		assertTrue(host.waitFor(() -> MainScreen.instance != main && MainScreen.instance != null, 5000));
		assertEquals(android.view.View.VISIBLE, basket().getVisibility());
		assertEquals(1, nm.getActiveNotifications().length);
		// Only the tapped notification is cancelled; the other one stays, identified by its id.
		assertEquals(shown[1].getId(), nm.getActiveNotifications()[0].getId());
	}

	@Test
	public void afterTwoDownloadedBooksAreDeletedTheNextOneDownloads() throws Exception {
		main = host.main();
		assertTrue(host.waitFor(() -> __.userID != null, 5000));
		addOrder("102", "2", "", null);
		addOrder("106", "2", "", null);
		main.goBasket();
		for (String bid : new String[] { "102", "106" }) { // one after the other, as the loop walks on
			host.choose(bid, R.string.download);
			assertTrue(status(bid, "6", 15000));
		}
		// Deletes both loaded orders, confirming each with yes.
		for (String bid : new String[] { "102", "106" }) {
			host.choose(bid, R.string.delete);
			ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		}
		// this one is checked first, which the loop does once in 20 s, so no item is ready meanwhile
		host.openBook("Собачье сердце").findViewById(R.id.buttonDownload).performClick();
		// 40 s covers two of the loop's 20 s check rounds.
		assertTrue(status("109", "6", 40000));
		assertArrayEquals(host.catalogue.file("109"), Files.readAllBytes(file("AudioBooks/book109.mp3").toPath()));
	}

	@Test
	public void aRowDraggedDownMovesThereAndTheOrderIsSaved() throws Exception {
		main = host.main();
		addOrder("a", "2", "", null);
		addOrder("b", "2", "", null);
		addOrder("c", "2", "", null); // the list shows c, b, a
		main.goBasket();
		host.pump();
		ExtendedListView list = (ExtendedListView) basket().list;
		// Drags the top row, c, onto the third row; before the lift, that row shows its lower
		// insert divider.
		android.view.MotionEvent lift = drag(list, 0, 2);
		assertEquals(android.view.View.VISIBLE, list.getChildAt(2).findViewById(R.id.insert_divider_down).getVisibility());
		// The lift drops c below a, so c, b, a becomes b, a, c.
		list.dispatchTouchEvent(lift);
		assertEquals(Arrays.asList("b", "a", "c"), bids());
		// Slots run opposite to display order: with three rows, slot i holds list position 2 - i.
		// Slot 0 is therefore c, now last, and slot 2 is b, now first.
		assertEquals("c", host.app.getSharedPreferences("bs_storage0", 0).getString("BID", null));
		assertEquals("b", host.app.getSharedPreferences("bs_storage2", 0).getString("BID", null));
	}

	/** Picks up the row at from with a long press and moves it over the row at to; gives the lift. */
	private android.view.MotionEvent drag(ExtendedListView list, int from, int to) {
		host.draw(main);
		int x = list.getWidth() / 2;
		// Aiming 5 px below each row's top lands inside that row.
		int y0 = list.getChildAt(from).getTop() + 5, y2 = list.getChildAt(to).getTop() + 5;
		long down = android.os.SystemClock.uptimeMillis();
		// The move is stamped 10 ms past the long-press timeout, so the press counts as long
		// without any real waiting.
		long later = down + android.view.ViewConfiguration.getLongPressTimeout() + 10;
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y0, 0));
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, later, android.view.MotionEvent.ACTION_MOVE, x, y2, 0));
		// The up event is returned rather than dispatched, so the caller can check the view
		// mid-drag before dropping.
		return android.view.MotionEvent.obtain(down, later, android.view.MotionEvent.ACTION_UP, x, y2, 0);
	}

	/**
	 * The BIDs in the list's display order.
	 */
	private java.util.List<String> bids() {
		return OrderInfo.list_orders.stream().map(o -> o.get("BID")).collect(java.util.stream.Collectors.toList());
	}

	@Test
	public void aPaidOrderAwaitingItsRemovalKeepsItsSlotWhenTheRowsAreReorderedAndIsAskedForAfterAPause() throws Exception {
		main = host.main();
		assertTrue(host.waitFor(() -> __.userID != null, 5000));
		addOrder("a", "2", "", null);
		addOrder("p", "6", "29 руб.", null); // paid, and unknown to the shop: its removal is refused
		addOrder("b", "2", "", null);
		addOrder("c", "2", "", null);
		main.goBasket();
		host.choose("p", R.string.delete);
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		host.pump();
		ExtendedListView list = (ExtendedListView) basket().list;
		list.dispatchTouchEvent(drag(list, 0, 2)); // c, b, a becomes b, a, c
		addOrder("d", "2", "", null);
		OrderInfo.clear(); // a new start reads the slots again
		OrderInfo.loadOrders();
		// d, added last, comes first, and the dragged rows keep their places. p is not listed but
		// is back in getRemoved() after the reload.
		assertEquals(Arrays.asList("d", "b", "a", "c"), bids());
		assertEquals("p", OrderInfo.getRemoved().values().iterator().next().get("BID"));

		// Waits a full second on a condition that is never true, giving the removal retries time
		// to run.
		host.waitFor(() -> false, 1000);
		// At most two refused remove requests for p in that second, so retries are spaced out. The
		// trailing & keeps longer ids that begin with p from matching.
		assertTrue(host.catalogue.requests.stream().filter(r -> r.contains("type=remove&") && r.contains("idBook=p&")).count() <= 2);
	}

	@Test
	public void aRecycledRowShowsOnlyItsOwnOrder() throws Exception {
		main = host.main();
		// With AUTHORS empty, n could leave the authors field hidden in a reused row.
		addOrder("n", "2", "", null).put("AUTHORS", "");
		HashMap<String, String> loading = addOrder("d", "3", "", null);
		// d is mid-download, at 100 of 1000.
		loading.put("SIZE", "1000");
		loading.put("PROGRESS", "100");
		addOrder("p", "6", "", "/sdcard/AudioBooks/p.mp3"); // a loaded audio book, with its play button
		main.goBasket();
		host.pump();
		android.widget.AbsListView list = basket().list;
		java.util.function.ToIntFunction<String> at = bid -> OrderInfo.list_orders.indexOf(OrderInfo.get(bid));
		// One row view is passed back into getView for each order in turn. Each check then shows
		// that nothing from the previous order remains: p's authors show after n, and d's cover
		// has no click listener after p's.
		android.view.View row = list.getAdapter().getView(at.applyAsInt("n"), null, list);
		row = list.getAdapter().getView(at.applyAsInt("p"), row, list);
		assertEquals(android.view.View.VISIBLE, row.findViewById(R.id.book_authors).getVisibility());
		row = list.getAdapter().getView(at.applyAsInt("d"), row, list);
		assertFalse(row.findViewById(R.id.book_cover).hasOnClickListeners());
		row = list.getAdapter().getView(at.applyAsInt("n"), row, list);
		// A progress report while the row shows n must not be written into it, so n's state text
		// stays the available text.
		basket().updateProgress(500, 1000);
		host.pump();
		assertEquals(main.getString(R.string.orderAvailable),
				((android.widget.TextView) row.findViewById(R.id.progressState)).getText().toString());
	}

	@Test
	public void theInstallerServiceInstallsAFinishedDownloadAndForgetsAFailedOne() throws Exception {
		android.app.DownloadManager dm = host.app.getSystemService(android.app.DownloadManager.class);
		android.content.SharedPreferences storage = host.app.getSharedPreferences("storage", 0);
		long[] ids = new long[2];
		int[] states = { android.app.DownloadManager.STATUS_SUCCESSFUL, android.app.DownloadManager.STATUS_FAILED };
		// Two runs, the first marked successful and the second failed. Each stores its id under
		// "download id" and starts SmartInstallerService, and each waits until the id reads -1.
		for (int i = 0; i < 2; i++) {
			ids[i] = dm.enqueue(new android.app.DownloadManager.Request(android.net.Uri.parse("http://books.example/app.apk"))
					.setDestinationUri(android.net.Uri.fromFile(file("app" + i + ".apk"))));
			shadowOf(shadowOf(dm).getRequest(ids[i])).setStatus(states[i]);
			storage.edit().putLong("download id", ids[i]).commit();
			host.app.startService(new Intent(host.app, com.belvaren.vendors.installer.SmartInstallerService.class));
			assertTrue(host.waitFor(() -> storage.getLong("download id", 0) == -1, 5000));
		}
		// Only the successful APK leads to an installer intent; the failed one produces no outside
		// intent.
		assertEquals(1, host.outside.size());
		assertEquals("application/vnd.android.package-archive", host.outside.get(0).getType());
		assertEquals(file("app0.apk").getPath(), host.outside.get(0).getData().getPath());
	}
}
