/*
 * Second step of organisation registration. It takes the organisation names, contact name and
 * phone number from intent extras and requests an SMS code. It checks the entered code and both
 * password fields on the device, RSA-encrypts the password, and posts createUserForOrganize. The
 * result comes back as a broadcast with actionStr, which RegisterUserReceiver handles by storing
 * the encrypted password and opening the success screen. Shared state links the pieces: MyHander
 * sets checkCode, submit sets enPwd for the receiver, and TimeCount controls the resend button.
 */
package com.ixlevan.qqq.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.common.LoginCallBack;
import com.ixlevan.qqq.contentprovider.DBContentProvider;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.RSAUtils;
import com.ixlevan.qqq.util.StringUtil;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterOrgConfirmActivity extends LocationNetWorkActivity {
    private RelativeLayout previous;
    private EditText login_code_input, login_password_input1, login_password_input2;
    private TextView title, orgName, peopleName, login_submmit;
    private RegisterUserReceiver myReceiver;
    private TimeCount time;
    private String checkCode, telNum, orgFullName, orgShortName, contactName;
    Button getCodeBtn;
    /**
     * Used both as the broadcast action the receiver registers for and as the action given to
     * LoginCallBack, so the two must match.
     */
    static String actionStr = "com.ixlevan.qqq.loginRegisterUser";
    /**
     * Holds the Base64 ciphertext from the last submit; the receiver stores this value, never the
     * plain password.
     */
    String enPwd = "";
    /**
     * Values of getCodeStatus in the verify-code response, handled in MyHander.
     */
    private static String OK_000 = "000";
    private static String mobileNum_used_003 = "003";
    private static String mobileNum_maxAllowed_002 = "002";
    private static String senderror_unknow = "004";

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                switch (v.getId()) {
                    case R.id.h_back:
                        finish();
                        break;
                    case R.id.msg_code:
                        // Nothing happens unless telNum passes isValidMobileNum. Clearing
                        // checkCode means an earlier code cannot pass while a new one is pending,
                        // and the button stays disabled until the response arrives.
                        if (StringUtil.isValidMobileNum(telNum)) {
                            checkCode = "";
                            getCodeBtn.setClickable(false);
                            String url = AppContext.URL_Host + "getVerifyCodeForOrgReg";
                            HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("mobileNum", telNum);
                            params.put("noNeedLogin", AppContext.Yes);
                            conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHander(RegisterOrgConfirmActivity.this, ""));
                        }
                        break;
                    case R.id.org_submit:
                        String cCode = StringUtil.trim(login_code_input.getText().toString());
                        String psd1 = StringUtil.trim(login_password_input1.getText().toString());
                        String psd2 = StringUtil.trim(login_password_input2.getText().toString());
                        // An empty checkCode means no code has been received yet, since it is
                        // cleared on each request and set only on status 000.
                        if (StringUtil.isNullOrEmpty(checkCode)) {
                            Toast.makeText(getApplicationContext(), "请输入验证码", Toast.LENGTH_SHORT).show();
                        } else if (!(cCode.hashCode() + "").equalsIgnoreCase(checkCode)) {
                            Toast.makeText(getApplicationContext(), "验证码输入错误", Toast.LENGTH_SHORT).show();
                        } else if (psd1.length() < 6) {
                            Toast.makeText(getApplicationContext(), "密码不能少于6位", Toast.LENGTH_SHORT).show();
                        } else if (!psd1.equals(psd2)) {
                            Toast.makeText(getApplicationContext(), "密码不一致", Toast.LENGTH_SHORT).show();
                        } else {
                            processingDialog = createLoadingDialog(RegisterOrgConfirmActivity.this, "处理中。。。");
                            processingDialog.show();
                            Map<String, String> params = new HashMap<String, String>();
                            String url = AppContext.URL_Host + "createUserForOrganize";
                            // QQQApplication.pubKeyBytes must hold an X.509-encoded RSA public
                            // key, or generatePublic throws.
                            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(QQQApplication.pubKeyBytes);
                            RSAPublicKey pubkey = (RSAPublicKey) keyFactory.generatePublic(pubKeySpec);
                            // Base64.DEFAULT can insert line breaks, and the result is URL-encoded
                            // before it is sent.
                            enPwd = Base64.encodeToString(RSAUtils.encryptData(psd1.getBytes(), pubkey), Base64.DEFAULT);
                            params.put("password", URLEncoder.encode(enPwd, "UTF-8"));
                            params.put("orgFullName", orgFullName);
                            params.put("orgShortName", orgShortName);
                            params.put("contactName", contactName);
                            params.put("contactTel", telNum);
                            params.put("checkCode", cCode);
                            params.put("noNeedLogin", AppContext.Yes);
                            HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
                            LoginCallBack callBack = new LoginCallBack(getApplicationContext(), actionStr);
                            conn.asyncConnect(url, HttpConnectionUtil.POST, params, callBack);

                        }
                }
            } catch (Exception e) {

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_register_org2);
        // getExtras() is dereferenced directly, so starting this activity without extras throws
        // NullPointerException.
        orgFullName = this.getIntent().getExtras().getString("orgFullName");
        orgShortName = this.getIntent().getExtras().getString("orgShortName");
        contactName = this.getIntent().getExtras().getString("contactName");
        telNum = this.getIntent().getExtras().getString("contactTel");
        Log.d("RegisterOrgConfirmActivity.create", orgFullName);
        initView();
        //注册广播
        IntentFilter filter = new IntentFilter();
        filter.addAction(actionStr);
        myReceiver = new RegisterUserReceiver();
        // Registered here and unregistered in onDestroy, so the receiver exists for the whole life
        // of the activity.
        this.registerReceiver(myReceiver, filter);
    }

    private void initView() {
        previous = (RelativeLayout) findViewById(R.id.h_back);
        title = (TextView) findViewById(R.id.h_txt);
        orgName = (TextView) findViewById(R.id.orgname);
        peopleName = (TextView) findViewById(R.id.contactname);
        login_code_input = (EditText) findViewById(R.id.msg_input);
        getCodeBtn = (Button) findViewById(R.id.msg_code);
        login_password_input1 = (EditText) findViewById(R.id.password1);
        login_password_input2 = (EditText) findViewById(R.id.password2);
        login_submmit = (TextView) findViewById(R.id.org_submit);
        title.setText("新企业组织");
        orgName.setText(orgFullName);
        peopleName.setText(contactName);
        getCodeBtn.setOnClickListener(clickListener);
        previous.setOnClickListener(clickListener);
        login_submmit.setOnClickListener(clickListener);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops onTick from touching the button after the activity is
        // destroyed.
        if (time != null) {
            time.cancel();
        }
        if (myReceiver != null) {
            unregisterReceiver(myReceiver);
        }
    }

    class RegisterUserReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String login = intent.getStringExtra("login");
            // The processing dialog closes before the branch, so it goes away on both success and
            // failure.
            closeProcessingDialog();
            if (AppContext.Yes.equalsIgnoreCase(login)) {
                // Delete, then insert, leaves exactly one stored password row, holding the
                // encrypted enPwd.
                cResolver.delete(DBContentProvider.CONTENT_CONFIG_URI, "name='" + AppContext.Config_Password + "'", null);
                ContentValues cv = new ContentValues();
                cv.put("name", AppContext.Config_Password);
                cv.put("value", enPwd);
                cResolver.insert(DBContentProvider.CONTENT_CONFIG_URI, cv);

                Intent ic = new Intent();
                ic.setClass(getApplicationContext(), RegisterOrgOKActivity.class);
                startActivity(ic);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), "注册失败，请稍后再试！", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Static, and it holds the activity only weakly, so a late verify-code reply does not keep a
     * finished activity alive.
     */
    static class MyHander extends Handler {
        WeakReference<RegisterOrgConfirmActivity> mActivityReference;
        String type = "";

        MyHander(RegisterOrgConfirmActivity activity, String _type) {
            mActivityReference = new WeakReference<RegisterOrgConfirmActivity>(activity);
            this.type = _type;
        }

        @Override
        public void handleMessage(Message msg) {
            final RegisterOrgConfirmActivity activity = mActivityReference.get();
            if (activity != null) {
                try {
                    // msg.obj must be a JSON string; a parse failure lands in the catch, which
                    // makes the button clickable again.
                    JSONObject obj = new JSONObject((String) msg.obj);
                    String codeStatus = JSONUtil.getStringValue(obj, "getCodeStatus");
                    if (codeStatus.equalsIgnoreCase(OK_000)) {
                        activity.login_code_input.setFocusable(true);
                        activity.login_code_input.requestFocus();
                        activity.checkCode = JSONUtil.getStringValue(obj, "verifyCode");
                        // Starts a 60-second countdown with one-second ticks; onTick keeps the
                        // button disabled until onFinish re-enables it.
                        activity.time = activity.new TimeCount(60000, 1000);
                        activity.time.start();
                    } else if (codeStatus.equalsIgnoreCase(mobileNum_used_003)) {
                        Toast.makeText(activity, "本手机号码已经注册了5个企业/组织，不能再注册了", Toast.LENGTH_SHORT).show();
                        activity.getCodeBtn.setClickable(true);
                    } else if (codeStatus.equalsIgnoreCase(mobileNum_maxAllowed_002)) {
                        Toast.makeText(activity, "已经超过今天的验证短信次数，请明天再试", Toast.LENGTH_SHORT).show();
                        activity.getCodeBtn.setClickable(true);
                    } else if (codeStatus.equalsIgnoreCase(senderror_unknow)) {
                        Toast.makeText(activity, "发送失败，请确保您的手机状态正常", Toast.LENGTH_SHORT).show();
                        activity.getCodeBtn.setClickable(true);
                    } else {
                        // An unrecognised status re-enables the button with no message.
                        activity.getCodeBtn.setClickable(true);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    activity.getCodeBtn.setClickable(true);
                }
            }
        }
    }

    /**
     * An inner class, so it reaches getCodeBtn through its enclosing activity.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            getCodeBtn.setText("发送验证码");
            getCodeBtn.setTextColor(Color.BLACK);
            getCodeBtn.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            getCodeBtn.setClickable(false);
            getCodeBtn.setTextColor(Color.GRAY);
            // Whole seconds, rounded down: 42500 ms shows "42秒后重发".
            getCodeBtn.setText(millisUntilFinished / 1000 + "秒后重发");
        }
    }
}
