/*
 * Keeps the app's orders as string maps, cached in memory and stored with one SharedPreferences
 * file per order: "bs_storage"+N holds slot N, and "bs_storage" holds NEXT_ID, the next free slot
 * number. setContext must be called before most methods, because they read the static context.
 * loadOrders fills the caches once. The add methods reserve a slot by raising NEXT_ID, write that
 * slot, and put the map at the front of list_orders. Changes reach storage through saveOrder,
 * which rewrites the slot named by the map's ID. remove flags or erases a slot, and saveAllOrders
 * renumbers the slots to close gaps.
 */
package com.belvaren.vendors;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvaren.extended.Constants;
import com.belvaren.extended.__;
import com.belvaren.vendors.downloader.DownloadItem;
import com.belvaren.vendors.downloader.DownloaderService;
import com.belvaren.vendors.player.AudioPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class OrderInfo implements Constants
{
	/**
	 * Most methods reach storage through this; loadOrder, saveOrder and the sync methods use the
	 * context passed in instead.
	 */
	private static Context context;
	
	/**
	 * Set by loadOrders so storage is scanned only once; clear resets it, so the next load
	 * rebuilds the caches.
	 */
	public static boolean was_loaded = false;
	/**
	 * Live orders keyed "ID"+slot; list_orders holds the same map objects newest first, so a
	 * change made through either is seen in both.
	 */
	public static HashMap<String, HashMap<String,String>> orders = new HashMap<String, HashMap<String,String>>();
	public static ArrayList<HashMap<String,String>> list_orders = new ArrayList<HashMap<String,String>>();
	
	/**
	 * Orders whose slot is flagged REMOVED, keyed "ID"+slot; after removeAll it holds only the
	 * "ALL REMOVED" marker.
	 */
	private static HashMap<String, HashMap<String,String>> removed_orders = new HashMap<String, HashMap<String,String>>();
	private static HashMap<String,String> remove_all = new HashMap<String,String>();
	
	public static void setContext( Context context )
	{
		OrderInfo.context = context;
	}
	
	/**
	 * Empties only the memory caches; the stored slots and NEXT_ID stay.
	 */
	public static void clear() 
	{
		orders.clear();
		list_orders.clear();
		removed_orders.clear();
		was_loaded = false;
	}
	
	/**
	 * Returns the field itself, so callers see and change the live map.
	 */
	public static synchronized HashMap<String, HashMap<String,String>> getRemoved() 
	{
		return removed_orders;
	}
	
	/**
	 * Scans storage rather than the cache, over slots 0 to NEXT_ID-1; the BID match ignores case,
	 * and slots flagged REMOVED do not count.
	 */
	public static synchronized boolean exists( String bid )
	{
		boolean result = false;
		
		int next_id = context.getSharedPreferences("bs_storage", Context.MODE_PRIVATE).getInt("NEXT_ID", 0);
		
		for( int counter=0; counter < next_id; counter++ )
		{
			SharedPreferences item = context.getSharedPreferences("bs_storage"+counter, Context.MODE_PRIVATE);
			if( item.getString("BID", "").equalsIgnoreCase(bid) && !item.getBoolean("REMOVED", false) )
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Position is an index into list_orders, where 0 is the newest; a position past the end gives
	 * null, while a negative one throws IndexOutOfBoundsException.
	 */
	public static HashMap<String,String> get( int position )
	{
		if( position < list_orders.size() )
			return list_orders.get( position );
		return null;
	}

	/**
	 * Linear search that returns the first order whose BID equals book_id exactly, or null.
	 */
	public static HashMap<String,String> get( String book_id )
	{
		HashMap<String,String> order = null;
		Iterator<HashMap<String,String>> iter = list_orders.iterator();
		while( iter.hasNext() )
			if( (order = iter.next()).get("BID").equals(book_id) )
				return order;
		return null;
	}	
	
	/**
	 * NEXT_ID is committed before the slot is written. The caller's own map gets the ID and is
	 * cached, so storage holds empty FILE_PATH and ORDER_PLAYER_POSITION while the map keeps only
	 * the keys the caller put in.
	 */
	public static void add( HashMap<String,String> new_order )
	{
		SharedPreferences global = context.getSharedPreferences("bs_storage", Context.MODE_PRIVATE);
		int next_id = global.getInt("NEXT_ID", 0);
		SharedPreferences.Editor ge = global.edit();
		ge.putInt("NEXT_ID", next_id+1);
		ge.commit();
		
		SharedPreferences item = context.getSharedPreferences("bs_storage"+next_id, Context.MODE_PRIVATE);
		android.content.SharedPreferences.Editor ie = item.edit();
		ie.putString("NAME", new_order.get("NAME") );
		ie.putString("AUTHORS", new_order.get("AUTHORS") );
		ie.putString("UID", new_order.get("UID") );
		ie.putString("BID", new_order.get("BID") );
		ie.putString("PHONE", new_order.get("PHONE") );
		ie.putString("PREFIX", new_order.get("PREFIX") );
		ie.putString("PRICE", new_order.get("PRICE") );
		ie.putString("STATUS", new_order.get("STATUS") );
		ie.putString("ORDER_INFO", new_order.get("ORDER_INFO") );
		ie.putString("ORDER_ANOTATION", new_order.get("ORDER_ANOTATION") );
		ie.putString("BOOK_TYPE", new_order.get("BOOK_TYPE") );
		ie.putString("ORDER_PLAYER_POSITION", "");
		ie.putString("FILE_PATH", "" );
		ie.commit();
		
		new_order.put("ID", next_id+"");
		
		orders.put("ID"+next_id, new_order);
		list_orders.add( 0, new_order );
	}
	
	/**
	 * Creates a status "0" order from __.book_info with keys renamed: TITLE to NAME, ID to BID,
	 * BOOK_INFO to ORDER_INFO and ANNOTATION to ORDER_ANOTATION; UID comes from __.userID.
	 */
	public static HashMap<String,String> addNew() //from book_info
	{
		HashMap<String,String> i = __.book_info;
		
		SharedPreferences global = context.getSharedPreferences("bs_storage", Context.MODE_PRIVATE);
		int next_id = global.getInt("NEXT_ID", 0);
		
		SharedPreferences.Editor ge = global.edit();
		ge.putInt("NEXT_ID", next_id+1);
		ge.commit();
		
		SharedPreferences item = context.getSharedPreferences("bs_storage"+next_id, Context.MODE_PRIVATE);
		android.content.SharedPreferences.Editor ie = item.edit();
		ie.putString("NAME", i.get("TITLE") );
		ie.putString("AUTHORS", i.get("AUTHORS") );
		ie.putString("UID", __.userID );
		ie.putString("BID", i.get("ID") );
		ie.putString("PHONE", i.get("PHONE") );
		ie.putString("PREFIX", i.get("PREFIX") );
		ie.putString("PRICE", i.get("PRICE") );
		ie.putString("BOOK_TYPE", i.get("BOOK_TYPE") );
		ie.putString("ORDER_INFO", i.get("BOOK_INFO") );
		ie.putString("ORDER_ANOTATION", i.get("ANNOTATION"));
		ie.putString("ORDER_PLAYER_POSITION", "" );
		ie.putString("STATUS", "0" );
		ie.putString("FILE_PATH", "" );
		ie.commit();
		
		// The returned map mirrors the stored slot except for ORDER_PLAYER_POSITION, which it
		// lacks.
		HashMap<String,String> new_order = new HashMap<String,String>();
		new_order.put("ID", next_id+"");
		new_order.put("NAME", i.get("TITLE") );
		new_order.put("AUTHORS", i.get("AUTHORS") );
		new_order.put("UID", __.userID );
		new_order.put("BID", i.get("ID") );
		new_order.put("PHONE", i.get("PHONE") );
		new_order.put("PREFIX", i.get("PREFIX") );
		new_order.put("PRICE", i.get("PRICE") );
		new_order.put("BOOK_TYPE", i.get("BOOK_TYPE") );
		new_order.put("STATUS", "0" );
		new_order.put("FILE_PATH", "" );
		new_order.put("ORDER_INFO", i.get("BOOK_INFO") );
		new_order.put("ORDER_ANOTATION", i.get("ANNOTATION"));
		
		orders.put("ID"+next_id, new_order);
		list_orders.add( 0, new_order );		
		
		return new_order;
	}	
	
	/**
	 * Stores a local file as an order with status "9" and no price. Its BID is "00" plus a random
	 * number below 10,000,000, e.g. Math.random() = 0.25 gives "002500000". The slot is written
	 * through context but read back through c, so the cached map has every key.
	 */
	public static void addNewPath( String file_path, String author, String title, String book_type, Context c )
	{
		SharedPreferences global = context.getSharedPreferences("bs_storage", Context.MODE_PRIVATE);
		int next_id = global.getInt("NEXT_ID", 0);
		
		SharedPreferences.Editor ge = global.edit();
		ge.putInt("NEXT_ID", next_id+1);
		ge.commit();
		
		SharedPreferences item = context.getSharedPreferences("bs_storage"+next_id, Context.MODE_PRIVATE);
		android.content.SharedPreferences.Editor ie = item.edit();
		ie.putString("NAME", title );
		ie.putString("AUTHORS", author );
		ie.putString("UID", __.userID );
		ie.putString("BID", "00"+(int)(Math.random()*10000000) );
		ie.putString("PHONE", "" );
		ie.putString("PREFIX", "" );
		ie.putString("PRICE", "" );
		ie.putString("STATUS", "9" );
		ie.putString("ORDER_INFO", "" );
		ie.putString("ORDER_ANOTATION", "");
		ie.putString("BOOK_TYPE", book_type );
		ie.putString("ORDER_PLAYER_POSITION", "");
		ie.putString("FILE_PATH", file_path );
		ie.commit();
		
		HashMap<String,String> new_order = loadOrder( "" + next_id, c );
		orders.put("ID"+next_id, new_order);
		list_orders.add( 0, new_order );
	}
	
	/**
	 * Registers a pushed book with status "1" and no price, then reads the slot back. The stored
	 * orders are loaded first, so the pushed one joins them once.
	 */
	public static HashMap<String,String> addPushBook(String author, String title, String description, String book_type, String book_id, Context c )
	{
		HackedLog.d("% test %", " >> addPushBook: " + author + " title: " + title );
		loadOrders();
		SharedPreferences global = context.getSharedPreferences("bs_storage", Context.MODE_PRIVATE);
		int next_id = global.getInt("NEXT_ID", 0);
		
		SharedPreferences.Editor ge = global.edit();
		ge.putInt("NEXT_ID", next_id+1);
		ge.commit();
		
		SharedPreferences item = context.getSharedPreferences("bs_storage"+next_id, Context.MODE_PRIVATE);
		android.content.SharedPreferences.Editor ie = item.edit();
		ie.putString("NAME", title );
		ie.putString("AUTHORS", author );
		ie.putString("UID", __.userID );
		ie.putString("BID", book_id );
		ie.putString("PHONE", "" );
		ie.putString("PREFIX", "" );
		ie.putString("PRICE", "" );
		ie.putString("STATUS", "1" );
		ie.putString("ORDER_INFO", "" );
		ie.putString("ORDER_ANOTATION", description);
		ie.putString("BOOK_TYPE", book_type );
		ie.putString("ORDER_PLAYER_POSITION", "");
		ie.putString("FILE_PATH", "" );
		ie.commit();
		
		HashMap<String,String> new_order = loadOrder( "" + next_id, c );
		orders.put("ID"+next_id, new_order);
		list_orders.add( 0, new_order );
		
		return new_order;
	}
	
	/**
	 * Reads slot order_id into a new map and fills gaps with defaults: BID "0", PRICE "0.0",
	 * BOOK_TYPE "1", STATUS "2", UID __.userID, and empty text elsewhere. A cleared or
	 * never-written slot therefore gives a map of defaults rather than null, and the REMOVED flag
	 * is not read.
	 */
	public static HashMap<String,String> loadOrder( String order_id, Context c )
	{	
		SharedPreferences item = c.getSharedPreferences("bs_storage"+order_id, Context.MODE_PRIVATE);
		HashMap<String,String> order_info = new HashMap<String,String>();
		order_info.put("ID", order_id);
		order_info.put("NAME", item.getString("NAME", ""));
		order_info.put("AUTHORS", item.getString("AUTHORS", ""));
		order_info.put("UID", item.getString("UID", __.userID));
		order_info.put("BID", item.getString("BID", "0"));
		order_info.put("PHONE", item.getString("PHONE", ""));
		order_info.put("PREFIX", item.getString("PREFIX", ""));
		order_info.put("PRICE", item.getString("PRICE", "0.0"));
		order_info.put("ORDER_PLAYER_POSITION", item.getString("ORDER_PLAYER_POSITION", ""));
		
		order_info.put("BOOK_TYPE", item.getString("BOOK_TYPE", "1"));
		order_info.put("ORDER_INFO", item.getString("ORDER_INFO", ""));
		order_info.put("ORDER_ANOTATION", item.getString("ORDER_ANOTATION", ""));
		order_info.put("STATUS", item.getString("STATUS", "2"));
		order_info.put("FILE_PATH", item.getString("FILE_PATH", ""));
		
		return order_info;
	}
	
	/**
	 * Does nothing once was_loaded is set. A slot without NAME, cleared by erase or never written,
	 * is skipped, and one flagged REMOVED goes only to removed_orders. Inserting each order at
	 * index 0 while slot numbers rise leaves the newest first, e.g. slots 0, 1, 2 give the list
	 * order 2, 1, 0.
	 */
	public static void loadOrders() 
	{
		if( !was_loaded )
		{
			int next_id = context.getSharedPreferences("bs_storage", Context.MODE_PRIVATE).getInt("NEXT_ID", 0);
			
			for( int i=0; i < next_id; i++ )
			{
				SharedPreferences item = context.getSharedPreferences("bs_storage"+i, Context.MODE_PRIVATE);
				String title = item.getString("NAME", "NOT EXISTS");
				
				if( !title.equals("NOT EXISTS") )
				{
					HashMap<String,String> order_info = new HashMap<String,String>();
					String order_book_id = item.getString("BID", "0");
					
					order_info.put("ID", i + "");
					order_info.put("NAME", title);
					order_info.put("AUTHORS", item.getString("AUTHORS", ""));
					order_info.put("UID", item.getString("UID", __.userID));
					order_info.put("BID", order_book_id);
					order_info.put("PHONE", item.getString("PHONE", ""));
					order_info.put("PREFIX", item.getString("PREFIX", ""));
					order_info.put("PRICE", item.getString("PRICE", "0.0"));
					order_info.put("ORDER_INFO", item.getString("ORDER_INFO", ""));
					order_info.put("ORDER_ANOTATION", item.getString("ORDER_ANOTATION", ""));
					order_info.put("ORDER_PLAYER_POSITION", item.getString("ORDER_PLAYER_POSITION", ""));
					
					order_info.put("BOOK_TYPE", item.getString("BOOK_TYPE", "1"));
					order_info.put("STATUS", item.getString("STATUS", "2"));
					order_info.put("FILE_PATH", item.getString("FILE_PATH", ""));
					
					if( item.getBoolean("REMOVED", false) ) removed_orders.put("ID"+i, order_info);
					else
					{
						orders.put("ID"+i, order_info);
						list_orders.add( 0, order_info );
					}
				}
			}
			was_loaded = true;
		}
	}
	
	/**
	 * Does nothing when either argument is null. PROGRESS and SIZE stay in memory only, because
	 * saveOrder does not write those keys.
	 */
	public static void synchItem( Context ctx, HashMap<String, String> order_info, DownloadItem item )
	{
		if( item != null && order_info != null )
		{
			// maps the download item status onto the order status
			int status = item.getStatus();
			// The pairs are 3 to 5, 4 to 3, 5 to 6, 6 to 4 and 7 to 8. For example, status 5 sets
			// STATUS "6" and sets FILE_PATH to getLocalUrl() joined to getFilename() with no
			// separator added. Any other status returns before saveOrder.
			switch( status )
			{
				case 3:
					order_info.put("STATUS", "5" );
					break;
				case 4:
					order_info.put("STATUS", "3" );
					order_info.put("PROGRESS", item.getProgress()+"" );
					order_info.put("SIZE", item.getTotalsize()+"" );
					break;
				case 5:
					order_info.put("STATUS", "6" );
					order_info.put("PROGRESS", item.getProgress()+"" );
					order_info.put("SIZE", item.getTotalsize()+"" );
					order_info.put("FILE_PATH", item.getLocalUrl() + item.getFilename() );
					break;
				case 6:
					order_info.put("STATUS", "4" );
					order_info.put("PROGRESS", item.getProgress()+"" );
					order_info.put("SIZE", item.getTotalsize()+"" );
					order_info.put("FILE_PATH", item.getLocalUrl() + item.getFilename() );
					break;
				case 7:
					order_info.put("STATUS", "8" );
					order_info.put("PROGRESS", item.getProgress()+"" );
					order_info.put("SIZE", item.getTotalsize()+"" );
					order_info.put("FILE_PATH", item.getLocalUrl() + item.getFilename() );
					break;
				default:
					return;
			}
			saveOrder( order_info, ctx );
		}
	}
	
	/**
	 * Works only after loadOrders and while DownloaderService.instance exists; each cached order
	 * is matched to a download by its BID and synced, which may save it.
	 */
	public static void synchOrdersWithDownloadmanager( Context ctx )
	{
		if( was_loaded && DownloaderService.instance != null && ctx != null )
		{
			for( int i = 0; i < list_orders.size(); ++i )
			{
				HashMap<String, String> order_info = list_orders.get(i);
				synchItem( ctx, order_info, DownloaderService.instance.findDownloadItem(order_info.get("BID") ));
			}
		}			
	}	
	
	/**
	 * Stores the state as decimal text, e.g. 6 becomes "6", then writes the whole order.
	 */
	public synchronized static void setState( HashMap<String, String> order, int state, Context ctx ) 
	{ 
		order.put( "STATUS", state+"" );
		saveOrder( order, ctx );
	}
	
	public synchronized static void setBookInfo( HashMap<String, String> order, String book_info, Context ctx )
	{ 
		order.put( "ORDER_INFO", book_info );
		saveOrder( order, ctx );
	}	
	
	/**
	 * Rewrites the slot named by the order's ID and leaves other keys, such as REMOVED, as they
	 * are. A key missing from the map is passed as null, which SharedPreferences treats as
	 * removing it, so loadOrder later returns that key's default. A null order is ignored.
	 */
	public synchronized static void saveOrder( HashMap<String, String> order, Context ctx )
	{
		if( order != null )
		{
			SharedPreferences item = ctx.getSharedPreferences("bs_storage"+order.get("ID"), Context.MODE_PRIVATE);
			SharedPreferences.Editor to_save = item.edit();
			
			to_save.putString("NAME", order.get("NAME"));
			to_save.putString("AUTHORS", order.get("AUTHORS"));
			to_save.putString("UID", order.get("UID"));
			to_save.putString("BID", order.get("BID"));
			to_save.putString("PHONE", order.get("PHONE"));
			to_save.putString("PREFIX", order.get("PREFIX"));
			to_save.putString("PRICE", order.get("PRICE"));
			to_save.putString("STATUS", order.get("STATUS"));
			to_save.putString("FILE_PATH", order.get("FILE_PATH"));
			to_save.putString("BOOK_TYPE", order.get("BOOK_TYPE"));
			to_save.putString("ORDER_INFO", order.get("ORDER_INFO"));
			to_save.putString("ORDER_ANOTATION", order.get("ORDER_ANOTATION"));
			to_save.putString("ORDER_PLAYER_POSITION", order.get("ORDER_PLAYER_POSITION"));
			
			to_save.commit();
		}
	}
	
	/**
	 * Renumbers slots from list order: the newest order gets the highest ID. For example, 3 orders
	 * get IDs 2, 1 and 0, and NEXT_ID becomes 3. A slot flagged REMOVED keeps its order until the
	 * server hears of the removal, so it is skipped, and the slots left above are cleared. The keys
	 * of the orders map are not renumbered.
	 */
	public synchronized static void saveAllOrders()
	{
		int count = list_orders.size();
		int next_id = context.getSharedPreferences("bs_storage", Context.MODE_PRIVATE).getInt("NEXT_ID", 0);
		int id = 0;
		// Walks from the oldest order at the end of the list, so the oldest gets the lowest free
		// slot.
		for( int i = count-1; i >= 0; --i )
		{
			while( removed_orders.containsKey("ID"+id) ) ++id;
			HashMap<String, String> item = list_orders.get(i);
			item.put("ID", (id++)+"");
			saveOrder( item, context );
		}
		// Handles the slots left up to the old NEXT_ID: a removed slot pushes the count past
		// itself, and any other slot is erased. E.g. NEXT_ID 5, two live orders and slot 3
		// removed: the live orders go to 0 and 1, slots 2 and 4 are erased, and NEXT_ID becomes 4.
		for( int i = id; i < next_id; ++i )
		{
			if( removed_orders.containsKey("ID"+i) ) id = i+1;
			else erase( i );
		}
		
		android.content.SharedPreferences global = context.getSharedPreferences("bs_storage", Context.MODE_PRIVATE);
		android.content.SharedPreferences.Editor ge = global.edit();
		ge.putInt("NEXT_ID", id);
		ge.commit();
	}
	
	/**
	 * Only sets an ALL REMOVED flag in the global file and clears memory; the slot files keep
	 * their data.
	 */
	public synchronized static void removeAll()
	{
		SharedPreferences global = context.getSharedPreferences("bs_storage", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = global.edit();
		ed.putBoolean("ALL REMOVED", true );
		ed.commit();		
		
		list_orders.clear();
		orders.clear();
		removed_orders.clear();
		removed_orders.put("ALL REMOVED", remove_all);
	}	
	
	/**
	 * Clears only the global file, so NEXT_ID reads 0 and the ALL REMOVED flag is gone; slot files
	 * stay until new orders reuse those numbers from 0.
	 */
	public synchronized static void eraseAll()
	{
		SharedPreferences global = context.getSharedPreferences("bs_storage", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = global.edit();
		ed.clear();
		ed.commit();		
	}
	
	/**
	 * Drops the order from both caches first, then keeps or clears its slot. STATUS must be
	 * integer text, and ID must parse as an integer when the slot is erased, or parsing throws.
	 */
	public synchronized static void remove( HashMap<String, String> removed_order )
	{
		String index = removed_order.get("ID");
			
		list_orders.remove(removed_order);
		orders.remove( "ID"+index );
		int state = Integer.parseInt(removed_order.get("STATUS"));
			
		String price = removed_order.get("PRICE");
		// Orders not postponed and with a price are kept but flagged; all others are erased.
		if( state != ORDER_STATE_POSTPONED && price != null && !price.equals("") )
		{//we can't remove orders with payment!
			removed_orders.put("ID"+index, removed_order);
				
			SharedPreferences item = context.getSharedPreferences("bs_storage"+index, Context.MODE_PRIVATE);
			SharedPreferences.Editor ie = item.edit();
			ie.putBoolean("REMOVED", true);
			ie.commit();
		}
		else
		{
			// The cleared slot has no NAME, so loadOrders skips it; NEXT_ID is not lowered.
			erase( Integer.parseInt(index) );
		}
	}
	
	/**
	 * Removes every key of the slot; NEXT_ID is unchanged, so the number stays counted until
	 * saveAllOrders renumbers.
	 */
	public synchronized static void erase( int index )
	{					
		SharedPreferences item = context.getSharedPreferences("bs_storage"+index, Context.MODE_PRIVATE);
		SharedPreferences.Editor to_save = item.edit();
		to_save.clear();
		to_save.commit();
	}
	
	/**
	 * Rebuilds the player's track list from the cached orders, newest first, when an AudioPlayer
	 * instance exists.
	 */
	public static void updateTracklist(  )
	{
		AudioPlayer as = AudioPlayer.instance;
		if( as != null && list_orders != null )
		{
			as.clearTracklist();
			
			Iterator<HashMap<String,String>> iter = list_orders.iterator();
			while( iter.hasNext() )
			{
				HashMap<String,String> order = iter.next();
				
				// only received or locally added audio books
				if( (order.get("STATUS").equals("6") || order.get("STATUS").equals("9"))
					&& order.get("BOOK_TYPE").equals( "3" ) )
				{
					// A missing, empty or non-numeric saved position starts the track at 0.
					int position = 0;
					try { position = Integer.parseInt(order.get("ORDER_PLAYER_POSITION")); }
					catch( NumberFormatException e ) {}
					
					as.addTrackItem( order.get("BID"), order.get("AUTHORS"), order.get("NAME"), order.get("FILE_PATH"), position );
				}
			}
		}
	}
}
