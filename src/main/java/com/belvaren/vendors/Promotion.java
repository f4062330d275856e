/*
 * Plain data holder for one promotion: ids and type, SMS text and number, a URL, and three
 * screens, with fields starting at -1 or null.
 */
package com.belvaren.vendors;

public class Promotion {
	public int id = -1;
	public int type = -1;
	public int replay = 0;
	public int info_type = -1;
	public String info_id = null;
	public String info_title = null;
	
	public String sms_text = null;
	public String sms_number = null;
	
	public String url = null;
	
	public PromoScreen main_screen = new PromoScreen( false );
	public PromoScreen ok_screen = new PromoScreen( false );
	public PromoScreen loading_screen = new PromoScreen( true );
	
	
	public class PromoScreen {
		public String image = null;
		
		String title = null;
		String description = null;
		String positive = null;
		String negative = null;	    
	    
	    boolean b_loading_screen = false;
	    
	    /**
	     * Only the loading screen is built with this flag set.
	     */
	    public PromoScreen( boolean b_loading ) { b_loading_screen = b_loading; }
	}
}
