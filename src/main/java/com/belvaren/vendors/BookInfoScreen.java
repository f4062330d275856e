/*
 * Displays one book's details from __.book_info, loads its cover through the data service, and
 * runs the paid or free download flow. A background thread started by the constructor waits for
 * MainScreen's binder and registers this view under the "INFO" key. Requests for the cover, the
 * purchase and the Wi-Fi purchase info go through that binder and come back in response(), which
 * posts every UI change through handler. Purchase dialogs are built here but shown by MainScreen
 * under ids 10 to 13. show() fills the inflated layout and hide() resets the state, including
 * static fields that all instances share. New orders go to OrderInfo and DownloaderService, and
 * the current cover is saved to external storage.
 */
package com.belvaren.vendors;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvaren.extended.Constants;
import com.belvaren.extended.__;
import com.belvaren.vendors.audio.BsTimelineWithPointer;
import com.belvaren.vendors.downloader.DownloaderService;
import com.beldevel.MyClickSpan;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

import ms.app2.R;

/**
 * Receives data-service responses through IDataListener, hides the loading overlay when a dialog
 * is cancelled, and opens an author's category when an author link is clicked.
 */
public class BookInfoScreen extends LinearLayout implements Constants, DataService.IDataListener, DialogInterface.OnCancelListener, MyClickSpan.OnLinkClickListener{
			
	private RelativeLayout root_layout;
										
	/**
	 * Set by the constructor's thread, so it can still be null when show() runs, and hide() clears
	 * it. Most senders skip their request while it is null.
	 */
	private DataService.DSBinder binder = null;

	
	/**
	 * Counts cover retries against MAX_COVER_ATTEMPTS. Only hide() resets it.
	 */
	private int attempts = 0; 
	/**
	 * Counts Wi-Fi info retries against MAX_ATTEMPTS. It is reset on each tap of the Wi-Fi
	 * purchase button.
	 */
	private int attempts_wifi_info = 0;

	/**
	 * Kept so that retries posted through requestWiFiInfo resend the same URL.
	 */
	private String url_wifi_info = null;
	
    /**
     * Holds the last cover URL requested. A bitmap response whose data_in differs from it is
     * ignored.
     */
    private String cover_url = null;
        
    /**
     * True when PRICE is missing or empty. Set in show() and read again by postponeAction.
     */
    private boolean free;
    
    /**
     * Static, so every instance shares it. It is null until a cover arrives, and setCover() then
     * falls back to the bundled drawable.
     */
    private static Bitmap cover = null;
    /**
     * new Handler() binds to the looper of the thread that builds the view. Responses and click
     * handlers post all UI work here.
     */
    private final Handler handler = new Handler();
    private static int cover_image_width;
    private boolean book_in_basket = false; 
    
    /**
     * Static overlay reference. progressOn and progressOff do nothing while it is null.
     */
    private static LinearLayout loading_layout = null;  
        
    /**
     * Message text built by createBuyByWifi(). When the user confirms, it is attached to the new
     * order.
     */
    private String order_info = null ;
    
    private BsTimelineWithPointer timeline = null;
    

    
    public BookInfoScreen(Context context) {
                
        super(context);
        
        // The pixel width chosen here goes into the cover request, giving 185 when __.width is
        // over 240 and 89 otherwise.
        if (__.width > 240) cover_image_width = 185;
        else cover_image_width = 89;
        
        // wait up to ~1 s for the data service binder, then register for responses
        new Thread() {
			@Override
			public void run() {
				int wait_count = 0;
				// Polls at most 100 times with 10 ms sleeps, which is about one second, before
				// giving up.
				while (wait_count < 100 && MainScreen.getBinder() == null) {
					try {
						sleep(10);
					}
					catch (InterruptedException e) { }
					wait_count++;
				}								
				
				// If the binder never appeared this stays null: nothing is registered and alive()
				// returns false.
				binder = MainScreen.getBinder();
				
				if (binder != null) binder.regReceiver("INFO", BookInfoScreen.this);
				
			}			
		}.start();
    }
    

    protected void hide() {
    	// The timeline is stopped before its reference is dropped below, so nothing keeps playing
    	// after hide().
    	if (timeline != null) timeline.stop();
    	// Unregistering "INFO" stops further response() calls for this screen.
    	if (binder != null) binder.unregReceiver("INFO");
    	binder = null;
    	cover = null;

    	attempts = 0; 
    	attempts_wifi_info = 0;

    	url_wifi_info = null;

    	cover_url = null;
    	
    	loading_layout = null;    	    	
    	
    	book_in_basket = false;
    	order_info = null;
    	
    	timeline = null;
    	
    	hideLoading ();
    }

	
    
    /*
     * User Interface & handlers
     */
    
    
    protected void show() {

    	LayoutInflater mInflater = LayoutInflater.from(getContext());
        // Inflated with no parent and then added to this LinearLayout, so later findViewById calls
        // on this view reach its children.
        root_layout = (RelativeLayout) mInflater.inflate(R.layout.book_info, null);
        addView(root_layout);

                                
        HashMap<String, String> info = __.book_info;
                                                                      
        // Ownership is decided by the book ID. It sets both the button text and whether the button
        // is enabled.
        book_in_basket = OrderInfo.exists(info.get("ID"));
        
        String price = info.get("PRICE");
        free = (price == null || price.equals("")); 
        
    	TextView title_view = (TextView) root_layout.findViewById(R.id.bookInfoTitle);
        title_view.setText(info.get("TITLE"));
        
        TextView description_view = (TextView) root_layout.findViewById(R.id.description);
        description_view.setText(info.get("ANNOTATION"));

        timeline = (BsTimelineWithPointer)root_layout.findViewById(R.id.audio_timeline);
        timeline.setVisibility(View.GONE);
        
        Button download_button = (Button) root_layout.findViewById(R.id.buttonDownload);    

        // Chooses one click path. A free book queues a download directly, a device with no SIM
        // card asks the server for SMS purchase details, and otherwise the confirmation dialog (id
        // 10) opens.
        if (free) download_button.setOnClickListener(postponeAction);
                            
        else if (__.no_simcard) download_button.setOnClickListener(buyWiFiAction);
        
        else download_button.setOnClickListener(buyAction);
               
        download_button.setText(book_in_basket ? R.string.owned : R.string.download);    
        download_button.setEnabled(!book_in_basket);
        
        
        TextView info_price = (TextView) root_layout.findViewById(R.id.bookInfoPrice);
        info_price.setText(free ? getResources().getText(R.string.forFree) : info.get("PRICE"));   
                
                        
        TextView info_author = (TextView) root_layout.findViewById(R.id.bookInfoAuthor);
                
        String authors = info.get("AUTHORS");
        String authors_ext = info.get("AUTHORS_EXT");

        // Author links are added only when there is a plain author string to put them in.
        // Otherwise the author row is hidden.
        if (authors != null && !"".equals(authors)) {
        	info_author.setText(authors);
            linkableAuthors(info_author, authors_ext);
        }        
        else {
        	info_author.setVisibility(View.GONE);
        }
        
        //### audio ###//
        String book_type = info.get("BOOK_TYPE");
        
        ImageView image_audio = (ImageView) root_layout.findViewById(R.id.book_audio);
        LinearLayout audio_layer = (LinearLayout) root_layout.findViewById(R.id.audio_block);
        
        
        // The audio block, timeline, duration and size rows are shown only when BOOK_TYPE is "3".
        if (book_type != null && "3".equals(book_type)){
        	image_audio.setVisibility(VISIBLE);
            timeline.setVisibility(View.VISIBLE);
            audio_layer.setVisibility(View.VISIBLE);
        	
            // Ties the timeline to this book's ID.
            timeline.setUid(info.get("ID"));
        	        	
            TextView info_duration = (TextView) root_layout.findViewById(R.id.bookInfoDuration);
            TextView info_duration_title = (TextView) root_layout.findViewById(R.id.bookInfoDurationTitle);
        	
        	String duration_str = info.get("DURATION");
        	
        	HackedLog.i("% test %", "BOOK_DURATION: "+duration_str);
        	        	
            info_duration.setVisibility(View.GONE);
            info_duration_title.setVisibility(View.GONE);
            if (duration_str!= null){
            	// DURATION is taken as whole milliseconds and must be numeric. For example, 125000
            	// gives min 2 and sec 125-120=5, shown as "2:05".
            	long duration = Long.parseLong (duration_str);
            	// Zero or a negative duration leaves both duration rows hidden.
            	if (duration > 0){
            		int min  = (int) (duration / 60000);  // ms to min
            		int sec = (int) (duration / 1000) - min * 60; // remaining seconds
            		duration_str = "" + min + ":" + (sec < 10? "0" :"") + sec;
            		info_duration.setText (duration_str);
            		info_duration.setVisibility(View.VISIBLE);
                    info_duration_title.setVisibility(View.VISIBLE);
            	}
            	
            }
        	       	
        	TextView info_size = (TextView) root_layout.findViewById(R.id.bookInfoSize);
        	
        	String size_text = info.get("SIZE");        	
        	if (size_text != null && !"".equals(size_text)){
        		// SIZE is taken as bytes. For example, 1572864 / 1048576 = 1.5, formatted to two
        		// decimals in the default locale as "1.50" and followed by the MB label.
        		int size = Integer.parseInt(size_text);
        		float size_mb = (float)(size/(1024.0 * 1024.0));        	
        		String size_str = String.format("%.02f", size_mb);        	
        		info_size.setText(size_str + getResources().getText(R.string.mb));       		
        	} else {       		
        		info_size.setVisibility(View.GONE);
        	}

        }
        else {
        	// not audio 
        	image_audio.setVisibility(View.GONE);
        	audio_layer.setVisibility(View.GONE);
        }
        
        loading_layout = (LinearLayout) root_layout.findViewById(R.id.loading_layout);
        hideLoading ();
        
        
        // The cached bitmap is cleared so the placeholder shows until this book's cover arrives.
        cover = null;
        setCover();
        // Posted rather than called directly, so the request runs after show() returns on the
        // handler's thread.
        handler.post(requestCover);                
    }


    /**
     * Reads id/name pairs from authors_ext at parameter indexes 0/1, 2/3 and so on, and makes each
     * name in the author text clickable with its id. The loop stops at the first pair with either
     * part missing.
     */
    private void linkableAuthors(TextView info_author, String authors_ext) {
	
	    // authors_ext holds alternating id / name parameters
	    if (authors_ext != null && info_author != null){
	    	int  index = -1;
	    	String param_id ;
	    	String param_name ;
	    	do {
	    		index++;
	    		// On the first pass index goes 0 then 1, and on the next pass 2 then 3.
	    		param_id = Util.getParam(authors_ext, index);
	    		
	    		index++;
	    		param_name = Util.getParam(authors_ext, index);
	    		
	    		if (param_id != null && param_name != null)
	    			MyClickSpan.clickify(info_author, param_name, param_id, this);
	
	    		
	    	} while (param_id != null && param_name != null);
	    		    			
	    }
}
	    
    private void setCover() {        

        // Looked up through this view, so it only works after show() has added root_layout.
        ImageView cover_view = (ImageView) findViewById(R.id.coverImage);
        
        if (cover != null) cover_view.setImageBitmap(cover);
        else cover_view.setImageResource(R.drawable.book);        
    }
    
    /**
     * Needs binder to be set. url_wifi_info is the URL saved by buyWiFiAction.
     */
    private void sendWiFiInfoRequest() {        
   
        binder.request(REQUEST_WIFI_INFO, "INFO", url_wifi_info);
    }
    
    
    /**
     * Builds the SMS purchase confirmation showing the price. Returns null when no binder is
     * registered, since the Yes action has nowhere to send the request.
     */
    public Dialog createBuyActionDialogue() {
    	
    	if (binder != null) return new AlertDialog.Builder(getContext())    		               
		.setMessage(
				getResources().getText(R.string.purchaseConfirmation1) + " " +
				__.book_info.get("PRICE") + " " +
				getResources().getText(R.string.purchaseConfirmation2)
		)
		.setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int whichButton)
		    {        	
		    	HashMap<String, String> order;

		    	// A book already in the basket reuses its stored order instead of building a new
		    	// one.
		    	if (book_in_basket) {
		    		
		    		order = OrderInfo.get(__.book_info.get("ID"));  		
		    	}
		    	else {
		    		
			    	order = new HashMap<String, String>();
		        						    	
					order.put("NAME", __.book_info.get("TITLE"));			        
							        
					order.put("AUTHORS", __.book_info.get("AUTHORS"));
		        						        
					order.put("UID", __.userID);
				        
					order.put("BID", __.book_info.get("ID"));
				        
					// The purchase URL carries the user and book IDs plus the __.URL_MCC_MNC and
					// __.URL_PACKAGE suffixes.
					order.put("URL", "http://books.example/index?"+
							"type=purchase&idUser="+__.userID+"&idBook="+ 
							__.book_info.get("ID")+
				
							__.URL_MCC_MNC+

							__.URL_PACKAGE
					);
						        
					order.put("SIZE", __.book_info.get("SIZE"));
						        
					// A new order starts with zero progress, status "0" and an empty file path.
					order.put("PROGRESS", "0"); 
				   
					order.put("PHONE", __.book_info.get("PHONE"));
					   
					order.put("PREFIX", __.book_info.get("PREFIX"));
					   
					order.put("PRICE", __.book_info.get("PRICE"));
					   
					order.put("ORDER_ANOTATION", __.book_info.get("ANNOTATION"));
					   
			        order.put("STATUS", "0");
				        
				    order.put("FILE_PATH", "");
				        
				    order.put("BOOK_TYPE", __.book_info.get("BOOK_TYPE"));
		    	}
		    										    		    
		        // The cover is saved under the order's book ID so later screens can load it from
		        // disk. Nothing is written if no cover has loaded.
		        saveBitmap(order.get("BID"), cover);
		        
		        if (binder != null) { 
		        	// Answered in response() under REQUEST_PURCHASE: SMS_STATUS_OK refreshes the
		        	// button and opens the basket, SMS_STATUS_FAILED shows the network dialog.
		        	binder.request(REQUEST_PURCHASE, "INFO", order);
		        	showLoading();
		        }		        
		    }
		})
		.setNegativeButton(getResources().getText(R.string.no), null)		
		.create();
    	
    	return null;    		
    }
    
    
    /**
     * Dialog 11, the network-unavailable message. Close clears __.net_unavailable_msg_showed so
     * the next failure can show it again.
     */
    public Dialog createBuyActionClose() {
    
    	Resources res = getContext().getResources();
    	    	
    	DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				__.net_unavailable_msg_showed = false;
				// Removing the dialog stops the Activity from reusing a cached copy the next time
				// it is shown.
				MainScreen.instance.removeDialog(11);					
			};
		};
		
    	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());    	    	  	
    	
    	
    	return builder
		.setMessage(res.getText(R.string.netUnavailable))
		.setNegativeButton(res.getText(R.string.close), onclick)
		.create();
    }
    
    /**
     * Dialog 12, shown when the Wi-Fi info reply carries no SMS details.
     */
    public Dialog createCannotPurchaseByWiFiDialog() {
  
    	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());    	    	  	
    	
    	
    	return builder
		.setMessage(getResources().getText(R.string.wifiPurchaseUnavailable))
		.setNegativeButton(getResources().getText(R.string.close),new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int which)
		    {  	
		    	MainScreen.instance.removeDialog(12);
		    }
		})
		.create();
    }
    
    
    /**
     * Dialog 13 shows the phone number, __.sms_text and the price for sending the purchase SMS by
     * hand. Next records the order as SMS sent.
     */
    public Dialog createBuyByWifi() {
    	    	
    	order_info = "" 
    		+ getResources().getText(R.string.purchaseInformation1)
    		+ " "
    		+ __.book_info.get("PHONE")
    		+ ".\n" 
    		+ getResources().getText(R.string.purchaseInformation2)
    		+ "\n\n" 
    		+ __.sms_text
    		+ "\n\n"	    					     	
    		+ getResources().getText(R.string.purchaseInformation3)
    		+ " " 
    		+ __.book_info.get("PRICE")
    		+ getResources().getText(R.string.purchaseInformation4)    		
    		;

    	
    	return new AlertDialog.Builder(getContext())    		               
		.setMessage(order_info)
		.setPositiveButton(getResources().getText(R.string.next), new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int whichButton)
		    {	    				    	
	    		// The order is marked SMS sent and handed to the downloader before leaving for
	    		// the basket.
	    		HashMap<String, String> order = OrderInfo.addNew();
			        	    		
	    		OrderInfo.setState(order, ORDER_STATE_SMS_SENT, getContext());
	    		
	    		saveBitmap(order.get("BID"), cover);
	    		
	    		if (order_info!= null) {
	    			OrderInfo.setBookInfo(order, order_info, getContext());
	    		}
	        				        		
	    		// Queues the order with the downloader, whose instance is obtained through
	    		// MainScreen.instance.
	    		DownloaderService.getInstance(MainScreen.instance).addOrder(order);
			        		    		
    			// The button refresh is posted before the move to the basket, so both run in that
    			// order on the handler's thread.
    			handler.post(updatePurchaseButton);	        						        			
    			handler.post(gotoBasket);
	    		
	    		MainScreen.instance.removeDialog(13);
		    }
		})
		.setNegativeButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int which)
		    {  	
		    	MainScreen.instance.removeDialog(13);
		    }
		})
		.create();
    }


    /*
     * Data layer to deal with 
     */
    
    private void sendRequestCover() {         	    			
    	
    	// The cover URL includes the display width chosen in the constructor and the book ID. It
    	// is stored so response() can match the reply to this request.
    	cover_url = "http://books.example/index?"+
    			"type=cover&width="+
    			cover_image_width+
    			
    			"&idBook="+
    			__.book_info.get("ID")+
    			
    			__.URL_MCC_MNC+    			

    			__.URL_USER_ID +
    			
    			__.URL_PACKAGE
    	;
		
		HackedLog.i("*** BOOK COVER ***", cover_url);

    	
    	HackedLog.i("% test %", "sendRequestCover: "+binder);
    	
    	// Without a binder no request is sent and the placeholder image stays.
    	if (binder != null)
    		binder.request(REQUEST_BITMAP, "INFO", cover_url);
    }
    

    /**
     * Called for each response to a request sent under the "INFO" key. UI work is posted through
     * handler rather than done inline.
     */
    @Override
    public void response(DataService.RequestInfo response) {
        HackedLog.i("% test %", "book info response");

    	switch (response.type) {    		
    		case REQUEST_BITMAP:
    			
    			if (response.code == HttpURLConnection.HTTP_OK) {
    				
    				// Drops bitmaps for any URL other than the one requested last, for example a
    				// cover for the previous book that arrives late.
    				if (cover_url != null && cover_url.equals(response.data_in)) {
    					
    					if (response.data_out != null) {
    						
    						cover = (Bitmap) response.data_out;
    						handler.post(showCover);   						    						 
    					}    					        					  					    					    		
    				}    					    				
    			} 
    			else {
    				
    				// HTTP 404 ends retries at once. Other failures retry until attempts reaches
    				// MAX_COVER_ATTEMPTS.
    				if (attempts < MAX_COVER_ATTEMPTS && response.code != HttpURLConnection.HTTP_NOT_FOUND) {
	    			  	
	    			  	try {
							// Sleeps on the thread that delivered the response before posting the
							// retry.
							Thread.sleep(COVER_REREQUEST_DELAY);
						} 
	    			  	catch (InterruptedException e) { }
						
	    			  	++attempts;
						handler.post(requestCover);    			  	    			  					                
	    			}
	    			else {
	    												
						// Once retries end, the placeholder drawable is shown.
						cover = null;						
						handler.post(showCover);	    				
	    			}
    			}
    			
    			
    		break;    
	        
	        case REQUEST_PURCHASE:	        	
					switch (response.code) {
						
				        // Response codes other than SMS_STATUS_OK and SMS_STATUS_FAILED change
				        // nothing, and the loading overlay stays visible.
				        case SMS_STATUS_OK:
				    		
				        	
				    		// Success						
				        	handler.post(updatePurchaseButton);
				        	
				    			        	
				    		hideLoading();
				    			    	
			    			// display "basket" screen				    						        			
				    		handler.post(gotoBasket);		
			    			
				        break;	                
				        
				        
				        case SMS_STATUS_FAILED:
				    			    	
				    		// Failure					
				    		hideLoading();

				    		// The shared flag lets only one network-unavailable dialog open at a
				    		// time, until its Close clears the flag.
				    		if (!__.net_unavailable_msg_showed) {
				    			
				    			__.net_unavailable_msg_showed = true;				    			
				    			
				    			handler.post(showNetUnavailableDialog);
				    		}				        							     			     								
        		
				        break;        	
		        	}
			        
	        break;	      
	        
	        case REQUEST_WIFI_INFO:	  
	        	
	        	// A 200 opens purchase dialog 13, or dialog 12 when the book has no SMS text. Any
	        	// other result retries up to 3 times, then shows the network dialog.
	        	if (response.code == HttpURLConnection.HTTP_OK) {
	        		
		        	hideLoading();
	        		
	        		// A null data_out on a 200 reply leads to dialog 12. Any payload leads to
	        		// dialog 13.
	        		if (response.data_out == null) {
	        			
		        		handler.post(showCannotPurchaseByWiFiDialog);
	        		}
	        		else {
	        			
		        		handler.post(purchaseByWiFiDialog);
	        		}
	        		
		        }
		        else {
		        	
		        	// Each failed attempt posts a resend of the same url_wifi_info until
		        	// attempts_wifi_info reaches MAX_ATTEMPTS.
		        	if (attempts_wifi_info < MAX_ATTEMPTS) {
		        		
		        		attempts_wifi_info += 1;
		        		
		        		handler.post(requestWiFiInfo);
		        	}		        	
		        	else {
		        		
		        		hideLoading();				    		
				    					        														     			     								
				    		if (!__.net_unavailable_msg_showed) {
				    			
				    			__.net_unavailable_msg_showed = true;				    			
				    			
				    			handler.post(showNetUnavailableDialog);
				    		}				    			
		        	}
		        }
	        	
	        break;
	          
    	}    	
    }
    
    
    /**
     * True only while a binder is held, that is after registration succeeds and before hide().
     */
    public boolean alive() {
        return binder != null;
    }
    
    /*
     *   Specific Runnable objects 
     */
    
    final Runnable requestCover = new Runnable() {		
		public void run() {
			sendRequestCover();			
		}
	};
	
	final Runnable showCover = new Runnable() {		
		public void run() {
			setCover();			
		}
	};
	
	final Runnable updatePurchaseButton = new Runnable() {		
		public void run() {
			
			// Re-reads the basket so the button reflects an order that was just added.
			book_in_basket = OrderInfo.exists(__.book_info.get("ID"));		
			
			// Skipped if show() never inflated the layout.
			if (root_layout != null) {
			
				Button b = (Button) root_layout.findViewById(R.id.buttonDownload);			
				b.setText(book_in_basket ? R.string.owned : R.string.download);				
				b.setEnabled(!book_in_basket);
			}
		}
	};
	
	final Runnable gotoBasket = new Runnable() {		
		public void run() { 			
      		MainScreen.instance.goBasket();			
		}
	};
	
	final Runnable showNetUnavailableDialog = new Runnable() {		
		public void run() {
			// Records this view in MainScreen before showing. removeDialog first discards any
			// cached dialog so showDialog builds a fresh one.
			MainScreen.book_info_screen_dialogue_instance = BookInfoScreen.this;
			MainScreen.instance.removeDialog(11);
			MainScreen.instance.showDialog(11);		
		}
	};
	
	final Runnable showCannotPurchaseByWiFiDialog = new Runnable() {		
		public void run() {
			MainScreen.book_info_screen_dialogue_instance = BookInfoScreen.this;
			MainScreen.instance.removeDialog(12);
			MainScreen.instance.showDialog(12);			
		}
	};
	
	final Runnable purchaseByWiFiDialog = new Runnable() {		
		public void run() {
			MainScreen.book_info_screen_dialogue_instance = BookInfoScreen.this;
			MainScreen.instance.removeDialog(13);
			MainScreen.instance.showDialog(13);			
		}
	};
	
	
    final Runnable requestWiFiInfo = new Runnable() {		
		public void run() {
			sendWiFiInfoRequest();			
		}
	};
    
	/*
	 *  loading screen 
	 */
	
	final Runnable progressOff = new Runnable() {
        public void run() {        	
        	if (loading_layout != null) 
        		loading_layout.setVisibility(View.GONE);
        }
    };
    
    final Runnable progressOn = new Runnable() {
        public void run() {
        	
        	if (loading_layout != null) {
        		loading_layout.setVisibility(VISIBLE);
        		// swallow touches while loading
        		loading_layout.setOnTouchListener(new OnTouchListener() {				
					// Returning true consumes every touch on the visible overlay, so the views
					// beneath it get none while it is up.
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
        	}
        }
    };
    
    /**
     * Cancelling a dialog this view listens to also takes down the loading overlay.
     */
    public void onCancel (DialogInterface dialog) {
    	
    	hideLoading();
    }

    /**
     * Both overlay toggles are posted, so they are safe to call from response() on any thread.
     */
    public void showLoading () {
        handler.post(progressOn);        
    }
    		    
    public void hideLoading () {
    	handler.post(progressOff);
    }
 	   	
    /**
     * Builds <external storage>/eBooks/covers/cover<id>.jpg, so id "42" ends in cover42.jpg. It
     * creates each missing directory one level at a time because mkdir makes only one level.
     */
    private String getPathBitmap (String id) {
    	
    	String file_name = "cover"+id+".jpg"; 
    	        	
    	String local_url = Environment.getExternalStorageDirectory().getPath();

    	local_url += "/eBooks";
        
        File dir = new File(local_url);        
        // The result is ignored, and an existing directory just returns false.
        dir.mkdir();
        
        local_url += "/covers/";
        
                
        dir = new File(local_url);
        dir.mkdir();
                
        local_url += file_name;
    	        
        return local_url;
    }
    
    /**
     * Writes the bitmap as a JPEG at quality 90. A null cover writes nothing, and any failure is
     * logged without being thrown.
     */
    private void saveBitmap (String id, Bitmap cover) {                    
    	
    	String path = getPathBitmap(id);
    	    	    	
    	if (cover == null || path == null) return;
    	    	
    	// try-with-resources closes the stream even when compress throws.
    	try (FileOutputStream out = new FileOutputStream(path)) {
    		cover.compress(Bitmap.CompressFormat.JPEG, 90, out);
    	} catch (Exception e) {
    		HackedLog.e(__.APP_TAG, "Can't save cover: "+e);
    	}  
     }

   
    
    /**
     * Resets the retry count, builds and stores the SMS-info URL, shows the overlay and sends the
     * request. The reply is handled under REQUEST_WIFI_INFO in response(). The binder must already
     * be set.
     */
    private View.OnClickListener buyWiFiAction = new View.OnClickListener() {
		
		public void onClick(View v) {
			
			attempts_wifi_info = 0;
			
			url_wifi_info = 
				 	"http://books.example/index?type=sms"+
	                "&idUser="+__.userID+
	                "&idBook="+__.book_info.get("ID")+
	                
	                __.URL_MCC_MNC+

	                __.URL_USER_ID +
	                
	                __.URL_PACKAGE
			;		
	    	
			showLoading();
			
			sendWiFiInfoRequest();			
		}
	};
    
    
    /**
     * Opens confirmation dialog 10 after recording this view in MainScreen.
     */
    private View.OnClickListener buyAction = new View.OnClickListener() {		
		public void onClick(View v) {
			
			MainScreen.book_info_screen_dialogue_instance = BookInfoScreen.this;	
			MainScreen.instance.removeDialog(10);					
		    MainScreen.instance.showDialog(10);				
		}		
	};
    
    @Override
    public void onLinkClick(String param_id, String param_name) {
    	HackedLog.d(__.APP_TAG, "onLinkClick: " +param_id + "  "+param_name );
    	if (MainScreen.instance != null)
    		MainScreen.instance.startCategoryScreen(param_id, param_name, CONTENT_AUDIO);
    }
            
    
    private View.OnClickListener postponeAction = new View.OnClickListener() {    	   		
		public void onClick(View v) {		
										
			// Creates a new order, saves the current cover under its book ID and queues it if the
			// book is free. It then always moves to the basket.
			HashMap<String, String> order = OrderInfo.addNew();
			
			saveBitmap(order.get("BID"), cover);
        								
			if (free) {
				
		        // If the service is running, the order is marked SMS sent and queued. Otherwise the
		        // service is started with the RECONNECT action.
		        if (DownloaderService.instance != null) {

		      		OrderInfo.setState(order, ORDER_STATE_SMS_SENT, getContext());
		        	    
		        	DownloaderService.instance.addOrder(order);
		        }
		                    	
		        else {
		   			
					Intent svc = new Intent(getContext(), DownloaderService.class);
	        			svc.setAction("ms.app2.downloader.RECONNECT");
	        		
	        		getContext().startService(svc);
		        }       
			}
								
			// display "basket" screen				    						        			
			handler.post(gotoBasket);				
		}  		
	};   	
	
	/**
	 * Maps a language code, ignoring case, to its localized name from resources, so "EN" and "en"
	 * give the same text. Unknown codes give "" and lang must not be null.
	 */
	String getLanguage(String lang) {
        
        return (lang.equalsIgnoreCase("ru") ? getResources().getString(R.string.ru) :
                lang.equalsIgnoreCase("be") ? getResources().getString(R.string.be) :
                lang.equalsIgnoreCase("cs") ? getResources().getString(R.string.cs) :
                lang.equalsIgnoreCase("de") ? getResources().getString(R.string.de) :
                lang.equalsIgnoreCase("en") ? getResources().getString(R.string.en) :
                lang.equalsIgnoreCase("eo") ? getResources().getString(R.string.eo) :
                lang.equalsIgnoreCase("es") ? getResources().getString(R.string.es) :
                lang.equalsIgnoreCase("eu") ? getResources().getString(R.string.eu) :
                lang.equalsIgnoreCase("fr") ? getResources().getString(R.string.fr) :
                lang.equalsIgnoreCase("is") ? getResources().getString(R.string.is) :
                lang.equalsIgnoreCase("it") ? getResources().getString(R.string.it) :
                lang.equalsIgnoreCase("ja") ? getResources().getString(R.string.ja) :
                lang.equalsIgnoreCase("la") ? getResources().getString(R.string.la) :
                lang.equalsIgnoreCase("uk") ? getResources().getString(R.string.uk) : ""
        );
    }

}
