/*
 * Shows one order, held as a string map, in a dialog without a title: author, title, annotation,
 * an audio marker and hint, order text that depends on the status, and a cover image read from
 * external storage. updateInfo first blanks every view and then fills them from current_item, so
 * it can run again for any item. setItem sets the item and redraws, but onStart replaces the item
 * with BasketListView's current one each time the dialog starts.
 */
package com.belvaren.vendors;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvaren.extended.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import ms.app2.R;

public class InfoDialogue extends Dialog implements Constants 
{
	/**
	 * Order drawn by updateInfo; while null, the views stay blank and show the default book cover.
	 */
	private HashMap<String, String> current_item = null; 
	
	public InfoDialogue (Context context)
	{
		super(context);
		// Must come before setContentView, since the platform refuses window features requested
		// once content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.notification);

		// Touches outside do not close the dialog, but the back key still does.
		this.setCanceledOnTouchOutside( false );
		this.setCancelable( true );
		
        LinearLayout notify_layout = (LinearLayout) findViewById( R.id.notificationLayout );
        // A tap anywhere on the layout cancels the dialog, the same as the close button.
        notify_layout.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) { cancel(); }
            });
        
        Button close = (Button)findViewById(R.id.close);
        close.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) { cancel(); }
		});
	}
	
    /**
     * Redraws at once, though a later onStart swaps in BasketListView's current item.
     */
    public void setItem( HashMap<String, String> item )
    {
    	this.current_item = item;
    	updateInfo();
    }
    
    /**
     * Resets every view first, so nothing from a previously shown item survives when the new map
     * lacks a key.
     */
    private void updateInfo()
    {
        TextView author = (TextView) findViewById( R.id.bookInfoAuthor );
        author.setText("");
        TextView title = (TextView) findViewById( R.id.bookInfoTitle );
        title.setText("");
        TextView description = (TextView) findViewById( R.id.description );
        description.setText("");
        TextView bookInfoHint = (TextView) findViewById( R.id.bookInfoHint );
        bookInfoHint.setVisibility(View.GONE);
        TextView order_info = (TextView) findViewById( R.id.order_info );
        order_info.setVisibility(View.GONE);
        ImageView book_audio = (ImageView) findViewById( R.id.book_audio );
        book_audio.setVisibility(View.GONE);
        ImageView book_cover = (ImageView) findViewById( R.id.coverImage );
        book_cover.setImageResource( R.drawable.book );
    	
		if( current_item != null )
		{
			// STATUS must hold integer text; a missing or non-numeric value makes parseInt throw
			// NumberFormatException.
			int type = Integer.parseInt( current_item.get("STATUS") );

			author.setText( current_item.get("AUTHORS") );
			title.setText( current_item.get("NAME") );
			description.setText( current_item.get("ORDER_ANOTATION") );
			String file_type = current_item.get("BOOK_TYPE");
			// book type "3" is an audio book
			if( file_type != null && "3".equals( file_type ))
			{
				book_audio.setVisibility( View.VISIBLE );
				// The hint is shown for audio books that are not downloaded yet.
				if( type != ORDER_STATE_DOWNLOADED )
					bookInfoHint.setVisibility(View.VISIBLE);
			}
			// Only the SMS-sent and downloaded states show order_info, and each only when its text
			// is non-empty.
			if( type == ORDER_STATE_SMS_SENT )
			{
				String order_info_text = current_item.get("ORDER_INFO");
				if( order_info_text != null && order_info_text.length() > 0 )
				{
					order_info.setVisibility(View.VISIBLE);
					order_info.setText( order_info_text );
				}
			}
			else if( type == ORDER_STATE_DOWNLOADED )
			{
				// The text is the bookSavedIn string plus the quoted path, e.g. path /sdcard/b.mp3
				// gives that string followed by "/sdcard/b.mp3". with a closing period.
				String file_path = current_item.get("FILE_PATH");
				if( file_path != null && file_path.length() > 0 )
				{
					String str_text = getContext().getResources().getString(R.string.bookSavedIn);
					str_text += " \"" + file_path + "\".";
					order_info.setVisibility(View.VISIBLE);
					order_info.setText(str_text);
				}
			}
			
			// The cover path comes from BID, e.g. BID 42 gives <external
			// storage>/eBooks/covers/cover42.jpg.
			String path = getPathBitmap( current_item.get("BID"), current_item.get("FILE_PATH") );
			HackedLog.d("% test %", "path image: " + path);
			if( path != null && path.length() > 0 )
			{
				Bitmap cover = null;
				FileInputStream fis = null;
				// If the file is missing or cannot be decoded, the cover view keeps the plain book.
				try { 
					final File in = new File( path );
					// The stream is closed in the finally block whether decoding succeeds or
					// throws.
					fis = new FileInputStream( in );
					if( fis != null )
						cover = BitmapFactory.decodeStream( fis );
				}
				catch( Exception e ) {}
				finally { if( fis != null ) try { fis.close(); } catch( IOException e ) { fis = null; }}
				
				if( cover != null )
					book_cover.setImageBitmap(cover);
			}
		}
    }
    
	protected void onStart() 
	{
		super.onStart();
		
		// Re-reads the item on every start, replacing any item given through setItem, then
		// redraws.
		current_item = BasketListView.getCurrentProccessItem();
		
		updateInfo();
	}    
	
	/**
	 * Builds the cover path and makes the folders; mkdir creates one level only, so eBooks is made
	 * before eBooks/covers, and folders that already exist are left as they are.
	 */
	private String getPathBitmap( String id, String file_path )
	{
		String file_name = "cover" + id + ".jpg";
		String sd_card = Environment.getExternalStorageDirectory().getPath();
		String local_url = sd_card+"/eBooks";
		new File( local_url ).mkdir();
		local_url += "/covers/";
		new File( local_url ).mkdir();
		
		return local_url+file_name;
	}
}
