/*
 * Collects a travel post (place, date, free-text scenery, description and up to nine pictures) and
 * uploads it when the hosting activity broadcasts a save request. Pictures are tracked twice: in
 * selectedPicList, which feeds the grid and starts with an "Add" tile, and in the static
 * QQQActivity.fileList_newName, which holds only real paths and is what gets uploaded. A save
 * broadcast runs save(), which fills params and hands the files to QQQUtil for compression.
 * FileCompressHandler then uploads the compressed paths with params, and UploadHandler reports the
 * server's JSON status and deletes the temporary files.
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PublishLushuFragment extends QQQBaseFragment{
    /**
     * Anchor view the picture-source popup is attached to.
     */
    FrameLayout root;
    LayoutInflater layoutInflater;

    GridView lushu_pic_list;
    /**
     * Path a new camera photo should be written to; set just before the popup opens and read back
     * when the camera result arrives.
     */
    String tempFilePath;
    TextView lushu_city_txt, lushu_date_txt, lushu_scenery_txt, lushu_desc_txt, title;
    RelativeLayout selectCancel, selectOK, citySelect, scenerySelect, dateSelect;
    /**
     * Chosen scenery; save() sends its id only while the scenery text still matches the stored
     * name.
     */
    String selectedSceneryId, selectedSceneryName;

    /**
     * Shared with the grid adapter, so every change must be followed by notifyDataSetChanged.
     * Index 0 is the "Add" sentinel, so picture i of fileList_newName usually sits at index i + 1
     * here.
     */
    ArrayList<String> selectedPicList = new ArrayList<String>();
    LocalSmallPicAdapter sm_adapter;
    /**
     * Filled by save() and read later by FileCompressHandler through frag.params, so it must be
     * complete before compression starts.
     */
    Map<String, String> params = new HashMap<String, String>();
    private Calendar calendar = Calendar.getInstance();
    /**
     * mMonth is 1-based, e.g. March is 3.
     */
    int mYear, mMonth, mDay;


    /**
     * Replaced in onCreateView by the intent extra, which is null when absent; save() only sends
     * it when non-empty.
     */
    String planId = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = View.inflate(getActivity(), R.layout.fragment_publish_lushu, null);
        initView(view);
        // The upload list is static, so paths left by an earlier publish screen would otherwise be
        // uploaded with this post.
        QQQActivity.fileList_newName.clear();
        Log.i("PublishSceneryFragment", "done");

        planId = getActivity().getIntent().getStringExtra("planId");

        IntentFilter f = new IntentFilter();
        // Paired with the unregister in onDestroyView; a save broadcast only reaches this fragment
        // while its view exists.
        f.addAction("com.ixlevan.publish.save");
        receiver = new SaveReceiver();
        getActivity().registerReceiver(receiver, f);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled pickers leave the form unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ADDRESS_REQUEST_FOR_PUBLISH) {
                // Only the first place is used, matching the maxPlace of 1 requested in menuClick.
                ArrayList<String> pl = data.getBundleExtra("placeSelected").getStringArrayList("placeSelected");
                if (pl != null && pl.size() > 0) {
                    lushu_city_txt.setText(pl.get(0));
                }
            }

            if (requestCode == PHOTO_REQUEST_PUBLISH_GALLERY) {
                ArrayList<String> sFiles = data.getBundleExtra("picSelected").getStringArrayList("picSelected");
                if (sFiles != null && sFiles.size() > 0) {
                    // Gallery paths go into both lists so the grid and the upload list stay in
                    // step.
                    selectedPicList.addAll(sFiles);
                    for (String fullName : sFiles) {
                        QQQActivity.fileList_newName.add(fullName);
                    }
                }
            } else if (requestCode == PHOTO_REQUEST_PUBLISH_CAMERA) {
                // Assumes the camera wrote its photo to the path generated when the popup was
                // opened.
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
        // The field outlives the view, and initView adds the "Add" tile again, so without this
        // clear a recreated view would show a second tile and stale pictures.
        selectedPicList.clear();

        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void initView(View v) {

        root = (FrameLayout) v.findViewById(R.id.root);
        lushu_city_txt = (TextView) v.findViewById(R.id.p_address_val);
        citySelect = (RelativeLayout) v.findViewById(R.id.address_select);

        lushu_scenery_txt = (TextView) v.findViewById(R.id.scenery_val);
        scenerySelect = (RelativeLayout) v.findViewById(R.id.scenery_select);

        // Default place comes from the application's GPS fields; save() later splits this text
        // back into country and admin levels.
        lushu_city_txt.setText(QQQApplication.getInstance().gps_country + "-" + QQQApplication.getInstance().gps_adminAreaLevel1 + "-" + QQQApplication.getInstance().gps_adminAreaLevel2);
        lushu_date_txt = (TextView) v.findViewById(R.id.date_val);
        dateSelect = (RelativeLayout) v.findViewById(R.id.date_select);
        lushu_desc_txt = (TextView) v.findViewById(R.id.desc_lushu);

        citySelect.setOnClickListener(menuClick);
        scenerySelect.setOnClickListener(menuClick);
        dateSelect.setOnClickListener(menuClick);

        mYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so one is added for display.
        mMonth = calendar.get(Calendar.MONTH) + 1;
        mDay = calendar.get(Calendar.DAY_OF_MONTH);
        lushu_date_txt.setText(mYear + "-" + StringUtil.formatForMD(mMonth) + "-" + StringUtil.formatForMD(mDay));

        sm_adapter = new LocalSmallPicAdapter(getActivity(), selectedPicList);

        lushu_pic_list = (GridView) v.findViewById(R.id.lushu_pic_list);
        // First entry is the "add picture" tile
        selectedPicList.add("Add");
        lushu_pic_list.setAdapter(sm_adapter);
        sm_adapter.notifyDataSetChanged();

        lushu_pic_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                ((QQQActivity) getActivity()).hideInputKeyboard();
                // Position 0 is the add tile; any other position is a picture offered for
                // deletion.
                if (position == 0) {
                    // The size counts the add tile, so at most nine pictures fit; e.g. four
                    // pictures give a size of 5, and the popup is told 5 more may be picked.
                    if (selectedPicList.size() < 10) {
                        // Timestamp makes each camera target path unique.
                        tempFilePath = QQQApplication.ImageRootPath + "/qqqtemp" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                        PopupChangePicView pcpv = new PopupChangePicView(getActivity(),  root, 10 - selectedPicList.size(), tempFilePath);
                    }
                } else {
                    final int spos = position;
                    new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setTitle("删除这张照片？")
                            .setPositiveButton("是的", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reads the path before removing by index; remove(Object) then
                                    // drops only the first equal path from the upload list.
                                    QQQActivity.fileList_newName.remove(selectedPicList.get(spos));
                                    selectedPicList.remove(spos);
                                    sm_adapter.notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton("不，留着", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        });
    }

    private void save() {
        // Content is required; without it nothing is sent.
        String neirong = lushu_desc_txt.getText().toString();
        if (StringUtil.isNullOrEmpty(neirong)) {
            Toast.makeText(getActivity(), "请输入些内容", Toast.LENGTH_SHORT).show();
        } else {
            // Longer descriptions are cut to their first 500 characters rather than rejected.
            if (neirong.length() > 500) {
                neirong = neirong.substring(0, 500);

            }
            // Checks the static list because selectedPicList is never empty while it holds the add
            // tile.
            if (QQQActivity.fileList_newName.isEmpty()) {
                Toast.makeText(getActivity(), "请选择一些图片", Toast.LENGTH_SHORT).show();
            } else {
                String location = lushu_city_txt.getText().toString();
                params.put("desc", neirong.trim());
                // Missing trailing parts become empty strings, e.g. three parts fill country and
                // levels 1 and 2, and leave levels 3 to 5 as "". The limit -1 keeps empty parts, so
                // the "--" shown before any place is known still gives a country ("").
                String[] addr = location.split(AppContext.Addr_Separator, -1);
                params.put("country", addr[0].trim());
                params.put("adminAreaLevel1", addr.length > 1 ? addr[1].trim() : "");
                params.put("adminAreaLevel2", addr.length > 2 ? addr[2].trim() : "");
                params.put("adminAreaLevel3", addr.length > 3 ? addr[3].trim() : "");
                params.put("adminAreaLevel4", addr.length > 4 ? addr[4].trim() : "");
                params.put("adminAreaLevel5", addr.length > 5 ? addr[5].trim() : "");
                params.put("date", lushu_date_txt.getText().toString());
                String scenery = StringUtil.trim(lushu_scenery_txt.getText().toString());
                // With no stored scenery id, the typed text is sent as a new name with an empty
                // id.
                if (StringUtil.isNullOrEmpty(selectedSceneryId)) {
                    params.put("sceneryId", "");
                    params.put("sceneryName", scenery);
                } else {
                    // The stored id is sent only if the text still matches its name ignoring case;
                    // edited text is treated as a new scenery with no id.
                    if (selectedSceneryName.equalsIgnoreCase(scenery)) {
                        params.put("sceneryId", selectedSceneryId);
                        params.put("sceneryName", selectedSceneryName);
                    } else {
                        params.put("sceneryId", "");
                        params.put("sceneryName", scenery);
                    }
                }

                if (StringUtil.isNotEmpty(planId)) {
                    params.put("toPlanId", planId);
                }

                // Compression runs asynchronously; the rest of the upload continues in
                // FileCompressHandler.
                QQQUtil.processFileBeforeUpload(QQQActivity.fileList_newName, new FileCompressHandler(this));
            }
        }
    }

    View.OnClickListener menuClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((QQQActivity) getActivity()).hideInputKeyboard();
            switch (v.getId()) {
                case R.id.address_select:
                    Intent intent = new Intent(getActivity(), NewPlaceSelectActivity.class);
                    // The current place text is passed as the preselection, and only one place may
                    // be picked.
                    intent.putExtra("placeSelected", lushu_city_txt.getText().toString());
                    intent.putExtra("maxPlace", 1);
                    startActivityForResult(intent, ADDRESS_REQUEST_FOR_PUBLISH);
                    break;
                case R.id.date_select:
                    // mMonth is 1-based, the picker expects a 0-based month
                    new DatePickerDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    lushu_date_txt.setText(year + "-" + StringUtil.formatForMD(monthOfYear + 1) + "-" + StringUtil.formatForMD(dayOfMonth));
                                }
                            }, mYear, mMonth - 1, mDay).show();
                    break;
            }
        }
    };

    SaveReceiver receiver;

    class SaveReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts whose type equals AppContext.Type_Travel start a save; other types
            // are ignored.
            String type = intent.getStringExtra("type");
            if (AppContext.Type_Travel.equalsIgnoreCase(type)) {
                save();
            }
        }
    }

    static class UploadHandler extends Handler {
        /**
         * A weak reference so a pending upload reply does not keep a destroyed fragment alive; if
         * it has been collected, the reply is ignored.
         */
        WeakReference<PublishLushuFragment> mFragReference;

        UploadHandler(PublishLushuFragment activity) {
            mFragReference = new WeakReference<PublishLushuFragment>(activity);
        }

        public void handleMessage(Message msg) {
            PublishLushuFragment frag = mFragReference.get();
            try {
                if (frag != null) {
                    ((QQQActivity) frag.getActivity()).closeProcessingDialog();
                    String status = (String) msg.obj;
                    // msg.obj must be a JSON string with a "status" key; anything else throws and
                    // falls into the catch below.
                    JSONObject h = new JSONObject(status);
                    if (AppContext.Success.equalsIgnoreCase(h.getString("status"))) {
                        Toast.makeText(frag.getActivity(), "发布成功", Toast.LENGTH_SHORT).show();
                        // The screen closes only on success; on failure the form stays filled so
                        // the user can retry.
                        frag.getActivity().finish();
                    } else {
                        Toast.makeText(frag.getActivity(), "发布失败，请稍候再试", Toast.LENGTH_SHORT).show();
                    }
                    // Temporary files are removed whether the upload succeeded or not.
                    QQQUtil.deleteAllTempFile();
                }
            } catch (Exception e) {
                if (frag != null && frag.getActivity() != null) {
                    Toast.makeText(frag.getActivity(), "发布失败，请稍候再试", Toast.LENGTH_SHORT).show();
                }
                QQQUtil.deleteAllTempFile();
            }
        }
    }

    static class FileCompressHandler extends Handler {
        WeakReference<PublishLushuFragment> mFragReference;

        FileCompressHandler(PublishLushuFragment activity) {
            mFragReference = new WeakReference<PublishLushuFragment>(activity);
        }

        public void handleMessage(Message msg) {
            PublishLushuFragment frag = mFragReference.get();
            try {
                if (frag != null) {
                    String status = (String) msg.obj;
                    // The Fail marker means compression failed; anything else is taken as the list
                    // of compressed paths.
                    if (!AppContext.Fail.equalsIgnoreCase(status)) {
                        // Compressed file paths arrive joined by "###"
                        String[] files = status.split("###");
                        ArrayList<String> newfileList = new ArrayList<String>();
                        // Empty pieces are skipped, e.g. "a.jpg######b.jpg" splits into "a.jpg",
                        // "" and "b.jpg", giving two files.
                        for (int i = 0; i < files.length; i++) {
                            if (StringUtil.isNotEmpty(files[i])) {
                                newfileList.add(files[i]);
                            }
                        }
                        String url = AppContext.URL_Host + "createLushu";
                        // Uploads the compressed files with the params that save() filled, and
                        // hands the server's reply to UploadHandler.
                        new HttpConnectionUtil(frag.getActivity()).uploadFiles(url, frag.params, newfileList, new UploadHandler(frag));
                    } else {
                        ((QQQActivity) frag.getActivity()).closeProcessingDialog();
                        QQQUtil.deleteAllTempFile();
                        Toast.makeText(frag.getActivity(), "发布失败，请稍候再试", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                // If the fragment is gone or detached, no dialog or toast is shown, but the
                // temporary files are still deleted.
                if (frag != null && frag.getActivity() != null) {
                    ((QQQActivity) frag.getActivity()).closeProcessingDialog();
                    Toast.makeText(frag.getActivity(), "发布失败，请稍候再试", Toast.LENGTH_SHORT).show();
                }
                QQQUtil.deleteAllTempFile();
            }
        }
    }
}
