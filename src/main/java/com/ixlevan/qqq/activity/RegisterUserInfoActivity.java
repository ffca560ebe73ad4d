/*
 * Final step of user registration, for the phone number passed in the "newPhoneNum" extra. It
 * collects a nickname, a password entered twice and a home address, which defaults to the GPS
 * country and regions and can be changed with NewPlaceSelectActivity. On submit, the password is
 * RSA-encrypted with the application's public key and posted with the other fields to
 * createMobileUser through a LoginCallBack. The result comes back as a broadcast on actionStr,
 * handled by RegisterUserReceiver. On success, the receiver stores the encrypted password in the
 * config table and opens NewMainActivity.
 */
package com.ixlevan.qqq.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.common.LoginCallBack;
import com.ixlevan.qqq.contentprovider.DBContentProvider;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.util.RSAUtils;
import com.ixlevan.qqq.util.StringUtil;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RegisterUserInfoActivity extends LocationNetWorkActivity {
    /**
     * Action the LoginCallBack broadcasts its result on; it must match the filter registered in
     * onCreate for the receiver to see the reply.
     */
    static String actionStr = "com.ixlevan.qqq.loginRegisterUser";

    private RelativeLayout previous;
    private TextView title;
    private EditText login_username_input;
    private EditText login_password_input1;
    private EditText login_password_input2;
    private TextView homeAddress;
    private TextView login_submmit;
    private String  mobileNum;
    private RegisterUserReceiver myReceiver;
    private FrameLayout root;
    /**
     * Set by the submit handler before the request is sent and read later by the receiver, so the
     * config table stores the same Base64 ciphertext the server got, before URL encoding.
     */
    String enPwd="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_register_user);
        // Requires the starting intent to carry extras; the number is sent unchanged as mobilenum.
        mobileNum = getIntent().getExtras().getString("newPhoneNum");
        Log.d("RegisterUserInfoActivity.create", mobileNum);
        initView();

        IntentFilter filter=new IntentFilter();
        filter.addAction (actionStr);
        myReceiver =new RegisterUserReceiver();
        // From API 33, a runtime-registered receiver must declare whether it is exported; not
        // exported limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(myReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(myReceiver, filter);
        }
    }

    private void initView() {
        root = (FrameLayout)findViewById(R.id.regroot);
        previous = (RelativeLayout)findViewById(R.id.h_back);

        title = (TextView) findViewById(R.id.h_txt);
        login_username_input = (EditText)findViewById(R.id.newusernum);
        homeAddress = (TextView) findViewById(R.id.homeaddress);
        login_password_input1 = (EditText)findViewById(R.id.password1);
        login_password_input2 = (EditText)findViewById(R.id.password2);
        login_submmit = (TextView)findViewById(R.id.reg_submit);
        title.setText("新用户");
        previous.setOnClickListener(clickListener);
        // Default address is "country, level-1 area, level-2 area" joined by Addr_Separator, from
        // the application's last GPS lookup.
        homeAddress.setText(QQQApplication.getInstance().gps_country + AppContext.Addr_Separator
                            + QQQApplication.getInstance().gps_adminAreaLevel1 + AppContext.Addr_Separator
                            + QQQApplication.getInstance().gps_adminAreaLevel2);
        homeAddress.setOnClickListener(clickListener);
        login_submmit.setOnClickListener(clickListener);
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick from the address picker updates the field; a cancel keeps the
        // current text.
        if(resultCode==RESULT_OK && resultCode==RESULT_OK) {
            if (requestCode == ADDRESS_REQUEST_FOR_NEWREG) {
                Bundle b = data.getBundleExtra("placeSelected");
                // The picker returns a list inside a bundle stored under the same key; only its
                // first entry is shown.
                ArrayList<String> pl = b.getStringArrayList("placeSelected");
                if (pl != null && pl.size() > 0) {
                    homeAddress.setText(pl.get(0));
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.h_back:
                    finish();
                    break;
                case R.id.homeaddress: {
                    Intent intent = new Intent(RegisterUserInfoActivity.this, NewPlaceSelectActivity.class);
                    intent.putExtra("placeSelected", homeAddress.getText().toString());
                    // The current text is passed so the picker can start from it, with the
                    // selection capped at two places.
                    intent.putExtra("maxPlace", 2);
                    intent.putExtra("title", "长期居住地");
                    startActivityForResult(intent, ADDRESS_REQUEST_FOR_NEWREG);
                    break;
                }
                case R.id.reg_submit: {
                    String userName = StringUtil.trim(login_username_input.getText().toString());
                    // Passwords are compared and length-checked after trimming, so "abc12 " is
                    // five characters and is rejected, and edge spaces never reach the encryption.
                    String psd1 = StringUtil.trim(login_password_input1.getText().toString());
                    String psd2 = StringUtil.trim(login_password_input2.getText().toString());
                    if (StringUtil.isNullOrEmpty(userName)) {
                        Toast.makeText(getApplicationContext(), "请输入昵称", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    if (psd1.length()<6) {
                        Toast.makeText(getApplicationContext(), "密码不能少于6位", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    if (!psd1.equals(psd2)) {
                        Toast.makeText(getApplicationContext(), "密码不一致", Toast.LENGTH_SHORT).show();
                        break;
                    }

                    processingDialog = createLoadingDialog(RegisterUserInfoActivity.this,"处理中。。。");
                    processingDialog.show();
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        String url = AppContext.URL_Host + "createMobileUser";

                        // Builds the RSA public key from X.509-encoded bytes held by the
                        // application. A bad key or encryption error lands in the catch below.
                        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(
                                QQQApplication.pubKeyBytes);
                        RSAPublicKey pubkey = (RSAPublicKey) keyFactory
                                .generatePublic(pubKeySpec);

                        // Base64.DEFAULT can insert line breaks and uses '+', '/' and '=', which
                        // is why the value is URL-encoded before it goes into the form parameters.
                        enPwd = Base64.encodeToString(RSAUtils.encryptData(psd1
                                        .getBytes(), pubkey), Base64.DEFAULT);

                        params.put("password", URLEncoder.encode(enPwd, "UTF-8"));
                        params.put("userName",StringUtil.trim(login_username_input.getText().toString()));
                        params.put("mobilenum",mobileNum);
                        params.put("homeAddress",homeAddress.getText().toString());
                        params.put("noNeedLogin", AppContext.Yes);
                        HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
                        // The callback broadcasts actionStr when the request finishes, which is
                        // how the result reaches RegisterUserReceiver in this activity.
                        LoginCallBack callBack = new LoginCallBack(getApplicationContext(),actionStr);
                        conn.asyncConnect(url, HttpConnectionUtil.POST, params,callBack);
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
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the null check covers an onCreate that failed
        // before the receiver was created.
        if (  myReceiver != null) unregisterReceiver(myReceiver);
    }

    /**
     * An inner class, so it reaches this activity's dialog, enPwd and cResolver. It closes the
     * loading dialog on every broadcast, whatever the outcome.
     */
    class RegisterUserReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String login = intent.getStringExtra("login");
            closeProcessingDialog();
            // Only a "login" extra equal to Yes, ignoring case, counts as success; a missing extra
            // or any other value shows the failure toast.
            if (AppContext.Yes.equalsIgnoreCase(login)) {
                // Deleting the old row before the insert keeps at most one Config_Password entry
                // in the config table.
                cResolver.delete(DBContentProvider.CONTENT_CONFIG_URI,"name='" + AppContext.Config_Password + "'", null);
                ContentValues cv = new ContentValues();
                cv.put("name",AppContext.Config_Password);
                cv.put("value",enPwd);
                cResolver.insert(DBContentProvider.CONTENT_CONFIG_URI, cv);


                Intent ic = new Intent();
                ic.setClass(getApplicationContext(), NewMainActivity.class);
                startActivity(ic);
                // Finishing here removes the registration form from the back stack once the user
                // is logged in.
                finish();
            }else {
                Toast.makeText(getApplicationContext(), "注册失败，请稍后再试！", Toast.LENGTH_LONG ).show();
            }
        }
    }
}
