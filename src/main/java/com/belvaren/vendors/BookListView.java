/*
 * Shows one paged catalogue list (news, top books, catalogue search, tag books, tags, audio tags
 * or authors) as a list or a grid, loading its rows through MainScreen's binder. sendDataRequest
 * builds the request URL and hands it to a worker thread. response() stores a matching page in
 * books under data_mutex and posts updateResults, which turns the page into row maps in data and
 * refreshes BooksAdapter. While scrolling is idle, a polling thread requests cover bitmaps for the
 * visible rows, and response() files them in MainScreen's image holders for getView to draw. A
 * view can also nest a child list or a BookInfoScreen over its own list, and it records that
 * nesting in MainScreen static fields so checkChild can rebuild it in a new instance.
 */
package com.belvaren.vendors;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.extended.Constants;
import com.belvaren.extended.__;
import com.beldevel.AbcListView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import ms.app2.R;

public class BookListView extends LinearLayout implements Constants, DataService.IDataListener, DialogInterface.OnCancelListener, AbsListView.OnScrollListener {
	/**
	 * Shared by all instances and pre-incremented into requestor_type, so each instance registers
	 * under its own receiver name; the first instance built gets index 12, as in "TOP12".
	 */
	private static int requestor_index = 11;
	/**
	 * Rows the adapter shows. The list is supplied by the caller: for a child view it is
	 * MainScreen.data_child, so clearing it here also clears that shared list.
	 */
	private List<Map<String, String>> data;
	/**
	 * Holds the page taken from the last matching response until updateResults turns it into rows
	 * and sets it back to null. Read and written only under data_mutex.
	 */
	private Vector<ContentValues> books;
	private BooksAdapter adapter;
	private Activity context;
    private String requestor_type = "NONE";
    /**
     * Full URL of the pending list request, including the content suffix. response() handles only
     * an answer whose data_in equals it, so setting it to null drops any answer still on its way.
     */
    private String url = null;
    /**
     * Starts as the constructor's type; updateResults switches the init type to the books type
     * after the first page.
     */
    private int type;
    /**
     * Loop condition of the cover thread. closeThread sets it to null to end the loop, and the
     * thread sets it to null itself when it leaves.
     */
    private volatile Thread thread_for_loading_photos = null;
    /**
     * Raised whenever rows or the scroll position may have changed. The cover thread scans only
     * while it is set and scrolling is idle, then clears it.
     */
    private volatile boolean b_changed = false;
    private boolean b_grid = false;
    private int scrollState = -1;

    private View grid_empty_view = null;
    private View grid_loading_view = null;

    public boolean no_more_data;
    public AbsListView list = null;
    public EditText search_view;
    public String search_string = "";
    public String tag_string = null;
    public int tag_author = -1;
    private char author_letter = '#';

    private BookListView list_child = null;
    private BookInfoScreen book_child = null;

    /**
     * Retry counts for list requests and book info requests, compared against MAX_ATTEMPTS in
     * response().
     */
    private int attempts;
    private int attempts_info;
    private String url_info;
    /**
     * Set from sendDataRequest until a response or a failed send. While it is set, show, onScroll
     * and sendDataRequest start no new list request.
     */
    private boolean request_in_process;

	/**
	 * Guards books and data, which binder callbacks and the cover thread touch off the thread that
	 * runs the handler's posts.
	 */
	private final Object data_mutex = new Object();
    /**
     * A Handler made with no Looper argument binds to the thread that builds this view; every
     * Runnable below runs there.
     */
    final Handler handler = new Handler();

    /**
     * Consumes the page stored by response(). The page's first entry is not a row: it carries the
     * search text to show in the search box. Author rows keep only NAME and ID, and all other
     * types keep the book fields.
     */
    final Runnable updateResults = new Runnable() {
        public void run() {
        	synchronized(data_mutex) {
        		if (books != null && !books.isEmpty()) {
	            	ContentValues root_node_info = books.remove(0);
	            	search_string = root_node_info.getAsString("SEARCH TEXT");
	            	update_search();
	            	// After the first catalogue page arrives, the init type becomes the books type.
	            	// From then on, paging and text search go through the search request instead of
	            	// the init request.
	            	if (type == REQUEST_BOOKS_INIT) {
	            		type = REQUEST_BOOKS;
	            	}
	            	
	     			HackedLog.d("% test %", "updateResults [type]: " + type);

	            	if (type == REQUEST_AUTHORS) {
	        			for (ContentValues book: books) {
		            		Map<String, String> map = new HashMap<String, String>();
		            		data.add(map);
		            		map.put("NAME", book.getAsString("NAME"));
		            		map.put("ID", book.getAsString("ID"));
	        			}
	            	} else {
	        			for (ContentValues book: books) {
		            		Map<String, String> map = new HashMap<String, String>();
		            		data.add(map);
		            		map.put("TITLE", book.getAsString("TITLE"));
		            		map.put("AUTHORS", book.getAsString("AUTHORS"));
		            		map.put("ID", book.getAsString("ID"));
		            		map.put("BOOK_TYPE", book.getAsString("BOOK_TYPE"));
		            		if (book.containsKey("IS_TAG")) {		            			
		            			map.put("IS_TAG", book.getAsString("IS_TAG"));
		            		} 
	        			}
	            	}
	            	// A page is taken once: a later post, such as the alert's close, adds nothing.
	            	books = null;
        		}
        	}
        	// Runs even when no page is waiting, so a post from a failed request or from closing
        	// the alert still refreshes the adapter.
        	update_ui();
	    }
    };

    /**
     * Refreshes the rows and re-chooses the grid's empty or loading view after a request starts or
     * ends, or after a cover arrives.
     */
    final Runnable updateUI = new Runnable() {
        public void run() {
        	update_ui();
        	updateGridEmptyView();
	    }
    };

    final Runnable updateSearch = new Runnable() {
        public void run() {
        	update_search();
        }
    };

    final Runnable updateLoadingState = new Runnable() {
        public void run() {
        	updateGridEmptyView();
        }
    };

    final Runnable startBookInfoScreen = new Runnable() {
        public void run() {
        	try {
	    		if (MainScreen.instance != null) MainScreen.instance.hideLoading();
	            openBook();
        	} catch (Exception e) {
				HackedLog.e("!EXC", "exception", e);
        	}
        }
    };

    /**
     * Setting parrent_type to this view's type makes checkChild's comparison match, so it builds
     * the child named by MainScreen.child_type. Passing true first replaces data_child with a new
     * empty list.
     */
    final Runnable startChildScreen = new Runnable() {
        public void run() {
        	try {
	    		if (MainScreen.instance != null) MainScreen.instance.hideLoading();
	    		MainScreen.parrent_type = type;
	            checkChild(true);
        	} catch (Exception e) {
				HackedLog.e("!EXC", "exception", e);
        	}
        }
    };

    /**
     * Static, so the text set by whichever instance failed last is the one createAlertDialogue
     * reads.
     */
    private static String alert_message = "";

    final Runnable alertDialog = new Runnable() {
        public void run() {
        	MainScreen.book_list_screen_dialogue_instance = BookListView.this;
        	try {
        		if (MainScreen.instance != null) {
		        	MainScreen.instance.hideLoading();
	        		// Removing the Activity's managed dialog 14 before showing it makes the
	        		// Activity build it again, so it picks up the current alert_message.
	        		MainScreen.instance.removeDialog(14);
	        		MainScreen.instance.showDialog(14);
        		} 
        	} catch (Exception e) {
				HackedLog.e(__.APP_TAG, " catched: " + e);
        	}
        }
    };

    final Runnable request = new Runnable() {
        public void run() {
        	sendDataRequest();
        }
    };

    /**
     * Registers this view as receiver before asking for the book info page at url_info. The answer
     * comes back to response() as REQUEST_BOOK_INFO.
     */
    final Runnable requestInfo = new Runnable() {
        public void run() {
    		MainScreen.getBinder().regReceiver(requestor_type, BookListView.this);
        	if (MainScreen.getBinder().request(REQUEST_BOOK_INFO, requestor_type, url_info)) {
        		HackedLog.i("SimpleBooksView", "Add info request. Success.");
        	} else {
        		HackedLog.i("SimpleBooksView", "Add info request. Fail.");
        	}
        }
    };

    /**
     * Maps the list type to a receiver name and to list or grid layout, stores the caller's rows
     * and paging state, builds the list, and restores any child recorded in MainScreen. A type not
     * in the switch keeps "NONE" as its name prefix.
     */
    private BookListView(Activity ctx, int type, List<Map<String, String>> data, int first_visible, boolean no_more_data) {
		super(ctx);
		setOrientation(VERTICAL);

		b_grid = false;
		
		context = ctx;
		this.type = type;
		tag_string = null;
		tag_author = -1;
		
		switch (type) {
		case REQUEST_NEWS : {
			requestor_type = "NEWS";
			break;
		}
		case REQUEST_TOP : {
			requestor_type = "TOP";
			b_grid = true;
			break;
		}
		case REQUEST_BOOKS_INIT : {
			requestor_type = "CATALOGUE";
			b_grid = true;
			break;
		}
		case REQUEST_BOOKS : {
			requestor_type = "CATALOGUE";
			b_grid = true;
			break;
		}
		case REQUEST_TAG_BOOKS : {
			requestor_type = "TAG_BOOKS";
			// Tag book lists read the tag name and author id that the click handler stored in __
			// before it posted startChildScreen.
			tag_string = __.last_tag_name;
			tag_author = __.last_tag_author;
			break;
		}
		case REQUEST_AUDIO_TAGS : {
			requestor_type = "AUDIO";
			
			break;
		}
		case REQUEST_TAGS : {
			requestor_type = "TAGS";
			break;
		}
		case REQUEST_AUTHORS : {
			requestor_type = "AUTHORS";
			break;
		}
		}
		requestor_type += ++requestor_index;

		this.data = data;
		this.no_more_data = no_more_data;
		
		createMainList(first_visible);
		
		// Passing false keeps MainScreen's saved child rows, scroll position and end flag, so a
		// recreated parent brings back the same child list.
		checkChild(false);
		
		MainScreen.instance.resetAlphabitBar();
	}
	
	/**
	 * Each factory fixes the list type and passes the saved rows, first visible position and end
	 * flag through to the constructor.
	 */
	public static BookListView getSearchBooksView(Activity ctx, List<Map<String, String>> data, int first_visible, boolean no_more_data) {
		return new BookListView(ctx, REQUEST_BOOKS, data, first_visible, no_more_data);
	}

	public static BookListView getNewBooksView(Activity ctx, List<Map<String, String>> data, int first_visible, boolean no_more_data) {
		return new BookListView(ctx, REQUEST_NEWS, data, first_visible, no_more_data);
	}

	public static BookListView getTopBooksView(Activity ctx, List<Map<String, String>> data, int first_visible, boolean no_more_data) {
		return new BookListView(ctx, REQUEST_TOP, data, first_visible, no_more_data);
	}

	public static BookListView getTagsView(Activity ctx, List<Map<String, String>> data, int first_visible, boolean no_more_data) {
		return new BookListView(ctx, REQUEST_TAGS, data, first_visible, no_more_data);
	}

	public static BookListView getTagsBooksView(Activity ctx, List<Map<String, String>> data, int first_visible, boolean no_more_data) {
		return new BookListView(ctx, REQUEST_TAG_BOOKS, data, first_visible, no_more_data);
	}

	public static BookListView getAuthorsBooksView(Activity ctx, List<Map<String, String>> data, int first_visible, boolean no_more_data) {
		return new BookListView(ctx, REQUEST_AUTHORS, data, first_visible, no_more_data);
	}

	/**
	 * Starts loading only when the list is empty and no request is pending; the posted updates
	 * then show the loading row and the current search text. A child list is shown together with
	 * its parent.
	 */
	public void show() {
		if (!request_in_process && data.isEmpty()) {
			no_more_data = false;
			attempts = 0;
			sendRequest();
			handler.post(updateUI);
			handler.post(updateSearch);
		}
		updateGridEmptyView();
		
		if (list_child != null) {
			list_child.show();
		}
		// The alphabet bar belongs only to the author list, and not to its child.
		if (type == REQUEST_AUTHORS && list_child == null) {
			MainScreen.instance.showAlphabitBar(this);
		}
	}
	/**
	 * The alphabet bar is hidden for any author list, whether or not a child is open.
	 */
	public void hide() {
		if (list_child != null) {
			list_child.hide();
		}
		if (type == REQUEST_AUTHORS) {
			MainScreen.instance.hideAlphabitBar();
		}
	}
	
	/**
	 * Builds the list widget, adapter, click routing and, for every type except tags and audio
	 * tags, the cover loading thread. first_visible restores a saved scroll position.
	 */
	private void createMainList(int first_visible) {
        Context ctx = getContext();
		if (b_grid) {
			// The grid is inflated from a layout resource. The list form is built in code, and the
			// author list uses AbcListView.
			list = (AbsListView) LayoutInflater.from(ctx).inflate(R.layout.list_grid, null);
		} else {
				if (type == REQUEST_AUTHORS) {
					list = new AbcListView(ctx); 
				} else {					
					list = new ListView(ctx);
				}
				// Tag, audio tag and author lists use striped rows instead of dividers.
				if (type == REQUEST_AUDIO_TAGS || type == REQUEST_TAGS || type == REQUEST_AUTHORS) {
					((ListView) list).setDividerHeight(0);
				} else {
					((ListView) list).setDivider(getResources().getDrawable(R.drawable.divider2));
					((ListView) list).setDividerHeight(4);
				} 
		}
		list.setCacheColorHint(getResources().getColor(R.color.book_list_background));
		ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		list.setLayoutParams(llp);
		setLayoutParams(llp);
        addView(list);
        
        adapter = new BooksAdapter(ctx);
		list.setAdapter(adapter);
        // Set a click listener for the ListView item
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Routes a tapped row: the header of a tags list opens the author list, an author
			// opens that author's tags, a tag opens its books, and a book loads its info page.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only plain rows and the authors header react. Empty, loading and tag-name rows
				// are ignored.
				if (((ViewHolder)view.getTag()).type == BooksAdapter.TYPE_ORDINAL
						|| ((ViewHolder)view.getTag()).type == BooksAdapter.TYPE_TAG_AUTHOR) {
					// In tags and audio tags lists, position 0 is the authors header row added by
					// the adapter, so it opens an author list as a child.
					if (position == 0 && (type == REQUEST_TAGS || type == REQUEST_AUDIO_TAGS)) {
						MainScreen.child_type = REQUEST_AUTHORS;
						handler.post(startChildScreen);
					} else if (type == REQUEST_AUTHORS) {
						try {
							@SuppressWarnings("unchecked")
							Map<String, String> hm = (Map<String, String>) adapter.getItem(position);
							// Integer.valueOf throws when ID is missing or not a number. The empty
							// catch then swallows it, and the tap does nothing.
							__.last_tag_author = Integer.valueOf(hm.get("ID"));
							__.last_tag_name = hm.get("NAME");
							__.last_tag_content = CONTENT_AUDIO;
							MainScreen.child_type = REQUEST_TAGS;
							handler.post(startChildScreen);
						} catch (Exception e) {
						}
					} else {
			        	@SuppressWarnings("unchecked")
						Map<String, String> hm = (Map<String, String>) adapter.getItem(position);
			        	if (type == REQUEST_TAGS || type == REQUEST_AUDIO_TAGS) {
							__.last_tag_name = hm.get("TITLE");
			    			if (type == REQUEST_TAGS) {
			    			}
							__.last_tag_content = CONTENT_AUDIO;
							__.last_tag_author = -1;
							MainScreen.child_type = REQUEST_TAGS;
							handler.post(startChildScreen);
			        	} else {
							// Every other list type holds books, so the row's ID is used to load
							// the book info page.
							requestBook(hm.get("ID"), false);
			        	}
					}
				}
			}
        });
        list.setSelection(first_visible);
        list.setOnScrollListener(this);
        
        // Starting idle and changed makes the thread's first pass load covers for the rows visible
        // at first layout.
        scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        b_changed = true;
        
        if (!(type == REQUEST_AUDIO_TAGS || type == REQUEST_TAGS)) {
	        thread_for_loading_photos = new Thread(new Runnable() {
				@Override
				public void run() {
		    		int firstVisibleItem;
		    		int lastVisibleItem;
		    		Map<String, String> item;
		    		
					// Every 500 ms, while idle and changed, walks the visible positions and
					// requests each cover that has no bitmap and no load in progress.
					while (thread_for_loading_photos != null) {
						if (MainScreen.instance != null && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && b_changed && list != null) {
								firstVisibleItem = list.getFirstVisiblePosition();
								lastVisibleItem = list.getLastVisiblePosition();
								HackedLog.i("% books cover %", "image loading started: " + firstVisibleItem + "-" + lastVisibleItem);
								HackedLog.i("% test %", "image loading started: " + firstVisibleItem + "-" + lastVisibleItem + " scrollState: " + scrollState);
								// Visible positions are adapter positions. getItem returns null
								// for the header and for the loading or empty row, so those are
								// skipped.
								for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
									synchronized (data_mutex) {
										item = (Map<String, String>) adapter.getItem(i);
									}
									if (item != null) {
										// This URL must be built exactly as in getView, so both
										// look up the same ImageHolder from MainScreen.
										String src = "http://catalog.example/index?type=cover&idBook=" + item.get("ID") + "&width=185" + __.URL_MCC_MNC + __.URL_PACKAGE;

										ImageHolder ih = MainScreen.instance.getImageHolder(src);
										if (ih != null && ih.bitmap == null && !ih.b_loading) {
											// b_loading is set before the request so the next pass
											// does not ask again. It is cleared if sending throws,
											// or when the bitmap response arrives.
											ih.b_loading = true;
											try {
												MainScreen.getBinder().regReceiver(requestor_type, BookListView.this);
												MainScreen.getBinder().request(REQUEST_BITMAP, requestor_type, ih.src);
											} catch (Exception e) {
												ih.b_loading = false;
												HackedLog.e("% books cover %", "Catched: " + e);
											}
										}
									}
								}
							b_changed = false;
						}
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
					}
					thread_for_loading_photos = null;
				}
			});
	        thread_for_loading_photos.start();
        }
        b_changed = true;
        }
	
	/**
	 * Clears the loop field and then joins the thread. The caller can wait up to one 500 ms sleep
	 * plus one scan before the loop sees the field cleared.
	 */
	public void closeThread() {
		if (thread_for_loading_photos != null) {
			Thread thread = thread_for_loading_photos;
			thread_for_loading_photos = null;
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Resets the info retry count and builds the book info URL; b_from_banner adds one extra query
	 * flag. Shows the loading indicator until the answer or an alert hides it.
	 */
	public void requestBook(String id, boolean b_from_banner) {
		attempts_info = 0;
		url_info = "http://catalog.example/index?type=book_info&idBook=" + id + __.URL_MCC_MNC + __.URL_USER_ID + (b_from_banner ? "&fromBanner=1" : "") + __.URL_PACKAGE;
		if (MainScreen.instance != null) MainScreen.instance.showLoading();
		sendRequestInfo();
	}
	
	
	/**
	 * Builds the URL for the current type and paging offset, marks a request as pending, and sends
	 * it from a worker thread. A second call while one is pending only logs.
	 */
	public void sendDataRequest() {
		if (request_in_process) {
			HackedLog.i("SimpleBooksView", "Request already was sent. Ignore.");
		} else {
    		MainScreen.getBinder().regReceiver(requestor_type, BookListView.this);
			
			// Search box texts that begin with these prefixes change local settings instead of
			// searching. Each one clears the box and returns before any request is marked pending.
			if (search_view != null) {
	        	String debug_test_string = search_view.getText().toString();
	        	if (debug_test_string.toLowerCase().startsWith("changemcc")) {
	        		// "changemcc" is nine characters, so the substring starts right after it and
	        		// keeps up to three characters: for example, "changemcc250" sets MCC to "250".
	        		__.MCC = debug_test_string.substring(9, Math.min(12, debug_test_string.length()));
	        		__.URL_MCC_MNC = "&mcc=" + __.MCC + "&mnc=" + __.MNC + __.URL_USER_ID;
	        		Toast.makeText(this.getContext(), "MCC:" + __.MCC, Toast.LENGTH_SHORT).show();
	        		__.MCC_MNC_changed = true;
		        	search_view.setText("");
	        		return;
	        	} else if (debug_test_string.toLowerCase().startsWith("changemnc")) {
	        		__.MNC = debug_test_string.substring(9, Math.min(11, debug_test_string.length()));
	        		__.URL_MCC_MNC = "&mcc=" + __.MCC + "&mnc=" + __.MNC + __.URL_USER_ID;
	        		Toast.makeText(this.getContext(), "MNC:" + __.MNC, Toast.LENGTH_SHORT).show();
	        		__.MCC_MNC_changed = true;
		        	search_view.setText("");
	        		return;
	        	} else if (debug_test_string.toLowerCase().startsWith("simcardoff")) {
	        		__.no_simcard = true;
	        		Toast.makeText(this.getContext(), "sim card disabled", Toast.LENGTH_SHORT).show();
		        	search_view.setText("");
	        		return;
	        	} else if (debug_test_string.toLowerCase().startsWith("simcardon")) {
	        		__.no_simcard = false;
	        		Toast.makeText(this.getContext(), "sim card enabled", Toast.LENGTH_SHORT).show();
		        	search_view.setText("");
	        		return;
	        	}
				// The box stays disabled until response() posts the Runnable that enables it
				// again.
				search_view.setEnabled(false);
				HackedLog.d("% test %", "search_view.setEnabled(false)");
			}
			String new_url = "";
			String tmp;

			// Set before the URL is built so updateGridEmptyView picks the loading view instead of
			// the empty view.
			request_in_process = true;
			updateGridEmptyView();
			
        	switch (type) {
        	case REQUEST_NEWS : {
        		new_url = "http://catalog.example/index?type=fresh_books&limit=100";
        		new_url += __.URL_MCC_MNC + __.URL_USER_ID + __.URL_PACKAGE;
        		break;
        	}
			case REQUEST_TOP : {
				new_url = "http://catalog.example/index?type=book&search=&tags=%D0%9B%D1%83%D1%87%D1%88%D0%B5%D0%B5&limit=100";
				new_url += __.URL_MCC_MNC + __.URL_USER_ID + __.URL_PACKAGE;
				break;
			}
			case REQUEST_BOOKS_INIT : {
				new_url = "http://catalog.example/index?type=init&limit=100&offset=0&width=" + __.width;
				new_url += __.URL_MCC_MNC + __.URL_USER_ID + __.URL_PACKAGE;
				break;
			}
			case REQUEST_BOOKS : {
				HackedLog.i("*** DATA ***", "search? " + search_view);
					
				String new_search = null;
				
				if (search_view != null) {
					new_search = search_view.getText().toString();
				}
				
				// An empty search asks for a fixed tag listing instead of a text search.
				if (new_search == null || "".equals(new_search)) {
						new_url = "http://catalog.example/index?type=book&search=&tags=%D0%A7%D0%B0%D1%89%D0%B5%20%D0%B2%D1%81%D0%B5%D0%B3%D0%BE%20%D0%B8%D1%89%D1%83%D1%82&limit=100&offset=";
				} else {
					new_url = "http://catalog.example/index?type=book&limit=100&offset=";
				}
				if (search_view != null) {
					// Text equal to the last search loads the next page at data.size(); for
					// example, with 100 rows loaded the offset is 100. Different text clears the
					// rows and starts again at offset 0.
					if (new_search.equalsIgnoreCase(search_string)) {
						new_url += data.size() + "&search=" + Util.encodeURI(new_search);
					}
					else {
						synchronized(data_mutex) {
							data.clear();					
							handler.post(updateUI);
						    no_more_data = false;
			        		search_string = new_search;
			        		handler.post(updateSearch);
		        		}
						HackedLog.i("*** DATA ***", "New search. Data was cleared. ");
						new_url += 0 + "&search=" + Util.encodeURI(new_search);
					}
				} else {
					new_url += data.size();
				}
				new_url += __.URL_MCC_MNC + __.URL_USER_ID + __.URL_PACKAGE;
				// Each catalogue request gets a fresh receiver name, for example CATALOGUE13 and
				// then CATALOGUE14.
				this.requestor_type = "CATALOGUE";
				this.requestor_type += ++requestor_index;
				break;
			}
			case REQUEST_TAG_BOOKS : {
				// An author id, when set, takes the place of the tag name as the filter.
				if (tag_author != -1) {
					new_url = "http://catalog.example/index?type=book&limit=100&idAuthor=" + tag_author + "&offset=" + data.size();
				} else {
					new_url = "http://catalog.example/index?type=book&limit=100&tags=" + Util.encodeURI(tag_string) + "&offset=" + data.size();
				}
				new_url += __.URL_MCC_MNC + __.URL_USER_ID + __.URL_PACKAGE;
				break;
			}
			case REQUEST_AUDIO_TAGS : {
				new_url = "http://catalog.example/index?type=audio&limit=100&offset=" + data.size();
				new_url += __.URL_MCC_MNC + __.URL_PACKAGE;
				break;
			}
			case REQUEST_TAGS : {
				new_url = "http://catalog.example/tags?type=allTags&limit=100&offset=" + data.size();
				new_url += __.URL_MCC_MNC + __.URL_USER_ID + __.URL_PACKAGE;
				break;
			}
			case REQUEST_AUTHORS : {
				// With a letter chosen, the author request adds a startWith filter and sorts by
				// last name; '#' asks for the unfiltered list.
				if (author_letter == '#') {
					new_url = "http://catalog.example/index?type=author&limit=100&offset=" + data.size();
				} else {
					new_url = "http://catalog.example/index?type=author&limit=100&offset=" + data.size();
					new_url += "&startWith=" + Util.encodeURI("" + author_letter) + "&sortBy=lastName";
				}
				new_url += __.URL_MCC_MNC + __.URL_USER_ID + __.URL_PACKAGE;
				break;
			}
			}

			tmp = new_url;

			switch (type) {
			case REQUEST_TOP :
			case REQUEST_BOOKS_INIT :
			case REQUEST_BOOKS :
			case REQUEST_TAG_BOOKS :
			case REQUEST_TAGS :
			// Every type except the news gets the content suffix. The response check compares
			// against this full URL.
			case REQUEST_AUTHORS : {
				tmp += "&content=3";
				break;
			}
			case REQUEST_AUDIO_TAGS : {
				tmp += "&content=3";
				break;
			}
			}
			
			// Set before the worker starts, so a response that arrives quickly already finds the
			// URL it must match.
			url = tmp;
			
	    	// Waits up to 100 sleeps of 10 ms, about one second, for the binder before treating
	    	// the send as failed.
	    	new Thread() { 
	    		public void run() { 
	    			
	    	    	boolean b_fail = false;
					int i = 0;
					while (i < 100 && MainScreen.getBinder() == null) {
						try {
							sleep(10);
						} catch (InterruptedException e) {
						}
						i++;
					}
		    		if (MainScreen.getBinder() == null) {
		    			HackedLog.i("SimpleBooksView", "Binder is null");
		    			b_fail = true;
		    		} else {
		        		MainScreen.getBinder().regReceiver(requestor_type, BookListView.this);
		    			HackedLog.i("SimpleBooksView", "Add request: " + url + "  " + type + "  " + requestor_type);
			    		if (!MainScreen.getBinder().request(type, requestor_type, url)) {
			    			b_fail = true;
			    		}
		    		}
		    		// A failed send ends paging so onScroll does not retry at once, clears the
		    		// pending flag, and posts the network alert and the grid's empty view.
		    		if (b_fail) {
		    			no_more_data = true;
		    			request_in_process = false;
		    			HackedLog.i("SimpleBooksView", "Add request. Fail. " + url + "  " + type + "  " + requestor_type);
			    		alert_message = getResources().getString(R.string.netUnavailable);
						handler.post(alertDialog);
				    	handler.post(updateLoadingState);
		    		} else {
		        		HackedLog.i("SimpleBooksView", "Add request. Success.");
		    		}
	    		} 
	    	}.start(); 
		}
	}

	/**
	 * Receives every answer for this view's receiver name. Work on the view is posted to the
	 * handler, and only the row page and the paging flags are written directly.
	 */
	@Override
	public void response(DataService.RequestInfo response) {
		String str;
		boolean alert = false;

		// For list and bitmap requests, data_in carries the request URL, which is how an answer is
		// matched to its request.
		str = (String) response.data_in;
		HackedLog.i("*** RESPONSE ***", str == null ? "null" : str);
		
		switch (response.type) {
		case REQUEST_NEWS : 
		case REQUEST_TOP :
		case REQUEST_BOOKS_INIT : 
		case REQUEST_BOOKS : 
		case REQUEST_TAG_BOOKS :
		case REQUEST_AUDIO_TAGS :
		case REQUEST_TAGS :
		case REQUEST_AUTHORS : {
				// An answer for an older URL, for example from before a new search or a new author
				// letter, is logged and dropped.
				if (url != null && url.equals(response.data_in)) {
					if (response.code == HttpURLConnection.HTTP_OK && response.data_out != null) {
						synchronized(data_mutex) {
							books = (Vector<ContentValues>)response.data_out;
							if (type == REQUEST_NEWS || type == REQUEST_TOP || type == REQUEST_AUDIO_TAGS) {
								no_more_data = true;
							} else {
			    				// Pages hold up to DEFAULT_LIMIT rows, so a shorter page means the
			    				// end of the list. News, top and audio tags load as a single page.
			    				no_more_data = (books != null && books.size() < DEFAULT_LIMIT);
							}
						}
						request_in_process = false;
						handler.post(updateResults);
					} else {
						request_in_process = false;
						url = null;
		    			// A 404 is final. Other failures are retried through sendRequest until
		    			// attempts reaches MAX_ATTEMPTS; only show, clearSearch and
		    			// setAuthorLetter reset the count.
		    			if (attempts < MAX_ATTEMPTS && response.code != HttpURLConnection.HTTP_NOT_FOUND) {
		    				attempts++;
		    				sendRequest();
		    			} else {
		    				no_more_data = true;
		    				alert = true;
		    			}
					}
				} else {
					HackedLog.i("SimpleBooksView", "Response on old request. Ignore. " + url + "  != " + str);
				}
				// Re-enabled after every list answer, including dropped ones, so the box cannot
				// stay disabled after a stale reply.
				if (search_view != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							search_view.setEnabled(true);
							HackedLog.d("% test %", "search_view.setEnabled(true)");
						}});
				} 
				break;
			}
			// Files the bitmap under its URL at the front of MainScreen.arr_images, creating the
			// holder if none exists, then clears b_loading and refreshes the rows so getView draws
			// it.
			case REQUEST_BITMAP : {
	    		if (MainScreen.instance != null) {
					if (response.code == HttpURLConnection.HTTP_OK) {
						str = (String) response.data_in;
						if (str != null) {
							ImageHolder ih = MainScreen.instance.findImageHolder(str);
							if (ih == null) {
								ih = new ImageHolder();
								ih.src = (String) response.data_in;
							} else {
								MainScreen.instance.arr_images.remove(ih);
							}
							if (MainScreen.instance.arr_images.isEmpty()) {
								MainScreen.instance.arr_images.add(ih);
							} else {
								MainScreen.instance.arr_images.add(0, ih);
							}
							ih.bitmap = (Bitmap) response.data_out;
							ih.b_loading = false;
							HackedLog.i("% imageLoader %", "REQUEST_BITMAP is ok");
							handler.post(updateUI);
						}
					} else {
						// On a failed bitmap, clearing b_loading lets a later cover pass request
						// it again.
						ImageHolder ih = MainScreen.instance.findImageHolder((String) response.data_in);
						if (ih != null) {
							ih.b_loading = false;
						}
					}
	    		}
				break;
			}
			// The info page itself is not kept here. A successful answer with data opens
			// BookInfoScreen; an empty one raises the alert.
			case REQUEST_BOOK_INFO : {
				if (response.code == HttpURLConnection.HTTP_OK) {
					if (response.data_out == null) {
						alert = true;
					} else {
						handler.post(startBookInfoScreen);
					}
				} else {
	    			if (attempts_info < MAX_ATTEMPTS && response.code != HttpURLConnection.HTTP_NOT_FOUND) {
	    				attempts_info++;
	    				sendRequestInfo();
	    			} else {
	    				alert = true;
	    			}
				}
			break;
		}
		}
		
		// A 404 always shows the alert. Other failures show it once, until closing the dialog
		// resets the shared flag, and later failures only post updateResults to redraw.
		if (alert) {
    		if (MainScreen.instance != null) MainScreen.instance.hideLoading();
    		if (response.code == HttpURLConnection.HTTP_NOT_FOUND) {
        		alert_message = getResources().getString(R.string.netUnavailable);
				handler.post(alertDialog);
    		} else if (!__.net_unavailable_msg_showed) {
    			__.net_unavailable_msg_showed = true;
        		alert_message = getResources().getString(R.string.netUnavailable);
				handler.post(alertDialog);
    		} else {
    			handler.post(updateResults);
    		}
		}

		handler.post(updateLoadingState);
	}

	/**
	 * Reports this receiver as alive for as long as MainScreen has a binder.
	 */
	@Override
	public boolean alive() {
		return MainScreen.getBinder() != null;
	}

	/**
	 * Cancelling the dialog hides the loading indicator and finishes the whole Activity.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if (MainScreen.instance != null) MainScreen.instance.hideLoading();
		context.finish();
	}

	/**
	 * Caches a row's child views; type records the row kind so getView reuses a view only for a
	 * row of the same kind.
	 */
	private static class ViewHolder {
		TextView title;
		TextView authors;
		ImageButton img;
		ImageView book_cover;
		ImageView book_audio;
		ProgressBar progress;
		LinearLayout top_space;
		int position;
		int type;
	}
	
	/**
	 * In grid mode it maps positions straight to data. In list mode, tag book, tags and audio tags
	 * lists get a header row at position 0, and every list gets a trailing loading or empty row.
	 */
	private class BooksAdapter extends BaseAdapter  {
	
		private LayoutInflater mInflater;
		private final static int TYPE_TAG_NAME = 4;
		private final static int TYPE_ORDINAL = 3;
		private final static int TYPE_TAG_AUTHOR = 5;
		private final static int TYPE_EMPTY = 1;
		private final static int TYPE_LOADING = 2;
		public BooksAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		/**
		 * Example: a tags list with 100 rows and more to come counts 100 + 1 loading row + 1
		 * header = 102.
		 */
		@Override
		public int getCount() {
			if (b_grid) {
				return data.size();
			}
			int N = data.size();
			// one extra row for the loading or empty indicator
			N += !no_more_data || data.size() <= 0 ? 1 : 0;	
			return N + (tag_string != null || type == REQUEST_TAGS || type == REQUEST_AUDIO_TAGS ? 1 : 0);
		}
		/**
		 * Shifts the position past the header row when there is one: in a tag book list, position
		 * 1 is data[0]. The header and the trailing row return null.
		 */
		@Override
		public Object getItem(int position) {
			if (b_grid) {
				if (data == null || position < 0 || position >= data.size()) return null;

				return data.get(position);
			} 
			position -= tag_string == null && type != REQUEST_TAGS && type != REQUEST_AUDIO_TAGS ? 0 : 1;
			if (data == null || position < 0 || position >= data.size()) return null;

			return data.get(position);
		}
		@Override
		public long getItemId(int position) {			
			return b_grid ? position : position - (tag_string == null && type != REQUEST_TAGS && type != REQUEST_AUDIO_TAGS ? 0 : 1);
		}
		
		/**
		 * Picks the row kind first: tag name or authors header at position 0, empty when paging
		 * has ended with no rows, loading at the first position after the rows while paging goes
		 * on, otherwise an ordinary row.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			int type;

			type = TYPE_ORDINAL;
			
			if (!b_grid) {
				if (position == 0) {
					if (tag_string != null) {
						type = TYPE_TAG_NAME;
					} else if (BookListView.this.type == REQUEST_TAGS || BookListView.this.type == REQUEST_AUDIO_TAGS) {
						type = TYPE_TAG_AUTHOR;
					}
				}
				if (no_more_data) {
					if (tag_string != null) {
						if (tag_string != null) {
							if (position == 0) {
								type = TYPE_TAG_NAME;
							} else if (data.size() == 0) {
								type = TYPE_EMPTY;
							}
						}
					} else if (BookListView.this.type != REQUEST_TAGS && BookListView.this.type != REQUEST_AUDIO_TAGS) {
						if (data.size() == 0) {
							type = TYPE_EMPTY;
						}
					} else if (position == 0) {
						type = TYPE_TAG_AUTHOR;
					} else if (data.size() == 0) {
						type = TYPE_EMPTY;
					}
				} else {
					int size = data.size();
					// With a header and 5 rows, position 6 is the loading row.
					if (position - (tag_string == null && BookListView.this.type != REQUEST_TAGS && BookListView.this.type != REQUEST_AUDIO_TAGS ? 0 : 1) == size) {
						type = TYPE_LOADING;
					}
				}
			}
			
			switch (type) {
				case TYPE_EMPTY : {
					// Empty, loading and tag name rows are inflated each time and never reuse
					// convertView.
					convertView = mInflater.inflate(R.layout.empty_list_item, null);
					holder = new ViewHolder();
					holder.title = (TextView) convertView.findViewById(R.id.item_name);
					convertView.setTag(holder);
					holder.type = type;
					break;
				}
				case TYPE_LOADING : {
					convertView = mInflater.inflate(R.layout.loading_list_item, null);
					holder = new ViewHolder();
					holder.progress = (ProgressBar) convertView.findViewById(android.R.attr.theme);
					holder.title = (TextView) convertView.findViewById(R.id.item_name);
					convertView.setTag(holder);
					holder.type = type;
					break;
				}
				case TYPE_TAG_NAME : {
					convertView = mInflater.inflate(R.layout.tag_name_item, null);
					holder = new ViewHolder();
					holder.title = (TextView) convertView.findViewById(R.id.item_name);
					convertView.setTag(holder);
					holder.type = type;
					holder.title.setText(tag_string);
					break;
				}
				case TYPE_TAG_AUTHOR :
				case TYPE_ORDINAL : {
					holder = null;
					// A recycled view is reused only when it has a holder of the same kind;
					// otherwise a new view is inflated below.
					if (convertView != null) {
						holder = (ViewHolder) convertView.getTag();
					}
					if (holder == null) {
						convertView = null;
					}
					if (convertView != null && holder.type == type) {
						holder = (ViewHolder) convertView.getTag();
						holder.position = position;
						if (BookListView.this.type == REQUEST_TAGS || BookListView.this.type == REQUEST_AUDIO_TAGS || BookListView.this.type == REQUEST_AUTHORS) {
							// Category-style lists stripe their rows: even positions get the
							// second item background, and odd ones are reset because a recycled
							// view may still carry it.
							if (position % 2 == 0) {
								convertView.setBackgroundResource(R.drawable.category_second_item);
							} else {
								convertView.setBackgroundColor(0);
							}
						}
					} else {
						if (BookListView.this.type != REQUEST_TAGS && BookListView.this.type != REQUEST_AUDIO_TAGS && BookListView.this.type != REQUEST_AUTHORS) {
							convertView = mInflater.inflate(b_grid ? R.layout.book_grid_item : R.layout.book_list_item, null);
						} else {
							convertView = mInflater.inflate(R.layout.category_list_item, null);
							if (position % 2 == 0) {
								convertView.setBackgroundResource(R.drawable.category_second_item);
							} 
						}
						
						holder = new ViewHolder();
						
						holder.title = (TextView) convertView.findViewById(R.id.book_title);
						holder.authors = (TextView) convertView.findViewById(R.id.book_authors);
						holder.book_cover = (ImageView) convertView.findViewById(R.id.book_cover);
						holder.book_audio = (ImageView) convertView.findViewById(R.id.book_audio);
						convertView.setTag(holder);
						holder.position = position;
						holder.type = TYPE_ORDINAL;
					}
					// The authors header shows fixed text and the author icon, and hides the audio
					// badge.
					if (type == TYPE_TAG_AUTHOR) {
						if (holder.title != null) {
							holder.title.setText(getResources().getString(R.string.tag_authors));
						}
						if (holder.book_cover != null) {
							holder.book_cover.setVisibility(VISIBLE);
							if (BookListView.this.type == REQUEST_AUDIO_TAGS ) {
								holder.book_cover.setImageDrawable(getResources().getDrawable(R.drawable.icon_author));
							} else {
								holder.book_cover.setImageDrawable(getResources().getDrawable(R.drawable.icon_author));
							}
							if (holder.book_audio != null) {
								holder.book_audio.setVisibility(GONE);
							}
						}
					} else if (BookListView.this.type == REQUEST_AUTHORS) {
						@SuppressWarnings("unchecked")
						Map<String, String> current_item = (Map<String, String>) getItem(position);
						if (current_item != null) {
							if (holder.title != null) {
								holder.title.setText(current_item.get("NAME"));
							}
							if (holder.book_cover != null) {
								holder.book_cover.setImageDrawable(getResources().getDrawable(R.drawable.icon_author));
							}
							if (holder.authors != null) {
								holder.authors.setVisibility(GONE);
							}
							if (holder.book_audio != null) {
								holder.book_audio.setVisibility(GONE);
							}
						}
					} else {
						@SuppressWarnings("unchecked")
						Map<String, String> current_item = (Map<String, String>) getItem(position);
						if (current_item != null) {
							if (holder.title != null) {
								holder.title.setText(current_item.get("TITLE"));
							}
							// Rows marked IS_TAG show an audiobook or catalogue icon instead of a
							// cover.
							if (current_item.containsKey("IS_TAG")) {
								if (holder.book_cover != null) {
									holder.book_cover.setVisibility(VISIBLE);
									if (BookListView.this.type == REQUEST_AUDIO_TAGS ) {
										holder.book_cover.setImageDrawable(getResources().getDrawable(R.drawable.icon_audiobook));
									} else {
										holder.book_cover.setImageDrawable(getResources().getDrawable(R.drawable.icon_catalog));
									}
									if (holder.book_audio != null) {
										holder.book_audio.setVisibility(GONE);
									}
								}
							} else {
								String authors = current_item.get("AUTHORS");
								if (authors == null || authors.trim().equals("")) {
									holder.authors.setVisibility(GONE);
								} else {
									holder.authors.setVisibility(VISIBLE);
									holder.authors.setText(current_item.get("AUTHORS"));
								}
								if (holder.book_audio != null) {
									String book_type = current_item.get("BOOK_TYPE");
									// A BOOK_TYPE of "3" shows the audio badge.
									if ("3".equals(book_type)) {
										holder.book_audio.setVisibility(VISIBLE);
									} else {
										holder.book_audio.setVisibility(GONE);
									}
								}
								if (BookListView.this.type != REQUEST_TAGS && BookListView.this.type != REQUEST_AUDIO_TAGS) {
									String src = "http://catalog.example/index?type=cover&idBook=" + current_item.get("ID") + "&width=185" + __.URL_MCC_MNC + __.URL_PACKAGE;
									ImageHolder ih = MainScreen.instance.getImageHolder(src);
									if (holder.book_cover != null) {
										// The placeholder shows until the cover thread's request
										// fills the holder, and the bitmap response then posts
										// updateUI to redraw the row.
										if (ih == null || ih.bitmap == null) {
											holder.book_cover.setImageDrawable(getResources().getDrawable(R.drawable.book));
										} else {
											holder.book_cover.setImageBitmap(ih.bitmap);
										}
									}
								}
							}
						}
					}
					break;
				}
				default : {
					break;
				}
			}
			return convertView;
			}
		}	 
	
	/**
	 * Skipped while a child covers this list. Otherwise it also raises b_changed so the cover
	 * thread checks the rows again.
	 */
	public void update_ui() {
		if (!isHasChild()) {
			adapter.notifyDataSetChanged();
			b_changed = true;
		}				
	}

	public void update_search() {
		if (search_view != null) {
			search_view.setText(search_string);
		}
	}

	/**
	 * Built with whatever alert_message holds at that moment. Close posts updateResults and clears
	 * the shared flag, so the next failure shows the dialog again.
	 */
	public Dialog createAlertDialogue() {
		return new AlertDialog.Builder(context)
        .setMessage(alert_message)
        .setNeutralButton(getResources().getText(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	handler.post(updateResults);
            	__.net_unavailable_msg_showed = false;
			}
		}).create();
	}
	
	/**
	 * Waits on a new thread until the binder exists. The posted Runnable then posts request, so
	 * sendDataRequest runs on the handler's thread after the messages already queued.
	 */
	private void sendRequest() {
		new Thread(new Runnable() { 
    		public void run() { 
    	    	while (MainScreen.getBinder() == null) {
	            }
	            handler.post(new Runnable() {
	                public void run() {
	        			handler.post(request);
	                }
	            });
			} 
    	}).start(); 
	}

	/**
	 * Same handoff as sendRequest, but for the book info request.
	 */
	private void sendRequestInfo() {
		new Thread(new Runnable() { 
    		public void run() { 
    	    	while (MainScreen.getBinder() == null) {
	            }
	            handler.post(new Runnable() {
	                public void run() {
	        			handler.post(requestInfo);
	                }
	            });
			} 
    	}).start(); 
	}
	
	/**
	 * On becoming visible, paging stops if the SIM card is not in service, and the rows and search
	 * text are redrawn.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		if (visibility == VISIBLE) { 
			no_more_data = no_more_data || __.simcard_not_in_service;
			update_ui();
			update_search();
		}
	}

	/**
	 * Loads the next page once the last row is on screen. Example: first 90 and 12 visible gives
	 * 102, and a total of 102 is below 103, so a request is sent.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (!request_in_process && !no_more_data && !__.simcard_not_in_service && __.userID != null && totalItemCount < firstVisibleItem + visibleItemCount + 1) {
			HackedLog.i("*** SCROLL ***", "sending Request...");
			sendRequest();
		}
	}

	/**
	 * Returning to idle raises b_changed so the cover thread loads covers for the rows now
	 * visible.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;

		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			b_changed = true;
		}
	}

	/**
	 * Lets outside code make the cover thread check the visible rows again.
	 */
	public void updateCovers() {
		b_changed = true;
	}
	
	
	/**
	 * Closes one level only: an open book first; otherwise the deepest child list, by recursing
	 * while that child has its own child.
	 */
	public void closeChild() {
		if (book_child != null) {
			book_child.hide();
			removeView(book_child);
			MainScreen.book_parrent_type = -1;
			book_child = null;
			if (list_child != null) {
				list_child.show();
				list_child.setVisibility(VISIBLE);
			} else if (list != null) {
				list.setVisibility(VISIBLE);
			}
			if (MainScreen.instance != null) MainScreen.instance.showToppanel();
			updateGridEmptyView();
		} else if (list_child != null) {
			if (list_child.isHasChild()) {
				list_child.closeChild();
			} else {
				list_child.hide();
				removeView(list_child);
				list_child = null;
				
            	// Clears MainScreen's saved child state so a later checkChild does not rebuild the
            	// closed child.
            	MainScreen.data_child.clear();
            	MainScreen.position_child = 0;
            	MainScreen.no_more_child = false;
            	MainScreen.parrent_type = -1;
            	MainScreen.book_parrent_type = -1;
            	if (list != null) {
            		list.setVisibility(VISIBLE);
            	}
            	// the child's constructor hid the author list's alphabet bar
            	if (type == REQUEST_AUTHORS) MainScreen.instance.showAlphabitBar(this);
			}
		}
	}	

	/**
	 * Closes the book screen and every nested child list at once, clears the saved child state,
	 * and shows this list again.
	 */
	public void closeChildren() {
		if (book_child != null) {
			book_child.hide();
			removeView(book_child);
			book_child = null;
		}
		if (list_child != null) {
			list_child.closeChildren();
			list_child.hide();
			removeView(list_child);
			list_child = null;
		}

    	MainScreen.data_child.clear();
    	MainScreen.position_child = 0;
    	MainScreen.no_more_child = false;
    	MainScreen.book_parrent_type = -1;
    	MainScreen.parrent_type = -1;
    	
    	if (list != null) {
    		adapter.notifyDataSetChanged();
    	}
		list.setVisibility(VISIBLE);

		if (MainScreen.instance != null) MainScreen.instance.showToppanel();
	}

	public boolean isHasChild() {
		return list_child != null || book_child != null;
	}
	
	/**
	 * Rebuilds a child list when MainScreen records this type as the parent, using the saved rows
	 * and position. Reopens the book screen when this type was the book's parent.
	 */
	private void checkChild(boolean b_clear) {
        if (b_clear) {
        	MainScreen.data_child = new ArrayList<Map<String, String>>();
        	MainScreen.position_child = 0;
        	MainScreen.no_more_child = false;
        }
        
        if (MainScreen.parrent_type == type) {
    		if (MainScreen.child_type == REQUEST_AUTHORS) {
    			// The child's constructor runs checkChild too, so deeper levels recorded in
    			// MainScreen are rebuilt at the same time.
    			list_child = BookListView.getAuthorsBooksView((Activity)getContext(), MainScreen.data_child, MainScreen.position_child, MainScreen.no_more_child);
    		} else {
    			list_child = BookListView.getTagsBooksView((Activity)getContext(), MainScreen.data_child, MainScreen.position_child, MainScreen.no_more_child);
    		}
    		addView(list_child);
    		list_child.show();
    		if (list != null) {
    			list.setVisibility(GONE);
    		}
        }
        if (MainScreen.book_parrent_type == type) {
        	openBook(); 
        }
	}
	
	/**
	 * Hides the top panel and both lists, and records this type as the book's parent so checkChild
	 * can reopen the book after a rebuild.
	 */
	private void openBook() {
		if (MainScreen.instance != null) MainScreen.instance.hideToppanel();
		book_child = new BookInfoScreen(this.getContext());
		addView(book_child, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		book_child.show();
		MainScreen.book_parrent_type = type;
		if (list != null) {
			list.setVisibility(GONE);
		}
		if (list_child != null) {
			list_child.setVisibility(GONE);
		}
		updateGridEmptyView();
	}

	/**
	 * Grid only. The empty and loading views are inflated once and added to this layout hidden;
	 * setEmptyView then picks loading while a request is pending and empty otherwise, and the
	 * AdapterView shows that view when it has no rows.
	 */
	private void updateGridEmptyView() {
		if (b_grid && list != null) {
			if (isHasChild()) {
				if (grid_empty_view != null) grid_empty_view.setVisibility(View.GONE);
				if (grid_loading_view != null) grid_loading_view.setVisibility(View.GONE);
			} else {
				LayoutInflater mInflater = LayoutInflater.from(getContext());
				if (grid_empty_view == null) {
					grid_empty_view = mInflater.inflate(R.layout.empty_list_item, null);
					addView(grid_empty_view);
				}
				if (grid_loading_view == null) {
					grid_loading_view = mInflater.inflate(R.layout.loading_list_item, null);
					addView(grid_loading_view);
				}
				grid_empty_view.setVisibility(View.GONE);
				grid_loading_view.setVisibility(View.GONE);
				
				View v = request_in_process ? grid_loading_view : grid_empty_view;
				
				try {
					if (v != null && list != null) {
						list.setEmptyView(v);
					}
				} catch (Exception e) {
					HackedLog.e(__.APP_TAG, "Catched: ", e);
				}
			}
		}
	}
	
	/**
	 * Sends nothing itself; the next show finds the rows empty and loads the first page.
	 */
	public void clearSearch() {
		search_string = "";
		handler.post(updateSearch);
		data.clear();
		no_more_data = false;
		attempts = 0;
	}
	
	public void startCatScreen() {
		MainScreen.child_type = REQUEST_TAGS;
		handler.post(startChildScreen);
	}

	/**
	 * Choosing a new letter drops the pending request, clears the rows, and posts a fresh request
	 * for the first page; choosing the same letter again does nothing.
	 */
	public void setAuthorLetter(char c) {
		if (author_letter != c) {
			author_letter = c;
			// The previous letter's answer, still on its way, is no longer awaited.
			request_in_process = false;
			url = null;
			data.clear();
			no_more_data = false;
			attempts = 0;
			handler.post(updateUI);
			handler.post(request);
		}
	}
    
}
