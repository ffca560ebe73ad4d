/*
 * Shows the signed-in user's profile screen and sends each of its rows to another screen. Each
 * time the screen resumes, loadUserInfo posts the account type and user id from the shared
 * appParam map, and MyHandler writes the returned name, activity level and credit points into both
 * appParam and the text views. Changing the avatar runs as a chain: a picker popup, then
 * onActivityResult crops and saves the image, FileHandler takes the prepared file paths and starts
 * the upload, and SaveLogoHandler reports the result and deletes temporary files. Logging out
 * sends the session to the server, clears appParam and calls doLogout.
 */
package com.ixlevan.qqq.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionCallback;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.QQQUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.CircleImageView;
import com.ixlevan.qqq.view.PopupChangePicView;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 我类activity
 */
public class MyActivity extends QQQActivity {

    private RelativeLayout mePreviousBtn, personalInfo_row ; // 返回按钮, 个人设置按钮
    private RelativeLayout myLushu_row, myLocalres_row ;
    private RelativeLayout task_row, loginOut_row, about_row;
    /**
     * userInfo gets no click listener; it is only handed to QQQUtil.setUserInfo when profile data
     * arrives.
     */
    private RelativeLayout userInfo ,credit_desc,active_desc;

    int screenHeight, screenWidth;
    float density;


    /**
     * Avatar view; tapping it opens the picture picker, and the cropped result is drawn into it
     * before the upload starts.
     */
    private CircleImageView personal_logo;
    private TextView myName, activeLevel,creditAmount;


    /**
     * One listener serves every clickable row and dispatches on the view id, so a new row needs
     * both a case here and a setOnClickListener call in initAllFields.
     */
    View.OnClickListener click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.me_back:
                    MyActivity.this.finish();
                    break;
                case R.id.active_desc: {
                    Intent activeIntent = new Intent(getApplicationContext(), WebViewActivity.class);
                    activeIntent.putExtra("page", "html/QQQActiveLevel.html");
                    activeIntent.putExtra("title", "活跃度积分说明");
                    MyActivity.this.startActivity(activeIntent);
                    // Called right after startActivity so the fade animation applies to this
                    // transition; the personal settings case skips it and uses the default
                    // animation.
                    overridePendingTransition(R.anim.alphain, R.anim.alphout);
                }
                    break;
                case R.id.credit_desc: {
                    Intent  creditIntent = new Intent(getApplicationContext(), WebViewActivity.class);
                    creditIntent.putExtra("page", "html/QQQCreditAmt.html");
                    creditIntent.putExtra("title", "诚信积分规则说明");
                    MyActivity.this.startActivity(creditIntent);
                    overridePendingTransition(R.anim.alphain, R.anim.alphout);
                }
                    break;


                case R.id.lushu_row: {
                    Intent lushuIntent = new Intent(getApplicationContext(),
                            MyLushuActivity.class);
                    // The user's own id from appParam and the label "我" are passed, so the
                    // road-book screen shows this user's own entries.
                    lushuIntent.putExtra("showUserId", QQQApplication
                            .getInstance().appParam
                            .get(AppContext.Config_UserId));
                    lushuIntent.putExtra("showUserName", "我");
                    startActivity(lushuIntent);
                    overridePendingTransition(R.anim.alphain, R.anim.alphout);
                }
                    break;
                case R.id.localres_row: {
                    Intent localResIntent = new Intent(getApplicationContext(),
                            MyLocalResActivity.class);
                    localResIntent.putExtra("showUserId", QQQApplication
                            .getInstance().appParam
                            .get(AppContext.Config_UserId));
                    localResIntent.putExtra("showUserName", "我");
                    startActivity(localResIntent);
                    overridePendingTransition(R.anim.alphain, R.anim.alphout);
                }
                    break;

                case R.id.task_row: {
                    Intent applyIntent = new Intent(getApplicationContext(), MyApplyActivity.class);
                    startActivity(applyIntent);
                    overridePendingTransition(R.anim.alphain, R.anim.alphout);
                }
                    break;
                case R.id.personalInfo_row: {
                    Intent personalIntent = new Intent(getApplicationContext(), PersonalSettingActivity.class);
                    startActivity(personalIntent);
                }
                    break;
                case R.id.loginOut_row:
                    logoutDialog();
                    break;
                case R.id.about_row: {
                    Intent aboutIntent = new Intent(getApplicationContext(),
                            AboutActivity.class);
                    startActivity(aboutIntent);
                    overridePendingTransition(R.anim.alphain, R.anim.alphout);
                }
                    break;
                case R.id.people_logo: {
                    // The timestamp gives each tap a new file name, and keeping it in tempFilePath
                    // lets the camera branch of onActivityResult crop that same file later.
                    tempFilePath = QQQApplication.ImageRootPath
                            + "/qqqtemp" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                    // The popup is anchored on root, which initAllFields looks up, so this tap
                    // only works after initAllFields has run.
                    new PopupChangePicView(MyActivity.this, root,1,tempFilePath);
                }
                    break;
            }
        }
    };

    /**
     * Must run after setContentView, because every findViewById here returns null until the layout
     * is inflated.
     */
    private void initAllFields() {
        root = (FrameLayout) findViewById(R.id.root);
        mePreviousBtn = (RelativeLayout) findViewById(R.id.me_back);
        personal_logo = (CircleImageView) findViewById(R.id.people_logo);
        userInfo = (RelativeLayout) findViewById(R.id.people_imgs);
        myName = (TextView) findViewById(R.id.people_name);
        activeLevel = (TextView) findViewById(R.id.active_level_val);
        creditAmount = (TextView) findViewById(R.id.credit_amount_val);
        active_desc = (RelativeLayout) findViewById(R.id.active_desc);
        credit_desc = (RelativeLayout) findViewById(R.id.credit_desc);

        myLushu_row = (RelativeLayout) findViewById(R.id.lushu_row);
        myLocalres_row = (RelativeLayout) findViewById(R.id.localres_row);

        task_row = (RelativeLayout) findViewById(R.id.task_row);

        personalInfo_row = (RelativeLayout) findViewById(R.id.personalInfo_row);
        loginOut_row = (RelativeLayout) findViewById(R.id.loginOut_row);
        about_row = (RelativeLayout) findViewById(R.id.about_row);


        // Registers the shared listener on the back button, the avatar, every menu row and both
        // score-description areas.
        mePreviousBtn.setOnClickListener(click);

        personal_logo.setOnClickListener(click);

        myLushu_row.setOnClickListener(click);
        myLocalres_row.setOnClickListener(click);

        personalInfo_row.setOnClickListener(click);
        task_row.setOnClickListener(click);
        loginOut_row.setOnClickListener(click);
        about_row.setOnClickListener(click);
        credit_desc.setOnClickListener(click);
        active_desc.setOnClickListener(click);


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me);
        Log.i("MyActivity", "onCreate");
        currentActivity = MyActivity.class;
        // View lookups come after setContentView; user data is not loaded here but in onResume.
        initAllFields();

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("MyActivity", "onresume");
        // Runs on every return to the foreground, not only on first creation, so the profile is
        // fetched again each time the screen is shown.
        loadUserInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the avatar view's image once the activity is being destroyed.
        releaseImageViewMemory(personal_logo);

    }

    /**
     * Sends an asynchronous POST and returns at once; the answer reaches MyHandler tagged
     * "loadUser", and that tag is the only type MyHandler acts on.
     */
    private void loadUserInfo() {
        String url = AppContext.URL_Host + "showUserInfo";

        Map<String, String> params = new HashMap<String, String>();
        // Both values are read from appParam at call time, so they reflect whatever the login flow
        // stored there.
        params.put("showAcctType",QQQApplication.getInstance().appParam.get(AppContext.Config_AcctType));
        params.put("showUserId", QQQApplication.getInstance().appParam.get(AppContext.Config_UserId));
        HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
        conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this, "loadUser"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picker and crop results are ignored here.
        if (resultCode == RESULT_OK && resultCode == RESULT_OK) {
            if (requestCode == PHOTO_REQUEST_GALLERY) {
                // The gallery picker returns a bundle named "picSelected" holding a string list
                // under the same key; only the first path is cropped, and an empty or missing list
                // does nothing.
                ArrayList<String> fileList = data.getBundleExtra("picSelected").getStringArrayList("picSelected");

                if (fileList != null && fileList.size() > 0) {
                    crop(Uri.fromFile(new File(fileList.get(0))));
                }
            } else if (requestCode == PHOTO_REQUEST_CAMERA) {
                // Crops the photo the camera wrote to the path chosen when the avatar was tapped.
                crop(Uri.fromFile(new File(tempFilePath)));
            } else if (requestCode == PHOTO_REQUEST_CUT) {
                // The crop step returns the cropped image as a Bitmap in the "data" extra, not as
                // a file.
                Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
                String tempFileName="";
                try {
                    // A fixed file name is used, so each new crop overwrites the previous
                    // temporary logo file.
                    tempFileName = QQQApplication.ImageRootPath + "/qqqtemp_logo.jpg";
                    QQQUtil.createTempPicFile(tempFileName,bitmap);
                    Uri imageUri = Uri.parse("file://" + tempFileName);
                    InputStream logoStream = getContentResolver().openInputStream(imageUri);
                    try {
                        personal_logo.setImageBitmap(BitmapFactory .decodeStream(logoStream));
                    } finally {
                        // Closing in finally releases the stream even when decoding throws.
                        logoStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // These steps sit after the try block, so the upload chain starts even if saving
                // or showing the cropped image threw.
                ArrayList<String> fileList_newName = new ArrayList<String>();
                fileList_newName.add(tempFileName);
                QQQUtil.processFileBeforeUpload(fileList_newName, new FileHandler(MyActivity.this));
            }

        }

    }


    /**
     * The dialog only asks for confirmation; the logout request, the clearing of appParam and
     * doLogout all happen in the confirm handler.
     */
    public void logoutDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage("确定要退出登录吗?");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    String url = AppContext.URL_Host + "logout";
                    Map<String,String> params = new HashMap<String,String>();
                    // The session is read here, before appParam.clear() below removes it.
                    params.put("userId", getConfigValue(AppContext.Config_UserId));
                    params.put("token", getConfigValue(AppContext.Config_Token));
                    HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
                    HttpConnectionCallback callback = new HttpConnectionCallback() {
                        @Override
                        public void execute(String response) {
                            Log.i("logout",response);
                        }
                    };
                    // The request is asynchronous and its reply is only logged, so logout does not
                    // wait for the server.
                    conn.asyncConnect(url, HttpConnectionUtil.POST,params,callback);
                    // Clearing appParam after the params map is built keeps the request intact
                    // while removing the user id, token and cached profile values.
                    QQQApplication.getInstance().appParam.clear();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("", e.getMessage());
                }
                // Sits outside the try, so the local logout happens even when building or sending
                // the request throws.
                doLogout();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();

    }


    /**
     * Last step of the avatar chain: it receives the upload response as a JSON string in msg.obj.
     * The weak reference lets the activity be collected while a request is pending; if it is gone,
     * the message is dropped.
     */
    static class SaveLogoHandler extends Handler {
        WeakReference<MyActivity> mActivityReference;

        SaveLogoHandler(MyActivity activity) {
            mActivityReference = new WeakReference<MyActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MyActivity activity = mActivityReference.get();
            try {
                if (activity != null) {

                    // The processing dialog is closed before the JSON is parsed, so it is
                    // dismissed even when the response cannot be parsed.
                    activity.closeProcessingDialog();

                    String status = (String) msg.obj;
                    JSONObject json = new JSONObject(status);
                    if (AppContext.Success.equalsIgnoreCase(json.getString("status"))) {
                        Toast.makeText(activity, "头像更新成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, "头像更新失败，请稍候再试", Toast.LENGTH_SHORT).show();
                    }

                    // Temporary files are removed after both success and failure, but only when
                    // parsing got this far.
                    QQQUtil.deleteAllTempFile();
                }

            } catch (Exception e) {
            }
        }
    }

    /**
     * Receives the result of QQQUtil.processFileBeforeUpload: either the Fail marker or file paths
     * joined by "###".
     */
    static class FileHandler extends Handler {
        WeakReference<MyActivity> mActivityReference;

        FileHandler(MyActivity activity) {
            mActivityReference = new WeakReference<MyActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MyActivity activity = mActivityReference.get();
            try {
                if (activity != null) {
                    String status = (String) msg.obj;
                    // The status is compared with the Fail marker ignoring case; any other value
                    // is treated as a path list.
                    if (!AppContext.Fail.equalsIgnoreCase(status)) {
                        // Empty pieces are dropped, so "a.jpg###" or "###a.jpg" both give the
                        // one-element list ["a.jpg"].
                        String[] files = status.split("###");
                        ArrayList<String> newfileList = new ArrayList<String>();
                        for (int i = 0; i < files.length; i++) {
                            if( StringUtil.isNotEmpty(files[i])){
                                newfileList.add(files[i]);
                            }
                        }

                        Map<String, String> params = new HashMap<String, String>();
                        String url = AppContext.URL_Host + "uploadPersonalLogo"; // 上传path
                        // No form fields are sent, only the files; the response goes to
                        // SaveLogoHandler, which closes the dialog and cleans up.
                        new HttpConnectionUtil(activity).uploadFiles(url, params,newfileList, new SaveLogoHandler(activity));
                    } else {
                        // On failure this handler itself closes the dialog and removes temporary
                        // files, because no SaveLogoHandler step will follow.
                        activity.closeProcessingDialog();
                        QQQUtil.deleteAllTempFile();
                        Toast.makeText(activity, "头像更新失败，请稍候再试", Toast.LENGTH_SHORT).show();
                    }

                }

            } catch (Exception e) {
            }
        }
    }

    /**
     * Handles responses for loadUserInfo; any exception, including an unparsable body, is
     * swallowed and the screen keeps its previous values.
     */
    static class MyHandler extends Handler {

        WeakReference<MyActivity> mActivityReference;
        /**
         * Tag chosen by the caller; only "loadUser", compared ignoring case, triggers any work.
         */
        String type = "";

        MyHandler(MyActivity activity, String msgType) {
            mActivityReference = new WeakReference<MyActivity>(activity);
            this.type = msgType;
        }

        @Override
        public void handleMessage(Message msg) {
            MyActivity activity = mActivityReference.get();
            try {
                if (activity != null) {

                    if ("loadUser".equalsIgnoreCase(type)) {
                        String response = (String) msg.obj;
                        // parseDataStr splits the raw response into a status and a JSON array
                        // body; only the first element of body1List is read.
                        RespData list = HttpConnectionUtil.parseDataStr(response);
                        Log.d("userHandler","handler ");
                        if (AppContext.Success.equalsIgnoreCase(list.status)) {
                            if( list.body1List != null  && list.body1List.length()>0){
                            JSONObject data = list.body1List.getJSONObject(0);
                            String nickName = JSONUtil.getStringValue(data, "userName");
                            String accreditedInd = JSONUtil.getStringValue(data, "accreditedInd");
                            String creditAmt = JSONUtil.getStringValue(data, "creditAmount");
                            String activeLvl = JSONUtil.getStringValue(data, "activeLevel");
                            String logoId = JSONUtil.getStringValue(data, "userLogoId");
                            String mobileNum = JSONUtil.getStringValue(data, "mobileNum");

                            QQQApplication.getInstance().appParam.put(AppContext.User_NickName, nickName);
                            QQQApplication.getInstance().appParam.put("accreditedInd", accreditedInd);
                            QQQApplication.getInstance().appParam.put("mobileNum", mobileNum);

                            // Blank fields get defaults, and other values are trimmed: an empty
                            // credit amount is stored as "0", an empty activity level as "1", an
                            // empty logo id as "0", and " 25 " becomes "25".
                            QQQApplication.getInstance().appParam.put("creditAmount", StringUtil.isNullOrEmpty(creditAmt) ? "0" : creditAmt.trim());
                            QQQApplication.getInstance().appParam.put("activeLevel", StringUtil.isNullOrEmpty(activeLvl) ? "1" : activeLvl.trim());
                            QQQApplication.getInstance().appParam.put("logoId", StringUtil.isNullOrEmpty(logoId) ? "0" : logoId.trim());

                            // Passes the whole user JSON together with the userInfo layout to the
                            // shared helper.
                            QQQUtil.setUserInfo(null,activity.userInfo, data);

                            activity.myName.setText(nickName);
                            // The labels are read back from appParam rather than from the raw
                            // JSON, so the defaults show up; an empty activity level appears as
                            // "活跃度:1".
                            activity.activeLevel.setText("活跃度:"+QQQApplication.getInstance().appParam.get("activeLevel"));
                            activity.creditAmount.setText("诚信积分:"+QQQApplication.getInstance().appParam.get("creditAmount"));
                        }
                        }
                    }

                }
            } catch (Exception e) {
            }
        }
    }

}
