/*
 * Collects a scenery entry (title, description, place and photos) and publishes it. Each picked
 * photo path goes into selectedPicList, which the grid displays, and into the static
 * QQQActivity.fileList_newName, which is what gets uploaded. A broadcast with action
 * "com.ixlevan.publish.save" and the scenery type calls save(). save() checks the input, fills
 * params and passes the file list to QQQUtil.processFileBeforeUpload. FileCompressHandler receives
 * the processed paths and starts the upload to createScenery, and UploadHandler turns the server
 * reply into a toast and, on success, finishes the activity.
 */
package com.ixlevan.qqq.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PublishSceneryFragment extends QQQBaseFragment {
	EditText p_title_val, desc_txt, detail_addr_val;
	TextView city_txt;
	RelativeLayout citySelect;
	LocalSmallPicAdapter sm_adapter;
	GridView pic_list;
	/**
	 * Backs the grid adapter; index 0 always holds the "Add" placeholder, so photo entries start
	 * at position 1.
	 */
	ArrayList<String> selectedPicList = new ArrayList<String>();
	/**
	 * Reused across saves; every key is overwritten on each save, so values from an earlier
	 * attempt never remain.
	 */
	Map<String, String> params = new HashMap<String, String>();
	/**
	 * citySeletecd holds the whole place string, which save() splits on AppContext.Addr_Separator
	 * into country and admin levels.
	 */
	String tempFilePath, citySeletecd;
	FrameLayout root;
	SaveReceiver receiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.fragment_publish_scenery, null);

		this.initView(view);
		// The upload list is static and shared, so it is emptied here to keep photos from an
		// earlier form out of this upload.
		QQQActivity.fileList_newName.clear();
		Log.i("PublishSceneryFragment", "done");
		
		IntentFilter f = new IntentFilter();
		f.addAction("com.ixlevan.publish.save");
		this.receiver = new SaveReceiver();
		// From API 33 a runtime receiver must declare its export state; not exported means only
		// broadcasts from this app reach it.
		if (Build.VERSION.SDK_INT >= 33) {
			getActivity().registerReceiver(this.receiver, f, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(this.receiver, f);
		}

		return view;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == getActivity().RESULT_OK) {
			if (requestCode == ADDRESS_REQUEST_FOR_PUBLISH) {

				// Only the first place is used, matching the maxPlace of 1 sent with the request.
				ArrayList<String> pl = (ArrayList<String>) data.getBundleExtra("placeSelected").getStringArrayList("placeSelected");
				if (pl != null && pl.size() > 0) {
					this.citySeletecd = pl.get(0);
					this.city_txt.setText(StringUtil.getShowAddress(citySeletecd));
					// The old detail address belonged to the previous place, so it is cleared and
					// focused for new input.
					this.detail_addr_val.setText("");
					this.detail_addr_val.requestFocus();
				}
			}
			if (requestCode == PHOTO_REQUEST_PUBLISH_GALLERY) {
				ArrayList<String> sFiles = (ArrayList<String>) data.getBundleExtra("picSelected").getStringArrayList("picSelected");
				if (sFiles != null && sFiles.size() > 0) {
					// Appending keeps "Add" at index 0, and the same paths are mirrored into the
					// upload list in the same order.
					selectedPicList.addAll(sFiles);

					for (String fullName : sFiles) {
						QQQActivity.fileList_newName.add(fullName);
					}
				}

			} else if (requestCode == PHOTO_REQUEST_PUBLISH_CAMERA) {
				// tempFilePath was set just before the picker popup opened, so it names the file
				// the camera wrote.
				selectedPicList.add(tempFilePath);

				QQQActivity.fileList_newName.add(tempFilePath);
			}
			Log.d("fileListNames", QQQActivity.fileList_newName.size() + " file");

			sm_adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// initView adds a fresh "Add" entry each time, so clearing here stops placeholders from
		// piling up when the view is rebuilt.
		selectedPicList.clear();
		if (this.receiver != null) {
			// Pairs with the registration in onCreateView so the receiver does not outlive the
			// view.
			getActivity().unregisterReceiver(this.receiver);
			this.receiver = null;
		}

	}

	private void initView(View v) {
		this.root = (FrameLayout) v.findViewById(R.id.root);
		p_title_val = (EditText) v.findViewById(R.id.p_title_val);
		this.desc_txt = (EditText) v.findViewById(R.id.desc_scenery);
		city_txt = (TextView) v.findViewById(R.id.p_address_val);
		citySelect = (RelativeLayout) v.findViewById(R.id.address_select);
		detail_addr_val = (EditText) v.findViewById(R.id.detail_addr_val);
		this.citySeletecd = QQQApplication.getInstance().gps_CityName;
		this.city_txt.setText(StringUtil.getShowAddress(citySeletecd));
		this.detail_addr_val.setText(QQQApplication.getInstance().gps_detailAddress);
		citySelect.setOnClickListener(menuClick);

		sm_adapter = new LocalSmallPicAdapter(getActivity(), selectedPicList);
		pic_list = (GridView) v.findViewById(R.id.scenery_pic_list);
		selectedPicList.add("Add");
		pic_list.setAdapter(sm_adapter);
		sm_adapter.notifyDataSetChanged();
		pic_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				((QQQActivity) PublishSceneryFragment.this.getActivity()).hideInputKeyboard();
				if (position == 0) {
					// The size includes the "Add" cell, so three photos give a size of 4 and the
					// popup may add 10 - 4 = 6 more, at most nine photos in all.
					if (selectedPicList.size() < 10) {
						// The millisecond timestamp gives each capture its own file name.
						tempFilePath = QQQApplication.ImageRootPath + "/qqqtemp" + String.valueOf(System.currentTimeMillis()) + ".jpg";
						new PopupChangePicView(getActivity(), PublishSceneryFragment.this.root, 10 - selectedPicList.size(), tempFilePath);
					}

				} else {

					final int spos = position;

					new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setTitle("删除这张照片？").setPositiveButton("是的", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							// The path is read and removed from the upload list by value before
							// the index-based removal below, since that removal shifts the
							// entries.
							QQQActivity.fileList_newName.remove(selectedPicList.get(spos));

							// spos is an int, so this removes by index, not by value.
							selectedPicList.remove(spos);

							sm_adapter.notifyDataSetChanged();

						}
					}).setNegativeButton("不，留着", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					}).show();
				}

			}

		});
	}

	View.OnClickListener menuClick = new View.OnClickListener() {
		public void onClick(View v) {
			((QQQActivity) PublishSceneryFragment.this.getActivity()).hideInputKeyboard();
			switch (v.getId()) {

			// The address row is the only view given this listener.
			case R.id.address_select:
				Intent intent1 = new Intent(PublishSceneryFragment.this.getActivity(), NewPlaceSelectActivity.class);
				intent1.putExtra("placeSelected", PublishSceneryFragment.this.citySeletecd);
				intent1.putExtra("maxPlace", 1);
				PublishSceneryFragment.this.startActivityForResult(intent1, ADDRESS_REQUEST_FOR_PUBLISH);
				break;

			default:
				break;
			}
		}
	};

	private void save() {
		// Checks run in order: title, then description, then photos; the first failure shows a
		// toast, focuses the field and stops.
		if (StringUtil.isNullOrEmpty(this.p_title_val.getText().toString())) {
			Toast.makeText(getActivity(), "请输入名称", Toast.LENGTH_SHORT).show();
			this.p_title_val.requestFocus();
		} else {

			String neirong = this.desc_txt.getText().toString();
			if (StringUtil.isNullOrEmpty(neirong)) {
				Toast.makeText(getActivity(), "请输入些内容", Toast.LENGTH_SHORT).show();
				this.desc_txt.requestFocus();
			} else {
				// Longer text is cut to its first 1000 characters, so 1500 characters send only
				// characters 0 to 999.
				if (neirong.length() > 1000) {
					neirong = neirong.substring(0, 1000);
				}

				// Checks the upload list rather than selectedPicList, which always holds the "Add"
				// entry.
				if (QQQActivity.fileList_newName.isEmpty()) {
					Toast.makeText(getActivity(), "请选择一些图片", Toast.LENGTH_SHORT).show();
					;
				} else {
					params.put("name", StringUtil.trim(this.p_title_val.getText().toString()));
					params.put("desc", neirong.trim());
					// split takes a regular expression. If it yields three parts, levels 1 and 2
					// are filled and levels 3 to 5 are sent as empty strings.
					String[] addr = citySeletecd.split(AppContext.Addr_Separator);

					params.put("country", addr[0].trim());
					params.put("adminAreaLevel1", addr.length > 1 ? addr[1].trim() : "");
					params.put("adminAreaLevel2", addr.length > 2 ? addr[2].trim() : "");
					params.put("adminAreaLevel3", addr.length > 3 ? addr[3].trim() : "");
					params.put("adminAreaLevel4", addr.length > 4 ? addr[4].trim() : "");
					params.put("adminAreaLevel5", addr.length > 5 ? addr[5].trim() : "");
					params.put("detailAddress", StringUtil.trim(this.detail_addr_val.getText().toString()));

					// Processing is asynchronous; its result comes back as a message to
					// FileCompressHandler, which goes on to the upload.
					QQQUtil.processFileBeforeUpload(QQQActivity.fileList_newName, new FileCompressHandler(PublishSceneryFragment.this));
				}
			}
		}

	}
	
	class SaveReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getStringExtra("type");
			// Save broadcasts carry a type, and any type other than scenery is ignored here.
			if(AppContext.Type_Scenery.equalsIgnoreCase(type))
			{
				save();
			}
			
		}
		
	}

	/**
	 * Handles the server reply in msg.obj as a JSON object with a "status" field. It closes the
	 * processing dialog, and on success it toasts and finishes the activity. Temp files are
	 * deleted on both outcomes. Any exception, such as unparseable JSON, also deletes temp files
	 * and shows the failure toast when the activity is still attached.
	 */
	static class UploadHandler extends Handler {

		// Using weak reference, in case of later GC
		WeakReference<PublishSceneryFragment> mFragReference;

		UploadHandler(PublishSceneryFragment activity) {
			mFragReference = new WeakReference<PublishSceneryFragment>(activity);

		}

		@Override
		public void handleMessage(Message msg) {

			PublishSceneryFragment frag = mFragReference.get();
			try {

				if (frag != null) {
					((QQQActivity) frag.getActivity()).closeProcessingDialog();
					String status = (String) msg.obj;
					JSONObject h = new JSONObject(status);
					if (AppContext.Success.equalsIgnoreCase(h.getString("status"))) {
						Toast.makeText(frag.getActivity(), "发布成功", Toast.LENGTH_SHORT).show();
						;
						frag.getActivity().finish();
					} else {
						Toast.makeText(frag.getActivity(), "发布失败，请稍候再试", Toast.LENGTH_SHORT).show();

					}
					QQQUtil.deleteAllTempFile();
				}

			} catch (Exception e) {
				QQQUtil.deleteAllTempFile();
				if (frag != null && frag.getActivity() != null) {
					Toast.makeText(frag.getActivity(), "发布失败，请稍候再试", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * msg.obj is either AppContext.Fail or processed paths joined by "###". Empty segments are
	 * dropped, so "a.jpg###b.jpg###" becomes [a.jpg, b.jpg]. On Fail, the handler closes the
	 * dialog, deletes temp files and shows a toast.
	 */
	static class FileCompressHandler extends Handler {

		// Using weak reference, in case of later GC
		WeakReference<PublishSceneryFragment> mFragReference;

		FileCompressHandler(PublishSceneryFragment activity) {
			mFragReference = new WeakReference<PublishSceneryFragment>(activity);

		}

		@Override
		public void handleMessage(Message msg) {

			PublishSceneryFragment frag = mFragReference.get();
			try {
				if (frag != null) {
					String status = (String) msg.obj;
					if (!AppContext.Fail.equalsIgnoreCase(status)) {
						String[] files = status.split("###");
						ArrayList<String> newfileList = new ArrayList<String>();
						for (int i = 0; i < files.length; i++) {
							if (StringUtil.isNotEmpty(files[i])) {
								newfileList.add(files[i]);
							}
						}
						String url = AppContext.URL_Host + "createScenery";
						// Sends the params filled by save() together with the processed files, and
						// UploadHandler receives the response.
						new HttpConnectionUtil(frag.getActivity()).uploadFiles(url, frag.params, newfileList, new UploadHandler(frag));
					} else {
						((QQQActivity) frag.getActivity()).closeProcessingDialog();
						QQQUtil.deleteAllTempFile();
						Toast.makeText(frag.getActivity(), "发布失败，请稍候再试", Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {

			}
		}
	}
}
