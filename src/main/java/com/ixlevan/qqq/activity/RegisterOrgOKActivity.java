/*
 * Shows the final registration-success screen, with the organisation name and member number taken
 * from the application's shared appParam map. One button opens OrgMainActivity and the other opens
 * MyOrgActivity.
 */
package com.ixlevan.qqq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;

public class RegisterOrgOKActivity extends LocationNetWorkActivity {
    private TextView title;
    private TextView orgName;
    private TextView userId;
    private TextView okBtn;
    private TextView uploadBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_register_org3);

        initView();
    }

    private void initView() {
        title = (TextView) findViewById(R.id.h_txt);
        orgName = (TextView) findViewById(R.id.orgname);
        userId = (TextView) findViewById(R.id.loginnum);
        okBtn = (TextView)findViewById(R.id.org_ok);
        uploadBtn = (TextView)findViewById(R.id.org_upload);

        title.setText("注册成功");

        // The organisation name is read from the User_NickName entry. This screen reads these
        // values from appParam but does not write them.
        orgName.setText(QQQApplication.getInstance().appParam.get(AppContext.User_NickName));

        userId.setText("会员号: "+QQQApplication.getInstance().appParam.get(AppContext.Config_UserId));

        // Both buttons start the next screen without finishing this one, so Back from there
        // returns here.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ic = new Intent();
                ic.setClass(getApplicationContext(), OrgMainActivity.class);
                startActivity(ic);
            }
        });
        uploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ic = new Intent();
                ic.setClass(getApplicationContext(), MyOrgActivity.class);
                startActivity(ic);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
