/*
 * Each test gets a fresh Host. withSim puts the telephony shadow into a ready state with an
 * operator; with it, the app sends the purchase SMS itself. Without it, the app shows payment
 * instructions and leaves the order waiting. The helpers wait for an alert by message prefix,
 * press its buttons and pump, and fetch the last SMS sent. host.smsResult then feeds the sent
 * result to the app under bs.app.SMS_SENT followed by the BID.
 */
package com.belvaren.vendors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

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

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ms.app2.R;

/** Buying a priced book by SMS, with a SIM and without one, from book info and from the basket. */
@RunWith(RobolectricTestRunner.class)
public class BuyTest {
	private Host host;
	private MainScreen main;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	private void withSim() {
		TelephonyManager tm = host.app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSimOperator("25001");
	}

	private BookInfoScreen openBook(String title) throws Exception {
		main = host.main();
		return host.openBook(title);
	}

	/**
	 * Matches on a prefix of the message, so any text after the expected string does not matter.
	 */
	private boolean alert(int message) throws Exception {
		return host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing() && shadowOf(ShadowAlertDialog.getLatestAlertDialog())
						.getMessage().toString().startsWith(main.getString(message)), 5000);
	}

	private void press(int button) throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Pumps so the click's handlers have run before the next check.
		host.pump();
	}

	/**
	 * Waits up to 5 s for a sent SMS and returns its parameters; each call returns the latest one.
	 */
	private ShadowSmsManager.TextSmsParams sms() throws Exception {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		assertTrue(host.waitFor(() -> sms.getLastSentTextMessageParams() != null, 5000));
		return sms.getLastSentTextMessageParams();
	}

	@Test
	public void withASimTheSmsSentBuysTheBookAndItDownloads() throws Exception {
		withSim();
		BookInfoScreen info = openBook("Война и мир");
		info.findViewById(R.id.buttonDownload).performClick();
		assertTrue(alert(R.string.purchaseConfirmation1));
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("4440", sms().getDestinationAddress());
		// The text starts with ODPBOOK, the user id and BID 103.
		assertTrue(sms().getText(), sms().getText().startsWith("ODPBOOK " + __.userID + " 103 "));

		// The catalogue records the payment before the sent result arrives, so any lookup after
		// that result finds the book paid.
		host.catalogue.markPaid(__.userID, "103");
		host.smsResult("bs.app.SMS_SENT103", Activity.RESULT_OK);
		assertTrue(host.waitFor(() -> OrderInfo.get("103") != null, 5000));
		assertEquals(View.VISIBLE, host.view(Constants.VIEW_MYBOOKS).getVisibility());
		// The book info button now reads owned.
		assertEquals(main.getString(R.string.owned), ((TextView) info.findViewById(R.id.buttonDownload)).getText().toString());
		assertTrue(host.waitFor(() -> "6".equals(OrderInfo.get("103").get("STATUS")), 15000));
	}

	@Test
	public void aFailedSmsShowsTheNetworkAlert() throws Exception {
		withSim();
		openBook("Война и мир").findViewById(R.id.buttonDownload).performClick();
		host.pump();
		press(AlertDialog.BUTTON_POSITIVE);
		sms();
		// With a generic failure result instead, the network alert shows and no order is created.
		host.smsResult("bs.app.SMS_SENT103", SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		assertTrue(alert(R.string.netUnavailable));
		assertNull(OrderInfo.get("103"));
	}

	@Test
	public void withoutASimTheInstructionsThenTheOrderWaitsForThePayment() throws Exception {
		openBook("Война и мир").findViewById(R.id.buttonDownload).performClick();
		assertTrue(alert(R.string.purchaseInformation1));
		String instructions = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(instructions.contains("ODPBOOK " + __.userID + " 103"));
		press(AlertDialog.BUTTON_POSITIVE);
		HashMap<String, String> order = OrderInfo.get("103");
		// Without a SIM, the order is kept at STATUS 1 with the shown instructions as ORDER_INFO,
		// and the downloader already holds an item for it.
		assertEquals("1", order.get("STATUS"));
		assertEquals(instructions, order.get("ORDER_INFO"));
		assertNotNull(DownloaderService.instance.findDownloadItem("103"));
		assertEquals(View.VISIBLE, host.view(Constants.VIEW_MYBOOKS).getVisibility());

		// the basket's menu of an order whose SMS is out: its information shows the instructions
		assertEquals(Arrays.asList(main.getString(R.string.information), main.getString(R.string.delete)),
				Arrays.asList(host.menu("103")));
		// Item 0 is information; it opens a dialog whose order_info text is the instructions.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.pump();
		assertEquals(instructions,
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.order_info)).getText().toString());
	}

	@Test
	public void anSmsInfoAnswerWithoutTextSaysTheBookCannotBeBoughtThatWay() throws Exception {
		BookInfoScreen info = openBook("Война и мир");
		// A type-19 answer with code 200 and no text goes straight to the screen's response
		// method, which must raise the wifiPurchaseUnavailable alert.
		DataService.RequestInfo answer = host.data().new RequestInfo();
		answer.type = 19;
		answer.code = 200;
		info.response(answer);
		assertTrue(alert(R.string.wifiPurchaseUnavailable));
	}

	@Test
	public void aPostponedOrderBoughtFromTheBasketEndsWithoutAlert() throws Exception {
		withSim();
		main = host.main();
		assertTrue(host.waitFor(() -> __.userID != null, 5000));
		// Filling __.book_info by hand and calling OrderInfo.addNew makes an unpaid order for 107
		// without the book info screen, so the basket offers purchase first.
		__.book_info.put("ID", "107");
		__.book_info.put("TITLE", "Мёртвые души");
		__.book_info.put("PRICE", "39 руб.");
		__.book_info.put("PHONE", "4440");
		OrderInfo.addNew();
		main.goBasket();
		assertEquals(main.getString(R.string.purchase), host.menu("107")[0]);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(alert(R.string.purchaseConfirmation1));
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(sms().getText().startsWith("ODPBOOK " + __.userID + " 107 "));
		host.smsResult("bs.app.SMS_SENT107", Activity.RESULT_OK);
		// After the sent result, the order moves to STATUS 1.
		assertTrue(host.waitFor(() -> "1".equals(OrderInfo.get("107").get("STATUS")), 5000));
		host.waitFor(() -> false, 1500);
		// alert() itself polls for up to 5 s, so together with the 1.5 s wait, no network alert
		// may appear for 6.5 s.
		assertFalse(alert(R.string.netUnavailable));
	}
}
