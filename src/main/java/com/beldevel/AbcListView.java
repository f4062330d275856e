package com.beldevel;

import android.content.Context;
import android.widget.ListView;

/**
 * The list of authors, filtered by the letter chosen on MainScreen's alphabet bar.
 */
public class AbcListView extends ListView
{
	public AbcListView(Context context)
	{
		super(context);
	}
}
