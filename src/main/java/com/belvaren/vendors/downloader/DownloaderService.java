/*
 * Keeps a list of download items for orders, saved in SharedPreferences, and shows their state in
 * system notifications. Callers can queue, restart, pause and remove items by the order's BID. The
 * list, the loop thread and the listener are static, so they persist across service objects within
 * one process. onCreate restores the list, starts the loop and calls
 * OrderInfo.synchOrdersWithDownloadmanager; onDestroy saves the list and stops the loop. Each
 * order method changes a numeric status and then rewrites the whole list, and a tapped
 * notification restarts the service, which relaunches MainScreen and raises a one-shot flag.
 */
package com.belvaren.vendors.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.belvaren.extended.Constants;
import com.belvaren.extended.__;
import com.belvaren.vendors.HackedLog;
import com.belvaren.vendors.MainScreen;
import com.belvaren.vendors.OrderInfo;

import java.util.ArrayList;
import java.util.HashMap;

import ms.app2.R;

/**
 * Unqualified constants such as DOWNLOADER_NOTIFICATION_ID come from the implemented Constants
 * interface, since neither this class nor Service declares them.
 */
public class DownloaderService extends Service implements Constants {
    /**
     * Only ACTION_START and ACTION_RECONNECT are put on intents here, and onStart reads no action
     * at all, only the NOTIFICATION_UID extra.
     */
    public static final String ACTION_START = "ms.app2.downloader.START";
    public static final String ACTION_STOP = "ms.app2.downloader.STOP";
    public static final String ACTION_RECONNECT = "ms.app2.downloader.RECONNECT";
    public static final String ACTION_UNREGISTER = "ms.app2.downloader.UNREGISTER";
    private static final String TAG = "% DownloaderService %";

    /**
     * Set in onCreate and cleared in onDestroy and actionStop, so null means no running service;
     * getInstance, isStarted and the notification code rely on it.
     */
    public static DownloaderService instance = null;
    /**
     * At most one loop exists; startLoop reuses a live one, and stopLoop aborts it and drops the
     * reference.
     */
    private static MainLoop mainLoop = null;
    
    /**
     * Raised by notifyAction and cleared by the first isRequestGoBasket call.
     */
    private static boolean b_request_go_basket = false; 
    /**
     * An item's position here becomes its index after saveDownloadItems, and that index picks the
     * ds_storage file it is saved to.
     */
    private static ArrayList<DownloadItem> arr_download = new ArrayList<DownloadItem>();
    
    /**
     * The single ongoing progress notification, built lazily in updateNotification and reused for
     * every refresh until onDestroy drops it.
     */
    public Notification notification = null;

    

    /**
     * Requests a start through the system; onCreate runs only if no service object exists yet.
     */
    public static void actionStart(Context ctx) {
        Intent i = new Intent(ctx, DownloaderService.class);
        i.setAction(ACTION_START);
        ctx.startService(i);
    }

    /**
     * Clears instance at once instead of waiting for onDestroy, so isStarted turns false
     * immediately. Does nothing when the service is not running.
     */
    public static void actionStop() {
        if (instance != null) 
        {
            instance.stopSelf();
            instance = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; clients reach the service through the static instance.
        return null;
    }

    public static boolean isStarted() {
        return instance != null;
    }

    /**
     * When the service is not running this asks for a start but still returns null, because
     * startService is asynchronous and onCreate sets instance later; callers must handle null and
     * ask again.
     */
    public static DownloaderService getInstance(Context context) {
        if (instance == null) {
            Intent serviceLauncher = new Intent
                    (context, DownloaderService.class);
            serviceLauncher.setAction(DownloaderService.ACTION_RECONNECT);
            context.startService(serviceLauncher);
        }

        return instance;
    }
    
    
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        
        if (intent != null) {
            // Starts without the extra yield -1, which notifyAction ignores, so only notification
            // taps lead anywhere.
            int id = intent.getIntExtra("NOTIFICATION_UID", -1);
            HackedLog.d(__.APP_TAG, "downloader "+id);
            notifyAction(id);
        }
        
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The order matters: instance is set and the list restored before the loop thread starts
        // and before the order sync is called.
        instance = this;
        loadDownloadItems();
	    startLoop();
	    
	    OrderInfo.synchOrdersWithDownloadmanager(this);
    }

    
    @Override
    public void onDestroy() 
    {
        // The list is written back before the loop is stopped, and instance is cleared so
        // isStarted reports false.
        saveDownloadItems();
        stopLoop();
        instance = null;
        notification = null;
    }
    
    private void startLoop() {
        HackedLog.i("%% MainScren %%", "> startLoop");
        if (mainLoop == null) {
            mainLoop = new MainLoop();
            mainLoop.start();
        }
    }

    private void stopLoop() {
        HackedLog.i("%% DownloadService %%", "> stopLoop");
        if (mainLoop != null) {
            mainLoop.abort();
            mainLoop = null;
        }
    }
    

////////////////////////////////////////////////////////////////////
/// DownloadService: Данные
////////////////////////////////////////////////////////////////////    
    private void loadDownloadItems () {
        DownloadItem d_item;
        
        HackedLog.i("%% DownloadService %%", "loadDownloadItems");
        SharedPreferences sp = getSharedPreferences("ds_storage", Context.MODE_PRIVATE);
        // A missing ORDER_COUNT gives 0 and nothing loads. With ORDER_COUNT 3 the files
        // ds_storage0, ds_storage1 and ds_storage2 are read in that order.
        int order_count = sp.getInt("ORDER_COUNT", 0);

        for (int i = 0; i < order_count; i++) {
            HackedLog.i("%% DownloadService %%", "index: "+i);
            SharedPreferences sp_store = getSharedPreferences("ds_storage"+i, Context.MODE_PRIVATE);
            if (sp_store == null) break;

            d_item = addDownloadItem(sp_store.getString("ID", null));
            HackedLog.i("%% DownloadService %%", "d_item: "+d_item);

            // Loading stops at the first entry whose ID is null or empty, because addDownloadItem
            // returns null for those; a duplicate ID returns the existing item, whose fields are
            // then overwritten.
            if (d_item == null) break;
            
            
            d_item.setTitle(sp_store.getString("NAME", ""));
            d_item.setFilename(sp_store.getString("FILE_NAME", null));
            d_item.setLocalUrl(sp_store.getString("FILE_PATH", null));
            d_item.setUrl(sp_store.getString("URL", null));
            // Missing progress and size read as -1; a missing status reads as 0, the value
            // addOrder and addOrderDownloadAgain treat as a fresh item.
            d_item.setProgress(sp_store.getLong("PROGRESS",  -1));
            d_item.setTotalsize(sp_store.getLong("SIZE", -1));
            d_item.setStatus(sp_store.getInt("STATUS", 0));
            
            HackedLog.i("%% DownloadService %%", "Added "+d_item.getTitle()+" stat: "+d_item.getStatus());
        }                
    }
    
    
    /**
     * Writes the count first, then renumbers each item's index to its list position and rewrites
     * its file; after a removal, later items move down one file. Files beyond the new count keep
     * their old contents but are not read back, since loading stops at ORDER_COUNT.
     */
    private void saveDownloadItems () 
    {
        SharedPreferences.Editor to_save = getSharedPreferences("ds_storage", Context.MODE_PRIVATE).edit();
        
        to_save.putInt("ORDER_COUNT", arr_download.size());
        to_save.commit();
        
        for (int i = 0; i < arr_download.size(); i++) {
            DownloadItem item = arr_download.get(i);
            item.index = i;
            saveDownloadItem(this, item);
        }
    }
    
    /**
     * Static so code holding only a Context can persist one item. The target file comes from
     * item.index, so the index must already match the item's list position. A null context or item
     * writes nothing.
     */
    static public void saveDownloadItem(Context context, DownloadItem item) {
        if (context == null || item == null)
            return;
        
        
        SharedPreferences.Editor to_save = context.getSharedPreferences("ds_storage"+item.index, Context.MODE_PRIVATE).edit();

        to_save.putString("ID", item.getUid());
        to_save.putString("NAME", item.getTitle());
        to_save.putString("FILE_NAME", item.getFilename());
        to_save.putString("FILE_PATH", item.getLocalUrl());
        to_save.putString("URL", item.getUrl());
        to_save.putLong("PROGRESS", item.getProgress());
        to_save.putLong("SIZE", item.getTotalsize());
        to_save.putInt("STATUS", item.getStatus());

        to_save.commit();
    }
    
    /**
     * Returns the item with this uid if present, otherwise appends a new one whose index is the
     * old list size. A null or empty uid yields null and adds nothing.
     */
    private DownloadItem addDownloadItem (String uid) 
    {
        HackedLog.i("%% DownloadService %%", "addDownloadItem");
        DownloadItem item = null;
        if (uid == null) return item;
        
        item = findDownloadItem(uid);
        if (item == null && uid != null && !"".equals(uid)) {
            item = new DownloadItem();
            item.setUid(uid);
            item.index = arr_download.size();
            arr_download.add(item);
        }
        
        return item;
    }
    
    /**
     * Linear scan returning the first uid match. Stored uids are never null because
     * addDownloadItem rejects null, so a null argument simply finds nothing.
     */
    public DownloadItem findDownloadItem (String uid) {
        DownloadItem item;
        
        for (int i = 0; i < arr_download.size(); i++) {
            item = arr_download.get(i);
            if (item.getUid().equals(uid)) {
                return item;
            }
        }
        
        return null;
    }
    
    /**
     * Returns the live list rather than a copy, so a caller's changes alter the service's state
     * and are written out on the next save.
     */
    public ArrayList<DownloadItem> getDownloadsItem() {
        return arr_download;
    }
    
    /**
     * Ids run 11 to 500 and then wrap: 500 becomes 501, which resets to 10. Each completed
     * download thus gets its own notification id until the range wraps.
     */
    public static int notify_index = 10;
    public static int getNextNotifyId() {
        notify_index++;
        if (notify_index > 500) notify_index = 10;
        
        return notify_index;
    }
    
    
    
    /**
     * Reads UID, BID, AUTHORS and NAME from the map; BID is the item key and UID only goes into
     * the URL. Only an item at status 0 gets the title "AUTHORS - NAME", the URL, a cleared local
     * path and status 1; any other status keeps its fields. The list is saved in every case.
     */
    public void addOrder (HashMap<String, String> order) {
        DownloadItem download_item;

        HackedLog.i("%% DownloadService %%", "addOrder");
        
        // Ссылка в файл заказа
        String book_url = "http://shop.example/index?type=purchase&idUser="+order.get("UID")+"&idBook="+order.get("BID")+ __.URL_MCC_MNC+ __.URL_PACKAGE;

        // Пытаемся проверить не находится ли этот элемент в списке закачек
        download_item = addDownloadItem(order.get("BID"));
        
        if (download_item.getStatus() == 0) 
        {
            download_item.setTitle(order.get("AUTHORS") + " - " + order.get("NAME"));
            download_item.setUrl(book_url);
            download_item.setLocalUrl(null);
            // ставим в очередь закачек
            download_item.setStatus(1);
        }
        
        saveDownloadItems();
    }
    
    
    /**
     * Items at status 1, 2 or 4 are left alone; all other statuses, 0 included, get a fresh title,
     * URL and cleared local path and move to status 3.
     */
    public void addOrderDownload (HashMap<String, String> order) 
    {
        DownloadItem download_item;

        HackedLog.i("%% DownloadService %%", "addOrderDownload");
        
        // Ссылка в файл заказа
        String book_url = "http://shop.example/index?type=purchase&idUser="+order.get("UID")+"&idBook="+order.get("BID")+ __.URL_MCC_MNC+ __.URL_PACKAGE;

        // Пытаемся проверить не находится ли этот элемент в списке закачек
        download_item = addDownloadItem(order.get("BID"));
        
        if (download_item.getStatus() != 2 &&
            download_item.getStatus() != 1 &&
            download_item.getStatus() != 4)
        {
            download_item.setTitle(order.get("AUTHORS") + " - " + order.get("NAME"));

            try {
                // Long.parseLong throws on a missing or non-numeric value, and the empty catch
                // keeps the previous number; for example PROGRESS "2048" sets 2048, while an
                // absent key keeps whatever was stored.
                download_item.setProgress(Long.parseLong(order.get("PROGRESS")));
            }
            catch (Exception ex)
            {
            }
            
            try {
                download_item.setTotalsize(Long.parseLong(order.get("SIZE")));
            }
            catch (Exception ex)
            {
            }
            
            download_item.setUrl(book_url);
            download_item.setLocalUrl(null);
            // ставим в очередь закачку
            download_item.setStatus(3);
            HackedLog.i("%% DownloadService %%", "addOrderDownload started");
        }
        
        saveDownloadItems();
    }    
    
    /**
     * Only statuses 6, 7 and 0 move to status 3. A status 0 item is also given a title, progress
     * 0, the URL and no local path, while items at 6 or 7 keep their stored title, URL and
     * progress.
     */
    public void addOrderDownloadAgain (HashMap<String, String> order) 
    {
        DownloadItem download_item;

        HackedLog.i("%% DownloadService %%", "addOrderDownloadAgain");
        
        // Ссылка в файл заказа
        String book_url = "http://shop.example/index?type=purchase&idUser="+order.get("UID")+"&idBook="+order.get("BID")+ __.URL_MCC_MNC+ __.URL_PACKAGE;

        // Пытаемся проверить не находится ли этот элемент в списке закачек
        download_item = addDownloadItem(order.get("BID"));
        
        int status = download_item.getStatus();
        if (status == 6 || status == 7 || status == 0)
        {
            if (status == 0)
            {
                download_item.setTitle(order.get("AUTHORS") + " - " + order.get("NAME"));
                download_item.setProgress(0);
                download_item.setUrl(book_url);
                download_item.setLocalUrl(null);
            }
            
            
            download_item.setStatus(3);
        }
        
        saveDownloadItems();
    }    
    
    /**
     * Only an item at status 4 changes, to status 6. An unknown BID changes no item, but the list
     * is still saved.
     */
    public void setOrderDownloadPause (HashMap<String, String> order) 
    {
        DownloadItem download_item;
        
        // Пытаемся проверить не находится ли этот элемент в списке закачек
        download_item = findDownloadItem(order.get("BID"));
        
        if (download_item !=null)
        {
            if (download_item.getStatus() == 4)
            {
                download_item.setStatus (6);
            }
        }
        
        saveDownloadItems();
    }
    
    
    /**
     * Removes the first item with this uid, then interrupts and awakens the loop, and calls
     * cancelDownload only when the loop's current item has the removed uid. Saving afterwards
     * renumbers the remaining files; a null uid does nothing.
     */
    public void removeOrder (String uid) {

        if (uid != null) {
            // Находим закачку
            DownloadItem item;
            
            for (int i = 0; i < arr_download.size(); i++) {
                item = arr_download.get(i);
                if (item.getUid().equals(uid)) {
                    // Найден - убираем
                    arr_download.remove(i);
                    break;
                }
            }

            // Нудно  также отсановить закачку, если она текуща
            mainLoop.interrupt();
            mainLoop.awake();
            DownloadItem curritem = mainLoop.getCurrentDownload();
            if (curritem != null && uid.equals(curritem.getUid())) {
                mainLoop.cancelDownload();
            }
            

            saveDownloadItems();
        }
    }
    
    
    

////////////////////////////////////////////////////////////////////
/// DownloadService: Оповещения
////////////////////////////////////////////////////////////////////
    static private IDownloaderServiceListener listener = null;
    
    public interface IDownloaderServiceListener {
        public boolean alive();
        public void downloader_response(DownloadItem item);
        public void downloader_progress(DownloadItem item);
    }
    

    /**
     * Holds one listener: a new one replaces the old, and since the field is static it stays set
     * across service restarts until clearListener.
     */
    static public void setListener(IDownloaderServiceListener new_listener) {
        listener = new_listener;
    }
    
    static public void clearListener() {
        listener = null;
    }
    
    /**
     * Does nothing when no listener is set.
     */
    static public void notifyListener(DownloadItem item) {
        if (listener != null) 
            listener.downloader_response(item);
    }

    static public void notifyListenersProgress(DownloadItem item) {
        if (listener != null) 
            listener.downloader_progress(item);
    }

    /**
     * Static so notifications can be cancelled with any Context, even when no service is running.
     */
    static public void cancelNotification(int id, Context context) 
    {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(id);
    }

    
    /**
     * Last percentage posted, so unchanged percentages are not re-posted; reset to -1 on cancel so
     * the next computed percentage, always 0 or more, forces a post.
     */
    public int last_percent = -1;

    /**
     * Status 4 shows or refreshes the ongoing progress notification; a null item or any other
     * status cancels it. instance must be non-null, since the context is taken from it.
     */
    public void updateNotification (DownloadItem download_item)
    {
        final android.content.Context context = instance.getApplicationContext();
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        
        if (download_item != null && download_item.getStatus() == 4) 
        { 
            boolean b_update = false;
            
            Intent intent = new Intent(instance,
                    DownloaderService.class);
            
            // Built only once; b_update forces the first post, and later calls post only when the
            // percentage changes.
            if (notification == null) 
            {
                PendingIntent pendingIntent = PendingIntent.getService(context, DOWNLOADER_NOTIFICATION_ID, intent, 0);
                notification = new Notification ( R.drawable.b_download, download_item.getTitle(),  System.currentTimeMillis() );

                notification.flags|=Notification.FLAG_ONGOING_EVENT;
                
                // Build.VERSION.SDK is the API level as a string; levels 1 to 8 get
                // notification_layout2, all others notification_layout.
                int version = Integer.parseInt(android.os.Build.VERSION.SDK);
                HackedLog.d("% test %", "VERSION: "+version);
                
                if (version > 0 && version < 9) notification.contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout2);
                else notification.contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
                
                
                notification.contentIntent = pendingIntent;
                b_update = true;
            }
            
            
            
            long progress_size = download_item.getProgress();
            long total_size  = download_item.getTotalsize();
            
            
            notification.contentView.setViewVisibility(R.id.download_status, View.GONE);
            notification.contentView.setViewVisibility(R.id.download_progress, View.VISIBLE);

            // A total under 1, such as the -1 default for an unknown size, shows an indeterminate
            // bar with no percentage; in that case only the first build is posted.
            if (total_size < 1) {
                notification.contentView.setViewVisibility(R.id.download_percent, View.GONE);
                notification.contentView.setProgressBar(R.id.download_progress, 0, 0, true);
            }
            else {
                // Multiplying before dividing keeps integer precision: progress 2560 of total
                // 10240 gives 256000 / 10240 = 25, shown as "25%".
                int test_progress = (int)((progress_size * 100) / total_size) ;
                if (last_percent != test_progress) b_update = true;
                
                last_percent = test_progress;
                String text_percent = test_progress+"%";
                
                notification.contentView.setViewVisibility(R.id.download_percent, View.VISIBLE);
                notification.contentView.setTextViewText(R.id.download_percent, text_percent);
                notification.contentView.setProgressBar(R.id.download_progress, (int)total_size, (int)progress_size, false);
            }
            
            notification.contentView.setTextViewText(R.id.download_title, download_item.getTitle());
            
            Intent updateServiceIntent = new Intent(this, DownloaderService.class);
            // DOWNLOADER_NOTIFICATION_ID is the fixed id of the single ongoing progress
            // notification. getNextNotifyId() stays within 10..500, so finished-download
            // notifications never replace it, and notifyAction() leaves it in place when it is
            // tapped.
            updateServiceIntent.putExtra("NOTIFICATION_UID", DOWNLOADER_NOTIFICATION_ID);
            PendingIntent updateServicePendingIntent = PendingIntent.getService(this, DOWNLOADER_NOTIFICATION_ID, updateServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Tapping anywhere on the layout restarts the service with the NOTIFICATION_UID extra;
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
            // request code.
            notification.contentView.setOnClickPendingIntent(notification.contentView.getLayoutId(), updateServicePendingIntent);            
            
            
            if (b_update) {             
                mNotificationManager.notify(DOWNLOADER_NOTIFICATION_ID, notification);
            }
        }
        else {
            cancelNotification(DOWNLOADER_NOTIFICATION_ID, context);
            last_percent = -1;
        }
    }
    
    
    /**
     * Acts only on status 5: posts a separate notification under a fresh id from getNextNotifyId,
     * with the R.string.loaded text and the progress views hidden. Its tap carries that id, so
     * notifyAction cancels it.
     */
    public void updateNotificationComplited (DownloadItem download_item)
    {
        final android.content.Context context = instance.getApplicationContext();
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        if (download_item != null && download_item.getStatus() == 5) 
        { 
            int notify_id = getNextNotifyId();
            Intent intent = new Intent(instance,
                    DownloaderService.class);
            // Using notify_id as the request code keeps each completed notification's
            // PendingIntent distinct, so one does not overwrite another's extras.
            PendingIntent pendingIntent = PendingIntent.getService(context, notify_id, intent, 0);
            
            
            Notification temporary_notify = new Notification ( R.drawable.b_download, download_item.getTitle(), 
                                        System.currentTimeMillis() );

            
            
            int version = Integer.parseInt(android.os.Build.VERSION.SDK);
            if (version > 0 && version < 9) temporary_notify.contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout2);
            else temporary_notify.contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
            
            temporary_notify.contentIntent = pendingIntent;
            
            String text_status = null;
            if (download_item.getStatus() == 5) {            
                text_status = context.getResources().getString(R.string.loaded);
            }
            else
            if ( download_item.getStatus() == 6 ) {
                text_status = context.getResources().getString(R.string.orderPaused);
            }
            
            temporary_notify.contentView.setViewVisibility(R.id.download_percent, View.GONE);
            temporary_notify.contentView.setViewVisibility(R.id.download_progress, View.GONE);
            
            temporary_notify.contentView.setTextViewText(R.id.download_status, text_status);
            temporary_notify.contentView.setTextViewText(R.id.download_title, download_item.getTitle());
            
            Intent updateServiceIntent = new Intent(this, DownloaderService.class);
            updateServiceIntent.putExtra("NOTIFICATION_UID", notify_id);
            PendingIntent updateServicePendingIntent = PendingIntent.getService(this, notify_id, updateServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            temporary_notify.contentView.setOnClickPendingIntent(temporary_notify.contentView.getLayoutId(), updateServicePendingIntent);            
            
            
            mNotificationManager.notify(notify_id, temporary_notify);
        }
    }
    
    
	
	/**
	 * Handles a tapped notification id. Ids below 1, such as the -1 default, are ignored, as are
	 * taps while MainScreen.b_starting_app is already set or while no service is running.
	 */
	private void notifyAction(int id) {
		if (id < 1) return;

		if (MainScreen.b_starting_app) return;
		
		if (instance == null) return;
		
		// Any open MainScreen is finished first, then both flags are raised so MainScreen can read
		// the request through isRequestGoBasket.
		if (MainScreen.instance != null) {
			MainScreen.instance.finish();
		}
		MainScreen.b_starting_app = true;
		b_request_go_basket = true;

		// Relaunches MainScreen as a launcher intent; FLAG_ACTIVITY_NEW_TASK is required because a
		// service has no activity task of its own.
		Intent i = new Intent();
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		ComponentName cn = new ComponentName(DownloaderService.instance.getBaseContext(), MainScreen.class);
		i.setComponent(cn);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// the ongoing download notification stays visible
		if (id != DOWNLOADER_NOTIFICATION_ID)
			cancelNotification(id, this);
		instance.startActivity(i); 

		// If a MainScreen object is still referenced, goBasket is also called on it directly.
		if (MainScreen.instance != null) {
			MainScreen.instance.goBasket();
		}
	}
	
	
	/**
	 * Read-and-clear: returns true at most once for each notifyAction that raised the flag.
	 */
	static public boolean isRequestGoBasket() 
	{
	    final boolean b_ret = b_request_go_basket;
	    b_request_go_basket = false;
	    return b_ret;
	}
}
