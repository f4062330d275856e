/*
 * Runs MainScreen's catalogue views end to end through Host, against the requests recorded by
 * host.catalogue. Each test gets a freshly launched and bound MainScreen in setUp, and Host.close
 * resets the app's static state in tearDown, so the tests do not depend on their order. Rows
 * arrive asynchronously, so every check polls with Host.waitFor, which pumps the main looper and
 * the app's service and activity starts between tries. The requests the catalogue received are
 * matched by substring to prove which query parameters a view sent, such as the offset of the next
 * search page.
 */
package com.belvaren.vendors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvaren.extended.Constants;
import com.belvaren.extended.__;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import ms.app2.R;

/** Registration, the lists, search and book info, against the catalogue stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
	private Host host;
	private MainScreen main;

	@Before
	public void setUp() throws Exception {
		// A new Host per test points the JVM's HTTP proxy at the catalogue and prepares storage
		// and media before the app starts.
		host = new Host();
		main = host.main();
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	/**
	 * True once the adapter holds exactly count rows within 5 s, and false on timeout. Because the
	 * check is an equality, a list that grows past count also fails.
	 */
	private boolean rows(AbsListView list, int count) throws Exception {
		return host.waitFor(() -> list.getAdapter().getCount() == count, 5000);
	}

	@SuppressWarnings("unchecked")
	private String title(AbsListView list, int position) {
		// Rows are Maps keyed by column name; a row without TITLE gives null, and a non-Map item
		// fails the cast.
		return ((Map<String, String>) list.getAdapter().getItem(position)).get("TITLE");
	}

	private boolean requested(String part) throws Exception {
		// Matches against every request recorded so far, so a request from an earlier step of the
		// same test also satisfies it. The parameters in part must appear in the app's exact
		// order.
		return host.waitFor(() -> host.catalogue.requests.stream().anyMatch(r -> r.contains(part)), 5000);
	}

	@Test
	public void registrationStoresTheNewUserId() throws Exception {
		// Registration needs no user action. The id must be in __.userID, persisted as UserID2 in
		// bs_storage, and built into the suffix added to later URLs.
		assertTrue(host.waitFor(() -> __.userID != null, 5000));
		assertEquals(__.userID, main.getSharedPreferences("bs_storage", 0).getString("UserID2", null));
		assertEquals("&idUser=" + __.userID, __.URL_USER_ID);
	}

	@Test
	public void newBooksComeNewestFirst() throws Exception {
		// The news view loads without a notifySelect, unlike the other views below.
		BookListView news = host.view(Constants.VIEW_NEWS);
		assertTrue(rows(news.list, 12));
		// Pinning the first and twelfth rows fixes the order the server sent; a sort or a reversal
		// in the list would swap them.
		assertEquals("Рассказы", title(news.list, 0));
		assertEquals("Капитанская дочка", title(news.list, 11));
	}

	@Test
	public void topGridShowsTheBestBooksWithCovers() throws Exception {
		// Selecting the view is what makes it load; host.view then takes it by its index in
		// viewsGroup.
		main.notifySelect(Constants.VIEW_TOP);
		BookListView top = host.view(Constants.VIEW_TOP);
		assertTrue(top.list instanceof GridView);
		assertTrue(rows(top.list, 4));
		// The cover loop spends each change in one pass; a pass between the rows' arrival and their
		// layout finds no cell. A user's finger drags the laid out grid and lets go: the scroll stop
		// is the change that the loop then answers.
		assertTrue(host.waitFor(() -> top.list.getChildCount() == 4, 5000));
		// The touch lands in the middle of the grid's width, 5 px below the first cell's top.
		int x = top.list.getWidth() / 2, y = top.list.getChildAt(0).getTop() + 5;
		long down = android.os.SystemClock.uptimeMillis();
		// Each pair is {action, offset}: the event time is down + offset*5 and y is moved by
		// offset. The drag therefore goes 100 px down in 500 ms and is released there.
		for (int[] move : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 100 }, { MotionEvent.ACTION_UP, 100 } })
			top.list.dispatchTouchEvent(MotionEvent.obtain(down, down + move[1] * 5, move[0], x, y + move[1], 0));
		// findImageHolder matches this exact string: width 185 plus the MCC/MNC and package
		// suffixes that the app appends to its URLs.
		String src = "http://catalog.example/index?type=cover&idBook=109&width=185" + __.URL_MCC_MNC + __.URL_PACKAGE;
		assertTrue(host.waitFor(() -> main.findImageHolder(src) != null && main.findImageHolder(src).bitmap != null, 5000));
		ImageHolder cover = main.findImageHolder(src);
		// The decoded bitmap is as wide as the width asked for in the URL.
		assertEquals(185, cover.bitmap.getWidth());
		// The grid keeps the server's order, so the row of book 109 is found by its title. An
		// absent title would run past the end of the adapter.
		int position = 0;
		while (!"Собачье сердце".equals(title(top.list, position)))
			position++;
		// A fresh row from the adapter, not the laid out cell, shows that the adapter itself binds
		// the cached bitmap.
		ImageView shown = top.list.getAdapter().getView(position, null, top.list).findViewById(R.id.book_cover);
		assertSame(cover.bitmap, ((BitmapDrawable) shown.getDrawable()).getBitmap());
	}

	@Test
	public void searchPagesFromTheRowsShownAndEmptyTextGivesTheMostSearched() throws Exception {
		main.notifySelect(Constants.VIEW_SEARCH);
		BookListView search = host.view(Constants.VIEW_SEARCH);
		// The search group is shown only for the search view; the book info test expects it GONE.
		assertEquals(View.VISIBLE, main.findViewById(R.id.searchGroup).getVisibility());
		assertTrue(rows(search.list, 3)); // the most searched books
		// With empty text the search view asks for a tag instead of a type=book query.
		assertTrue(requested("tags=Чаще всего ищут&limit=100&offset=0&search=&"));

		EditText text = main.findViewById(R.id.searchText);
		text.setText("толстой");
		main.findViewById(R.id.search_button).performClick();
		// The previous most-searched list also had 3 rows, so the wait checks the first title as
		// well; a count alone could pass on the old rows.
		assertTrue(host.waitFor(() -> search.list.getAdapter().getCount() == 3 && "Война и мир".equals(title(search.list, 0)), 5000));
		assertTrue(requested("type=book&limit=100&offset=0&search=толстой&"));
		assertTrue(host.waitFor(text::isEnabled, 2000));
		main.findViewById(R.id.search_button).performClick();
		// The same text searched again pages on: offset 3 is the number of rows already shown, not
		// a multiple of the limit 100.
		assertTrue(requested("type=book&limit=100&offset=3&search=толстой&"));
	}

	@Test
	public void searchWordsChangeTheOperatorAndTheSim() throws Exception {
		main.notifySelect(Constants.VIEW_SEARCH);
		EditText text = main.findViewById(R.id.searchText);
		BookListView search = host.view(Constants.VIEW_SEARCH);
		assertTrue(host.waitFor(text::isEnabled, 5000));
		// changemcc followed by digits switches the MCC used in every URL. Here 247 gives a suffix
		// that starts &mcc=247&mnc=01.
		text.setText("changemcc247");
		search.sendDataRequest();
		assertEquals("247", __.MCC);
		assertTrue(__.URL_MCC_MNC.startsWith("&mcc=247&mnc=01"));
		text.setText("simcardon");
		search.sendDataRequest();
		assertFalse(__.no_simcard);
		text.setText("simcardoff");
		search.sendDataRequest();
		assertTrue(__.no_simcard);
		// After a command word the field is emptied.
		assertEquals("", text.getText().toString());
		// A condition that is never true makes waitFor just pump for 300 ms, so any request the
		// commands sent has time to arrive.
		host.waitFor(() -> false, 300);
		assertFalse(host.catalogue.requests.stream().anyMatch(r -> r.contains("simcard") || r.contains("change")));
	}

	@Test
	public void aTagOpensItsBooks() throws Exception {
		main.notifySelect(Constants.VIEW_TAGS);
		BookListView tags = host.view(Constants.VIEW_TAGS);
		assertTrue(host.waitFor(() -> tags.list.getAdapter().getCount() > 5, 5000));
		// Starts at 1 because row 0 is the authors row, which the next test opens.
		int position = 1;
		while (!"Сатира".equals(title(tags.list, position)))
			position++;
		host.click(tags.list, position);
		assertTrue(host.waitFor(tags::isHasChild, 2000));
		// An opened list is added as the last child of the view that opened it.
		BookListView books = (BookListView) tags.getChildAt(tags.getChildCount() - 1);
		assertTrue(rows(books.list, 5)); // the tag's name, then its four books
		// The header row shows the tag's name in item_name.
		assertEquals("Сатира", ((TextView) books.list.getAdapter().getView(0, null, books.list)
				.findViewById(R.id.item_name)).getText().toString());
		assertTrue(requested("tags=Сатира&offset=0"));
	}

	@Test
	public void anAuthorLetterThenThatAuthorsBooks() throws Exception {
		main.notifySelect(Constants.VIEW_TAGS);
		BookListView tags = host.view(Constants.VIEW_TAGS);
		assertTrue(host.waitFor(() -> tags.list.getAdapter().getCount() > 5, 5000));
		host.click(tags.list, 0); // the authors row
		assertTrue(host.waitFor(tags::isHasChild, 2000));
		BookListView authors = (BookListView) tags.getChildAt(tags.getChildCount() - 1);
		// The authors list keeps five rows before any letter is chosen.
		assertTrue(rows(authors.list, 5));
		ViewGroup bar = main.findViewById(R.id.alphabitBar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		int letter = 0;
		// Finds the letter's index among the bar's children. An absent letter runs past the last
		// child, where getChildAt gives null and the cast fails with a NullPointerException.
		while (!((TextView) bar.getChildAt(letter)).getText().equals("Б"))
			letter++;
		bar.getChildAt(letter).performClick();
		// Waits for exactly one row named Булгаков Михаил; the null check keeps the poll from
		// throwing while the first item is still null.
		assertTrue(host.waitFor(() -> authors.list.getAdapter().getCount() == 1 && authors.list.getAdapter().getItem(0) != null
				&& "Булгаков Михаил".equals(((Map<?, ?>) authors.list.getAdapter().getItem(0)).get("NAME")), 5000));
		assertTrue(requested("startWith=Б&sortBy=lastName"));
		host.click(authors.list, 0);
		assertTrue(host.waitFor(authors::isHasChild, 2000));
		BookListView books = (BookListView) authors.getChildAt(authors.getChildCount() - 1);
		assertTrue(rows(books.list, 3)); // the author's name, then two books
		// The author's id 5 comes from the clicked row, not from the bar.
		assertTrue(requested("idAuthor=5&offset=0"));
		// The bar hides while a book list is on top, and switching to news and back does not bring
		// it back.
		assertEquals(View.GONE, bar.getVisibility());
		main.notifySelect(Constants.VIEW_NEWS);
		main.notifySelect(Constants.VIEW_TAGS);
		assertEquals(View.GONE, bar.getVisibility());

		main.onBackPressed(); // back on the authors, their bar works again
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The search goes on from Б's index, so it finds Г only because Г comes after Б in the
		// bar.
		while (!((TextView) bar.getChildAt(letter)).getText().equals("Г"))
			letter++;
		bar.getChildAt(letter).performClick();
		host.pump(); // Г is asked for; Ч is chosen before its answer comes
		while (!((TextView) bar.getChildAt(letter)).getText().equals("Ч"))
			letter++;
		bar.getChildAt(letter).performClick();
		// Only Чехов may remain: the answer for Г, which arrives after Ч was chosen, must not
		// replace the list.
		assertTrue(host.waitFor(() -> authors.list.getAdapter().getCount() == 1 && authors.list.getAdapter().getItem(0) != null
				&& "Чехов Антон".equals(((Map<?, ?>) authors.list.getAdapter().getItem(0)).get("NAME")), 5000));
	}

	@Test
	public void bookInfoShowsItsFieldsAndAnAuthorLinkOpensThatAuthorsBooks() throws Exception {
		BookListView news = host.view(Constants.VIEW_NEWS);
		BookInfoScreen info = host.openBook("Сказки"); // an audio book by two authors
		assertEquals("Сказки", ((TextView) info.findViewById(R.id.bookInfoTitle)).getText().toString());
		assertEquals("Free", ((TextView) info.findViewById(R.id.bookInfoPrice)).getText().toString());
		assertEquals("5:00", ((TextView) info.findViewById(R.id.bookInfoDuration)).getText().toString());
		// Size is bytes divided by 1048576 with two decimals, so 300111 bytes gives "0.29 MB". The
		// expected text uses the same default-locale format, so a locale with a decimal comma
		// still matches.
		assertEquals(String.format("%.02f", 300111 / 1048576.0) + " MB",
				((TextView) info.findViewById(R.id.bookInfoSize)).getText().toString());
		// The preview timeline is shown for an audio book.
		assertEquals(View.VISIBLE, info.findViewById(R.id.audio_timeline).getVisibility());
		assertEquals("Download", ((TextView) info.findViewById(R.id.buttonDownload)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.searchGroup).getVisibility());

		TextView authors = info.findViewById(R.id.bookInfoAuthor);
		// Each author becomes one ClickableSpan, in the order of the text; two authors give two
		// spans.
		ClickableSpan[] links = ((Spanned) authors.getText()).getSpans(0, authors.length(), ClickableSpan.class);
		assertEquals(2, links.length);
		links[1].onClick(authors); // Гоголь Николай
		// The click records the author's id 4 in last_tag_author and opens that author's books
		// under the news view.
		assertTrue(host.waitFor(() -> __.last_tag_author == 4 && news.isHasChild(), 2000));
		// The book info screen is taken out of the hierarchy when the author's list replaces it.
		assertNull(info.getParent());
		BookListView books = (BookListView) news.getChildAt(news.getChildCount() - 1);
		assertTrue(rows(books.list, 4));
		assertTrue(requested("idAuthor=4&offset=0"));
	}

	@Test
	public void anUnknownBookGivesTheNetworkAlert() throws Exception {
		BookListView news = host.view(Constants.VIEW_NEWS);
		assertTrue(rows(news.list, 12));
		// id 999 is unknown to the catalogue, so the request must end in the network alert rather
		// than a child screen.
		news.requestBook("999", false);
		assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && main.getString(R.string.netUnavailable)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 5000));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(news.isHasChild());
		// closing it refreshes the rows, and adds none
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
		host.pump();
		// After the refresh the view still holds the same 12 rows in the same order, so none were
		// duplicated.
		assertEquals(12, news.list.getAdapter().getCount());
		assertEquals("Рассказы", title(news.list, 0));
	}
}
