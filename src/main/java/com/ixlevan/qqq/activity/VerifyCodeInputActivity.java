/*
 * Requests an SMS code for a new phone number and checks what the user types against the server's
 * answer. onResume asks for a code when none is held yet. MyHandler stores the server's verifyCode
 * and starts the 60-second TimeCount, which keeps the resend button disabled and shows the seconds
 * left. Pressing OK compares the hash of the typed code with the stored value, and on a match
 * returns RESULT_OK with verifyOK and checkCode to the caller. onStop cancels the timer so that
 * onResume can start a fresh one.
 */
package com.ixlevan.qqq.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VerifyCodeInputActivity extends LocationNetWorkActivity {
    EditText inputCode;
    Button getCodeBtn;
    TextView title, newTelNum;
    RelativeLayout previous, ok;
    /**
     * Empty until the server answers with status 000; it then holds the server's verifyCode, which
     * the OK handler compares with the decimal text of the typed code's hashCode.
     */
    String generatedVerifyCode = "";
    TimeCount time;
    /**
     * Values of getCodeStatus that handleMessage distinguishes: 000 success, 003 number already
     * registered, 002 daily SMS limit reached, 004 send failure.
     */
    private static String OK_000 = "000";
    private static String mobileNum_used_003 = "003";
    private static String mobileNum_maxAllowed_002 = "002";
    private static String senderror_unknow = "004";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_verify_code);
        currentActivity = VerifyCodeInputActivity.class;
        initView();
        Intent i = getIntent();
        title.setText(i.getStringExtra("title"));
        newTelNum.setText(i.getStringExtra("newtelnum"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first resume, or after a resend tap cleared the code, the button is disabled and a
        // code is requested.
        if (generatedVerifyCode.length() == 0) {
            getCodeBtn.setClickable(false);
            getVerifyCode();
        } else if (time == null && !getCodeBtn.isClickable()) {
            time = new TimeCount(60000, 1000);
            time.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling and nulling here is what lets onResume tell that the countdown must be
        // restarted.
        if (time != null) {
            time.cancel();
            time = null;
        }
    }


    private void initView() {
        previous = (RelativeLayout) findViewById(R.id.h_previous);
        ok = (RelativeLayout) findViewById(R.id.h_ok);
        title = (TextView) findViewById(R.id.h_txt);
        newTelNum = (TextView) findViewById(R.id.newtelnum);
        inputCode = (EditText) findViewById(R.id.code);
        getCodeBtn = (Button) findViewById(R.id.msg_code);
        previous.setOnClickListener(onClick);
        ok.setOnClickListener(onClick);
        getCodeBtn.setOnClickListener(onClick);
    }

    View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.msg_code:
                    // Clearing the stored code means an earlier code no longer matches while the
                    // new request is pending.
                    generatedVerifyCode = "";
                    getCodeBtn.setClickable(false);
                    getVerifyCode();
                    break;
                case R.id.h_previous:
                    VerifyCodeInputActivity.this.finish();
                    break;
                case R.id.h_ok:
                    String input = StringUtil.trim(inputCode.getText().toString());

                    if (StringUtil.isNotEmpty(input)) {
                        // The trimmed input's String.hashCode is compared as decimal text. For
                        // example, "1234" hashes to 1509442, so it passes only if verifyCode is
                        // "1509442". An empty stored code never matches, because empty input is
                        // rejected first and a hash's text is never empty.
                        if (generatedVerifyCode.equalsIgnoreCase(input.hashCode() + "")) {
                        	Intent intent = new Intent();
                            intent.putExtra("verifyOK", AppContext.Yes);
                            // The caller receives the plain typed code along with the success
                            // flag.
                            intent.putExtra("checkCode", input);
                            VerifyCodeInputActivity.this.setResult(Activity.RESULT_OK, intent);
                            VerifyCodeInputActivity.this.finish();
                        } else {
                            Toast.makeText(VerifyCodeInputActivity.this.getApplicationContext(), "验证码错误", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(VerifyCodeInputActivity.this.getApplicationContext(), "请输入验证码", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    private void getVerifyCode() {
        String url = AppContext.URL_Host + "getVerifyCodeForMobileChange";
        HttpConnectionUtil conn = new HttpConnectionUtil(VerifyCodeInputActivity.this.getApplicationContext());
        Map<String, String> param = new HashMap<String, String>();
        // The number sent is the one shown on screen, which onCreate took from the newtelnum
        // Intent extra.
        param.put("telNum", newTelNum.getText().toString());
        // The reply is handled asynchronously by MyHandler.
        conn.asyncConnect(url, HttpConnectionUtil.POST, param, new MyHandler(VerifyCodeInputActivity.this, ""));
    }


    /**
     * Holds only a WeakReference, so a pending reply does not keep the activity alive, and replies
     * after it is gone are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<VerifyCodeInputActivity> mActivityReference;
        String type = "";

        MyHandler(VerifyCodeInputActivity activity, String t) {
            mActivityReference = new WeakReference<VerifyCodeInputActivity>(activity);
            type = t;
        }

        @Override
        public void handleMessage(Message msg) {

            final VerifyCodeInputActivity activity = mActivityReference.get();

            try {
                if (activity != null) {
                    String resp = (String) msg.obj;
                    JSONObject obj = new JSONObject(resp);
                    String codeStatus = JSONUtil.getStringValue(obj, "getCodeStatus");
                    // A reply that is not JSON throws before this point and goes to the catch
                    // block below.
                    if (codeStatus.equalsIgnoreCase(OK_000)) {
                        activity.generatedVerifyCode = JSONUtil.getStringValue(obj, "verifyCode");
                        activity.inputCode.setFocusable(true);
                        activity.inputCode.requestFocus();
                        // activity.new is needed because TimeCount is an inner class bound to the
                        // activity whose button it updates.
                        activity.time = activity.new TimeCount(60000, 1000);
                        activity.time.start();

                    } else if (codeStatus.equalsIgnoreCase(mobileNum_used_003)) {
                        // Statuses 003, 002 and 004 each only show a message; no timer is started
                        // for them.
                        Toast.makeText(activity, "此手机号码已经被别人注册了，请返回修改！", Toast.LENGTH_SHORT).show();

                    } else if (codeStatus.equalsIgnoreCase(mobileNum_maxAllowed_002)) {
                        Toast.makeText(activity, "已经超过今天的验证短信次数，请明天再试", Toast.LENGTH_SHORT).show();

                    } else if (codeStatus.equalsIgnoreCase(senderror_unknow)) {
                        Toast.makeText(activity, "发送失败，请确保您的手机状态正常", Toast.LENGTH_SHORT).show();
                    }
                }

            } catch (Exception e) {
                // Covers any exception, such as a reply that is not JSON; the button is made
                // clickable again so the user can retry.
                if (activity != null) {
                    Toast.makeText(activity, "发送失败，请确保您的手机状态正常", Toast.LENGTH_SHORT).show();
                    activity.getCodeBtn.setClickable(true);
                }
            }
        }
    }

    /*定义一个倒计时的内部类*/

    class TimeCount extends CountDownTimer {
        /**
         * Constructed here with 60000 and 1000, i.e. 60 seconds in 1-second ticks.
         */
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {//计时完毕时触发
            // Restores the resend label, black text and clickability once the countdown ends.
            getCodeBtn.setText("发送验证码");
            getCodeBtn.setTextColor(Color.BLACK);
            getCodeBtn.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示

            // Disabled again on every tick so the button stays unclickable through the countdown;
            // with 45000 ms left the label shows 45 followed by the resend text.
            getCodeBtn.setClickable(false);
            getCodeBtn.setTextColor(Color.GRAY);
            getCodeBtn.setText(millisUntilFinished / 1000 + "秒后重发");
        }
    }
}
