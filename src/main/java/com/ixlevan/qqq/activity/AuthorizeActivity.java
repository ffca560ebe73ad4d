/*
 * Lets the user choose a type of identity document, gather photos of it from the gallery or
 * camera, and upload them for review. The grid shows selectedPicList, whose first entry is the
 * "Add" tile, while fileList_newName holds the same photo paths as the upload list. Save hands the
 * upload list to QQQUtil.processFileBeforeUpload, whose result arrives on PicCompressHandler. That
 * handler posts the processed files with the chosen type to updatePeopleCertInfo and resets both
 * lists. MyHandler then receives the server reply, reports it to the user, removes the temporary
 * files and closes the screen on success.
 */
package com.ixlevan.qqq.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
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

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 认证页面
 *
 */
public class AuthorizeActivity extends QQQActivity {
    GridView picListView;
    RelativeLayout h_previous;
    TextView title, save_next;

    /**
     * The three document-type buttons; cateClick resets all three to the plain style and then
     * highlights the one tapped.
     */
    TextView au_cate_sfz, au_cate_jsz, au_cate_hz;

    LocalSmallPicAdapter sm_adapter;
    LayoutInflater layoutInflater;
    /**
     * Document type sent with the upload as the type parameter; it also sets how many photos may
     * be added.
     */
    String tagSelected = "";
    File tempFile;
    float density;
    /**
     * Backing list of the grid: index 0 holds the "Add" tile and photo paths follow it.
     */
    ArrayList<String> selectedPicList = new ArrayList<String>();
    /**
     * Paths to upload, kept in step with the photo entries of selectedPicList.
     */
    ArrayList<String> fileList_newName = new ArrayList<String>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorize);
        initView();
        // Set after initView, so the literal "01" is the type in use until a category button is
        // tapped.
        tagSelected = "01";

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (resultCode == RESULT_OK) {
                // Gallery picks come back as a string list stored under picSelected, inside a
                // bundle of the same name.
                if (requestCode == PHOTO_REQUEST_GALLERY) {
                    ArrayList<String> tempList = data.getBundleExtra("picSelected").getStringArrayList("picSelected");
                    if (tempList != null && !tempList.isEmpty()) {
                        // A gallery result is added to the upload list as to the grid list.
                        fileList_newName.addAll(tempList);
                    }
                    selectedPicList.addAll(tempList);
                } else if (requestCode == PHOTO_REQUEST_CAMERA) {
                    // The camera writes to tempFilePath, which getPhoto set before opening the
                    // picker. That file is added to the upload list as to the grid list.
                    fileList_newName.add(tempFilePath);
                    selectedPicList.add(tempFilePath);
                }

                // Refreshes the grid so the new thumbnails appear after the Add tile.
                sm_adapter.notifyDataSetChanged();
            }
        }

    }

    protected void onDestroy() {
        super.onDestroy();
        releaseImageMemory(picListView);
    }

    private void initView() {
        root = (FrameLayout) findViewById(R.id.root);
        h_previous = (RelativeLayout) findViewById(R.id.h_back);
        title = (TextView) findViewById(R.id.h_txt);
        save_next = (TextView) findViewById(R.id.save_next);

        title.setText("证件照上传");

        au_cate_sfz = (TextView) findViewById(R.id.au_cate_sfz);
        au_cate_hz = (TextView) findViewById(R.id.au_cate_hz);
        au_cate_jsz = (TextView) findViewById(R.id.au_cate_jsz);

        picListView = (GridView) findViewById(R.id.au_pic_list);

        h_previous.setOnClickListener(menuClick);
        save_next.setOnClickListener(menuClick);
        au_cate_sfz.setOnClickListener(cateClick);
        au_cate_hz.setOnClickListener(cateClick);
        au_cate_jsz.setOnClickListener(cateClick);

        selectedPicList.clear();
        // The first grid cell is the Add tile, which the item click handler recognises by position
        // 0.
        selectedPicList.add("Add");
        sm_adapter = new LocalSmallPicAdapter(getApplicationContext(), selectedPicList);

        picListView = (GridView) findViewById(R.id.au_pic_list);

        picListView.setAdapter(sm_adapter);
        sm_adapter.notifyDataSetChanged();

        layoutInflater = LayoutInflater.from(this);


        picListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the Add tile: a new photo is allowed only while the upload list is
                // below the limit, which is 2 when tagSelected matches Authorize_ID_type_01 and 1
                // otherwise. For example, with one photo already chosen and type 02 selected, the
                // tap does nothing.
                if (position == 0) {
                    int max = 1;

                    if (AppContext.Authorize_ID_type_01.equalsIgnoreCase(tagSelected)) {
                        max = 2;
                    }
                    if (fileList_newName.size() < max) {
                        getPhoto(view);
                    }
                } else {
                    final int spos = position;
                    new AlertDialog.Builder(AuthorizeActivity.this, 3).setTitle("删除这张照片？").setPositiveButton("是的", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The path is removed by value from the upload list before the grid
                            // entry is removed by index, because the index must still point at
                            // that path when it is looked up.
                            fileList_newName.remove(selectedPicList.get(spos));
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

    View.OnClickListener cateClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            au_cate_sfz.setBackgroundResource(R.drawable.shape_lightblue_line);
            au_cate_sfz.setTextColor(getResources().getColor(R.color.black_txt));
            au_cate_hz.setBackgroundResource(R.drawable.shape_lightblue_line);
            au_cate_hz.setTextColor(getResources().getColor(R.color.black_txt));
            au_cate_jsz.setBackgroundResource(R.drawable.shape_lightblue_line);
            au_cate_jsz.setTextColor(getResources().getColor(R.color.black_txt));

            switch (v.getId()) {
                case R.id.au_cate_sfz:
                    tagSelected = AppContext.Authorize_ID_type_01;
                    au_cate_sfz.setBackgroundResource(R.drawable.shape_lightred_solid);
                    au_cate_sfz.setTextColor(getResources().getColor(R.color.white));
                    break;
                case R.id.au_cate_hz:
                    tagSelected = AppContext.Authorize_ID_type_02;
                    au_cate_hz.setBackgroundResource(R.drawable.shape_lightred_solid);
                    au_cate_hz.setTextColor(getResources().getColor(R.color.white));
                    break;
                case R.id.au_cate_jsz:
                    tagSelected = AppContext.Authorize_ID_type_03;
                    au_cate_jsz.setBackgroundResource(R.drawable.shape_lightred_solid);
                    au_cate_jsz.setTextColor(getResources().getColor(R.color.white));
                    break;
            }
        }
    };

    View.OnClickListener menuClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.h_back:
                    finish();
                    break;
                case R.id.save_next:
                    // At least one photo is required.
                    if (fileList_newName.size() < 1) {
                        Toast.makeText(getApplicationContext(), "请上传证件照片", Toast.LENGTH_SHORT).show();
                    } else {
                        // A loading dialog covers compression and upload; PicCompressHandler
                        // closes it on a Fail result, and otherwise MyHandler closes it.
                        processingDialog = LocationNetWorkActivity.createLoadingDialog(AuthorizeActivity.this, "处理中。。。");
                        processingDialog.show();// 打开正在加载动画
                        QQQUtil.processFileBeforeUpload(fileList_newName, new PicCompressHandler(AuthorizeActivity.this));
                        // The grid list is reset to the Add tile straight away, while
                        // fileList_newName keeps its paths until PicCompressHandler clears it.
                        selectedPicList.clear();

                        selectedPicList.add("Add");
                    }

                    break;
            }
        }
    };

    /**
     * Receives the outcome of processFileBeforeUpload as a string: either the Fail value or file
     * names joined by ###.
     */
    static class PicCompressHandler extends Handler {
        WeakReference<AuthorizeActivity> mActivityReference;

        PicCompressHandler(AuthorizeActivity activity) {
            mActivityReference = new WeakReference<AuthorizeActivity>(activity);
        }

        public void handleMessage(Message msg) {
            final AuthorizeActivity activity = mActivityReference.get();
            if (activity != null) {
                try {
                    String status = (String) msg.obj;
                    if (!AppContext.Fail.equalsIgnoreCase(status)) {

                        // Empty pieces are dropped, so "###a.jpg" splits into "" and "a.jpg" and
                        // only "a.jpg" is uploaded.
                        String[] files = status.split("###");
                        ArrayList<String> newfileList = new ArrayList<String>();
                        for (int i = 0; i < files.length; i++) {
                            if (StringUtil.isNotEmpty(files[i])) {
                                newfileList.add(files[i]);
                            }
                        }
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("type", activity.tagSelected);

                        String url = AppContext.URL_Host + "updatePeopleCertInfo";

                        HttpConnectionUtil http = new HttpConnectionUtil(activity);

                        // The upload runs asynchronously and its reply goes to MyHandler.
                        http.uploadFiles(url, params, newfileList, new MyHandler(activity));

                        // Both lists are reset as soon as the upload has started, so the grid
                        // shows only the Add tile again.
                        activity.selectedPicList.clear();
                        activity.selectedPicList.add("Add");
                        activity.fileList_newName.clear();
                        activity.sm_adapter.notifyDataSetChanged();
                    } else {
                        // On a Fail result nothing is uploaded: the dialog is closed, the
                        // temporary files are removed and the user is told.
                        activity.closeProcessingDialog();
                        QQQUtil.deleteAllTempFile();
                        Toast.makeText(activity, "上传失败，请稍候再试", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        ;
    };

    static class MyHandler extends Handler {
        WeakReference<AuthorizeActivity> mActivityReference;

        MyHandler(AuthorizeActivity activity) {
            mActivityReference = new WeakReference<AuthorizeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            final AuthorizeActivity activity = mActivityReference.get();
            try {
                if (activity != null) {
                    // The dialog is closed before the reply is parsed, whatever the reply holds.
                    activity.closeProcessingDialog();

                    String status = (String) msg.obj;
                    // A reply that is not JSON throws here. The catch below then removes the
                    // temporary files and tells the user.
                    JSONObject h = new JSONObject(status);

                    // Only a status field equal to Success, ignoring case, counts as success;
                    // success closes the screen, and any other status keeps it open for another
                    // try.
                    if (AppContext.Success.equalsIgnoreCase(h.getString("status"))) {
                        Toast.makeText(activity, "上传成功，请等待审核", Toast.LENGTH_SHORT).show();
                        activity.finish();
                    } else {
                        Toast.makeText(activity, "上传失败，请稍候再试", Toast.LENGTH_SHORT).show();
                    }
                    // Temporary files are removed after either outcome.
                    QQQUtil.deleteAllTempFile();

                }
            } catch (Exception e) {
                e.printStackTrace();
                if (activity != null) {
                    QQQUtil.deleteAllTempFile();
                    Toast.makeText(activity, "上传失败，请稍候再试", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    // 拍照
    private void getPhoto(View v) {
        // The current time in milliseconds makes the name unique; the path is kept in the
        // inherited tempFilePath, which onActivityResult adds to both lists after a camera result.
        tempFilePath = QQQApplication.ImageRootPath + "/qqqtemp" + String.valueOf(System.currentTimeMillis()) + ".jpg";

        // Opens the picture popup anchored on root and hands it the target path for a camera shot.
        new PopupChangePicView(this, root, 2, tempFilePath);
    }
}
