/*
 * Checks the app's start and main screen under Robolectric, each test on a fresh Host that is
 * closed afterwards. The SplashScreen, launched as the launcher would, opens MainScreen after a
 * delay unless it is finished first. The tab strip switches views and asks the catalogue for their
 * books. Back closes an open child, then warns, then leaves, and MessagesInfo opens with an empty
 * list.
 */
package com.belvaren.vendors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.belvaren.extended.Constants;
import com.belvaren.vendors.log.MessagesInfo;
import com.beldevel.MadTabsView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ms.app2.R;

/** The start, the main screen's tabs and back, and MessagesInfo. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	private SplashScreen splash() {
		return host.launch(SplashScreen.class, host.app.getPackageManager().getLaunchIntentForPackage("ms.app2"));
	}

	@Test
	public void splashOpensMainScreenAfterThreeSecondsWithTheNewBooks() throws Exception {
		SplashScreen splash = splash();
		int image = shadowOf(((ImageView) splash.findViewById(R.id.image)).getDrawable()).getCreatedFromResId();
		assertEquals(R.drawable.splash, image);
		// At 1.5 s no MainScreen may exist yet; the wait of up to 3 s more then brackets its
		// opening between 1.5 and 4.5 s after launch.
		Thread.sleep(1500);
		host.pump();
		assertNull(MainScreen.instance);
		assertTrue(host.waitFor(() -> MainScreen.instance != null, 3000));
		assertTrue(splash.isFinishing());
		BookListView news = host.view(Constants.VIEW_NEWS);
		assertEquals(View.VISIBLE, news.getVisibility());
		assertTrue(host.waitFor(() -> news.list.getAdapter().getCount() == 12, 10000));
	}

	@Test
	@Config(qualifiers = "ru")
	public void russianSplashShowsItsOwnImage() throws Exception {
		SplashScreen splash = splash();
		assertEquals(R.drawable.splash_ru,
				shadowOf(((ImageView) splash.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void leavingTheSplashFirstCancelsTheMainScreen() throws Exception {
		// The splash is finished at once, and after 3.5 s, past its delay, there must still be no
		// MainScreen.
		splash().finish();
		host.pump();
		Thread.sleep(3500);
		host.pump();
		assertNull(MainScreen.instance);
	}

	@Test
	public void aTabShowsItsViewAndHidesTheLastOne() throws Exception {
		MainScreen main = host.main();
		MadTabsView tabs = (MadTabsView) ((ViewGroup) main.findViewById(R.id.horizontal_tab_layout)).getChildAt(0);
		host.draw(main);
		assertEquals(6, tabs.getChildCount());
		long now = SystemClock.uptimeMillis();
		// Tab children are indexed by the view constants, and an ACTION_DOWN alone, with no
		// ACTION_UP, must select the tab.
		tabs.getChildAt(Constants.VIEW_TOP).dispatchTouchEvent(
				MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		BookListView top = host.view(Constants.VIEW_TOP);
		assertEquals(View.VISIBLE, top.getVisibility());
		assertEquals(View.GONE, host.view(Constants.VIEW_NEWS).getVisibility());
		assertTrue(tabs.getChildAt(Constants.VIEW_TOP).isSelected());
		// Showing the top view must ask the catalogue for books tagged Лучшее. Requests are stored
		// decoded, so the Cyrillic can be matched directly.
		assertTrue(host.waitFor(() -> host.catalogue.requests.stream().anyMatch(r -> r.contains("tags=Лучшее")), 5000));
	}

	@Test
	public void backClosesTheOpenChildFirstThenTwoBacksLeave() throws Exception {
		MainScreen main = host.main();
		main.notifySelect(Constants.VIEW_TAGS);
		BookListView tags = host.view(Constants.VIEW_TAGS);
		// More than two categories must load before the second row is clicked to open a child.
		assertTrue(host.waitFor(() -> tags.list.getAdapter().getCount() > 2, 5000));
		host.click(tags.list, 1);
		assertTrue(host.waitFor(tags::isHasChild, 2000));
		// The first back closes the child and shows the list again, the second only shows the
		// back_hint toast, and the third finishes.
		main.onBackPressed();
		assertFalse(tags.isHasChild());
		assertEquals(View.VISIBLE, tags.list.getVisibility());
		main.onBackPressed();
		assertFalse(main.isFinishing());
		assertEquals(main.getString(R.string.back_hint), ShadowToast.getTextOfLatestToast());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void messagesInfoOpens() {
		MessagesInfo info = Robolectric.buildActivity(MessagesInfo.class).setup().get();
		assertEquals(0, ((ListView) info.findViewById(R.id.list)).getAdapter().getCount());
	}
}
