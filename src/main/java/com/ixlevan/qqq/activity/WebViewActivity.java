/*
 * Shows a web page in a WebView with a title taken from the Intent. The address is the url extra
 * when it is non-empty; otherwise it is the page extra appended to AppContext.URL_Host_Html. Links
 * clicked in the page open in the same WebView, and the back header finishes the activity.
 */
package com.ixlevan.qqq.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.util.StringUtil;

public class WebViewActivity extends Activity {
    WebView web;
    RelativeLayout pre;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        Intent i = getIntent();
        web = (WebView) findViewById(R.id.webview);
        TextView title = (TextView) findViewById(R.id.h_txt);
        title.setText(i.getStringExtra("title"));
        // A non-empty url extra takes priority over page.
        if (StringUtil.isNotEmpty(i.getStringExtra("url"))) {
            web.loadUrl(i.getStringExtra("url"));
        } else {
            // page is used as a path relative to URL_Host_Html.
            web.loadUrl(AppContext.URL_Host_Html + i.getStringExtra("page"));
        }
        web.setWebViewClient(new QQQWebViewClient());
        pre = (RelativeLayout) findViewById(R.id.h_back);
        pre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebViewActivity.this.finish();
            }
        });
    }

    private class QQQWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
