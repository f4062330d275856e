/*
 * Gathers the app's shared compile-time constants in one interface. These are request paths to
 * join onto a base host, numeric request codes and string requestor tags, and string keys for
 * order, book, author, genre, banner and notification fields. It also holds number sets for order
 * states, SMS results, promotion kinds, player buttons and views. Every field is implicitly public
 * static final, so a class that implements the interface can use the names unqualified. The
 * compiler inlines these constant values into each class that refers to them, so a changed value
 * reaches those classes only after they are recompiled.
 */
package com.belvaren.extended;


public interface Constants 
{
	/**
	 * A long constant with no unit given in the code; any code that compares it against a time
	 * difference must use the same unit.
	 */
	public static final long TIME_FOR_DOUBLE_BACK   = 2000;

	/**
	 * Compile-time boolean flags: code that branches on them can have the untaken branch dropped
	 * by the compiler.
	 */
	public static final boolean IS_AUDIO_APP 		= true;
	public static final boolean IS_ADEVERST_ON 		= true;
	
	public final static String AS_STORAGE       	= "as_storage";
	public final static String DS_STORAGE       	= "ds_storage";
	/**
	 * Shares no value with REREQUEST_DELAY, which is forty times larger (500 × 40 = 20000).
	 */
	public final static long COVER_REREQUEST_DELAY      	= 500;
	
	
	/**
	 * Absolute base for the relative URI_REQUEST_ paths below, which carry no leading slash, so
	 * plain concatenation gives one separator.
	 */
	public static final String URI_HOST 					= "http://books.example/";
	public static final String URI_HOST_BANNER 				= "http://books.example/getBanners";
	public static final String URI_HOST_PROMOTION 			= "http://books.example/a/actions/get_actions";
	public static final String URI_HOST_PROMOTION_ACCEPT	= "http://books.example//a/actions/notify?action_id=";
	

	/**
	 * Note that the page size written into the request strings below is the literal 100, not this
	 * value.
	 */
	public static final int OFFSET_ON_REQUEST 				= 5;

	/**
	 * Holds the literal marker #package# inside the path; as written, the marker is part of the
	 * string.
	 */
	public static final String URI_REQUEST_UPDATE 			= "update/#package#.xml";
	/**
	 * "limit=" + 100 is a constant expression, so the stored string is the fixed text ending in
	 * "limit=100".
	 */
	public static final String URI_REQUEST_NEWSLIST 		= "index?type=fresh_books&limit=" + 100;
	/**
	 * The tags value is already percent-encoded; passing the whole string through another URL
	 * encoder would escape its percent signs a second time.
	 */
	public static final String URI_REQUEST_TOPLIST 			= "index?type=book&search=&tags=%D0%9B%D1%83%D1%87%D1%88%D0%B5%D0%B5&limit=" + 100;
	/**
	 * Ends in "offset=", so the caller appends the offset; for example, appending 200 gives a
	 * string ending in "limit=100&offset=200".
	 */
	public static final String URI_REQUEST_SEQUENCES 		= "index?type=sequence&limit=" + 100 + "&offset=";
	public static final String URI_REQUEST_AUTHORS 			= "index?type=author&limit=" + 100 + "&offset=";
	/**
	 * Ends in "idBook=", so the book id is appended directly, with no separator in between.
	 */
	public static final String URI_REQUEST_AUDIO 			= "index?type=prelisten&idBook=";
	public static final String URI_REQUEST_AUDIO_TAG 		= "index?type=audio&limit=" + 100 + "&offset=";
	public static final String URI_REQUEST_TAGSLIST 		= "tags?type=allTags&limit=" + 100 + "&offset=";
	public static final String URI_REQUEST_LABELS 			= "index?type=labels";
	public static final String URI_REQUEST_SMS				= "index?type=sms";
	public static final String URI_REQUEST_REGISTRATION 	= "index?type=registration";
	public static final String URI_REQUEST_PURCHASE 		= "index?type=purchase";

	/**
	 * The limit comes first and the trailing parameter is left open for the value; for example,
	 * URI_REQUEST_BOOKS_AUTHOR + 7 ends in "limit=100&idAuthor=7".
	 */
	public static final String URI_REQUEST_BOOKS_TAG 		= "index?type=book&limit=" + 100 + "&tags=";
	public static final String URI_REQUEST_BOOKS_SEARCH 	= "index?type=book&limit=" + 100 + "&offset=";
	/**
	 * Has a query but no open value, so options are added with the P_ fragments; for example,
	 * adding P_WIDTH and 120 gives "index?type=cover&width=120".
	 */
	public static final String URI_REQUEST_BOOK_COVER 		= "index?type=cover";
	public static final String URI_REQUEST_BOOKS_AUTHOR 	= "index?type=book&limit=" + 100 + "&idAuthor=";
	public static final String URI_REQUEST_BOOKS_INIT 		= "index?type=init&limit=" + 100 + "&offset=";
	/**
	 * Like URI_REQUEST_TOPLIST, this carries a pre-encoded tags value and leaves the offset to be
	 * appended.
	 */
	public static final String URI_REQUEST_BOOKS 			= "index?type=book&search=&tags=%D0%A7%D0%B0%D1%89%D0%B5%20%D0%B2%D1%81%D0%B5%D0%B3%D0%BE%20%D0%B8%D1%89%D1%83%D1%82&limit=" + 100 + "&offset=";
	/**
	 * For example, appending 42 yields "index?type=book_info&idBook=42".
	 */
	public static final String URI_REQUEST_BOOK_INFO 		= "index?type=book_info&idBook=";
	public static final String URI_REQUEST_REMOVE 			= "index?type=remove";
	public static final String URI_REQUEST_REMOVE_ALL 		= "index?type=removeAll";

	public static final String URI_REQUEST_SYNCHRONIZE 		= "index?type=synchronize";
	public static final String URI_REQUEST_VERSION 			= "index?type=version";

	/**
	 * These fragments begin with "&", so they only form a valid query when appended after a string
	 * that already contains "?".
	 */
	public final static String P_WIDTH						= "&width=";
	public final static String P_LANGUAGE					= "&language=";
	public final static String P_CONTENT					= "&content=";
	/**
	 * The one fragment that starts the query itself, for use on a path that has no "?" yet.
	 */
	public final static String P_CONTENT2					= "?content=";
	public final static String P_ID_BOOK					= "&idBook=";
	public final static String P_ID_USER					= "&idUser=";
	public final static String P_SEARCH						= "&search=";

	/**
	 * Request codes are plain ints; -1 lies below every other code here, so it cannot equal any of
	 * them.
	 */
	public static final int REQUEST_NONE 			= -1;
	public static final int REQUEST_NEWS 			= 1;
	public static final int REQUEST_TOP 			= 2;
	public static final int REQUEST_MAIN_ACTIVITY 	= 3;
	/**
	 * These activity codes reuse the numbers 1 to 3, which are also the values of REQUEST_NEWS,
	 * REQUEST_TOP and REQUEST_MAIN_ACTIVITY.
	 */
	public static final int REQUEST_BOOK_INFO_ACTIVITY 	= 1;
	public static final int REQUEST_BOOK_CAT_ACTIVITY 	= 2;
	public static final int REQUEST_BOOKS_INIT 	= 3;
	public static final int REQUEST_BOOKS 				= 4;
	public static final int REQUEST_BITMAP 				= 5;
	public static final int REQUEST_BOOK_INFO 			= 6;
	public static final int REQUEST_LOAD_BASKET_ITEMS 	= 7;
	public static final int REQUEST_ADD_TO_BASKET_POSTPONED 	= 8;
	public static final int REQUEST_PURCHASE_AND_ADD_TO_BASKET 	= 9;
	public static final int REQUEST_PURCHASE 			= 10;
	public static final int REQUEST_TAG_BOOKS 			= 11;
	public static final int REQUEST_BITMAP_CACHED 		= 12;
	public static final int REQUEST_PAUSE_DOWNLOAD 		= 13;
	public static final int REQUEST_REMOVE_ORDER 		= 14;
	public static final int REQUEST_RESTORE_ORDERS 		= 15;
	public static final int REQUEST_READ_RESTORED_ORDERS = 16;
	public static final int REQUEST_TABLE_LABELS = 17;
	public static final int REQUEST_AUDIO_TAGS			= 18;
	public static final int REQUEST_WIFI_INFO			= 19;
	public static final int REQUEST_VERSION 			= 20;
	public static final int REQUEST_BANNERS 			= 21;	
	public static final int REQUEST_TAGS 			= 22;	
	public static final int REQUEST_AUTHORS 			= 23;	
	public static final int REQUEST_PROMOTION 			= 24;	
	public static final int REQUEST_PROMOTION_ACCEPT 			= 25;	
	/**
	 * 1000 lies far above the consecutive range 4 to 25 used by the request codes above.
	 */
	public static final int REQUEST_DEBUG 				= 1000;

	/**
	 * The tag strings are compared by value, and several of them equal other constants: "NEWS" is
	 * also TAB_NEW, and "TOP" is also TAB_TOP.
	 */
	public static final String REQUESTOR_NONE 				= "NONE";
	public static final String REQUESTOR_NEWS 				= "NEWS";
	public static final String REQUESTOR_BASKET 			= "BASKET";
	public static final String REQUESTOR_TOP 				= "TOP";
	public static final String REQUESTOR_TABLE 				= "TABLE";
	public static final String REQUESTOR_AUTHORS 			= "AUTHORS";
	public static final String REQUESTOR_INFO 				= "INFO";
	public static final String REQUESTOR_CATALOGUE 			= "CATALOGUE";
	public static final String REQUESTOR_CATLSIT 			= "CATLSIT";
	public static final String REQUESTOR_TAG_BOOKS 			= "TAG_BOOKS";
	public static final String REQUESTOR_AUDIO 				= "AUDIO";
	public static final String REQUESTOR_TAGS 			= "TAGS";
	public static final String REQUESTOR_BANNER 			= "BANNER";
	public static final String REQUESTOR_PROMOTION 			= "PROMOTION";
	public static final String REQUESTOR_PROMOTION_ACCEPT 			= "PROMOTION_ACCEPT";

	/**
	 * The key under which a request code or tag is stored, separate from the code values
	 * themselves.
	 */
	public final static String REQUEST 						= "REQUEST";

//============================================		
//Orders: 
	public final static String ORDER_ID 				= "ID";
	/**
	 * Order field keys live in the same string space as the book keys; for example,
	 * ORDER_BOOK_TYPE and BOOK_TYPE are both "BOOK_TYPE", and ORDER_FILE_SIZE and BOOK_SIZE are
	 * both "SIZE".
	 */
	public final static String ORDER_URL 				= "URL";
	public final static String ORDER_PRICE 				= "PRICE";
	public final static String ORDER_PROGRESS 			= "PROGRESS";
	public final static String ORDER_FILE_NAME 			= "FILE_NAME";
	public final static String ORDER_FILE_PATH 			= "FILE_PATH";
	public final static String ORDER_FILE_SIZE 			= "SIZE";
	public final static String ORDER_BOOK_TYPE 			= "BOOK_TYPE";
	public final static String ORDER_NEXT_ID 			= "NEXT_ID";
	public final static String ORDER_STATE 				= "STATUS";
	public final static String ORDER_INFO 				= "ORDER_INFO";
	public final static String ORDER_REMOVED 			= "REMOVED";
	public final static String ORDER_COUNT 				= "ORDER_COUNT";
	public final static String ORDER_AUTHORS 			= "AUTHORS";
	public final static String ORDER_TITLE 				= "NAME";
	public final static String ORDER_PHONE 				= "PHONE";
	public final static String ORDER_USER_ID 			= "UID";
	public final static String ORDER_ANOTATION 			= "ORDER_ANOTATION";
	public final static String ORDER_BOOK_ID 			= "BID";
	public final static String ORDER_PREFIX 			= "PREFIX";
	public final static String ORDER_PLAYER_POSITION 	= "ORDER_PLAYER_POSITION";
	/**
	 * This value contains a space and is a marker value, not a field key.
	 */
	public final static String ORDER_NOT_EXISTS 		= "NOT EXISTS";
	
	public final static String BOOK_INFO 				= "BOOK_INFO";
	
	
	/**
	 * The order states are the ten distinct ints 0 to 9; the numeric order does not follow the
	 * listing order of names, since BEFORE_SMS is 7 but comes before SMS_SENT, which is 1.
	 */
	public final static int ORDER_STATE_POSTPONED 			= 0;
	public final static int ORDER_STATE_SMS_SENT 			= 1;
	public final static int ORDER_STATE_AVAILABLE 			= 2;
	public final static int ORDER_STATE_IN_DOWNLOAD 		= 3;
	public final static int ORDER_STATE_DOWNLOAD_PAUSED 	= 4;
	public final static int ORDER_STATE_WAIT_DOWNLOAD 		= 5;
	public final static int ORDER_STATE_DOWNLOADED 			= 6;
	public final static int ORDER_STATE_BEFORE_SMS 			= 7;
	public final static int ORDER_STATE_DOWNLOAD_BREAK 		= 8;
	public final static int ORDER_STATE_ADDED 				= 9;
	
	
//============================================		
//Book:
	public final static String BOOK_TYPE 	= "BOOK_TYPE";
	/**
	 * BOOK_ID, AUTHOR_ID, SEQUENCE_ID and GENRE_ID all equal "ID", so one map cannot hold two of
	 * these fields at once.
	 */
	public final static String BOOK_ID 		= "ID";
	public final static String BOOK_TITLE 	= "TITLE";
	public final static String BOOK_AUTHORS 	= "AUTHORS";
	public final static String BOOK_ANNOTATION 	= "ANNOTATION";
	/**
	 * The value is "AUTHOR", which differs from BOOK_AUTHORS ("AUTHORS").
	 */
	public final static String BOOK_SEQUENCE 	= "AUTHOR";
	public final static String BOOK_TOTAL 		= "TOTAL";
	public final static String BOOK_LANGUAGE 	= "LANGUAGE";
	public final static String BOOK_GENRES 		= "GENRES";
	/**
	 * Unlike most keys here, this value contains a space instead of an underscore.
	 */
	public final static String BOOK_FILE_ID 	= "FILE ID";
	public final static String BOOK_PRICE 		= "PRICE";
	public final static String BOOK_PHONE 		= "PHONE";
	public final static String BOOK_PREFIX 		= "PREFIX";
	public final static String BOOK_SIZE 		= "SIZE";
	public final static String BOOK_IS_TAG 		= "IS_TAG";
	public final static String BOOK_EXTERNAL_ID = "EXTERNAL ID";
	public final static String BOOK_DURATION = "DURATION";
	public final static String BOOK_AUTHORS_EXT	= "AUTHORS_EXT";

//============================================		
//Author and sequence:
	public final static String AUTHOR_ID 	= "ID";
	/**
	 * AUTHOR_NAME, SEQUENCE_NAME and ORDER_TITLE all share the string "NAME".
	 */
	public final static String AUTHOR_NAME 	= "NAME";
	public final static String AUTHOR_RATING	= "RATING";
	public final static String SEQUENCE_ID 	= "ID";
	public final static String SEQUENCE_NAME 	= "NAME";

//============================================
//Genre:

	public final static String GENRE_ID 			= "ID";
	/**
	 * GENRE_TITLE and BOOK_TITLE both equal "TITLE".
	 */
	public final static String GENRE_ID_PARENT 		= "PARENT";
	public final static String GENRE_TITLE 			= "TITLE";
	public final static String BASKET_RESTORE_IN_PROCESS = "BASKET RESTORE";

	public final static String USER_ID2 			= "UserID2";
	public final static String DEVICE_ID 			= "DeviceID";

	public final static String BANNER_SEARCH 			= "BANNER SEARCH";
	public final static String BANNER_URL 				= "BANNER URL";
	public final static String BANNER_TEXT 				= "BANNER TEXT";
	/**
	 * The three SMS values share the same prefix and differ only in their suffix, so a match on
	 * the full string tells them apart.
	 */
	public final static String SMS_WAS_SENT 			= "bs.app.SMS_SENT";
	public final static String SMS_WAS_SENT_PROMO 			= "bs.app.SMS_SENT_PROMO";
	public final static String SMS_WAS_SENT_RESTORE 			= "bs.app.SMS_SENT_R";

	/**
	 * Three distinct statuses, with 0 meaning none.
	 */
	public final static int SMS_STATUS_NONE				= 0;
	public final static int SMS_STATUS_OK				= 1;
	public final static int SMS_STATUS_FAILED			= 2;
	
	
	public final static String SEARCH_TEXT 				= "SEARCH TEXT";
	
	/**
	 * The package and the fully qualified class name of an external reader; both must match the
	 * installed app exactly.
	 */
	public final static String BOOK_READER_PACKAGE 	= "com.app.fbreader";
	public final static String BOOK_READER_CLASS_NAME = "org.geometerplus.android.fbreader.FBReader";
	
	
	public final static String FREE_WAS_READ 		= "FREE WAS READ";

	
	public final static String ACTION_TYPE 			= "ACTION TYPE";
	public final static String ACTION_CONTENT_TYPE 			= "ACTION CONTENT";
	public final static String ACTION_LABEL 		= "ACTION LABEL";
	public final static String ACTION_SEARCH_STRING 		= "SEARCH STRING";
	
	/**
	 * The notification keys are distinct strings, each prefixed with "NOTIFICATION_".
	 */
	public final static String ALL_ORDERS_REMOVED 	= "ALL REMOVED";
	public final static String NOTIFICATION_ID = "NOTIFICATION_ID";
	public final static String NOTIFICATION_UID = "NOTIFICATION_UID";
	public final static String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
	public final static String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
	public final static String NOTIFICATION_TEXT = "NOTIFICATION_TEXT";
	public final static String NOTIFICATION_DESCRIPTION = "NOTIFICATION_DESCRIPTION";
	public final static String NOTIFICATION_AUTHOR = "NOTIFICATION_AUTHOR";
	public final static String NOTIFICATION_BOOKTYPE = "NOTIFICATION_BOOKTYPE";
	/**
	 * The promotion kinds are the consecutive ints 0 to 4.
	 */
	public static final int PROMO_NORMAL = 0;
	public static final int PROMO_SMS = 1;
	public static final int PROMO_NOTIFY = 2;
	public static final int PROMO_URL = 3;
	public static final int PROMO_INFO = 4;
	
	/**
	 * These three action ints are stored under the short key TABLE_ACTION ("TA").
	 */
	public static final int TABLE_ACTION_SEARCH_INIT = 0;
	public static final int TABLE_ACTION_BASKET = 1;
	public static final int TABLE_ACTION_SEARCH = 2;
	public final static String TABLE_ACTION 				= "TA";

	/**
	 * 60000 is three times REREQUEST_DELAY (3 × 20000).
	 */
	public static final long TIMEOUT_WHEN_NO_NETWORK                  = 60000;
	public static final long REREQUEST_DELAY                 = 20000;
	
    /**
     * The button ids run from 1 to 7, so 0 matches no button.
     */
    public static final int PLAYER_BUTTON_PREV = 1;
    public static final int PLAYER_BUTTON_NEXT = 2;
    public static final int PLAYER_BUTTON_PLAY = 3;
    public static final int PLAYER_BUTTON_FWD = 4;
    public static final int PLAYER_BUTTON_RWD = 5;
    public static final int PLAYER_BUTTON_CLOSE = 6;
    public static final int PLAYER_BUTTON_MAIN = 7;
    /**
     * The two notification ids differ by one (543 and 544), so the player and the downloader never
     * share an id.
     */
    public static final int PLAYER_NOTIFICATION_ID = 543;
    public static final int PLAYER_SCROLL_TIME = 180000;
    
    public static final int DOWNLOADER_NOTIFICATION_ID = 544;

/**
 * Both content constants equal 3, so a comparison against either one matches the same value.
 */
public static final int CONTENT_AUDIO =3;
public static final int CONTENT_DEFAULT =3;


/**
 * SEARCH_PRESSED is an int code, while SEARCH is a string key with the same text as TAB_SEARCH.
 */
public static final int SEARCH_PRESSED =1;
public static final String SEARCH = "SEARCH";

/**
 * Separate caps for general attempts and cover attempts, both set to 3.
 */
public static final int MAX_ATTEMPTS = 3;
public static final int MAX_COVER_ATTEMPTS = 3;

/**
 * Numerically equal to the literal limit built into the request strings above.
 */
public static final int DEFAULT_LIMIT = 100;

/**
 * A negative value, so it cannot be confused with a real size of zero or more.
 */
public static final int UNKNOWN_SIZE = -2;

public static final int FORCE_CLOSE_APPLICATION = 2;

/**
 * The storage names "bs_storage", "as_storage" and "ds_storage" are distinct, so each one names a
 * separate store.
 */
public static final String STORAGE       			= "bs_storage";
public static final String FILE_NAME       			= "FNAME";
public static final int LAUNCH_READER =3;

/**
 * TAB_NEW is "NEWS" while its constant name drops the S; the match is by value.
 */
public static final String TAB_HELP = "HELP";
public static final String TAB_MY_BOOKS = "MY BOOKS";

public static final String TAB_NEW =  "NEWS";
	
public static final String TAB_SEARCH = "SEARCH";

public static final String TAB_FREE = "FREE";

public static final String TAB_TOP = "TOP";

/**
 * The view indices 0 to 5 each appear once; their order differs from the order in which the TAB_
 * strings are listed.
 */
public static final int VIEW_SEARCH = 0;
public static final int VIEW_TAGS = 1;
public static final int VIEW_TOP = 2;
public static final int VIEW_MYBOOKS = 3;
public static final int VIEW_HELP = 4;
public static final int VIEW_NEWS = 5;

public static final String GENRES_CACHE_FILE = "genres_cache";

/**
 * Two distinct result codes, 1 and 2.
 */
public static final int RESULT_GOTO_BASKET = 1;
public static final int RESULT_GOTO_SEARCH = 2;
/**
 * Half of REREQUEST_DELAY (10000 × 2 = 20000).
 */
public static final long DELAY_BETWEEN_SMS_AND_URL_REQUEST = 10000;
	
	
}
