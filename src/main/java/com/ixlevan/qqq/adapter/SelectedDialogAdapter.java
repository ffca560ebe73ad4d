/*
 * Shows a JSONArray of choices in a dialog, each row a drawable plus a label read from the "imgId"
 * and "txt" keys. The drawable is looked up through the Resources passed to the constructor, so
 * imgId must be a drawable resource id. Child views are cached in a DialogViewHolder tag. Any
 * error while binding is logged, and the row view is returned as it stands.
 */
package com.ixlevan.qqq.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevan.qqq.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectedDialogAdapter extends BaseAdapter {

	private JSONArray jsonList;

	private LayoutInflater mInflater;

	private Resources res;

	public SelectedDialogAdapter(Context ctx, Resources resources,
			JSONArray list) {
		this.jsonList = list;
		this.mInflater = LayoutInflater.from(ctx);
		this.res = resources;
	}

	@Override
	public int getCount() {
		// A null array counts as empty, so the dialog shows no rows.
		return jsonList == null ? 0 : jsonList.length();
	}

	@Override
	public Object getItem(int position) {
		Object item = null;
		try {
			// JSONArray.get throws for an index out of range, and the empty catch leaves item
			// null.
			item = jsonList == null ? null : jsonList.get(position);
		} catch (Exception e) {

		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		try {
			// getJSONObject throws when the entry is not an object, which skips all binding for
			// this row.
			JSONObject item = jsonList.getJSONObject(position);

			DialogViewHolder holder = new DialogViewHolder();
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.choose_dialog_item,
						null);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.txt = (TextView) convertView.findViewById(R.id.txt);

				convertView.setTag(holder);
			} else {
				holder = (DialogViewHolder) convertView.getTag();
			}
			// A missing or non-numeric imgId throws here, so the label below is not set either.
			holder.img.setImageDrawable(res.getDrawable(item.getInt("imgId")));

			holder.txt.setText(item.getString("txt"));
		} catch (Exception e) {
			Log.e("DialogAdapter", e.getMessage());
		}
		return convertView;
	}

}
