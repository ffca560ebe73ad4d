/*
 * Shows the crowdfunding agreement page in a WebView with a tick box. Agree closes the screen with
 * RESULT_OK only while the box is ticked; back and cancel close it without setting a result. A
 * single listener routes all four views by id.
 */
package com.ixlevan.qqq.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.common.AppContext;

public class QQQCrowdfundingPolicyActivity extends Activity {
    RelativeLayout pre;
    TextView title;
    WebView web;
    ImageView cf_check;
    RelativeLayout cf_btn_agree, cf_btn_cancel;
    /**
     * Starts as true, matching the initial ticked state, so Agree works without the user touching
     * the box.
     */
    boolean agree = true;

    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.h_back:
                    finish();
                    break;
                case R.id.cf_check:
                    // The flag and the check image flip together, so the picture always shows the
                    // state that Agree will read.
                    agree = !agree;
                    if (agree) {
                        cf_check.setImageResource(R.drawable.check);
                    } else {
                        cf_check.setImageResource(R.drawable.uncheck);
                    }
                    break;
                case R.id.cf_btn_agree:
                    // While unticked, Agree does nothing and the screen stays open.
                    if (agree) {
                        Intent i = new Intent();
                        Bundle b = new Bundle();
                        // The "agree" extra holds an empty Bundle; the caller learns the outcome
                        // from RESULT_OK.
                        i.putExtra("agree", b);
                        setResult(RESULT_OK, i);//关闭到上一层
                        finish();
                    }
                    break;
                // Back and cancel finish without calling setResult, so the caller receives
                // RESULT_CANCELED.
                case R.id.cf_btn_cancel:
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy_crowdfunding);
        pre = (RelativeLayout) findViewById(R.id.h_back);
        title = (TextView) findViewById(R.id.h_txt);
        title.setText("氢气球众筹协议");
        web = (WebView) findViewById(R.id.cf_webview);
        cf_check = (ImageView) findViewById(R.id.cf_check);
        cf_btn_agree = (RelativeLayout) findViewById(R.id.cf_btn_agree);
        cf_btn_cancel = (RelativeLayout) findViewById(R.id.cf_btn_cancel);


        web.loadUrl(AppContext.URL_Host_Html + "html/QQQCrowdfundingPolicy.html");
        web.setWebViewClient(new QQQWebViewClient());

        pre.setOnClickListener(click);
        cf_check.setOnClickListener(click);
        cf_btn_agree.setOnClickListener(click);
        cf_btn_cancel.setOnClickListener(click);

    }

    /**
     * Returning true after loading the URL into the same view keeps every followed link inside
     * this WebView.
     */
    private class QQQWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
