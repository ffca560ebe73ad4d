/*
 * Lets the user pick device pictures for a caller that reads the result. loadPictures runs once in
 * onCreate and fills allPics and the per-folder lists from MediaStore. shownPics then points at
 * one of those lists, and PicAdapter draws it with a tick mark for each path found in selected.
 * The folder popup from showDirs swaps shownPics and refreshes the grid, while selected is kept by
 * path, so ticks survive a folder change. The finish button hands selected back to the caller.
 */
package com.ixlevan.qqq.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 多图选择: the pictures on the device (MediaStore), newest first, all of them or one folder at a
 * time (the bottom bar opens the folder list). The user ticks up to the int extra "maxSelected"
 * (default 1); 完成 returns RESULT_OK with a Bundle extra "picSelected" holding the ArrayList of
 * absolute paths under "picSelected", in the order ticked. Back returns nothing.
 */
public class PicSelectActivity extends Activity {
	/**
	 * Upper bound on ticks, read from the intent in onCreate; a caller that sends no extra gets 1.
	 */
	private int maxSelected = 1;
	/** every picture, newest first */
	private List<String> allPics = new ArrayList<String>();
	/** folder path to its pictures, folders in the order of their newest picture */
	private Map<String, List<String>> dirs = new LinkedHashMap<String, List<String>>();
	/** folder shown in the grid; null for all pictures */
	private String currentDir = null;
	/**
	 * Not a copy: it is allPics itself or a list held in dirs, so the grid reads the loaded lists
	 * directly.
	 */
	private List<String> shownPics = allPics;
	/**
	 * Paths in tick order; holding paths rather than grid positions keeps ticks valid when the
	 * folder changes.
	 */
	private ArrayList<String> selected = new ArrayList<String>();

	private GridView gridView;
	private TextView chooseDir, totalCount;
	private RelativeLayout bottomBar;
	private PicAdapter picAdapter;
	private PopupWindow dirPopup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pic_select);
		maxSelected = getIntent().getIntExtra("maxSelected", 1);

		gridView = (GridView) findViewById(R.id.id_gridView);
		chooseDir = (TextView) findViewById(R.id.id_choose_dir);
		totalCount = (TextView) findViewById(R.id.id_total_count);
		bottomBar = (RelativeLayout) findViewById(R.id.id_bottom_ly);

		findViewById(R.id.h_previous).setOnClickListener(click);
		findViewById(R.id.h_ok).setOnClickListener(click);
		chooseDir.setOnClickListener(click);

		loadPictures();
		picAdapter = new PicAdapter();
		gridView.setAdapter(picAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = shownPics.get(position);
				// A tap toggles the tick: a ticked path is removed, otherwise it is added unless
				// the limit is reached. With maxSelected 3 and three ticked, a fourth tap only
				// shows the toast, while tapping a ticked one still frees a place.
				if (selected.contains(path)) {
					selected.remove(path);
				} else if (selected.size() >= maxSelected) {
					Toast.makeText(PicSelectActivity.this, "最多只能选择" + maxSelected + "张图片", Toast.LENGTH_SHORT).show();
				} else {
					selected.add(path);
				}
				// The whole grid is redrawn so the tapped cell's mark and the count text follow
				// selected.
				picAdapter.notifyDataSetChanged();
				showCount();
			}
		});
		showCount();
	}

	/** Reads the device's pictures and groups them by folder. */
	private void loadPictures() {
		Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA },
				MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?",
				new String[] { "image/jpeg", "image/png" },
				MediaStore.Images.Media.DATE_MODIFIED + " desc");
		// With no cursor the lists stay empty and the grid shows nothing.
		if (c == null) {
			return;
		}
		try {
			// Rows come newest first, so each folder list also starts with its newest picture,
			// which DirAdapter uses as the cover. The LinkedHashMap keeps folders in the order
			// their first picture appeared.
			while (c.moveToNext()) {
				String path = c.getString(0);
				// Rows without a file path are skipped.
				if (path == null) {
					continue;
				}
				allPics.add(path);
				String dir = new File(path).getParent();
				List<String> pics = dirs.get(dir);
				if (pics == null) {
					pics = new ArrayList<String>();
					dirs.put(dir, pics);
				}
				pics.add(path);
			}
		} finally {
			// Closed in finally so the cursor is released even if reading a row throws.
			c.close();
		}
	}

	private void showCount() {
		// For example "已选2/9张" with two ticked and maxSelected 9.
		totalCount.setText("已选" + selected.size() + "/" + maxSelected + "张");
	}

	View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.h_previous:
				// No result is set, so the caller receives RESULT_CANCELED.
				finish();
				break;
			case R.id.h_ok:
				Bundle bundle = new Bundle();
				// The list goes in a Bundle nested under "picSelected" in the Intent, so callers
				// read the Bundle first and then the list; an empty selection still returns
				// RESULT_OK.
				bundle.putStringArrayList("picSelected", selected);
				Intent data = new Intent();
				data.putExtra("picSelected", bundle);
				setResult(RESULT_OK, data);
				finish();
				break;
			case R.id.id_choose_dir:
				showDirs();
				break;
			}
		}
	};

	/** The folder list, rising above the bottom bar; "所有图片" first. */
	private void showDirs() {
		final List<String> dirNames = new ArrayList<String>();
		// The null entry at position 0 stands for all pictures, matching what null means in
		// currentDir.
		dirNames.add(null);
		dirNames.addAll(dirs.keySet());

		View v = LayoutInflater.from(this).inflate(R.layout.list_dir, null);
		ListView list = (ListView) v.findViewById(R.id.id_list_dir);
		list.setAdapter(new DirAdapter(dirNames));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				currentDir = dirNames.get(position);
				// Only the list the grid points at changes; the ticks in selected are untouched.
				shownPics = currentDir == null ? allPics : dirs.get(currentDir);
				chooseDir.setText(dirLabel(currentDir));
				picAdapter.notifyDataSetChanged();
				// Back to the top, since the old scroll position belonged to the previous folder.
				gridView.setSelection(0);
				dirPopup.dismiss();
			}
		});

		// The popup takes 60% of the screen height, e.g. 1152 px on a 1920 px display.
		int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.6);
		dirPopup = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, height, true);
		// A transparent background together with outside touch lets a tap outside the list close
		// the popup.
		dirPopup.setBackgroundDrawable(new ColorDrawable(0));
		dirPopup.setOutsideTouchable(true);
		dirPopup.setAnimationStyle(R.style.anim_popup_dir);
		// Anchored to the bottom with a y offset of the bar's height, so the list rises just above
		// the bar instead of covering it.
		dirPopup.showAtLocation(bottomBar, Gravity.BOTTOM, 0, bottomBar.getHeight());
	}

	private String dirLabel(String dir) {
		// For example "/sdcard/DCIM/Camera" shows as "Camera".
		return dir == null ? "所有图片" : new File(dir).getName();
	}

	private static void showPic(String path, ImageView view) {
		ImageLoader.getInstance().displayImage("file://" + path, view, QQQApplication.options);
	}

	class PicAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return shownPics.size();
		}

		@Override
		public Object getItem(int position) {
			return shownPics.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(PicSelectActivity.this).inflate(R.layout.item_image, parent, false);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.id_item_image);
			ImageView mark = (ImageView) convertView.findViewById(R.id.id_item_select);
			String path = shownPics.get(position);
			showPic(path, image);
			// Set on every call because a recycled row still carries the previous picture's mark.
			mark.setImageResource(selected.contains(path) ? R.drawable.pictures_selected : R.drawable.picture_unselected);
			return convertView;
		}
	}

	class DirAdapter extends BaseAdapter {
		List<String> dirNames;

		DirAdapter(List<String> dirNames) {
			this.dirNames = dirNames;
		}

		@Override
		public int getCount() {
			return dirNames.size();
		}

		@Override
		public Object getItem(int position) {
			return dirNames.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context ctx = PicSelectActivity.this;
			if (convertView == null) {
				convertView = LayoutInflater.from(ctx).inflate(R.layout.list_dir_item, parent, false);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.id_dir_item_image);
			TextView name = (TextView) convertView.findViewById(R.id.id_dir_item_name);
			TextView count = (TextView) convertView.findViewById(R.id.id_dir_item_count);
			String dir = dirNames.get(position);
			List<String> pics = dir == null ? allPics : dirs.get(dir);
			name.setText(dirLabel(dir));
			// The folder shown now is marked.
			boolean current = dir == null ? currentDir == null : dir.equals(currentDir);
			name.setCompoundDrawablesWithIntrinsicBounds(0, 0, current ? R.drawable.dir_choose : 0, 0);
			count.setText(pics.size() + "张");
			// An empty list, possible for all pictures when nothing was found, shows the folder
			// placeholder instead of a cover.
			if (pics.isEmpty()) {
				image.setImageResource(R.drawable.pic_dir);
			} else {
				showPic(pics.get(0), image);
			}
			return convertView;
		}
	}
}
