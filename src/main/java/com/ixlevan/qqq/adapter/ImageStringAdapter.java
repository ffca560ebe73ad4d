/*
 * Shows a list of JSON objects as popup rows, each with an optional icon and a text read from
 * "funcTxt". The icon view is only shown or hidden, depending on whether the object has an "img"
 * key; no image is loaded into it here. Any exception while binding is logged, and the row view is
 * returned as it stands.
 */
package com.ixlevan.qqq.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevan.qqq.R;

import java.util.LinkedList;

import org.json.JSONObject;

public class ImageStringAdapter extends BaseAdapter {
	private LinkedList<JSONObject> jsonList;
	private LayoutInflater mInflater;

	public ImageStringAdapter(Context ctx, LinkedList<JSONObject> d) {
		this.jsonList = d;
		this.mInflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows.
		return jsonList == null ? 0 : jsonList.size();
	}

	@Override
	public Object getItem(int position) {
		JSONObject object = null;
		try {
			// A null list or an out-of-range position yields null instead of an exception.
			object = jsonList == null ? null : jsonList.get(position);
		} catch (Exception e) {
			object = null;
		}

		return object;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			JSONObject item = jsonList.get(position);

			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.popup_list_item, null);
				holder.img = (ImageView) convertView.findViewById(R.id.pop_img);
				holder.value = (TextView) convertView.findViewById(R.id.pop_value);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Visibility is set in both branches because a recycled row may still carry the other
			// state.
			if (item.has("img")) {
				holder.img.setVisibility(View.VISIBLE);

			} else {
				holder.img.setVisibility(View.GONE);
			}

			// getString throws when "funcTxt" is missing, which jumps to the catch and leaves the
			// row's previous text in place.
			holder.value.setText(item.getString("funcTxt"));

		} catch (Exception e) {
			Log.e("LeftMenuAdapter", e.getMessage());
		}
		return convertView;
	}

	class ViewHolder {
		public ImageView img;
		public TextView value;
	}
}
