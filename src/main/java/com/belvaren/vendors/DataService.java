/*
 * Queues data requests from UI components and runs each one on its own worker thread, then hands
 * the result back to the listener registered for the request's receiver type. A dispatcher thread
 * polls a static queue every 100 ms. Most request types fetch the URL held in data_in and parse
 * the HTTP body with DataParser, and cover images are cached on external storage. Purchase and
 * restore requests send an SMS and report the outcome from a broadcast receiver. A second thread
 * reports removed orders to the server and erases them locally once the server answers OK. The
 * queue, the listener map, the basket listener and the restore timestamp are static, so every
 * instance of the service shares them.
 */
package com.belvaren.vendors;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.belvaren.extended.Constants;
import com.belvaren.extended.__;
import com.belvaren.vendors.downloader.DownloaderService;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import ms.app2.R;

public class DataService extends Service implements Constants {

    /**
     * Created while the service is constructed on the main thread, so toast runnables posted here
     * show on the main thread even when a worker thread posts them.
     */
    private final Handler handler = new Handler();

    private final DSBinder binder = new DSBinder();

    /**
     * Lock-free so that any thread can add requests while the dispatcher thread alone drains it;
     * postponed restore requests go back in at the tail.
     */
    private static Queue<RequestInfo> queue = new ConcurrentLinkedQueue<RequestInfo>();
    /**
     * One listener per receiver type: registering the same type again replaces the earlier
     * listener. The map is synchronized because worker threads read it while the UI registers and
     * unregisters.
     */
    private static Map<String, IDataListener> receivers = Collections.synchronizedMap(new HashMap<String, IDataListener>());
    /**
     * The single basket listener is called with a null request whenever the stored orders change.
     */
    private static IDataListener basket;
    
    /**
     * Time in milliseconds of the last restore SMS or failed restore fetch; it starts at zero, so
     * the first restore fetch after start is not delayed.
     */
    private static long restore_time_request = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Starts the dispatcher and removal threads; the basket load queued below is picked up on
        // the dispatcher's next poll.
        binder.start();

        HackedLog.i("%% BS %%", "Data service was started");

        // reload basket
        binder.request(REQUEST_LOAD_BASKET_ITEMS, null, null);
    }

    @Override
    public void onDestroy() {
        // Only clears the alive flag, so both loops exit after their current pass, and worker
        // threads already running still finish and call their listeners.
        binder.stop();

        super.onDestroy();

        HackedLog.i("%% BS %%", "Data service was stopped");
    }

    /**
     * Load bitmap from external storage cache
     */
    private boolean loadCachedBitmap(RequestInfo rq) {
        // Decodes the cover file for rq.id_book. A missing file or a failed decode leaves data_out
        // null and code unchanged and returns false, so the caller falls through to a network
        // download. An OutOfMemoryError is logged and treated the same way.
        FileInputStream fis = null;
        rq.data_out = null;
        try {
            File in = new File(getPathBitmap(rq));
            fis = new FileInputStream(in);

            if (fis != null)
                rq.data_out = BitmapFactory.decodeStream(fis);
                
        } catch (OutOfMemoryError e) {
            HackedLog.e(__.APP_TAG, "#118", e);

        } catch (Exception e) {} 
        finally {
             if (fis != null)
                 try { fis.close(); } catch(IOException e) {}
        }
        // A hit is marked as HTTP_OK so listeners treat it like a normal download.
        if (rq.data_out != null) rq.code = HttpURLConnection.HTTP_OK;

        return rq.data_out != null;
    }
    
    /**
     * Get path for file bitmap storage
     */
    private String getPathBitmap(RequestInfo rq) {
        // Example: id_book "42" gives cover42.jpg in eBooks/covers under the external storage
        // root, and a null id_book gives covernull.jpg.
        String file_name = "cover" + rq.id_book + ".jpg";
        String sd_card = Environment.getExternalStorageDirectory().getPath();
        String local_url = sd_card + "/eBooks/covers/" + file_name;
        // mkdir creates only the last path element, so each level is made in turn; existing
        // directories are left as they are.
        File d = new File(sd_card + "/eBooks"); 
        d.mkdir();
        d = new File(sd_card + "/eBooks/covers"); 
        d.mkdir();
        
        return local_url;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    public class DSBinder extends Binder {
        /**
         * Volatile so that both background loops see stop() called from another thread.
         */
        private volatile boolean alive = true;

        public void regReceiver(String type, IDataListener receiver) {
            receivers.put(type, receiver);
        }

        public void unregReceiver(String type) {
            receivers.remove(type);
        }

        public void responseTo(RequestInfo rq) {
            // A request whose type has no registered listener, including a null receiver type with
            // nothing registered under null, is dropped without notice.
            IDataListener receiver = receivers.get(rq.receiver_type);
            if (receiver != null)
                receiver.response(rq);
        }

        public void regBasket(IDataListener basket) {
            DataService.basket = basket;
        }

        public void unregBasket() {
            DataService.basket = null;
        }

        private void updateBasket() {
            // The basket is notified only while it reports itself alive.
            if (basket != null && basket.alive())
                basket.response(null);
        }

        /**
         * For network types data_in must be the URL string, and for a purchase it must be the
         * order map. offer on this unbounded queue always returns true.
         */
        public boolean request(int type, String receiver_type, Object data_in) {
            RequestInfo r = new RequestInfo();
            r.receiver_type = receiver_type;
            r.data_in = data_in;
            r.type = type;

            return queue.offer(r);
        }

        /**
         * Request for cached bitmap
         */
        public boolean requestCachedBitmap(String receiver_type, Object data_in, String id_book) {
            // id_book selects the cache file; if that file is missing, the URL in data_in is
            // downloaded and saved under it.
            RequestInfo r = new RequestInfo();
            r.receiver_type = receiver_type;
            r.data_in = data_in;
            r.type = REQUEST_BITMAP_CACHED;
            r.id_book = id_book;
            
            return queue.offer(r);
        }
        
        public void start() {
            // A restore left unfinished in an earlier run is queued before the basket load that
            // onCreate adds.
            checkRestoreRequest();
            
            startRemoveManager();

            new Thread() {
                @Override
                public void run() {
                    // Takes at most one request per pass and then sleeps 100 ms, so at most about
                    // ten requests start each second. Each request runs on its own thread, so a
                    // slow download does not hold up the queue.
                    while (alive) {

                        RequestInfo r = queue.poll();
                        if (r != null) {

                            // basket restore requests are postponed for 10 s after the restore SMS or
                            // a failed answer
                            if (r.type == REQUEST_READ_RESTORED_ORDERS && (System.currentTimeMillis()
                                    - restore_time_request) < DELAY_BETWEEN_SMS_AND_URL_REQUEST) {
                                
                                // Goes back to the tail, so it is checked again on later passes
                                // while other requests are processed.
                                queue.offer(r);
                                
                            } else {

                                HackedLog.i("%% RQ %%", "type:" + Util.getRequestTypeString(r.type) + ", from:" + r.receiver_type);
                                processRequest(r);
                            }
                        }

                        try {
                            sleep(100);
                        } catch (InterruptedException e) {}
                    }
                }
            }.start();
        }

        public void stop() {
            alive = false;
        }

        /**
         * Every path ends in the finally block and so calls responseTo, including the early
         * returns, because a return inside try still runs finally. Purchase and restore therefore
         * reply at once with code still 0, and reply again when the SMS result arrives.
         */
        private void processRequest(final RequestInfo rq) {
            new Thread() {
                @Override
                public void run() {
                    BufferedInputStream bis = null;
                    InputStream is = null;
                    try {
                        // A cache hit returns with the bitmap and code 200. A miss falls through
                        // to the download, which is why REQUEST_BITMAP_CACHED is also listed
                        // below.
                        if ((rq.type == REQUEST_BITMAP_CACHED) && 
                                loadCachedBitmap(rq))
                            return;

                        // Selects the types that need an HTTP fetch. Any other type returns at
                        // once and still gets a response with code 0 and data_out null.
                        switch (rq.type) {
                            case REQUEST_LOAD_BASKET_ITEMS:
                                OrderInfo.loadOrders();
                                updateBasket();
                                return;
                            case REQUEST_PURCHASE:
                                purchase(rq);
                                return;
                            case REQUEST_RESTORE_ORDERS:
                                restore(rq);
                                return;
                            case 0:
                            case REQUEST_NEWS:
                            case REQUEST_TOP:
                            case REQUEST_BOOKS_INIT:
                            case REQUEST_BOOKS:
                            case REQUEST_BITMAP:
                            case REQUEST_BOOK_INFO:
                            case REQUEST_TAG_BOOKS:
                            case REQUEST_BITMAP_CACHED:
                            case REQUEST_READ_RESTORED_ORDERS:
                            case REQUEST_TABLE_LABELS:
                            case REQUEST_AUDIO_TAGS:
                            case REQUEST_WIFI_INFO:
                            case REQUEST_VERSION:
                            case REQUEST_BANNERS:
                            case REQUEST_TAGS:
                            case REQUEST_AUTHORS:
                            case REQUEST_PROMOTION:
                            case REQUEST_PROMOTION_ACCEPT:
                                break;
                            default:
                                return;
                        }

                        // A data_in that is not a URL string throws here; the exception is caught
                        // below and code stays 0.
                        URL url = new URL((String) rq.data_in);
                        URLConnection conn = url.openConnection();
                        // Only a read timeout is set, so connecting uses the default timeout.
                        conn.setReadTimeout(20000);
                        
                        conn.connect();
                        // The cast requires an http or https URL; any other scheme throws and is
                        // logged below.
                        rq.code = ((HttpURLConnection) conn).getResponseCode();

                        if (rq.code == HttpURLConnection.HTTP_OK) {

                            is = conn.getInputStream();

                            if (is != null) {

                                final DataParser parser = new DataParser();

                                switch (rq.type) {

                                    case 0: {
                                        // Type 0 reads a user ID and stores it in the shared
                                        // fields that later URLs and SMS texts use. It is also
                                        // saved in preferences under "UserID2".
                                        __.userID = parser.readUserID(is);
                                        __.URL_USER_ID = "&idUser=" + __.userID;
                                        SharedPreferences.Editor ed = getSharedPreferences("bs_storage", MODE_PRIVATE).edit();
                                        ed.putString("UserID2", __.userID);
                                        ed.commit();
                                    }
                                        break;

                                    case REQUEST_NEWS:
                                    case REQUEST_TOP:
                                    case REQUEST_BOOKS_INIT:
                                    case REQUEST_BOOKS:
                                    case REQUEST_TAG_BOOKS:
                                        rq.data_out = parser.readBooks(is);
                                        break;

                                    case REQUEST_BITMAP_CACHED:
                                        // Both bitmap paths wrap the stream in an 8 KB buffer;
                                        // closing that buffer in finally also closes the wrapped
                                        // stream.
                                        bis = new BufferedInputStream(is, 8192);
                                        readBitmapCached(rq, bis);
                                        break;

                                    case REQUEST_BITMAP:
                                        bis = new BufferedInputStream(is, 8192);
                                        readBitmap(rq, bis);
                                        break;

                                    case REQUEST_BOOK_INFO:
                                        rq.data_out = parser.readBookInfo(is);
                                        break;
                                    
                                    case REQUEST_AUDIO_TAGS:
                                    case REQUEST_TAGS:
                                        rq.data_out = parser.readTags(is);
                                        break;
                                        
                                    case REQUEST_WIFI_INFO:
                                        rq.data_out = parser.readWiFiInfo(is);
                                        break;
                                        
                                    case REQUEST_VERSION:
                                        rq.data_out = parser.readVersion(is);
                                        break;
                                        
                                    case REQUEST_BANNERS:
                                        rq.data_out = parser.readBanners(is);
                                        break;
                                        
                                    case REQUEST_PROMOTION:
                                        rq.data_out = parser.readPromotion(is);
                                        break;
                                        
                                    case REQUEST_AUTHORS:
                                        rq.data_out = parser.readAuthors(is);
                                        break;
                                        
                                    case REQUEST_PROMOTION_ACCEPT:
                                        // Acceptance only needs the 200 answer; the body is not
                                        // read.
                                        rq.data_out = true;
                                        break;

                                    case REQUEST_READ_RESTORED_ORDERS:
                                        readRestoredOrders(parser, is);
                                        break;
                                }
                            }
                            
                        } else {
                            // A non-200 answer to a restore fetch stamps the time and queues the
                            // same URL again without a receiver, so the fetch is retried after the
                            // delay. Other types just pass the code to their listener with
                            // data_out null.
                            if (rq.type == REQUEST_READ_RESTORED_ORDERS) {
                                restore_time_request = System.currentTimeMillis();
                                request(REQUEST_READ_RESTORED_ORDERS, null, rq.data_in);
                            }
                        }

                    } catch (Exception e) {
                        // Only the message is logged, and rq.code keeps whatever it held; it is 0
                        // if the failure happened before a response code was read.
                        HackedLog.e("% Books DataService %", "Exception #1> " + e.getMessage());

                    } finally {
                        try {
                            // Closing the buffered wrapper closes is as well, which is why is is
                            // closed only when no wrapper was made.
                            if (bis != null)
                                bis.close();
                            else if (is != null)
                                is.close();

                        } catch (Exception e) {
                            HackedLog.e("% Books DataService %", "Exception #2> " + e.getMessage());
                        }
                        responseTo(rq);
                    }
                }
            }.start();
        }

        /**
         * Покупка оформляется отправкой SMS-сообщения с указанием ID пользователя.
         * Результат отправки передаётся получателю через rq.code.
         * 
         * @param rq
         */
        private void purchase(final RequestInfo rq) {
            try {
                // data_in must be a String map with BID, PHONE and an optional PREFIX. Example:
                // PREFIX "X", userID "u1", BID "7" and smsName "n" give "ODPBOOKX u1 7 n"; an
                // empty prefix gives "ODPBOOK u1 7 n".
                final HashMap<String, String> order = (HashMap<String, String>) rq.data_in;
                
                String bookID = order.get("BID");
                String phone = order.get("PHONE");
                String prefix = order.get("PREFIX");
                String message = "ODPBOOK" + 
                  ((prefix != null && !prefix.equals("")) ? prefix + " " : " ") + 
                  __.userID + " " + 
                  order.get("BID") + " " + 
                  __.smsName;

                // The action carries the book ID, so purchases of different books get separate
                // broadcasts and receivers.
                PendingIntent sentPI = PendingIntent.getBroadcast(DataService.this, 0, new Intent("bs.app.SMS_SENT" + bookID), 0);

                registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Unregisters on the first broadcast, so each receiver handles exactly one
                        // send result.
                        unregisterReceiver(this);

                        switch (getResultCode()) {
                            case Activity.RESULT_OK:

                                // An order without an ID is new and is added first; an order that
                                // already has an ID is not added again.
                                if (order.get("ID") == null) 
                                    OrderInfo.add(order);

                                OrderInfo.setState(order, ORDER_STATE_SMS_SENT, DataService.this);

                                // add order to downloader's queue
                                if (DownloaderService.instance != null)
                                    DownloaderService.instance.addOrder(order);
                                else
                                    HackedLog.e(__.APP_TAG, "DownloaderService is not runned. ");

                                updateBasket();
                                
                                rq.code = SMS_STATUS_OK;
                                break;

                            // Any result other than RESULT_OK marks the purchase failed, and the
                            // order is neither added nor changed.
                            default:
                            	rq.code = SMS_STATUS_FAILED;
                                break;
                        }
                        responseTo(rq);
                    }
                }, new IntentFilter("bs.app.SMS_SENT" + bookID));

                SmsManager sms = SmsManager.getDefault();
                sms.sendTextMessage(phone, null, message, sentPI, null);

            } catch (Throwable e1) {
                // Catches everything, including a data_in that is not a map; the only response is
                // then the one from processRequest's finally.
                HackedLog.e("Purchase SMS", e1.toString());
            }
        }

        private void restore(final RequestInfo rq) {
            try {
                String phone = __.RESTORE_PHONE;
                // The restore SMS goes to a fixed number with the restore prefix, the user ID and
                // smsName. Only after it is sent is the synchronize fetch queued.
                String message = __.RESTORE_PREFIX + __.userID + " " + __.smsName;

                PendingIntent sentPI = PendingIntent.getBroadcast(DataService.this, 0, new Intent("bs.app.SMS_SENT_R"), 0);

                registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        unregisterReceiver(this);

                        switch (getResultCode()) {
                            case Activity.RESULT_OK:
                                String url = "http://books.example/index?type=synchronize&idUser=" + __.userID + __.URL_MCC_MNC + __.URL_PACKAGE;

                                // Stamping the time makes the dispatcher hold this fetch back for
                                // the configured delay after the SMS.
                                restore_time_request = System.currentTimeMillis();
                                request(REQUEST_READ_RESTORED_ORDERS, null, url);
                                rq.code = SMS_STATUS_OK;
                                break;
                            default:
                            	rq.code = SMS_STATUS_FAILED;
                                break;
                        }
                        responseTo(rq);
                    }
                }, new IntentFilter("bs.app.SMS_SENT_R"));

                SmsManager sms = SmsManager.getDefault();
                sms.sendTextMessage(phone, null, message, sentPI, null);

            } catch (Throwable e1) {
                HackedLog.e("Restore SMS", e1.toString());
            }
        }

        private void readRestoredOrders(final DataParser parser, final InputStream is) {

            // The flag is set before parsing and cleared at the end. If anything in between
            // throws, the clear is skipped, and checkRestoreRequest queues the fetch again on the
            // next start.
            SharedPreferences.Editor ge = getSharedPreferences("bs_storage", MODE_PRIVATE).edit();
            ge.putBoolean("BASKET RESTORE", true);
            ge.commit();

            BufferedInputStream bis = new BufferedInputStream(is);

            Vector<ContentValues> purchases = parser.readBasketInfo(bis);
            if (purchases != null) {

                String bid, book_url;
                for (ContentValues book : purchases) {

                    bid = book.getAsString("ID");
                    book_url = "http://books.example/index?type=purchase&idUser=" + __.userID + "&idBook=" + bid + __.URL_MCC_MNC + __.URL_PACKAGE;

                    // Books already stored under the same BID are skipped, so repeated restores
                    // don't create duplicate orders; each added order notifies the basket.
                    if (!OrderInfo.exists(bid)) {
                        HashMap<String, String> order = new HashMap<String, String>();

                        order.put("NAME", book.getAsString("TITLE"));
                        order.put("AUTHORS", book.getAsString("AUTHORS"));
                        order.put("UID", __.userID);
                        order.put("BID", bid);
                        order.put("URL", book_url);
                        order.put("SIZE", book.getAsString("SIZE"));
                        order.put("PROGRESS", "0");
                        order.put("PHONE", book.getAsString("PHONE"));
                        order.put("PREFIX", book.getAsString("PREFIX"));
                        order.put("PRICE", book.getAsString("PRICE"));
                        order.put("BOOK_TYPE", book.getAsString("BOOK_TYPE"));
                        order.put("STATUS", "2");
                        order.put("FILE_PATH", "");

                        OrderInfo.add(order);

                        updateBasket();
                    }
                }
            }
            ge.putBoolean("BASKET RESTORE", false);
            ge.commit();

            // The toast is shown even when the parser returned no purchases.
            toast(getResources().getText(R.string.basketWasRestored));
        }

        /**
         * Copies the whole body into memory before decoding. A body that BitmapFactory cannot
         * decode gives a null data_out with code still 200. HTTP_BAD_REQUEST marks a local read or
         * decode failure, not a server answer.
         */
        private void readBitmap(final RequestInfo rq, final BufferedInputStream bis) {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ByteArrayInputStream bais = null;

            try {
                byte buf[] = new byte[16384];
                int len;

                while ((len = bis.read(buf, 0, buf.length)) > 0)
                    baos.write(buf, 0, len);

                bais = new ByteArrayInputStream(baos.toByteArray());
                rq.data_out = BitmapFactory.decodeStream(bais);

            } catch (OutOfMemoryError e) {
            	rq.code = HttpURLConnection.HTTP_BAD_REQUEST;
                HackedLog.e(__.APP_TAG, "#114", e);

            } catch (Exception e) {
            	rq.code = HttpURLConnection.HTTP_BAD_REQUEST;
                HackedLog.e(__.APP_TAG, "#115", e);

            } finally {
                if (bais != null) {
                    try {
                        bais.close();
                    } catch (IOException e) {
                        HackedLog.e(__.APP_TAG, "#112", e);
                    }
                }

                try {
                    baos.close();
                } catch (IOException e) {
                    HackedLog.e(__.APP_TAG, "#113", e);
                }
            }
        }

        private void readBitmapCached(final RequestInfo rq, final BufferedInputStream bis) {
            ByteArrayInputStream bais = null;
            FileOutputStream fos = null;
            
            try {
                // Writes the downloaded body to the same path that loadCachedBitmap reads.
                File out = new File(getPathBitmap(rq));
                fos = new FileOutputStream(out);
                
                byte buf[] = new byte[16384];
                int len;

                while ((len = bis.read(buf, 0, buf.length)) > 0)
                    fos.write(buf, 0, len);

            } catch (Exception e) {
            	// A write failure sets 400, but the read-back below sets code to 200 if whatever
            	// was written still decodes.
            	rq.code = HttpURLConnection.HTTP_BAD_REQUEST;
            } finally {
                if (bais != null) {
                    try {
                        bais.close();
                    } catch (IOException e) {
                        HackedLog.e(__.APP_TAG, "#116", e);
                    }
                }

                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {}
                }
            }

            // Decodes the saved file; on success data_out holds the bitmap and code is 200.
            loadCachedBitmap(rq);
        }

        private void toast(CharSequence message) {
            // The text is kept in a field that the runnable reads on the main thread, so a second
            // call before the toast is shown replaces the text of the first.
            toast_text = message.toString();
            handler.post(toast);
        }

        /**
         * If the restore flag is set - request basket restore to get current user's books
         */
        private void checkRestoreRequest() {
            SharedPreferences ge = getSharedPreferences("bs_storage", MODE_PRIVATE);
            // The flag is still set only when an earlier readRestoredOrders did not reach its end.
            // The fetch is queued without a receiver, and because restore_time_request is zero at
            // start it is not delayed.
            if (ge.getBoolean("BASKET RESTORE", false)) {
                String url = "http://books.example/index?type=synchronize&idUser=" + __.userID + __.URL_MCC_MNC + __.URL_PACKAGE;
                request(REQUEST_READ_RESTORED_ORDERS, null, url);
            }
        }

        private void startRemoveManager() {
            new Thread() {
                public void run() {
                    // The removal map is fetched once when the thread starts. Keys are "ALL
                    // REMOVED" or "ID" followed by the order index, and one entry is handled per
                    // pass.
                    HashMap<String, HashMap<String, String>> removed_orders = OrderInfo.getRemoved();

                    while (alive) {
                        HttpURLConnection conn = null;

                        // With nothing to report the loop polls every 50 ms.
                        if (removed_orders.size() > 0) {

                            String url;

                            // remove all books
                            if (removed_orders.containsKey("ALL REMOVED")) {
                                try {
                                    url = "http://books.example/index?type=removeAll&idUser=" + __.userID + __.URL_MCC_MNC + __.URL_PACKAGE;
                                    URL aURL = new URL(url);

                                    conn = (HttpURLConnection) aURL.openConnection();
                                    conn.connect();

                                    // Only a 200 answer erases the orders locally and drops the
                                    // key; otherwise the report is sent again after the 5 s pause.
                                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                        OrderInfo.eraseAll();
                                        removed_orders.remove("ALL REMOVED");
                                    }
                                } catch (Exception e) {
                                    HackedLog.e("!EXC", "removeManager #1", e);
                                } finally {
                                    if (conn != null)
                                        conn.disconnect();
                                }
                                // a failed report is tried again after a pause
                                if (removed_orders.containsKey("ALL REMOVED"))
                                    try { sleep(5000); } catch (InterruptedException e) {}

                                // remove single book
                            } else {
                                // Takes whichever entry the map's iteration yields first, so
                                // single removals are reported in no fixed order.
                                HashMap<String, String> to_remove = (HashMap<String, String>) removed_orders.values().toArray()[0];

                                int index = Integer.parseInt(to_remove.get("ID"));
                                String bookID = to_remove.get("BID");
                                try {
                                    url = "http://books.example/index?type=remove&idUser=" + __.userID + "&idBook=" + bookID + __.URL_MCC_MNC + __.URL_PACKAGE;
                                    URL aURL = new URL(url);

                                    conn = (HttpURLConnection) aURL.openConnection();
                                    conn.connect();

                                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                        OrderInfo.erase(index);
                                        // The key is rebuilt from the ID field, so the entry must
                                        // be stored under "ID" plus that same value for it to
                                        // leave the map.
                                        removed_orders.remove("ID" + index);
                                    }
                                } catch (Exception e) {
                                    HackedLog.e("!EXC", "removeManager #1", e);
                                } finally {
                                    if (conn != null)
                                        conn.disconnect();
                                }
                                if (removed_orders.containsKey("ID" + index))
                                    try { sleep(5000); } catch (InterruptedException e) {}
                            }

                        } else {
                            try {
                                sleep(50);
                            } catch (InterruptedException e) {}
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * type selects the handling. code holds an HTTP status, an SMS status, or 0 when none was set.
     * data_in carries a URL or an order map, and data_out carries the parsed result.
     */
    public class RequestInfo {

        public int type, code;
        public String receiver_type;
        public Object data_in, data_out;
        public String id_book = null;
    }

    /**
     * response runs on a worker thread for fetched data and on the main thread for SMS results,
     * because the receivers are registered without a handler. alive is checked only for the basket
     * listener.
     */
    public interface IDataListener {
        public void response(RequestInfo rq);

        public boolean alive();
    }

    private String toast_text;
    /**
     * Posted through the handler so that the toast is made on the main thread.
     */
    final Runnable toast = new Runnable() {
        public void run() {
            Toast.makeText(DataService.this, toast_text, Toast.LENGTH_LONG).show();
        }
    };
}
