/*
 * Collects an organisation's full name, optional short name, contact person and mobile number,
 * checks them locally, and posts them to the server's orgRegisterCheck endpoint without a login.
 * The click listener validates the inputs, shows a loading dialog and starts the asynchronous
 * request, handing an OrgHander the reply. The handler dismisses the dialog and reads the first
 * result record. If the organisation may register, it opens RegisterOrgConfirmActivity with the
 * four fields; otherwise it maps the returned reason code to a toast.
 */
package com.ixlevan.qqq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterOrgInfoActivity extends LocationNetWorkActivity {
    private RelativeLayout          previous;
    private TextView                title;
    private EditText                orgFullName;
    private EditText                orgShortName;
    private EditText                contactName;
    private EditText                contactTel;
    private TextView                login_next;

    /**
     * Shared by the back area and the next button and dispatched on the clicked view's id.
     * Validation failures `break` out of the switch before any dialog or request is started.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.h_back:
                    finish();
                    break;
                case R.id.org_reg_next: {
                    // All four inputs are trimmed, so a field holding only spaces counts as empty
                    // in the checks below.
                    String fullName = StringUtil.trim(orgFullName.getText().toString());
                    String  shortName = StringUtil.trim(orgShortName.getText().toString());
                    String person = StringUtil.trim(contactName.getText().toString());
                    String tel = StringUtil.trim(contactTel.getText().toString());
                    // Only the full name and the contact person are required; the short name is
                    // sent as entered, even when empty.
                    if (StringUtil.isNullOrEmpty(fullName)) {
                        Toast.makeText(getApplicationContext(), "请输入企业组织全称", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    if (StringUtil.isNullOrEmpty(person)) {
                        Toast.makeText(getApplicationContext(), "请输入联系人", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // This checks length only, after trimming: "1380013800" (10 characters) is
                    // rejected, while any 11 or more characters pass, digits or not.
                    if (tel.length()<11) {
                        Toast.makeText(getApplicationContext(), "请输入有效的联系人的手机号码", Toast.LENGTH_SHORT).show();
                        break;
                    }

                    // The dialog is dismissed either by OrgHander when the reply arrives or by the
                    // catch block below if the request cannot be started.
                    processingDialog = createLoadingDialog(RegisterOrgInfoActivity.this,"处理中。。。");
                    processingDialog.show();
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        String url = AppContext.URL_Host + "orgRegisterCheck";

                        params.put("orgFullName",fullName);
                        params.put("orgShortName",shortName);
                        params.put("contactName",person);
                        params.put("contactTel",tel);

                        // Marks the call as one that needs no logged-in session, since the user is
                        // still registering.
                        params.put("noNeedLogin", AppContext.Yes);
                        HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
                        // The "check" tag tells OrgHander which reply branch to run.
                        conn.asyncConnect(url, HttpConnectionUtil.POST, params, new OrgHander(RegisterOrgInfoActivity.this,"check"));
                    } catch (Exception e){
                        closeProcessingDialog();
                        Toast.makeText(getApplicationContext(), "注册失败，请稍候再试", Toast.LENGTH_SHORT ).show();
                        Log.d("createUser", e.getMessage());
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_register_org);
        initView();
    }

    private void initView() {
        previous = (RelativeLayout)findViewById(R.id.h_back);

        title = (TextView) findViewById(R.id.h_txt);
        orgFullName = (EditText)findViewById(R.id.orgfullname);
        orgShortName = (EditText)findViewById(R.id.orgnickname);
        contactName = (EditText)findViewById(R.id.contactname);
        contactTel = (EditText)findViewById(R.id.contacttel);

        login_next = (TextView)findViewById(R.id.org_reg_next);

        title.setText("新企业组织");
        previous.setOnClickListener(clickListener);
        login_next.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Static, and holding the activity only through a WeakReference, so a pending reply does not
     * keep a finished activity in memory. If the activity has already been collected, the reply is
     * dropped silently.
     */
    static class  OrgHander extends Handler {
        /**
         * Selects the reply branch in handleMessage; only "check" is handled, compared without
         * regard to case.
         */
        String type="";

        WeakReference<RegisterOrgInfoActivity> mActivityReference;

        OrgHander(RegisterOrgInfoActivity activity,String type) {
            mActivityReference= new WeakReference<RegisterOrgInfoActivity>(activity);
            this.type = type;
        }

        @Override
        public void handleMessage(Message msg) {
            final RegisterOrgInfoActivity activity = mActivityReference.get();
            try {
                if (activity != null) {
                    // The dialog is dismissed before the reply is inspected, so it closes even
                    // when parsing fails and the catch block shows the toast.
                    activity.processingDialog.dismiss();
                    if ("check".equalsIgnoreCase(this.type)) {
                        String response =(String) msg.obj;
                        RespData list = HttpConnectionUtil.parseDataStr(response);
                        // Goes on only on a success status with a non-empty body1List, and reads
                        // only the first element. Any other reply shows a failure toast.
                        if (AppContext.Success.equalsIgnoreCase(list.status) && list.body1List!=null && list.body1List.length()>0) {
                            JSONObject data = list.body1List.getJSONObject(0);
                            // The four extras are read again from the fields when the reply
                            // arrives, trimmed the same way as the values that were sent.
                            if (AppContext.Yes.equalsIgnoreCase(JSONUtil.getStringValue(data, "noReg"))) {
                                Intent i = new Intent(activity, RegisterOrgConfirmActivity.class);
                                i.putExtra("orgFullName",StringUtil.trim(activity.orgFullName.getText().toString()));
                                i.putExtra("orgShortName",StringUtil.trim(activity.orgShortName.getText().toString()));
                                i.putExtra("contactName",StringUtil.trim(activity.contactName.getText().toString()));
                                i.putExtra("contactTel",StringUtil.trim(activity.contactTel.getText().toString()));
                                activity. startActivity(i);
                            }else if ("1".equalsIgnoreCase(JSONUtil.getStringValue(data, "reason"))) {
                                Toast.makeText(activity, "这个组织已经注册过了", Toast.LENGTH_SHORT).show();
                            } else if ("2".equalsIgnoreCase(JSONUtil.getStringValue(data, "reason"))) {
                                Toast.makeText(activity, "请输入有效的联系人的手机号码", Toast.LENGTH_LONG).show();
                            } else if ("3".equalsIgnoreCase(JSONUtil.getStringValue(data, "reason"))) {
                                Toast.makeText(activity, "本手机号码已经注册了5个企业/组织，不能再注册了", Toast.LENGTH_LONG).show();
                            } else if ("4".equalsIgnoreCase(JSONUtil.getStringValue(data, "reason"))) {
                                Toast.makeText(activity, "这个电话今天已经多次申请验证码，请更换号码或者明天在注册", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(activity, "注册失败，请稍候再试", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
            catch(Exception ex){
                // Any exception while handling the reply, for example a body that is not a string
                // or cannot be parsed, ends in the generic failure toast.
                if (activity != null) {
                    Toast.makeText(activity, "注册失败，请稍候再试", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }
}
