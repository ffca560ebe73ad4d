/*
 * Builds a form for publishing a local resource (title, description, place, date and photos) and
 * submits it when a broadcast asks for it. onCreateView builds the view and registers
 * SaveReceiver, and onDestroyView unregisters it. Photos are kept in two lists: selectedPicList
 * feeds the grid and holds an "Add" tile at index 0, while the static QQQActivity.fileList_newName
 * holds only real paths and is what gets uploaded. save() fills params and starts file processing.
 * FileCompressHandler then receives the processed paths and starts the upload, and UploadHandler
 * reads the server's JSON reply.
 */
package com.ixlevan.qqq.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.NewPlaceSelectActivity;
import com.ixlevan.qqq.activity.QQQActivity;
import com.ixlevan.qqq.adapter.LocalSmallPicAdapter;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.util.QQQUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.PopupChangePicView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PublishLocalResFragment extends QQQBaseFragment {
	RelativeLayout cate_yg, cate_zs, cate_dqg, cate_xd;
	TextView date_txt, date_desc, city_txt;
	RelativeLayout addressSelectImg;
	RelativeLayout dateSelectImg;
	EditText p_title_val, desc_res;
	GridView picListView;
	LocalSmallPicAdapter sm_adapter;
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Today's date as Calendar gives it, with mMonth zero-based. The date picker opens on these
	 * values, not on the default date shown in date_txt.
	 */
	int mYear, mMonth, mDay;
	RelativeLayout p_address;
	int picHeight = 0;
	LinearLayout pic_list;
	FrameLayout root;
	SaveReceiver receiver;// 发布的广播接收器
	/**
	 * Grid data. Index 0 holds the "Add" tile added in initView, and real photo paths follow it.
	 */
	ArrayList<String> selectedPicList = new ArrayList<String>();
	Map<String, String> params = new HashMap<String, String>();// 传送到服务器的数据
	String tagSelected = "";// 标签类型
	String targetCity = "";
	String tempFilePath = ""; // save temp img file when add new img

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = View.inflate(getActivity(),
				R.layout.fragment_publish_localres, null);
		// initView runs first and sets tagSelected to its default, so a localResType argument,
		// when present, overrides that default.
		initView(view);
		Bundle data = getArguments();
		if (data != null) {
			tagSelected = data.getString("localResType");
		}
		Log.i("PublishLocalResFragment", "done");
		// The shared upload list is static, so it is cleared here to keep paths left from an
		// earlier use out of this upload.
		QQQActivity.fileList_newName.clear();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ixlevan.publish.save");
		receiver = new SaveReceiver();
		// Registered on the activity, so it must be unregistered in onDestroyView.
		getActivity().registerReceiver(receiver, filter);
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed result changes nothing.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == ADDRESS_REQUEST_FOR_PUBLISH) {
				// Only the first place is used, since the request asks for at most one.
				Bundle bd = data.getBundleExtra("placeSelected");
				ArrayList<String> placeList = bd
						.getStringArrayList("placeSelected");
				if (placeList != null && placeList.size() > 0) {
					city_txt.setText(placeList.get(0));
				}
			}

			if (requestCode == PHOTO_REQUEST_PUBLISH_GALLERY) {
				ArrayList<String> sFiles = data.getBundleExtra("picSelected")
						.getStringArrayList("picSelected");
				if (sFiles != null && sFiles.size() > 0) {
					// New paths are appended after the "Add" tile and mirrored into the shared
					// upload list, so both lists stay in step. The adapter is refreshed below for
					// every OK result.
					selectedPicList.addAll(sFiles);
					for (String fullName : sFiles) {
						QQQActivity.fileList_newName.add(fullName);
					}
				}
			} else if (requestCode == PHOTO_REQUEST_PUBLISH_CAMERA) {
				// This branch reads nothing from data. It relies on tempFilePath having been set
				// when the picker popup was opened from the "Add" tile.
				selectedPicList.add(tempFilePath);
				QQQActivity.fileList_newName.add(tempFilePath);
			}
			sm_adapter.notifyDataSetChanged();
		}
	}

	public void onDestroyView() {
		super.onDestroyView();
		// The field outlives the view, and initView adds "Add" again on the next onCreateView.
		// Without this clear, the grid would show two tiles.
		selectedPicList.clear();
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
			// Set to null so that a second call does not unregister the receiver twice.
			receiver = null;
		}
	}

	private void initView(View v) {
		root = (FrameLayout) v.findViewById(R.id.root);
		p_title_val = (EditText) v.findViewById(R.id.p_title_val);// 标题
		desc_res = (EditText) v.findViewById(R.id.p_desc_res);// 描述信息

		pic_list = (LinearLayout) v.findViewById(R.id.pic_list);
		picListView = (GridView) v.findViewById(R.id.publish_pic_list);// 图片
		addressSelectImg = (RelativeLayout) v.findViewById(R.id.p_address_select);// 地址选择按钮
		city_txt = (TextView) v.findViewById(R.id.p_address_val);// 地址
		addressSelectImg.setOnClickListener(menuClick);
		// With no target city, the GPS country and two admin levels are joined with
		// Addr_Separator, the same separator save() splits on.
		if (StringUtil.isNullOrEmpty(targetCity)) {
			city_txt.setText(QQQApplication.getInstance().gps_country
					+ AppContext.Addr_Separator
					+ QQQApplication.getInstance().gps_adminAreaLevel1
					+ AppContext.Addr_Separator
					+ QQQApplication.getInstance().gps_adminAreaLevel2);
		} else {
			city_txt.setText(targetCity);
		}

		date_desc = (TextView) v.findViewById(R.id.p_date);
		date_txt = (TextView) v.findViewById(R.id.p_date_val);// 日期
		dateSelectImg = (RelativeLayout) v.findViewById(R.id.p_date_select);// 日期
		dateSelectImg.setOnClickListener(menuClick);
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
		// default date shown is one month ahead
		int nextMonth = mMonth + 2;
		int newYear = mYear;
		if (nextMonth > 12) {
			nextMonth = 1;
			++newYear;
		}
		// Calendar.add clamps the day to the length of the target month.
		Calendar nextDate = (Calendar) calendar.clone();
		nextDate.add(Calendar.MONTH, 1);
		// The year and month come from the wrap above, and the day comes from nextDate. For
		// example, on 31 January of a non-leap year the text reads year-02-28.
		date_txt.setText(newYear + "-" + StringUtil.formatForMD(nextMonth) + "-"
				+ StringUtil.formatForMD(nextDate.get(Calendar.DAY_OF_MONTH)));

		sm_adapter = new LocalSmallPicAdapter(getActivity(), selectedPicList);
		// The tile is added to the list the adapter already holds, so the notify call below shows
		// it.
		selectedPicList.add("Add");
		picListView.setAdapter(sm_adapter);// adapter
		sm_adapter.notifyDataSetChanged();
		picListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {// 事件监听器
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						((QQQActivity)getActivity()).hideInputKeyboard();
						// Position 0 is the "Add" tile, and every other position is a photo.
						if (position == 0) {
							// The size includes the tile, so the picker opens only while fewer
							// than nine photos are chosen. 10 minus size is the number of slots
							// left: three photos give a size of 4, leaving 6.
							if(selectedPicList.size()<10){
								// A fresh timestamped path is stored before the popup opens, so
								// the camera branch of onActivityResult can add it.
								tempFilePath=QQQApplication.ImageRootPath+"/qqqtemp"+String.valueOf(System.currentTimeMillis())+".jpg";							
								new PopupChangePicView(getActivity(),root,10-selectedPicList.size(),tempFilePath);
							}
						} else {
							final int spos = position;
							AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity(), AlertDialog.THEME_HOLO_LIGHT);
							builder.setTitle("删除这张照片？")
									.setPositiveButton("是的",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													// The path is removed from the shared list by value
													// first, because get(spos) must run while the grid
													// entry still exists.
													QQQActivity.fileList_newName
															.remove(selectedPicList
																	.get(spos));
													selectedPicList
															.remove(spos);
													sm_adapter
															.notifyDataSetChanged();
												}
											})
									.setNegativeButton(
											"不，留着",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											}).show();
						}
					}
				});
		// Default tag, which an argument read in onCreateView can replace.
		tagSelected = "义工";
	}

	private void save() {
		String location = city_txt.getText().toString();
		String title = p_title_val.getText().toString();
		// Title and place are checked first. On either failure only a toast is shown and nothing
		// is sent.
		if (StringUtil.isNullOrEmpty(title))
			Toast.makeText(getActivity(), "请输入标题", Toast.LENGTH_SHORT).show();
		else if (StringUtil.isNullOrEmpty(location))
			Toast.makeText(getActivity(), "请选择一个地点", Toast.LENGTH_SHORT).show();
		else {
			Log.e("location", location);
			// Cleared so that values from an earlier attempt do not linger.
			params.clear();
			// split takes a regular expression. A place with three parts fills country and levels
			// 1 to 2 and leaves levels 3 to 5 as empty strings. A place with no separator fills
			// only country.
			String[] addr = location.split(AppContext.Addr_Separator);
			params.put("country", addr[0].trim());
			params.put("adminAreaLevel1", addr.length > 1 ? addr[1].trim() : "");
			params.put("adminAreaLevel2", addr.length > 2 ? addr[2].trim() : "");
			params.put("adminAreaLevel3", addr.length > 3 ? addr[3].trim() : "");
			params.put("adminAreaLevel4", addr.length > 4 ? addr[4].trim() : "");
			params.put("adminAreaLevel5", addr.length > 5 ? addr[5].trim() : "");
			params.put("date", date_txt.getText().toString());
			params.put("title", StringUtil.getMaxString(title, 20));
			// The description is checked after params is partly filled. That is harmless because
			// the next attempt clears params first.
			if (StringUtil.isNullOrEmpty(desc_res.getText().toString())) {
				Toast.makeText(getActivity(), "请输入资源的详细描述",
						Toast.LENGTH_SHORT).show();
			} else {
				params.put(
						"note",
						StringUtil.getMaxString(desc_res.getText().toString(),
								499));
				params.put("tag", tagSelected);
				// params must be complete at this point, because FileCompressHandler reads
				// frag.params later to start the upload.
				QQQUtil.processFileBeforeUpload(QQQActivity.fileList_newName,
						new FileCompressHandler(this));
			}
		}
	}

	// 发布本地资源按钮的事件监听器
	View.OnClickListener menuClick = new View.OnClickListener() {
		public void onClick(View v) {
			((QQQActivity) getActivity()).hideInputKeyboard();
			Intent intent = null;
			switch (v.getId()) {

			// The current place text is passed along, and maxPlace limits the picker to a single
			// place.
			case R.id.p_address_select:
				intent = new Intent(getActivity(), NewPlaceSelectActivity.class);
				intent.putExtra("placeSelected", city_txt.getText().toString());
				intent.putExtra("maxPlace", 1);
				startActivityForResult(intent, ADDRESS_REQUEST_FOR_PUBLISH);
				break;

			case R.id.p_date_select:// 设置日期
				new DatePickerDialog(getActivity(),
						AlertDialog.THEME_HOLO_LIGHT,
						new DatePickerDialog.OnDateSetListener() {
							// 当点击确定按钮时更新显示
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// monthOfYear is zero-based, so 1 is added for display, matching
								// the default text's format.
								date_txt.setText(year + "-"
										+ StringUtil.formatForMD(monthOfYear + 1)
										+ "-" + StringUtil.formatForMD(dayOfMonth));
							}
						}, mYear, mMonth, mDay).show();
				break;

			default:

			}

		}
	};

	class SaveReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getStringExtra("type");
			// Only broadcasts whose type matches Type_LocRes, ignoring case, trigger save(). Any
			// other broadcast is ignored.
			if (AppContext.Type_LocRes.equalsIgnoreCase(type)) {
				save();
			}
		}
	}

	/**
	 * Static and holding only a weak reference, so a queued reply does not keep the fragment
	 * reachable. If the fragment is gone, the message is dropped.
	 */
	static class UploadHandler extends Handler {
		WeakReference<PublishLocalResFragment> mFragReference;

		UploadHandler(PublishLocalResFragment activity) {
			mFragReference = new WeakReference<PublishLocalResFragment>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PublishLocalResFragment frag = mFragReference.get();
			try {
				if (frag != null) {
					((QQQActivity)frag.getActivity()).closeProcessingDialog();
					// msg.obj is parsed as a JSON object that must carry a "status" field.
					String status = (String) msg.obj;
					JSONObject response = new JSONObject(status);
					if (AppContext.Success.equalsIgnoreCase(response
							.getString("status"))) {
						Toast.makeText(frag.getActivity(), "发布成功",
								Toast.LENGTH_SHORT).show();
						// On success the host activity closes.
						frag.getActivity().finish();
					} else {
						Toast.makeText(frag.getActivity(), "发布失败，请稍候再试",
								Toast.LENGTH_SHORT).show();
					}
					// Temporary files are deleted on both success and failure.
					QQQUtil.deleteAllTempFile();
				}
			} catch (Exception e) {
				Log.e("PublishLocalResFragment", "upload response", e);
				QQQUtil.deleteAllTempFile();
				if (frag != null && frag.getActivity() != null) {
					Toast.makeText(frag.getActivity(), "发布失败，请稍候再试",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Receives the result of QQQUtil.processFileBeforeUpload and, on success, hands params and the
	 * processed paths to the upload.
	 */
	static class FileCompressHandler extends Handler {
		WeakReference<PublishLocalResFragment> mFragReference;

		FileCompressHandler(PublishLocalResFragment activity) {
			mFragReference = new WeakReference<PublishLocalResFragment>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PublishLocalResFragment frag = mFragReference.get();
			try {
				if (frag != null) {
					String status = (String) msg.obj;
					// status is either AppContext.Fail or the processed paths joined by "###".
					if (!AppContext.Fail.equalsIgnoreCase(status)) {
						String[] files = status.split("###");
						ArrayList<String> newfileList = new ArrayList<String>();
						// Empty pieces are skipped. For example, "a.jpg###b.jpg###" yields two
						// files.
						for (int i = 0; i < files.length; i++) {
							if (StringUtil.isNotEmpty(files[i])) {
								newfileList.add(files[i]);
							}
						}
						String url = AppContext.URL_Host + "createLocalRes";
						// The processing dialog stays open here, and UploadHandler closes it when
						// the reply arrives.
						new HttpConnectionUtil(frag.getActivity())
								.uploadFiles(url, frag.params, newfileList,
										new UploadHandler(frag));
					} else {
						((QQQActivity)frag.getActivity()).closeProcessingDialog();
						// On failure the dialog is closed and temporary files are deleted before
						// the toast is shown.
						QQQUtil.deleteAllTempFile();
						Toast.makeText(frag.getActivity(), "发布失败，请稍候再试",
								Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				// Exceptions here, such as a null status, get the same cleanup as a reported
				// failure.
				Log.e("PublishLocalResFragment", "upload start", e);
				QQQUtil.deleteAllTempFile();
				if (frag != null && frag.getActivity() != null) {
					((QQQActivity)frag.getActivity()).closeProcessingDialog();
					Toast.makeText(frag.getActivity(), "发布失败，请稍候再试",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
