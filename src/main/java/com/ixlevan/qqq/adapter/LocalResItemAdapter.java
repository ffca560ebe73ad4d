/*
 * Binds the user's own resource entries to mylocalres_item rows. Each row shows a picture, type,
 * title, end date, city and a content excerpt, plus a use count and a new-apply badge chosen by
 * status. The adapter keeps the caller's list by reference and caches child views in an
 * ImageHolder tag. All row content is rewritten on each call. Any exception during binding is
 * printed, and null is returned in place of the row.
 */
package com.ixlevan.qqq.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.util.DateUtil;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;

import org.json.JSONObject;

public class LocalResItemAdapter extends BaseAdapter {
	private LinkedList<JSONObject> list;
	private LayoutInflater mInflater;

	public LocalResItemAdapter(Context ctx, LinkedList<JSONObject> data) {
		this.mInflater = LayoutInflater.from(ctx);
		this.list = data;
	}

	@Override
	public int getCount() {
		// Reads the caller's list directly, so that list must be set to a non-null value before
		// the list view asks for a count.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		JSONObject object = null;
		// Negative or out-of-range positions return null rather than throwing.
		if (position >= 0) {
			try {
				object = list == null ? null : list.get(position);
			} catch (Exception e) {
				object = null;
			}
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
			JSONObject data = list.get(position);
			ImageHolder holder = new ImageHolder();
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.mylocalres_item, null);
				holder.pic = (ImageView) convertView.findViewById(R.id.pic);
				holder.type = (TextView) convertView.findViewById(R.id.type);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.dt = (TextView) convertView.findViewById(R.id.date);
				holder.note = (TextView) convertView.findViewById(R.id.note);
				holder.newapply = (RelativeLayout) convertView
						.findViewById(R.id.newapply);
				holder.newnum = (TextView) convertView
						.findViewById(R.id.newnum);

				convertView.setTag(holder);
			} else {
				holder = (ImageHolder) convertView.getTag();
			}

			// Both badges are hidden first, so a recycled row never keeps the badges of a row with
			// another status. The status checks below only turn them on.
			holder.newapply.setVisibility(View.GONE);
			holder.newnum.setVisibility(View.GONE);
			// The type text is padded with one space on each side.
			holder.type.setText(" "
					+ JSONUtil.getStringValue(data, "type") + " ");
			holder.title.setText(JSONUtil.getStringValue(data, "title"));
			// The date label is the "valid until" prefix followed by endDate as formatted by
			// DateUtil.showMonthDay.
			holder.dt.setText("有效至"
					+ DateUtil.showMonthDay(JSONUtil
							.getStringValue(data, "endDate")));

			String showAddr = StringUtil.getShowAddress(JSONUtil
					.getStringValue(data, "cityName"));
			// When a city is present, the note is the city, two spaces, and then the content cut
			// by getMaxString with a limit of 50. Without a city, the note is only the cut
			// content.
			if (StringUtil.isNotEmpty(showAddr)) {
				holder.note.setText(showAddr + "  "
								+ StringUtil.getMaxString(JSONUtil
										.getStringValue(data, "content"), 50));
			
			} else {
				holder.note.setText(StringUtil.getMaxString(
						JSONUtil.getStringValue(data, "content"), 50));
			}
			// Expired and Processed_Yes both show the use count taken from usedNum. Only
			// Processed_Yes can also show the new-apply badge, and only when newApply equals
			// AppContext.Yes. Any other status leaves both badges hidden.
			if (AppContext.Expired.equalsIgnoreCase(JSONUtil
					.getStringValue(data, "status"))) {
				holder.newnum.setVisibility(View.VISIBLE);
				holder.newnum.setText("使用 "
						+ JSONUtil.getIntValue(data, "usedNum"));
			} else if (AppContext.Processed_Yes.equalsIgnoreCase(JSONUtil
					.getStringValue(data, "status"))) {
				holder.newnum.setVisibility(View.VISIBLE);
				holder.newnum.setText("使用 "
						+ JSONUtil.getIntValue(data, "usedNum"));

				if (AppContext.Yes.equalsIgnoreCase(JSONUtil
						.getStringValue(data, "newApply"))) {
					holder.newapply.setVisibility(View.VISIBLE);
				}
			}
			
			// The picture URL is built from firstPicId as given, and this adapter has no fallback
			// image.
			String URL = AppContext.URL_Host + "loadpic?picId="
					+ JSONUtil.getStringValue(data, "firstPicId");
			ImageLoader.getInstance().displayImage(URL, holder.pic,
					 QQQApplication.options);
			return convertView;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	class ImageHolder {
		public ImageView pic;
		public TextView type;
		public TextView title;
		public TextView dt;
		public TextView note;
		public RelativeLayout newapply;
		public TextView newnum;
	}

}
