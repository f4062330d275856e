/*
 * Receives push messages from ConnectionService, turns each one into a status-bar notification and
 * acts on it when the user taps it. Each message is a pipe-separated string whose first field is a
 * type code. onPushMessageReceived parses it into a PushItem, posts a notification and stores the
 * item in hm_pushes under the notification id. A tap restarts this service with that id, and
 * onStart hands it to notifyAction, which opens a URL or relaunches MainScreen with the item's
 * fields.
 */
package com.belvaren.vendors.pushreader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.belvaren.extended.Constants;
import com.belvaren.extended.__;
import com.belvaren.vendors.HackedLog;
import com.belvaren.vendors.MainScreen;
import com.belvaren.vendors.OrderInfo;
import com.belvaren.vendors.connection.ConnectionService;
import com.belvaren.vendors.connection.IPushMessageListener;
import com.belvaren.vendors.downloader.DownloaderService;

import java.util.HashMap;

import ms.app2.R;

public class PushReaderService extends Service implements Constants,IPushMessageListener{
	
	/**
	 * Type codes read from field 0 of a push message; any other value, including one that cannot
	 * be parsed, becomes 0 and the message is ignored.
	 */
	public static final int PUSH_BOOK = 1;
	public static final int PUSH_CATEGORY = 2;
	public static final int PUSH_AUTHOR = 3;
	public static final int PUSH_URL = 4;
	public static final int PUSH_RUN_APP = 5;
	public static final int PUSH_ADD_BASKET = 6;

	
	private static final String TAG = "% PushReaderService %";
	public static PushReaderService instance = null;

	/**
	 * Last notification id handed out; ids start at 11 and later wrap within 10..500.
	 */
	public static int  notify_index=10;
	/**
	 * Maps a notification id to the push it shows, so a tap can find that push again; entries are
	 * overwritten when ids wrap and are empty after the service is recreated.
	 */
	HashMap<Integer,PushItem> hm_pushes;
	
	public PushReaderService(){
		hm_pushes = new HashMap<Integer,PushItem>();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}	
	
	public static void actionStart(Context ctx){
		Intent i=new Intent(ctx,PushReaderService.class);
		ctx.startService(i);
		
	}
	
	public static void actionStop(){
		if (instance != null){
			instance.stopSelf();
			instance=null;
		}
		
	}
	
	public static boolean isStarted(){
		return instance!=null;
	}
	

	/**
	 * startService is asynchronous and instance is set only in onCreate, so when no service exists
	 * yet this still returns null.
	 */
	public static PushReaderService getInstance(Context context) {
		if (instance == null) {

			Intent serviceLauncher = new Intent(context, PushReaderService.class);
			context.startService(serviceLauncher);
		}
		return instance;
	} 
	

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// Every start, including a start from a notification tap, registers this service again as
		// the push listener.
		ConnectionService.start(this);
		ConnectionService.setPushMessageListener(this);
		
		HackedLog.d(TAG,">>>>>>>>>>> onStart "+startId+" intent: "+intent);
		
		if (intent!=null){
			Bundle getvars=intent.getExtras();
			HackedLog.d(TAG,"getvars: "+getvars);
			if (getvars!=null){
				// Plain starts carry no NOTIFICATION_UID, so the default -1 makes notifyAction do
				// nothing; a tap supplies the notification id.
				int id=getvars.getInt("NOTIFICATION_UID", -1);
				notifyAction(id);
			}
		
		}
	}
	
@Override
	public void onCreate() {
		HackedLog.d(TAG,">>>>>>>>>>> onCreate ");
		super.onCreate();
		instance = this;
		if (!__.was_init) __.init(this);
		OrderInfo.setContext(getApplicationContext());
	}
	
	@Override
	public void onDestroy() {
		// a push that arrives after the stop finds no listener
		ConnectionService.setPushMessageListener(null);
		instance = null;
	}

	@Override
	public void onPushMessageReceived(String push_message) {
		HackedLog.d(TAG, push_message);
		HashMap<String, String> order;
		PushItem pi=new PushItem();
		pi.type=getType(push_message);
		pi.text=getParam(push_message, 1);
		
		switch (pi.type) {
		case PUSH_BOOK:
			pi.id=getParam(push_message,2);
			break;
		// The author case has no break and falls through, so it also reads the id.
		case PUSH_AUTHOR:
			pi.author=getParam(push_message,3);
		case PUSH_CATEGORY:
			pi.id=getParam(push_message,2);
			break;
		case PUSH_URL:
			pi.id=getParam(push_message,2);
			break;
		case PUSH_RUN_APP:
			break;
		case PUSH_ADD_BASKET:
			pi.id=getParam(push_message,2);
			pi.author=getParam(push_message,3);
			pi.title=getParam(push_message,4);
			pi.description=getParam(push_message,5);
			pi.book_type=getParam(push_message,6);
			order=OrderInfo.addPushBook(
					pi.author,pi.title,pi.description,pi.book_type,pi.id,this);
			
			// The order goes straight to a running DownloaderService. Otherwise that service is
			// started with the reconnect action and polled every second until it reports started,
			// and then the order is added.
			if (DownloaderService.isStarted()){
				DownloaderService.instance.addOrder(order);
				if (MainScreen.instance!=null){
					MainScreen.instance.updateAudioList();
				}
			} else {
				HackedLog.d(__.APP_TAG,"DownloaderService is not runned. PRS 001");
				
				Thread th=new Thread(new Runnable() {
					
					@Override
					public void run() {
						if (!DownloaderService.isStarted()){
							Intent serviceLauncher = new Intent(PushReaderService.this, DownloaderService.class);
							serviceLauncher.setAction("ms.app2.downloader.RECONNECT");
							PushReaderService.this.startService(serviceLauncher);
						}
						while (!DownloaderService.isStarted()){
							HackedLog.d(__.APP_TAG,"waiting DownloaderService...");
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}
						}
						HackedLog.d(__.APP_TAG,"order was added...");
						DownloaderService.instance.addOrder(order);
						if (MainScreen.instance!=null){
							MainScreen.instance.updateAudioList();
						}
					}
				});
				
				th.run();
			}
			break;
		default:
			
			// Unknown types return here, so no notification is posted and nothing is stored.
			return;
		
		}
		int index=updateNotification(pi);
		if (index >= 0){
			hm_pushes.put(index, pi);
		}

	}
	
	/**
	 * Returns the field after the id-th '|'. The loop counts separators down to zero and records
	 * where the wanted field starts, then the scan runs to the next '|' or the end. For "4|News|x"
	 * with id 1, the first '|' is at index 1, so the start is 2 and the result is "News". With
	 * fewer separators than id, the start stays 0 and field 0 comes back; null text gives null.
	 */
	private String getParam(String text,int id){
		String rez=null;
		int start_id=0;
		
		if (text!=null){
			for (int i=0;i<text.length() && id>0;i++){
				if (text.charAt(i)=='|'){
					id--;
					if (id==0){
						start_id=i+1;
					}
				}
			}
			if (start_id<text.length()){
				int end_id=start_id+1;
				while (end_id < text.length() && text.charAt(end_id)!='|'){
					end_id++;
				}
				rez=text.substring(start_id,end_id);
			}
		}
		
		
		return rez;
	}
	
	private int getType(String push_message){
		int rez=0;
		try {
			// A null or non-numeric first field throws NumberFormatException, which leaves the
			// type at 0.
			rez=Integer.parseInt(getParam(push_message,0));
		} catch (NumberFormatException e) {}
		
		return rez;
	}
	
	 public int updateNotification(PushItem push_item){

		 Context context=instance.getApplicationContext();

		 	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		 	int notify_id;

		 	if (push_item==null){
		 		notify_id=-1;
		    } else {

		    	// The same id is both the notification id and the PendingIntent request code,
		    	// which keeps each notification's pending intents separate under
		    	// FLAG_UPDATE_CURRENT.
		    	notify_id = getNextNotifyId();

		    	Intent notificationIntent = new Intent(this,PushReaderService.class);

		    	PendingIntent pendingIntent =PendingIntent.getService(this, notify_id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		    	Notification temporary_notify = new Notification(R.drawable.icon_panel, push_item.text, System.currentTimeMillis());

								int apiVersion = Integer.parseInt(Build.VERSION.SDK);

								 temporary_notify.flags |= Notification.FLAG_AUTO_CANCEL;
								 if (apiVersion > 0  && apiVersion<9) {
									 temporary_notify.contentView = new RemoteViews(context.getPackageName(),R.layout.push_notification);
								 }
								 else
								 {
									 temporary_notify.contentView = new RemoteViews(context.getPackageName(),R.layout.push_notification);
								 }
								 notificationIntent.putExtra("NOTIFICATION_ID",notificationIntent);
								 // set on click to notification
		    	temporary_notify.contentIntent=pendingIntent;

		    	temporary_notify.contentView.setTextViewText(R.id.status,push_item.text);


								// A click anywhere on the custom layout restarts this service with
								// NOTIFICATION_UID set to this id, and onStart passes it on to
								// notifyAction.
								Intent updateServiceIntent =new Intent(this,PushReaderService.class);
								updateServiceIntent.putExtra("NOTIFICATION_UID", notify_id);

								/* Constructing a PendingIntent from the Intent. */
								 PendingIntent updateServicePendingIntent = PendingIntent.getService(
								    this, notify_id,updateServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

								 temporary_notify.contentView.setOnClickPendingIntent(
								       temporary_notify.contentView.getLayoutId(),
								       updateServicePendingIntent);

								 notificationManager.notify(notify_id, temporary_notify);

		    }
		        return notify_id;

	 }

	/**
	 * Pre-increments and wraps: 499 gives 500, and the next call makes 501, which is over 500 and
	 * resets to 10.
	 */
	public static int getNextNotifyId(){
		notify_index++;
		if (notify_index>500) notify_index=10;
		return notify_index;
	}

	private class PushItem {
		String text= null;
		int type=0;
		String id=null;
		String author=null;
		String title=null;
		String description=null;
		String book_type=null;
	}
	
	private void notifyAction(int id){
		HackedLog.d(TAG,">>>>>>>>>>> notifyAction "+id);
		if (id >= 0){
			// The notification is removed first, then the stored push decides the action; a
			// missing entry is only logged.
			cancelNotification(id,this);
			PushItem pi = hm_pushes.get(id);
			if (pi==null) {
				HackedLog.d(TAG,"notifyAction: [i ==null]");
			} else {
				if (pi.type==PUSH_URL){
					HackedLog.d(TAG,"notifyAction: [url = "+pi.id+"]");
					// For URL pushes the id field holds the address, which opens in whichever app
					// handles it.
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pi.id));
					myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(myIntent); 
				} else {
					if (MainScreen.instance!=null)MainScreen.instance.finish();
					Intent i = new Intent();
					  i.setAction("android.intent.action.MAIN");
					  i.addCategory("android.intent.category.LAUNCHER");
					  ComponentName cn=new ComponentName(instance.getBaseContext(), MainScreen.class);
					  i.setComponent(cn);
					  i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					      i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				      i.putExtra("NOTIFICATION_TYPE", pi.type);
					  i.putExtra("NOTIFICATION_TEXT",pi.text);
					  // Cases fall through and add up extras: a basket push adds title,
					  // description, book type, author and id; an author push adds author and id;
					  // book and category pushes add only the id; run-app adds nothing more.
					  switch (pi.type) {
					

		
					  case PUSH_ADD_BASKET:
						i.putExtra("NOTIFICATION_TITLE",pi.title);
						i.putExtra("NOTIFICATION_DESCRIPTION",pi.description);
						i.putExtra("NOTIFICATION_BOOKTYPE",pi.book_type);
					  case PUSH_AUTHOR:
						i.putExtra("NOTIFICATION_AUTHOR",pi.author);
					  case PUSH_BOOK:
					  case PUSH_CATEGORY:
						  i.putExtra("NOTIFICATION_ID",pi.id);
						break;
					
					  case PUSH_RUN_APP:
					
					  default:
						break;
					
					}
					  instance.startActivity(i);
				}
			}
		}
		
		
	}	 

	public static void cancelNotification(int id,Context context){
		NotificationManager ns = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		ns.cancel(id);
	}
}
