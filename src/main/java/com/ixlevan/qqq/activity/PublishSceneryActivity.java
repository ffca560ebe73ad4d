/*
 * Runs the form for posting a scenery entry: a title, a category tag, a text body, up to nine
 * pictures, a city and a detail address. Picked pictures are kept in two lists: selectedPicList
 * feeds the grid, behind an "Add" cell at index 0, and the static QQQActivity.fileList_newName is
 * what gets uploaded. save() checks the fields and fills params, then hands the upload list to
 * QQQUtil.processFileBeforeUpload, whose result reaches FileCompressHandler, which starts the
 * upload with params. UploadHandler reads the server reply. Each handler ends by emptying the
 * picture lists and deleting temp files, except the successful compress path, which leaves that to
 * UploadHandler.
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
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PublishSceneryActivity extends QQQActivity {

	// header
	RelativeLayout h_cancel;
	RelativeLayout h_OK;
	TextView h_title;

	RelativeLayout cate_fg;
	TextView cate_fg_txt;
	RelativeLayout cate_ms;
	TextView cate_ms_txt;
	RelativeLayout cate_gw;
	TextView cate_gw_txt;
	RelativeLayout cate_qt;
	TextView cate_qt_txt;

	TextView title;
	TextView lushu_desc_txt;
	GridView lushu_pic_list;
	LocalSmallPicAdapter sm_adapter;
	/**
	 * Grid data. Once initView has run, index 0 holds the "Add" placeholder, so photo paths start
	 * at index 1 and size() is one more than the photo count.
	 */
	ArrayList<String> selectedPicList = new ArrayList<String>();
	/**
	 * Full place string with parts joined by AppContext.Addr_Separator. It starts as the GPS city,
	 * is replaced by the place picker result, and save() splits it into country and admin levels.
	 */
	String cityName;
	TextView lushu_city_txt;

	RelativeLayout citySelect;
	TextView detailAddress;

	/**
	 * Upload form fields, filled by save() and read later by FileCompressHandler; each save
	 * overwrites the same keys.
	 */
	Map<String, String> params = new HashMap<String, String>();

	/**
	 * Starts as the first tag's value, so a post made without tapping a tag still carries one.
	 */
	String tagSelected = "风光";

	/**
	 * Anchor view for the picture-source popup.
	 */
	FrameLayout root;// 根布局

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("PublishActivity", "onCreate...");
		setContentView(R.layout.activity_publish);

		currentActivity = PublishSceneryActivity.class;
		cityName = QQQApplication.getInstance().gps_CityName;
		// The upload list is static and may still hold another form's picks, so it starts empty.
		QQQActivity.fileList_newName.clear();
		initView();
		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// A one-shot timer shows the keyboard on the title 100 ms after focus arrives, and
			// cancels itself after running so its thread ends.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {

					InputMethodManager inputManager = (InputMethodManager) title.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(title, 0);
					timer.cancel();
				}
			}, 100);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result other than RESULT_OK changes nothing, including the camera case, where
		// tempFilePath is then not added.
		if (resultCode == RESULT_OK) {
			if (requestCode == LocationNetWorkActivity.ADDRESS_REQUEST_FOR_PUBLISH) {
				Bundle citySelectedBundle = data.getBundleExtra("placeSelected");
				ArrayList<String> placeSelected = citySelectedBundle.getStringArrayList("placeSelected");
				if (placeSelected != null && placeSelected.size() > 0) {
					// The detail address belonged to the old city, so it is cleared when the city
					// changes; a difference only in letter case keeps it.
					if (!cityName.equalsIgnoreCase(placeSelected.get(0))) {
						detailAddress.setText("");
					}
					cityName = placeSelected.get(0);
					lushu_city_txt.setText(StringUtil.getShowAddress(cityName));
				}
			}

			if (requestCode == LocationNetWorkActivity.PHOTO_REQUEST_PUBLISH_GALLERY) {
				Bundle pictureSelectedBundle = data.getBundleExtra("picSelected");
				ArrayList<String> tempFileList = pictureSelectedBundle.getStringArrayList("picSelected");
				if (tempFileList != null && tempFileList.size() > 0) {
					// Paths go to both lists: selectedPicList drives the grid and fileList_newName
					// is what save() uploads.
					selectedPicList.addAll(tempFileList);
					for (String fullName : tempFileList) {
						QQQActivity.fileList_newName.add(fullName);
					}
				}
			} else if (requestCode == LocationNetWorkActivity.PHOTO_REQUEST_PUBLISH_CAMERA) {
				// tempFilePath was set when the picture popup was opened from the grid, and this
				// is the path handed to it.
				selectedPicList.add(tempFilePath);
				QQQActivity.fileList_newName.add(tempFilePath);
			}
			Log.d("fileListNames", QQQActivity.fileList_newName.size() + " file");
			sm_adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onStop() {
		// Closes the loading dialog if the activity stops while a publish is in progress.
		if (processingDialog != null && processingDialog.isShowing()) {
			processingDialog.dismiss();
		}
		super.onStop();
	}

	View.OnClickListener tagClick = new View.OnClickListener() {

		@Override
		public void onClick(View menu) {
			// Every tag is reset to the unselected look first, so only the tapped one ends up
			// highlighted.
			cate_fg_txt.setBackgroundResource(R.drawable.shape_lightblue_line);
			cate_fg_txt.setTextColor(getResources().getColor(R.color.black_txt));

			cate_ms_txt.setBackgroundResource(R.drawable.shape_lightblue_line);
			cate_ms_txt.setTextColor(getResources().getColor(R.color.black_txt));

			cate_gw_txt.setBackgroundResource(R.drawable.shape_lightblue_line);
			cate_gw_txt.setTextColor(getResources().getColor(R.color.black_txt));

			cate_qt_txt.setBackgroundResource(R.drawable.shape_lightblue_line);
			cate_qt_txt.setTextColor(getResources().getColor(R.color.black_txt));

			// The tapped view's id picks the tag value that save() sends in params.
			switch (menu.getId()) {
			case R.id.p_cate_fg:
				tagSelected = "风光";
				cate_fg_txt.setBackgroundResource(R.drawable.shape_lightred_solid);
				cate_fg_txt.setTextColor(getResources().getColor(R.color.white));
				break;
			case R.id.p_cate_ms:
				tagSelected = "美食";
				cate_ms_txt.setBackgroundResource(R.drawable.shape_lightred_solid);
				cate_ms_txt.setTextColor(getResources().getColor(R.color.white));
				break;
			case R.id.p_cate_gw:
				tagSelected = "购物";
				cate_gw_txt.setBackgroundResource(R.drawable.shape_lightred_solid);
				cate_gw_txt.setTextColor(getResources().getColor(R.color.white));
				break;
			case R.id.p_cate_qt:
				tagSelected = "其他";
				cate_qt_txt.setBackgroundResource(R.drawable.shape_lightred_solid);
				cate_qt_txt.setTextColor(getResources().getColor(R.color.white));
				break;
			default:
				break;
			}
		}
	};

	View.OnClickListener menuClick = new View.OnClickListener() {

		@Override
		public void onClick(View menu) {
			// The keyboard is hidden before any header or address action.
			hideInputKeyboard();
			switch (menu.getId()) {

			case R.id.address_select:
				Intent intent = new Intent(getApplicationContext(), NewPlaceSelectActivity.class);
				intent.putExtra("placeSelected", cityName);
				// Only one place may be picked; the result comes back in onActivityResult under
				// ADDRESS_REQUEST_FOR_PUBLISH.
				intent.putExtra("maxPlace", 1);
				startActivityForResult(intent, LocationNetWorkActivity.ADDRESS_REQUEST_FOR_PUBLISH);
				break;
			case R.id.h_ok:
				save();

				break;
			case R.id.h_cancel:
				finish();
				break;
			}
		}
	};

	private void initView() {
		root = (FrameLayout) findViewById(R.id.root);
		h_cancel = (RelativeLayout) findViewById(R.id.h_cancel);
		h_OK = (RelativeLayout) findViewById(R.id.h_ok);

		h_cancel.setOnClickListener(menuClick);
		h_OK.setOnClickListener(menuClick);

		h_title = (TextView) findViewById(R.id.h_txt);
		h_title.setText("集锦");

		title = (TextView) findViewById(R.id.p_title_val);

		cate_fg = (RelativeLayout) findViewById(R.id.p_cate_fg);
		cate_ms = (RelativeLayout) findViewById(R.id.p_cate_ms);
		cate_gw = (RelativeLayout) findViewById(R.id.p_cate_gw);
		cate_qt = (RelativeLayout) findViewById(R.id.p_cate_qt);

		cate_fg_txt = (TextView) findViewById(R.id.cate_fg_txt);
		cate_ms_txt = (TextView) findViewById(R.id.cate_ms_txt);
		cate_gw_txt = (TextView) findViewById(R.id.cate_gw_txt);
		cate_qt_txt = (TextView) findViewById(R.id.cate_qt_txt);

		cate_fg.setOnClickListener(tagClick);
		cate_ms.setOnClickListener(tagClick);
		cate_gw.setOnClickListener(tagClick);
		cate_qt.setOnClickListener(tagClick);

		lushu_desc_txt = (TextView) findViewById(R.id.desc_scenery);
		lushu_pic_list = (GridView) findViewById(R.id.scenery_pic_list);
		lushu_city_txt = (TextView) findViewById(R.id.p_address_val);

		citySelect = (RelativeLayout) findViewById(R.id.address_select);
		detailAddress = (TextView) findViewById(R.id.detail_addr_val);

		lushu_city_txt.setText(StringUtil.getShowAddress(cityName));
		detailAddress.setText(QQQApplication.getInstance().gps_detailAddress);

		citySelect.setOnClickListener(menuClick);

		sm_adapter = new LocalSmallPicAdapter(getApplicationContext(), selectedPicList);
		// The "Add" cell goes to index 0, which the item click treats as the add button.
		selectedPicList.add("Add");
		lushu_pic_list.setAdapter(sm_adapter);
		sm_adapter.notifyDataSetChanged();

		lushu_pic_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

				hideInputKeyboard();
				// id=0 是要添加图片
				if (position == 0) {
					// Allows at most nine photos. size() counts the "Add" cell, so size 4 means 3
					// photos and the popup is passed 10 - 4 = 6 more, for a total of 9.
					if (selectedPicList.size() < 10) {
						// A fresh timestamped path under the image root, which onActivityResult
						// adds after a camera result.
						tempFilePath = QQQApplication.ImageRootPath + "/qqqtemp" + String.valueOf(System.currentTimeMillis()) + ".jpg";
						@SuppressWarnings("unused")
						PopupChangePicView pChange = new PopupChangePicView(PublishSceneryActivity.this, root, (10 - selectedPicList.size()),tempFilePath);
					}
				} else {
					final int spos = position;
					new AlertDialog.Builder(PublishSceneryActivity.this, 3).setTitle("删除这张照片？").setPositiveButton("是的", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							// The path is read before the index is removed. fileList_newName drops
							// it by value (the first equal entry), while the grid list drops it by
							// position.
							QQQActivity.fileList_newName.remove(selectedPicList.get(spos));
							selectedPicList.remove(spos);
							sm_adapter.notifyDataSetChanged();
						}

					}).setNegativeButton("不，留着", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();

				}
			}
		});

	}

	private void save() {
		// 1.用户输入检验
		// 标题
		String titleTxt = StringUtil.trim(title.getText().toString());
		// The checks run in this order: title, body, pictures, address. The first failure shows a
		// toast, focuses its field where there is one, and returns before the dialog or any
		// upload.
		if (StringUtil.isNullOrEmpty(titleTxt)) {
			Toast.makeText(getApplicationContext(), "请输入标题", Toast.LENGTH_SHORT).show();
			title.requestFocus();
			return;
		} else if (titleTxt.length() > 20) {
			// Over-long text is cut, not rejected: a 25-character title keeps its first 20.
			titleTxt = titleTxt.substring(0, 20);
		}

		// 正文内容
		String neirong = StringUtil.trim(lushu_desc_txt.getText().toString());
		if (StringUtil.isNullOrEmpty(neirong)) {
			Toast.makeText(getApplicationContext(), "请输入些内容", Toast.LENGTH_SHORT).show();
			lushu_desc_txt.requestFocus();
			return;
		} else if (neirong.length() > 500) {
			// The body is cut to 500 characters the same way.
			neirong = neirong.substring(0, 500);
		}

		// 图片文件
		if (QQQActivity.fileList_newName.isEmpty()) {
			// The test uses the upload list rather than the grid, since the grid's "Add" cell
			// keeps it non-empty.
			Toast.makeText(getApplicationContext(), "请选择一些图片", Toast.LENGTH_SHORT).show();
			return;
		}

		// 详细地址
		String addressTxt = StringUtil.trim(detailAddress.getText().toString());
		if (StringUtil.isNullOrEmpty(addressTxt)) {
			Toast.makeText(getApplicationContext(), "请输入详细地址", Toast.LENGTH_SHORT).show();
			detailAddress.requestFocus();
			return;
		}

		// 创建进度条
		processingDialog = processingDialog = LocationNetWorkActivity.createLoadingDialog(this, "加载中...");
		processingDialog.show();

		// 2.数据上传

		// 文字
		params.put("desc", neirong);

		// Parts map by position. A place with three parts fills country and levels 1 and 2 and
		// sends "" for levels 3 to 5. Parts past the sixth are not sent.
		String[] addr = cityName.split(AppContext.Addr_Separator);

		params.put("country", addr[0].trim());
		params.put("adminAreaLevel1", addr.length > 1 ? addr[1].trim() : "");
		params.put("adminAreaLevel2", addr.length > 2 ? addr[2].trim() : "");
		params.put("adminAreaLevel3", addr.length > 3 ? addr[3].trim() : "");
		params.put("adminAreaLevel4", addr.length > 4 ? addr[4].trim() : "");
		params.put("adminAreaLevel5", addr.length > 5 ? addr[5].trim() : "");
		params.put("detailAddress", addressTxt);
		params.put("name", titleTxt);
		params.put("tag", tagSelected);

		// The publish continues in FileCompressHandler, which receives the outcome of processing
		// the upload list.
		QQQUtil.processFileBeforeUpload(QQQActivity.fileList_newName, new FileCompressHandler(this));

	}

	static class UploadHandler extends Handler {
		/**
		 * Held weakly so a pending message does not keep a finished activity; if the reference is
		 * cleared, the message does nothing.
		 */
		WeakReference<PublishSceneryActivity> mActivityReference;

		UploadHandler(PublishSceneryActivity activity) {
			mActivityReference = new WeakReference<PublishSceneryActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final PublishSceneryActivity act = mActivityReference.get();
			if (act != null) {
				try {
					act.closeProcessingDialog();
					// msg.obj is expected to be a JSON string with a "status" field. A parse error
					// shows the failure toast, and the cleanup below runs either way.
					String status = (String) msg.obj;
					JSONObject response = new JSONObject(status);
					// Only a status equal to AppContext.Success, ignoring case, counts as
					// published and closes the form.
					if (AppContext.Success.equalsIgnoreCase(response.getString("status"))) {
						Toast.makeText(act, "发布成功", Toast.LENGTH_SHORT).show();
						act.finish();
					} else {
						Toast.makeText(act, "发布失败，请稍候再试", Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(act, "发布失败，请稍候再试", Toast.LENGTH_SHORT).show();
				}
				// Runs after success or failure: the grid goes back to only the "Add" cell, the
				// upload list empties and temp files are removed.
				act.selectedPicList.clear();
				act.selectedPicList.add("Add");
				act.sm_adapter.notifyDataSetChanged();
				QQQActivity.fileList_newName.clear();

				QQQUtil.deleteAllTempFile();
			}
		}
	}

	static class FileCompressHandler extends Handler {
		WeakReference<PublishSceneryActivity> mActivityReference;

		FileCompressHandler(PublishSceneryActivity activity) {
			mActivityReference = new WeakReference<PublishSceneryActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final PublishSceneryActivity act = mActivityReference.get();
			try {
				if (act != null) {
					//连接
					String status = (String) msg.obj;
					// Anything other than AppContext.Fail is read as a "###"-joined list of
					// processed file paths.
					if (!AppContext.Fail.equalsIgnoreCase(status)) {
						String files[] = status.split("###");
						ArrayList<String> newfileList = new ArrayList<String>();
						for (int i = 0; i < files.length; i++) {
							// Empty pieces, such as the middle one from "a######b", are skipped so
							// no blank path is uploaded.
							if (StringUtil.isNotEmpty(files[i])) {
								newfileList.add(files[i]);
							}
						}
						String url = AppContext.URL_Host + "createScenery";

						// Sends the params filled by save() together with the files to
						// createScenery; the reply goes to UploadHandler.
						new HttpConnectionUtil(act).uploadFiles(url, act.params, newfileList, new UploadHandler(act));
					} else {
						// On Fail no upload starts, and the pictures, dialog and temp files are
						// cleared the same way as after a failed upload.
						act.selectedPicList.clear();
						act.selectedPicList.add("Add");
						act.sm_adapter.notifyDataSetChanged();
						QQQActivity.fileList_newName.clear();
						act.closeProcessingDialog();
						QQQUtil.deleteAllTempFile();
						Toast.makeText(act, "发布失败，请稍候再试", Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e){}

		}
	}

}
