/*
 * Lets the user change their password. The button checks the three fields, encrypts the old and
 * new passwords with the application's RSA public key, and posts them to changeUsrPwd with the
 * user id from the "loginUsrId" extra. MyHandler reads the reply's oldPwdError flag. Only
 * AppContext.No counts as success, which shows a toast and closes the screen; any other value
 * shows a failure toast and leaves the fields for another try.
 */
package com.ixlevan.qqq.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.util.RSAUtils;
import com.ixlevan.qqq.util.StringUtil;

import java.lang.ref.WeakReference;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChangePasswordActivity extends QQQActivity {

    private EditText oldPassword;
    private EditText newPassword;
    private EditText confirmNewPass;
    private TextView confirmChangeBtn;

    private TextView title;
    private RelativeLayout previousBtn;

    static final int SHOW_OLD_PASS_ERROR = 0;
    static final int SHOW_CHANGE_PASS_FAIL = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_change_password);
        oldPassword = (EditText) findViewById(R.id.old_pass_text);
        newPassword = (EditText) findViewById(R.id.new_pass_text);
        confirmNewPass = (EditText) findViewById(R.id.new_pass_cinfirm_text);
        confirmChangeBtn = (TextView) findViewById(R.id.confirm_change_btn);

        previousBtn = (RelativeLayout) findViewById(R.id.h_previous);
        title = (TextView) findViewById(R.id.h_txt);
        title.setText("修改密码");

        confirmChangeBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View paramView) {
                // All three fields are trimmed first, and the later checks and the encryption work
                // on the trimmed text.
                String oldPass = StringUtil.trim(oldPassword.getText().toString());
                String newPass = StringUtil.trim(newPassword.getText().toString());
                String newPassConfirm = StringUtil.trim(confirmNewPass.getText().toString());

                // The checks run in this order and only the first failing rule is shown. The
                // comparison with the current password ignores case, so "Abcdef" and "abcdef" count as the same password.
                if(StringUtil.isNullOrEmpty(oldPass) || StringUtil.isNullOrEmpty(newPass) || StringUtil.isNullOrEmpty(newPassConfirm)){
                    Toast.makeText(ChangePasswordActivity.this.getApplicationContext(), "密码不能为空", Toast.LENGTH_SHORT).show();
                }else if(newPass.equalsIgnoreCase(oldPass)){
                    Toast.makeText(ChangePasswordActivity.this.getApplicationContext(), "新密码不能和当前密码一样", Toast.LENGTH_SHORT).show();
                }else if(!newPass.equals(newPassConfirm)) {
                    Toast.makeText(ChangePasswordActivity.this.getApplicationContext(), "新密码不一致", Toast.LENGTH_SHORT).show();
                }else if (oldPass.length() < 6 || newPass.length() < 6) {
                    Toast.makeText(ChangePasswordActivity.this.getApplicationContext(), "密码不能少于6位", Toast.LENGTH_SHORT).show();
                } else{
                    try {
                        String url = AppContext.URL_Host+"changeUsrPwd";
                        String enOldPwd = "";
                        String enNewPwd = "";

                        KeyFactory keyFactory;
                        try {
                            keyFactory = KeyFactory.getInstance("RSA");
                            // pubKeyBytes is read as an X.509 public key encoding. A bad key makes
                            // generatePublic throw, and the error is logged and rethrown to the
                            // outer catch.
                            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(QQQApplication.pubKeyBytes);
                            RSAPublicKey pubkey = (RSAPublicKey) keyFactory.generatePublic(pubKeySpec);

                            // 加密数据
                            enOldPwd = Base64.encodeToString(RSAUtils.encryptData(oldPass.trim().getBytes(), pubkey),
                                    Base64.DEFAULT);
                            // Base64 with DEFAULT flags can produce '+', '/', '=' and line breaks
                            // in the encoded text.
                            enNewPwd = Base64.encodeToString(RSAUtils.encryptData(newPass.trim().getBytes(), pubkey), Base64.DEFAULT);
                        }catch(Exception e){
                            Log.i("change User password",e.getMessage());
                            throw e;
                        }

                        Map<String, String> params = new HashMap<String, String>();
                        // A missing "loginUsrId" extra throws on trim and lands in the outer
                        // catch, so nothing is sent and the error toast shows.
                        params.put("userId", getIntent().getStringExtra("loginUsrId").trim());
                        // URL-encoding with UTF-8 turns the Base64 '+', '/', '=' and newline
                        // characters into percent escapes before the value goes into the form
                        // parameters.
                        params.put("oldPassword", java.net.URLEncoder.encode(enOldPwd, "UTF-8"));
                        params.put("newPassword",  java.net.URLEncoder.encode(enNewPwd, "UTF-8"));
                        HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
                        conn.asyncConnect(url, HttpConnectionUtil.POST, params, new  MyHandler(ChangePasswordActivity.this));
                    } catch (Exception e) {
                        // Reached when encryption fails, the user id is missing or the request
                        // cannot be started; the fields keep what was typed.
                        Toast.makeText(getApplicationContext(), "程序异常或网络连接错误.", Toast.LENGTH_LONG).show();
                    }
                }

            }

        });

        previousBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View paramView) {
                finish();
            }
        });
    }

    /**
     * Static and holding only a weak reference, so a reply that arrives after the screen is gone
     * is ignored.
     */
    static class MyHandler extends Handler {
        WeakReference<ChangePasswordActivity> mActivityReference;
        MyHandler(ChangePasswordActivity activity) {
            mActivityReference= new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            final ChangePasswordActivity activity = mActivityReference.get();
            if (activity != null) {
                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject((String) msg.obj);
                    // The cast needs oldPwdError to be a JSON string. A missing key, a non-string
                    // value or text that is not JSON goes to the catch, and the user sees no
                    // toast.
                    String flag = (String) jsonObj.get("oldPwdError");
                    if(AppContext.No.equalsIgnoreCase(flag)){
                        Toast.makeText(activity, "修改成功", Toast.LENGTH_SHORT).show();
                        activity.finish();
                    }else{
                        Toast.makeText(activity, "修改失败", Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
