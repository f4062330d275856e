/*
 * Exercises the app's push path end to end under Robolectric. Each test starts the app (main
 * screen, boot broadcast or activation broadcast), waits until the PushServer on
 * ConnectionService.PUSH_PORT counts a client, then sends pushes of the form type|text|params. It
 * finds each push's notification by matching the text field against the ticker text. tap fires
 * that notification's content intent and waits for a new MainScreen.instance, and the test then
 * checks the view, order or download that the push led to.
 */
package com.belvaren.vendors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import com.belvaren.extended.Constants;
import com.belvaren.vendors.connection.ConnectionService;
import com.belvaren.vendors.downloader.DownloaderService;
import com.belvaren.vendors.player.AudioPlayer;
import com.belvaren.vendors.pushreader.PushReaderService;
import com.belvaren.vendors.remoteservice.MessengerService;
import com.belvaren.vendors.remoteservice.RemoteInterchangeInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import ms.app2.R;
import standin.PushServer;

/** Push messages through the push stand-in, their notifications and taps; boot and activation. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private Host host;
	private PushServer push;

	@Before
	public void setUp() throws Exception {
		push = PushServer.get(ConnectionService.PUSH_PORT);
		host = new Host();
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	/** The app's connection, which lives on from test to test, as in one process. */
	private void connected() throws Exception {
		assertTrue(host.waitFor(() -> push.clients() > 0, 10000));
	}

	/** Sends the push and gives the id of the notification it made. */
	private int notification(String message) throws Exception {
		push.push(message);
		// The second bar-separated field is the ticker text, so "1|A new book|103" gives "A new
		// book". Split drops trailing empty fields, yet "5|Back again|" still has index 1.
		String text = message.split("\\|")[1];
		NotificationManager nm = host.app.getSystemService(NotificationManager.class);
		assertTrue(host.waitFor(() -> Arrays.stream(nm.getActiveNotifications())
				.anyMatch(n -> text.equals(n.getNotification().tickerText)), 5000));
		// Matching on ticker text picks this push's notification among others still showing. Two
		// pushes with the same text would both give the first one's id.
		return Arrays.stream(nm.getActiveNotifications()).filter(n -> text.equals(n.getNotification().tickerText))
				.findFirst().map(StatusBarNotification::getId).get();
	}

	/** Taps the notification, as the user would, and gives the MainScreen that it opened. */
	private MainScreen tap(int id) throws Exception {
		// The instance from before the tap is kept, so the wait passes only when the content
		// intent creates a new MainScreen, not on one left from earlier.
		MainScreen before = MainScreen.instance;
		shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(id).contentIntent.send();
		assertTrue(host.waitFor(() -> MainScreen.instance != null && MainScreen.instance != before, 5000));
		return MainScreen.instance;
	}

	@Test
	public void theConnectionRegistersAnswersPingsAndComesBackAfterADrop() throws Exception {
		host.main();
		connected();
		int pongs = push.pongs;
		push.ping();
		assertTrue(host.waitFor(() -> push.pongs > pongs, 5000));

		// The registration count before the drop is the index of the next registration, which the
		// equality check below reads.
		int registrations = push.registrations.size();
		push.drop();
		assertTrue(host.waitFor(() -> push.registrations.size() > registrations && push.clients() > 0, 10000));
		// A registration is the device id and the package name joined by a bar.
		assertEquals(MessengerService.getDeviceId(host.app) + "|ms.app2", push.registrations.get(registrations));
		notification("5|Back again|");
	}

	@Test
	public void bookCategoryAndAuthorPushesEachOpenTheirOwnScreenAndCancelThemselves() throws Exception {
		host.main();
		connected();
		NotificationManager nm = host.app.getSystemService(NotificationManager.class);
		// Type 1 carries a book id, type 2 a category name, and type 3 an author id and then a
		// name. All three notifications show before any is tapped.
		int book_push = notification("1|A new book|103");
		int category_push = notification("2|Satire for you|Сатира");
		int author_push = notification("3|New from Gogol|4|Гоголь Николай");
		MainScreen main = tap(book_push);
		BookListView tags = host.view(Constants.VIEW_TAGS);
		assertTrue(host.waitFor(tags::isHasChild, 5000));
		assertEquals("Война и мир", ((TextView) main.findViewById(R.id.bookInfoTitle)).getText().toString());
		// A tap cancels only its own notification; the other two stay.
		assertNull(shadowOf(nm).getNotification(book_push));
		assertNotNull(shadowOf(nm).getNotification(category_push));

		tap(category_push);
		BookListView category = host.view(Constants.VIEW_TAGS);
		assertTrue(host.waitFor(category::isHasChild, 5000));
		// The screen that a push opens is the tags view's last child. Here it is filtered by
		// tag_string and must list 5 books.
		BookListView books = (BookListView) category.getChildAt(category.getChildCount() - 1);
		assertEquals("Сатира", books.tag_string);
		assertTrue(host.waitFor(() -> books.list.getAdapter().getCount() == 5, 5000));

		tap(author_push);
		BookListView author = host.view(Constants.VIEW_TAGS);
		assertTrue(host.waitFor(author::isHasChild, 5000));
		BookListView authors_books = (BookListView) author.getChildAt(author.getChildCount() - 1);
		assertEquals(4, authors_books.tag_author);
		assertTrue(host.waitFor(() -> authors_books.list.getAdapter().getCount() == 4, 5000));
	}

	@Test
	public void urlAndRunPushesOpenTheUrlAndTheApp() throws Exception {
		host.main();
		connected();
		// The intent is sent directly, not through tap, whose wait requires a new MainScreen. The
		// url push is checked through host.outside instead, where an ACTION_VIEW for the url must
		// arrive.
		shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(
				notification("4|News|http://books.example/news")).contentIntent.send();
		assertTrue(host.waitFor(() -> !host.outside.isEmpty(), 5000));
		assertEquals(Intent.ACTION_VIEW, host.outside.get(0).getAction());
		assertEquals("http://books.example/news", host.outside.get(0).getDataString());

		// A type 5 push with no parameter only opens the app, which comes up on the news view.
		tap(notification("5|Come and listen|"));
		assertEquals(android.view.View.VISIBLE, host.view(Constants.VIEW_NEWS).getVisibility());
	}

	@Test
	public void anAddToBasketPushAddsTheOrderItDownloadsAndItsTapOpensTheBasket() throws Exception {
		host.main();
		connected();
		// A type 6 push carries book id, authors, title, annotation and book type. The checks
		// below read order 105 with no wait, so it must be stored by the time its notification
		// shows.
		int id = notification("6|A gift|105|Чехов Антон|Палата номер 6|Повесть.|3");
		assertEquals("Палата номер 6", OrderInfo.get("105").get("NAME"));
		assertEquals("Чехов Антон", OrderInfo.get("105").get("AUTHORS"));
		assertEquals("Повесть.", OrderInfo.get("105").get("ORDER_ANOTATION"));
		assertEquals("3", OrderInfo.get("105").get("BOOK_TYPE"));
		assertTrue(host.waitFor(() -> "6".equals(OrderInfo.get("105").get("STATUS")), 15000));
		tap(id);
		assertEquals(android.view.View.VISIBLE, host.view(Constants.VIEW_MYBOOKS).getVisibility());
	}

	@Test
	public void afterBootAGiftDownloadsWithTheStoredUserAndShowsOnceLoadedWhenTheAppOpens() throws Exception {
		// The user id is stored before the boot broadcast; the purchase URL checked below must
		// carry it as idUser=77.
		host.app.getSharedPreferences("bs_storage", 0).edit().putString("UserID2", "77").commit();
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(host.waitFor(() -> host.service(DownloaderService.class) != null
				&& host.service(PushReaderService.class) != null, 5000));
		connected();
		notification("6|A gift|111|Пушкин Александр|Сказки|В стихах.|3");
		// No MainScreen exists here, so the services alone store the order and download it.
		assertNull(MainScreen.instance);
		assertEquals("Сказки", OrderInfo.loadOrder(OrderInfo.get("111").get("ID"), host.app).get("NAME"));
		assertTrue(host.waitFor(() -> DownloaderService.instance != null && DownloaderService.instance.findDownloadItem("111") != null
				&& DownloaderService.instance.findDownloadItem("111").getStatus() == 5, 15000));
		assertEquals("http://shop.example/index?type=purchase&idUser=77&idBook=111&mcc=250&mnc=01&aid=ms.app2",
				DownloaderService.instance.findDownloadItem("111").getUrl());
		// The catalogue records ownership when it serves a purchase, so this shows that the
		// request for 111 was accepted.
		assertTrue(host.catalogue.owned("77").contains("111"));

		MainScreen main = host.main();
		main.goBasket();
		host.pump();
		assertEquals(1, OrderInfo.list_orders.stream().filter(o -> "111".equals(o.get("BID"))).count());
		assertEquals(main.getString(R.string.loaded), host.row("111"));
		// the player's thread builds its track list from the basket, then it is alive; a user's tap
		// comes after that
		assertTrue(host.waitFor(() -> AudioPlayer.instance != null
				&& ReflectionHelpers.<Boolean>getField(AudioPlayer.instance, "alive"), 5000));
		host.choose("111", R.string.launchReader);
		assertTrue(AudioPlayer.isPlaying("111"));
	}

	@Test
	public void activationStartsThePushReader() throws Exception {
		host.app.sendBroadcast(new Intent(RemoteInterchangeInterface.ACTION_CONNECT_TO_PUSH_SERVER));
		assertTrue(host.waitFor(() -> host.service(PushReaderService.class) != null, 5000));
		connected();
	}

	@Test
	public void aPushOfNoKnownTypeGivesNoNotification() throws Exception {
		host.main();
		connected();
		push.push("9|Nine|1");
		push.push("x|Bad|1");
		// The known push goes last. Waiting for its notification relies on pushes being handled in
		// the order sent, so the two before it are done by then, and a count of one shows they
		// made none.
		notification("5|Known|");
		NotificationManager nm = host.app.getSystemService(NotificationManager.class);
		assertEquals(1, nm.getActiveNotifications().length);
	}
}
