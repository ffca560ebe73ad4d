/*
 * Shows the local pictures chosen for upload as thumbnails, one per file path in the caller's
 * list. The entry "Add", in any letter case, shows the add-picture drawable instead of a file.
 * Every other path is decoded to a small bitmap and rotated by the angle QQQUtil.readPictureDegree
 * reports, so the thumbnail keeps the photo's orientation.
 */
package com.ixlevan.qqq.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.util.QQQUtil;
import com.ixlevan.qqq.view.ImageHolder;

import java.util.ArrayList;

/** 上传的小图片展示 **/

public class LocalSmallPicAdapter extends BaseAdapter {
	private ArrayList<String> selectedPicList;

	private LayoutInflater mInflater;

	public LocalSmallPicAdapter(Context ctx, ArrayList<String> data) {
		this.mInflater = LayoutInflater.from(ctx);
		this.selectedPicList = data;
	}

	@Override
	public int getCount() {
		return selectedPicList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the file path at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String filePath = selectedPicList.get(position);

		ImageHolder holder = new ImageHolder();

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.pic_item, null);
			holder.nView = (ImageView) convertView.findViewById(R.id.selectpic);

			convertView.setTag(holder);
		} else {
			holder = (ImageHolder) convertView.getTag();
		}

		// The placeholder is matched by text, so a real file path that equals "Add" would also
		// show the add drawable.
		if ("Add".equalsIgnoreCase(filePath)) {
			holder.nView.setImageResource(R.drawable.addpic);
		} else {
			
			// Decoding runs on the calling thread on every bind, including for recycled rows.
			Bitmap smallbm = QQQUtil.getSmallBitmap(filePath);
			int degree = QQQUtil.readPictureDegree(filePath);
			Log.d("degree",degree+"");
			// For example, a reported degree of 90 shows a rotated copy of the small bitmap, while
			// 0 shows the bitmap as decoded.
			if(degree>0){
				Bitmap bm = QQQUtil.rotaingImageView(degree, smallbm);
				holder.nView.setImageBitmap(bm);
			}else{
				holder.nView.setImageBitmap(smallbm);
			}
		}
		return convertView;
	}

}
