/*
 * Takes the phone number and verification code passed from the previous screen, validates a new
 * password typed twice, encrypts it with an RSA public key and posts it to the server. The
 * endpoint depends on an optional orgName extra: resetOrgUserPwd with an orgName parameter when it
 * is non-empty, otherwise resetUserPwd. The request's LoginCallBack is given actionStr, the same
 * action the ResetPwdReceiver registered in onCreate listens for. That receiver reads a login
 * extra to report the result and, on success, opens OrgMainActivity or NewMainActivity and
 * finishes. The receiver is unregistered in onDestroy.
 */
package com.ixlevan.qqq.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.common.LoginCallBack;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.util.RSAUtils;
import com.ixlevan.qqq.util.StringUtil;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

public class ResetPasswordConfirmActivity extends Activity
{

    private String mobilePhoneNumStr;
    private String checkCode;
    private EditText newPwd;
    private EditText newPwdConfirm;
    private TextView resetPwdBtn;
    private RelativeLayout previous;
    ResetPwdReceiver receiver;
    /**
     * Action shared by the receiver's IntentFilter and the LoginCallBack, linking the server reply
     * to this screen's receiver.
     */
    static String actionStr = "com.ixlevan.qqq.resetPwd";
    /**
     * Optional; when non-empty it selects the organisation reset endpoint and OrgMainActivity
     * after success.
     */
    private String orgName;

    /**
     * When created, use custom title bar
     *
     * @param savedInstanceState the saved Instance State for Activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_layout_restpwd_confirm);

        // getExtras() needs the starting Intent to carry a Bundle; ResetPasswordActivity supplies
        // mobilePhoneNum and checkCode but no orgName, so orgName is null on that path.
        mobilePhoneNumStr = getIntent().getExtras().getString("mobilePhoneNum");
        checkCode = getIntent().getExtras().getString("checkCode");
        orgName = getIntent().getExtras().getString("orgName");

        Log.i("ResetPasswordConfirmActivity.create", mobilePhoneNumStr);

        previous = (RelativeLayout) findViewById(R.id.h_back);
        newPwd = (EditText) findViewById(R.id.new_pwd_input);
        newPwdConfirm = (EditText) findViewById(R.id.confirm_new_pwd_input);
        resetPwdBtn = (TextView) findViewById(R.id.confirm_reset_btn);
        IntentFilter filter = new IntentFilter();
        filter.addAction(actionStr);
        receiver = new ResetPwdReceiver();
        // Registered here and unregistered in onDestroy, so results are received only while this
        // activity exists.
        registerReceiver(receiver, filter);
        previous.setOnClickListener(onClick);
        resetPwdBtn.setOnClickListener(onClick);
    }

    View.OnClickListener onClick = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.confirm_reset_btn:
                    String newPwdStr = StringUtil.trim(newPwd.getText().toString());
                    String newPwdConfirmStr = StringUtil.trim(newPwdConfirm.getText().toString());
                    // The checks run in order (empty, mismatch, then length), so only the first
                    // failing rule is reported.
                    if (StringUtil.isNullOrEmpty(newPwdStr) || StringUtil.isNullOrEmpty(newPwdConfirmStr))
                    {
                        Toast.makeText(getApplicationContext(), "密码不能为空", Toast.LENGTH_LONG).show();
                    }
                    else if (!newPwdStr.equals(newPwdConfirmStr))
                    {
                        Toast.makeText(getApplicationContext(), "密码不一致", Toast.LENGTH_LONG).show();
                    }
                    else if (newPwdStr.length() < 6)
                    {
                        Toast.makeText(getApplicationContext(), "密码不能少于6位", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        try
                        {
                            String url = "";
                            Map<String, String> params = new HashMap<String, String>();
                            if (StringUtil.isNotEmpty(orgName))
                            {
                                url = AppContext.URL_Host + "resetOrgUserPwd";
                                params.put("orgName", orgName);
                            }
                            else
                            {
                                url = AppContext.URL_Host + "resetUserPwd";
                            }
                            // Stays empty only if encryption fails, and in that case the method
                            // returns before any request is made.
                            String newPwdStr1 = "";
                            try
                            {
                                // Encrypt the new password with the server's RSA public key
                                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                                // pubKeyBytes must be an X.509 SubjectPublicKeyInfo encoding; any
                                // other format throws from generatePublic and lands in the catch
                                // below.
                                X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(QQQApplication.pubKeyBytes);
                                RSAPublicKey pubkey = (RSAPublicKey) keyFactory.generatePublic(pubKeySpec);
                                // The trimmed password's bytes in the platform default charset are
                                // encrypted, then Base64-encoded with DEFAULT flags, which wrap
                                // long output with line breaks.
                                newPwdStr1 = Base64.encodeToString(RSAUtils.encryptData(newPwdStr.trim().getBytes(),
                                        pubkey), Base64.DEFAULT);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), "密码重置失败,请稍微再试！", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // URL-encoding turns Base64's plus, slash and equals signs and any
                            // line breaks into percent escapes before the value is posted.
                            params.put("password", URLEncoder.encode(newPwdStr1, "UTF-8"));
                            params.put("mobileNum", mobilePhoneNumStr);
                            params.put("noNeedLogin", AppContext.Yes);
                            params.put("userType", AppContext.UserType_Mobile);
                            // The plain code typed on the previous screen is sent as checkCode.
                            params.put("checkCode", checkCode);

                            LoginCallBack callBack = new LoginCallBack(getApplicationContext(), actionStr);
                            HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
                            conn.asyncConnect(url, HttpConnectionUtil.POST, params, callBack);
                        }
                        catch (Exception e)
                        {
                            Toast.makeText(getApplicationContext(), "网络连接错误...", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.h_back:
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (receiver != null)
        {
            unregisterReceiver(receiver);
        }
    }

    class ResetPwdReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only a login extra equal to AppContext.Yes, ignoring case, counts as success; a
            // missing extra or any other value shows the failure toast and keeps the screen open.
            String login = intent.getStringExtra("login");
            if (AppContext.Yes.equalsIgnoreCase(login))
            {
                Toast.makeText(getApplicationContext(), "密码重置成功！", Toast.LENGTH_SHORT).show();
                Intent netIntent = null;
                if (StringUtil.isNotEmpty(orgName))
                {
                    netIntent = new Intent(getApplicationContext(), OrgMainActivity.class);
                    startActivity(netIntent);
                }
                else
                {
                    netIntent = new Intent(getApplicationContext(), NewMainActivity.class);
                    startActivity(netIntent);
                }
                // Finishing removes this form from the back stack once the new main screen has
                // been started.
                finish();
            }
            else
            {
                Toast.makeText(getApplicationContext(), "密码重置失败,请稍微再试！", Toast.LENGTH_SHORT).show();
            }

        }
    }
}
