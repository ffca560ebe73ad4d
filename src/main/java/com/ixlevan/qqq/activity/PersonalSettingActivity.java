/*
 * Shows a personal-settings screen whose rows open other screens, and refreshes the user's
 * accreditation status and password-row visibility from the server each time it resumes. onCreate
 * binds the views and one shared click listener. onResume calls loadUserInfo, which posts the
 * account type and user id from the application's appParam map to the showUserInfo endpoint;
 * MyHandler receives the reply. The handler writes the returned accreditedInd back into appParam,
 * and the click listener later reads it there to decide whether the certificate row opens the
 * authorization screen. Views are bound in onCreate, which runs before onResume, so they exist
 * when the asynchronous reply is applied.
 */
package com.ixlevan.qqq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PersonalSettingActivity extends QQQActivity {

    RelativeLayout prev;
    TextView title,cert_val;

    TableRow p_info_row,cert_row,equip_row,org_row,pwd_row;

    View pwdLine;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_setting);
        Log.i("PersonalSettingActivity", "onCreate");
        // Records this class in the inherited currentActivity field.
        currentActivity = PersonalSettingActivity.class;
        initAllFields();

    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.i("PersonalSettingActivity", "onresume");

        // Loading here rather than in onCreate means returning from the authorization, info or
        // password screens re-fetches the status and updates the rows.
        loadUserInfo();


    }

    private void initAllFields(){

        prev = (RelativeLayout) this.findViewById(R.id.h_back);
        title = (TextView) this.findViewById(R.id.h_txt);
        title.setText("个人设置");
        cert_val = (TextView) this.findViewById(R.id.cert_val);

        p_info_row = (TableRow) this.findViewById(R.id.p_info_row);
        cert_row = (TableRow) this.findViewById(R.id.cert_row);
        equip_row = (TableRow) this.findViewById(R.id.equip_row);
        org_row = (TableRow) this.findViewById(R.id.org_row);
        pwd_row = (TableRow) this.findViewById(R.id.pwd_row);
        pwdLine = this.findViewById(R.id.pwd_rowline);

        // cert_row gets no listener here; the response handler attaches one only when the status
        // is failed or not yet accredited.
        prev.setOnClickListener(onClick);
        p_info_row.setOnClickListener(onClick);
        pwd_row.setOnClickListener(onClick);
        equip_row.setOnClickListener(onClick);
        org_row.setOnClickListener(onClick);

    }

    /**
     * One listener serves every row and dispatches on the clicked view's id.
     */
    View.OnClickListener onClick=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.h_back:
                    PersonalSettingActivity.this.finish();
                    break;
                case R.id.pwd_row:
                    Intent pwdIntent = new Intent(getApplicationContext(), ChangePasswordActivity.class);
                    Bundle pwdbundle = new Bundle();
                    // Passes the logged-in user id from appParam under the "loginUsrId" key for
                    // the password screen.
                    pwdbundle.putString("loginUsrId", QQQApplication.getInstance().appParam.get(AppContext.Config_UserId));
                    pwdIntent.putExtras(pwdbundle);
                    startActivity(pwdIntent);
                    // Called right after startActivity so the fade-in/fade-out animations apply to
                    // this transition.
                    PersonalSettingActivity.this.overridePendingTransition(R.anim.alphain, R.anim.alphout);
                    break;
                case R.id.cert_row:
                    // Reads the status cached by MyHandler; a null status is not equal to
                    // Processed_Yes, so it also opens AuthorizeActivity.
                    String authStatus =QQQApplication.getInstance().appParam.get("accreditedInd");
                    if(!AppContext.Processed_Yes.equalsIgnoreCase(authStatus)) {
                        Intent intent = new Intent(getApplicationContext(), AuthorizeActivity.class);
                        startActivity(intent);
                        PersonalSettingActivity.this.overridePendingTransition(R.anim.alphain, R.anim.alphout);
                    }
                    break;
                case R.id.p_info_row:
                    Intent p =new Intent(getApplicationContext(),PersonalInfoActivity.class);
                    startActivity(p);
                    PersonalSettingActivity.this.overridePendingTransition(R.anim.alphain, R.anim.alphout);
                    break;
                case R.id.equip_row:
                    Intent e =new Intent(getApplicationContext(),MyEquipmentActivity.class);
                    startActivity(e);
                    PersonalSettingActivity.this.overridePendingTransition(R.anim.alphain, R.anim.alphout);
                    break;
                case R.id.org_row:
                    Intent o =new Intent(getApplicationContext(),JoinedOrgActivity.class);
                    startActivity(o);
                    PersonalSettingActivity.this.overridePendingTransition(R.anim.alphain, R.anim.alphout);
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * Builds the POST parameters from appParam and sends them asynchronously; the reply is
     * delivered to a new MyHandler, not returned here.
     */
    private void loadUserInfo(){
        Map<String,String> params = new HashMap<String,String>();
        String url  = AppContext.URL_Host+"showUserInfo";
        params.put("showAcctType",QQQApplication.getInstance().appParam.get(AppContext.Config_AcctType));
        params.put("showUserId",QQQApplication.getInstance().appParam.get(AppContext.Config_UserId));

        HttpConnectionUtil conn =new HttpConnectionUtil(this.getApplicationContext());
        conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this));
    }


    /**
     * Maps a status code to its display text by case-insensitive match against the four known
     * codes; any other value, including null, falls through to the unknown-status text.
     */
    private String getAuthDesc(String authCode){
        return AppContext.Processed_Yes.equalsIgnoreCase(authCode)?AppContext.User_Accredited_Yes_Desc:
                AppContext.Processed_No.equalsIgnoreCase(authCode)?AppContext.User_Accredited_No_Desc:
                        AppContext.Processed_Fail.equalsIgnoreCase(authCode)?AppContext.User_Accredited_Fail_Desc:
                                AppContext.Processed_Processing.equalsIgnoreCase(authCode)?AppContext.User_Accredited_Processing_Desc:
                                        "未知状态";
    }


    /**
     * Holds the activity only weakly so a pending reply does not keep a finished screen alive; if
     * the activity has been collected the reply is dropped.
     */
    static class MyHandler extends Handler {

        WeakReference<PersonalSettingActivity> mActivityReference;
        MyHandler(PersonalSettingActivity activity) {
            mActivityReference= new WeakReference<PersonalSettingActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final PersonalSettingActivity activity = mActivityReference.get();

            // Any exception while parsing or applying the reply is caught and ignored, so a
            // malformed response leaves the screen as it was.
            try {
                if (activity != null) {
                    String response = (String) msg.obj;
                    RespData list = HttpConnectionUtil.parseDataStr(response);
                    Log.d("userHandler", "handler ");
                    if (AppContext.Success.equalsIgnoreCase(list.status)) {

                        if (list.body1List != null && list.body1List.length() > 0) {

                            // Only the first record of body1List is used.
                            JSONObject data = list.body1List.getJSONObject(0);

                            String accreditedInd = JSONUtil.getStringValue(data, "accreditedInd");
                            String userType = JSONUtil.getStringValue(data, "userType");

                            // Caches the status in appParam so the cert_row click branch sees the
                            // latest value.
                            QQQApplication.getInstance().appParam.put("accreditedInd", accreditedInd);

                            // The label is set from the cached value just written, through
                            // getAuthDesc.
                            activity.cert_val.setText(activity.getAuthDesc(QQQApplication.getInstance().appParam.get("accreditedInd")));

                            if (AppContext.Processed_Fail.equalsIgnoreCase(accreditedInd) || AppContext.Processed_No.equalsIgnoreCase(accreditedInd)) {//未认证或者失败可以点击

                                activity.cert_row.setClickable(true);
                                activity.cert_row.setOnClickListener(activity.onClick);
                            }
                            else{ //认证中或者已通过,不可点击
                                activity.cert_row.setClickable(false);
                            }

                            if(AppContext.UserType_Mobile.equalsIgnoreCase(userType)){ //仅手机用户可修改密码
                                activity.pwd_row.setVisibility(View.VISIBLE);
                                // The divider line is toggled with the row so no separator is left
                                // behind when the row is hidden.
                                activity.pwdLine.setVisibility(View.VISIBLE);
                            }
                            else{
                                activity.pwd_row.setVisibility(View.GONE);
                                activity.pwdLine.setVisibility(View.GONE);
                            }


                        }

                    }
                }
            } catch (Exception e) {

            }
        }
    }


}
