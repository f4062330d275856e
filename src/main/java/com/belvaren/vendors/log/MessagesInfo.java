/*
 * Shows a screen with one list whose adapter reports zero items, so the list shows no rows and
 * getView is never asked for one.
 */
package com.belvaren.vendors.log;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ms.app2.R;

public class MessagesInfo extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages_info);
		// The inflater is set before the adapter is attached because getView reads it to build row
		// views.
		inflater = LayoutInflater.from(this);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(getAdapter());
	}

	BaseAdapter getAdapter() {
		return new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				String info = (String) getItem(position);
				ViewHolder vh;
				// Row views are reused: a new row is inflated along with a holder for its text
				// view, and a recycled row gets its holder from the view tag.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.messages_info_item,
							null);
					vh = new ViewHolder();
					vh.info = (TextView) convertView.findViewById(R.id.item);
				} else {
					vh = (ViewHolder) convertView.getTag();
				}
				vh.info.setText(info);
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return "";
			}

			@Override
			public int getCount() {
				return 0;
			}
		};
	}

	private LayoutInflater inflater;

	private static class ViewHolder {
		TextView info;
	}
}
