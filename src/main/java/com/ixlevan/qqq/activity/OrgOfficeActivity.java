/*
 * Shows a user's office photos in a grid and, when the viewer is that user, lets them add or
 * delete photos. Every onResume fetches the list from the server as a comma-separated string of
 * picture ids. Picked or captured images come back through onActivityResult and are appended as
 * placeholder entries. Their paths go to QQQUtil.processFileBeforeUpload, whose result message
 * reaches PicCompressHandler, which uploads the files. MyHandler rebuilds selectedPicList from the
 * server's reply after a load, an add or a delete alike. Both handlers hold the activity through a
 * WeakReference and do nothing once it has been collected.
 */
package com.ixlevan.qqq.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.QQQUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.PopupChangePicView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OrgOfficeActivity extends QQQActivity {
	RelativeLayout prev, func;
	ImageView funcImg;
	TextView title;
	GridView picListView;
	/**
	 * One JSONObject per grid cell, with "pid" (server picture id, or "0" for a local file not yet
	 * uploaded) and "pname" (local path, empty for server pictures); the adapter, the click
	 * listeners and the nine-picture slot count all read it.
	 */
	ArrayList<JSONObject> selectedPicList = new ArrayList<JSONObject>();
	/**
	 * Local paths waiting for compression and upload; while it is non-empty, regaining window
	 * focus shows the processing dialog, and PicCompressHandler empties it after handing the files
	 * on or after a failure.
	 */
	ArrayList<String> fileList_newName = new ArrayList<String>();
	MiddleAdapter sm_adapter;
	String showUserId = "";// 查看其他人员信息时
	String showUserName = "";
	/**
	 * Raw comma-separated id string from the last successful server reply.
	 */
	String eOfficePics = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_org_office);
		Log.i("OrgOfficeActivity", "onCreate");
		this.currentActivity = OrgOfficeActivity.class;

		showUserId = getIntent().getStringExtra("showUserId");
		showUserName = getIntent().getStringExtra("showUserName");
		initAllFields();
	}

	/**
	 * Reloading here refreshes the grid after returning from FullPicActivity or a picker, and the
	 * server list then replaces every entry, local placeholders included.
	 */
	protected void onResume() {
		super.onResume();
		loadData();
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// A pending upload list means focus is coming back from the picker, so the dialog stays up
		// until MyHandler or the failure branch of PicCompressHandler closes it.
		if (hasFocus) {
			if (fileList_newName != null && fileList_newName.size() > 0) {
				processingDialog = createLoadingDialog(this, "处理中。。。");
				processingDialog.show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && resultCode == RESULT_OK) {
			try {
				if (requestCode == PHOTO_REQUEST_GALLERY) {
					// The gallery picker returns a Bundle named "picSelected" that holds a string
					// list under the same key.
					Bundle boundle = data.getBundleExtra("picSelected");
					ArrayList<String> tempList = boundle.getStringArrayList("picSelected");
					if (tempList != null && !tempList.isEmpty()) {
						fileList_newName.clear();
						// The picker's list object itself becomes fileList_newName, so later
						// clear() calls empty that same list.
						fileList_newName = tempList;
					}
					for (int i = 0; i < tempList.size(); i++) {
						JSONObject jo = new JSONObject();
						// A pid of "0" marks an entry that is not on the server yet; getView shows
						// an empty cell for it.
						jo.put("pid", "0");
						jo.put("pname", tempList.get(i));
						selectedPicList.add(jo);
					}
					sm_adapter.notifyDataSetChanged();
					addPic();
				} else if (requestCode == PHOTO_REQUEST_CAMERA) {
					// 添加到列表里
					fileList_newName.clear();
					// The camera wrote to tempFilePath, which the add button set just before
					// opening the popup.
					fileList_newName.add(tempFilePath);
					JSONObject jo = new JSONObject();
					jo.put("pid", "0");
					jo.put("pname", tempFilePath);
					selectedPicList.add(jo);
					sm_adapter.notifyDataSetChanged();
					addPic();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void initAllFields() {
		root = (FrameLayout) findViewById(R.id.root);
		prev = (RelativeLayout) findViewById(R.id.h_previous);
		title = (TextView) findViewById(R.id.h_txt);
		func = (RelativeLayout) findViewById(R.id.h_func);
		funcImg = (ImageView) findViewById(R.id.funcimg);
		picListView = (GridView) findViewById(R.id.office_pic);
		sm_adapter = new MiddleAdapter(this.getApplicationContext());
		picListView.setAdapter(sm_adapter);

		// Only the owner, whose showUserId equals the logged-in user id, gets the add button and
		// long-press delete; other viewers get a read-only grid titled with that user's name.
		if (showUserId.equalsIgnoreCase(QQQApplication.getInstance().appParam.get(AppContext.Config_UserId))) {
			funcImg.setBackgroundResource(R.drawable.add_white);
			title.setText("场所实景");

			func.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// 弹出图标列表,选择上传方式
					tempFilePath = QQQApplication.ImageRootPath + "/qqqtemp" + String.valueOf(System.currentTimeMillis()) + ".jpg";
					// This gives the picker the number of slots left: with 4 pictures shown, pcnt
					// = 9 - 4 = 5, and an empty list gives 9.
					int pcnt = (selectedPicList != null && selectedPicList.size() != 0) ? (9 - selectedPicList.size()) : 9;
					PopupChangePicView popView = new PopupChangePicView(OrgOfficeActivity.this, root, pcnt, tempFilePath);
				}
			});

			picListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
					final int spos = position;
					new AlertDialog.Builder(OrgOfficeActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle("删除这张图片？")
							.setPositiveButton("是的", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// deletePic sends only this entry's pid; the grid is redrawn
									// from the server's reply in the "del" MyHandler.
									deletePic(spos);
								}
							}).setNegativeButton("不，留着", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
					return true;
				}
			});
		} else {
			if (StringUtil.isNotEmpty(showUserName)) {
				title.setText(showUserName);
			} else {
				title.setText("场所实景");
			}
		}

		prev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				OrgOfficeActivity.this.finish();
			}
		});

		picListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject jo = selectedPicList.get(position);
				Intent intent = new Intent(OrgOfficeActivity.this.getApplicationContext(), FullPicActivity.class);
				// FullPicActivity receives only the pid, under the key imgId.
				intent.putExtra("imgId", JSONUtil.getStringValue(jo, "pid"));
				OrgOfficeActivity.this.startActivity(intent);
			}
		});
	}

	/**
	 * Asks the server for showUserId's office data, sending the logged-in user's account type; the
	 * "load" MyHandler fills the grid and shows no toast.
	 */
	private void loadData() {
		Map<String, String> params = new HashMap<String, String>();
		String url = AppContext.URL_Host + "showOrgOffice";
		params.put("showAcctType", QQQApplication.getInstance().appParam.get(AppContext.Config_AcctType));
		params.put("showUserId", showUserId);
		HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this, "load"));
	}

	/**
	 * pos indexes selectedPicList, the same list the grid is drawn from.
	 */
	private void deletePic(int pos) {
		JSONObject jo = selectedPicList.get(pos);
		Map<String, String> params = new HashMap<String, String>();
		String url = AppContext.URL_Host + "deleteOfficePic";
		params.put("pid", JSONUtil.getStringValue(jo, "pid"));

		HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this, "del"));
	}

	private void addPic() {
		// With no pending paths there is nothing to compress, so no handler message follows.
		if (fileList_newName == null || fileList_newName.size() < 1) {
			return;
		}

		// 先压缩图片,然后再上传
		QQQUtil.processFileBeforeUpload(fileList_newName, new PicCompressHandler(this));
	}

	/**
	 * msg.obj is either AppContext.Fail or the compressed file paths joined by "###".
	 */
	static class PicCompressHandler extends Handler {
		WeakReference<OrgOfficeActivity> mActivityReference;

		PicCompressHandler(OrgOfficeActivity activity) {
			mActivityReference = new WeakReference<OrgOfficeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final OrgOfficeActivity activity = mActivityReference.get();
			if (activity != null) {
				try {
					String status = (String) msg.obj;
					if (AppContext.Fail.equalsIgnoreCase(status)) {
						activity.closeProcessingDialog();
						activity.fileList_newName.clear();
						// On failure the pending list and temp files are dropped, so regaining
						// focus does not show the dialog again.
						QQQUtil.deleteAllTempFile();
						Toast.makeText(activity, "上传失败，请稍候再试", Toast.LENGTH_SHORT).show();
					} else {
						// For "a.jpg###b.jpg" this yields two paths; empty pieces, such as one
						// between two adjacent separators, are skipped by the loop.
						String[] files = status.split("###");
						ArrayList<String> newfileList = new ArrayList<String>();
						for (int i = 0; i < files.length; i++) {
							if (StringUtil.isNotEmpty(files[i])) {
								newfileList.add(files[i]);
							}
						}

						Map<String, String> params = new HashMap<String, String>();
						String url = AppContext.URL_Host + "addOfficePic";
						HttpConnectionUtil conn = new HttpConnectionUtil(activity);
						// Only the files are posted, with no other parameters; the "add" MyHandler
						// refreshes the grid and shows the success toast.
						conn.uploadFiles(url, params, newfileList, new MyHandler(activity, "add"));
						// Cleared right after the handoff so a later focus change does not show
						// the processing dialog again.
						activity.fileList_newName.clear();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 图片列表适配器
	class MiddleAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MiddleAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return selectedPicList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled cells keep their ImageHolder as the view tag. Server entries load from
		 * loadpic?picId=<pid> through ImageLoader. For placeholders, any load still pending on a
		 * recycled ImageView is cancelled and the image is cleared, so an earlier picture does not
		 * appear in the cell.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				JSONObject data = selectedPicList.get(position);
				ImageHolder holder = new ImageHolder();
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.middle_pic_item, null);
					holder.pic = (ImageView) convertView.findViewById(R.id.pic);
					convertView.setTag(holder);
				} else {
					holder = (ImageHolder) convertView.getTag();
				}

				String pid = JSONUtil.getStringValue(data, "pid");
				if (StringUtil.isNotEmpty(pid) && !pid.equalsIgnoreCase("0")) {
					final String url = AppContext.URL_Host + "loadpic?picId=" + pid;
					ImageLoader.getInstance().displayImage(url, holder.pic, QQQApplication.getInstance().options);
				} else {
					ImageLoader.getInstance().cancelDisplayTask(holder.pic);
					holder.pic.setImageDrawable(null);
				}
				return convertView;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	class ImageHolder {
		public ImageView pic;
	}

	/**
	 * One class serves load, add and delete; type only picks which success toast, if any, is
	 * shown.
	 */
	static class MyHandler extends Handler {
		WeakReference<OrgOfficeActivity> mActivityReference;
		String type = "";

		MyHandler(OrgOfficeActivity activity, String type) {
			mActivityReference = new WeakReference<OrgOfficeActivity>(activity);
			this.type = type;
		}

		@Override
		public void handleMessage(Message msg) {
			OrgOfficeActivity activity = mActivityReference.get();
			try {
				if (activity != null) {
					String response = (String) msg.obj;
					RespData list = HttpConnectionUtil.parseDataStr(response);
					// Only a success status with at least one row rebuilds the list; any other
					// reply leaves the grid unchanged and just closes the dialog below.
					if (AppContext.Success.equalsIgnoreCase(list.status) && list.body1List != null && list.body1List.length() > 0) {
						JSONObject data = list.body1List.getJSONObject(0);
						activity.eOfficePics = JSONUtil.getStringValue(data, "officePics");
						activity.selectedPicList.clear();
						if (StringUtil.isNotEmpty(activity.eOfficePics)) {
							// For example, officePics "12, 15" becomes two entries with pids "12"
							// and "15" after trim().
							String[] ps = activity.eOfficePics.split(",");
							if (ps != null && ps.length > 0) {
								JSONObject jo;
								for (int i = 0; i < ps.length; i++) {
									jo = new JSONObject();
									jo.put("pid", ps[i].trim());
									jo.put("pname", "");
									activity.selectedPicList.add(jo);
								}
							}
						}
						Log.d("newlistsize", activity.selectedPicList.size() + ", eOfficePics=" + activity.eOfficePics);
						activity.sm_adapter.notifyDataSetChanged();
						if ("add".equalsIgnoreCase(this.type)) {
							Toast.makeText(activity, "上传成功", Toast.LENGTH_SHORT).show();
						} else if ("del".equalsIgnoreCase(this.type)) {
							Toast.makeText(activity, "删除成功", Toast.LENGTH_SHORT).show();
						}
					}
					// The dialog is closed after every reply, successful or not, so it does not
					// stay on screen after a server error.
					activity.closeProcessingDialog();
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (activity != null) {
					activity.closeProcessingDialog();
				}
			}
		}
	}
}
