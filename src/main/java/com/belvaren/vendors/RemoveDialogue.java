/*
 * Asks the user to confirm removing one item, held as a string map, and can also offer to delete
 * its book through a checkbox. Yes passes the item's "BID" value and the checkbox state to the
 * listener, then closes the dialog; No only closes it. The item comes from setItem, and it is read
 * again from BasketListView.getCurrentProccessItem() on every onStart, which replaces whatever
 * setItem stored. The title and the checkbox are refreshed from the item each time it is set.
 */
package com.belvaren.vendors;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.belvaren.extended.Constants;

import java.util.HashMap;

import ms.app2.R;

public class RemoveDialogue extends Dialog
{
	/**
	 * Holds the item's fields, read by the keys BID, AUTHORS, NAME and STATUS.
	 */
	private HashMap<String, String> current_item = null;
	private IRemoveNotify listener = null;
	private CheckBox check_box = null;

	public RemoveDialogue(Context context)
	{
		super(context);

		setContentView(R.layout.remove);
		setCanceledOnTouchOutside(false);
		setCancelable(true);

		check_box = (CheckBox) findViewById(R.id.checkBox1);

		Button button_yes = (Button) findViewById(R.id.yes);
		button_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// With no item set, the listener still gets a call with a null uid. The dialog is
				// cancelled whether or not a listener exists.
				if (listener != null) {
					String uid = null;
					if (current_item != null) {
						uid = current_item.get("BID");
					}
					listener.notifyRemoveItem(uid, check_box.isChecked());
				}
				cancel();
			}
		});


		Button button_no = (Button) findViewById(R.id.no);
		button_no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				cancel();
			}
		});
	}

	public void setItem(HashMap<String, String> item)
	{
		current_item = item;

		updateTitle();
		updateCheckBox();
	}

	private void updateTitle()
	{
		if (current_item != null) {
			// A missing key shows as the text null, e.g. NAME "Dune" with no AUTHORS gives "null -
			// Dune".
			String title = current_item.get("AUTHORS") + " - " + current_item.get("NAME");
			if ((title != null) && (title.length() > 0)) {
				setTitle(title);
			}
		}
	}

	private void updateCheckBox()
	{
		if (current_item != null) {
			// STATUS must be a decimal integer string, or parseInt throws. Only downloading,
			// paused, downloaded and broken orders enable the checkbox. Any other status also
			// unticks it, so an earlier tick is never passed on.
			int stat = Integer.parseInt(current_item.get("STATUS"));
			switch (stat) {
			case Constants.ORDER_STATE_IN_DOWNLOAD: case Constants.ORDER_STATE_DOWNLOAD_PAUSED:
			case Constants.ORDER_STATE_DOWNLOADED: case Constants.ORDER_STATE_DOWNLOAD_BREAK:
				// Enabling keeps the user's current tick.
				check_box.setEnabled(true);
				break;
			default:
				check_box.setChecked(false);
				check_box.setEnabled(false);
				break;
			}
		}
	}


	@Override
	protected void onStart()
	{
		super.onStart();

		// Runs each time the dialog is shown, so a reused dialog reflects the basket's current
		// item.
		current_item = BasketListView.getCurrentProccessItem();
		updateTitle();
		updateCheckBox();
	}


	public void setListener(IRemoveNotify listener)
	{
		this.listener = listener;
	}

	public interface IRemoveNotify
	{
		public void notifyRemoveItem(String uid, boolean with_book_delete);
	}
}
