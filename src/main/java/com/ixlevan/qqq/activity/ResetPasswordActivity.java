/*
 * Collects a phone number, asks the server to send a verification code, and checks the code the
 * user types before opening ResetPasswordConfirmActivity. The get-code click posts the number
 * asynchronously, and MyHandler parses the reply on the main thread. On success it stores the
 * server's verifyCode value in generatedVerifyCode and starts a 60-second TimeCount that greys out
 * the get-code button. The next click compares the decimal string of the typed code's hashCode
 * with that stored value and, on a match, passes the phone number and typed code on in a Bundle.
 * onDestroy clears the stored value and cancels any running timer.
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

// Class for user to input phone number to reset password
public class ResetPasswordActivity extends Activity
{
    private Button getVerCodeBtn;
    /**
     * Null until a reply with status 000 arrives, and reset to an empty string in onDestroy; the
     * next button proceeds only when it equals the typed code's hashCode as a string.
     */
    private String generatedVerifyCode;
    private TextView imgVerCodeBtn;
    private TextView title;
    private EditText phoneNumEditText;
    private EditText recVerifyCodeEditText;
    /**
     * Set true by a reply with status 000 and back to false in onDestroy.
     */
    private boolean isSendSuccess = false;
    private boolean changePersonalPwd = true;
    /**
     * Each successful reply assigns a new 60-second timer here, and onDestroy cancels whichever
     * one is current.
     */
    private TimeCount time;
    RelativeLayout h_OK;
    RelativeLayout h_previous;
    RelativeLayout page;

    /**
     * When created, use custom title bar
     *
     * @param savedInstanceState the saved Instance State for Activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_layout_restpwd);

        // h_previous holds the view whose id is h_back, so its clicks reach the h_back case of the
        // listener.
        h_previous = (RelativeLayout) this.findViewById(R.id.h_back);
        this.title = (TextView) this.findViewById(R.id.h_txt);
        this.title.setText("密码重置");

        imgVerCodeBtn = (TextView) this.findViewById(R.id.verify_next_btn);
        getVerCodeBtn = (Button) this.findViewById(R.id.get_verify_code_btn);
        phoneNumEditText = (EditText) this.findViewById(R.id.reset_phone_edittext);
        recVerifyCodeEditText = (EditText) this.findViewById(R.id.verify_code_edittext);
        h_previous.setOnClickListener(click);
        imgVerCodeBtn.setOnClickListener(click);
        getVerCodeBtn.setOnClickListener(click);
    }

    /**
     * Click handler for the back, get-verify-code and next buttons
     */
    View.OnClickListener click = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Read and trimmed on every click, including back, because both the get-code and next
            // branches need it.
            String phNum = StringUtil.trim(phoneNumEditText.getText().toString());
            switch (v.getId())
            {
                case R.id.get_verify_code_btn:
                    String url = AppContext.URL_Host + "getVerifyCodeForReset";
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("noNeedLogin", AppContext.Yes);

                    // Only a number accepted by isValidMobileNum is sent; anything else shows a
                    // toast and makes no request.
                    if (StringUtil.isValidMobileNum(phNum))
                    {
                        params.put("mobileNum", phNum);
                        HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());

                        // A fresh handler per request holds the activity only weakly, so a reply
                        // arriving after the activity is collected is dropped instead of touching
                        // its views.
                        conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(ResetPasswordActivity.this));
                    } else
                    {
                        Toast.makeText(getApplicationContext(), "请输入有效的手机号码", Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.verify_next_btn:
                    String getCodeFromPhone = StringUtil.trim(recVerifyCodeEditText.getText().toString());
                    // An invalid phone number makes this click do nothing, with no toast.
                    if (StringUtil.isValidMobileNum(phNum) && getCodeFromPhone != null)
                    {
                        // The server returns the hash code of the verify code
                        if ((""+getCodeFromPhone.hashCode()).equalsIgnoreCase(generatedVerifyCode))
                        {
                            Intent intent = new Intent(ResetPasswordActivity.this, ResetPasswordConfirmActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("mobilePhoneNum", StringUtil.trim(phoneNumEditText.getText().toString()));
                            // The typed code itself, not its hash, is passed on, and the confirm
                            // screen posts it as checkCode.
                            bundle.putString("checkCode", getCodeFromPhone);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(), "验证码错误", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case R.id.h_previous:
                    finish();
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
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clearing the stored value and cancelling the timer keeps onTick and onFinish from
        // touching the button after the activity is gone.
        isSendSuccess = false;
        generatedVerifyCode = "";
        if (time != null)
        {
            time.cancel();
            time = null;
        }
    }

    /**
     * Built with 60000 ms and a 1000 ms interval, so the get-code button stays disabled for about
     * a minute and then becomes clickable again in onFinish.
     */
    class TimeCount extends CountDownTimer
    {
        public TimeCount(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish()
        {
            getVerCodeBtn.setText("重新获取");
            getVerCodeBtn.setTextColor(Color.BLACK);
            getVerCodeBtn.setClickable(true);
            imgVerCodeBtn.setClickable(false);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            // Disabling on every tick keeps the get-code button unusable for the whole countdown.
            getVerCodeBtn.setClickable(false);
            getVerCodeBtn.setTextColor(Color.GRAY);
            // Integer division truncates the remaining time: 45900 ms left shows 45.
            getVerCodeBtn.setText("重新获取 " + millisUntilFinished / 1000 + "秒");
        }
    }

    /**
     * Static, so it holds no implicit reference to the activity; the WeakReference is its only
     * link to it.
     */
    static class MyHandler extends Handler
    {

        WeakReference<ResetPasswordActivity> mActivityReference;

        MyHandler(ResetPasswordActivity activity)
        {
            mActivityReference = new WeakReference<ResetPasswordActivity>(
                    activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            final ResetPasswordActivity activity = mActivityReference.get();
            try
            {
                if (activity != null)
                {
                    // msg.obj must be the response body as a String; a failed cast or JSON parse
                    // falls to the catch and shows the generic failure toast.
                    String response =(String)msg.obj;
                    JSONObject data = new JSONObject(response);
                    String status = JSONUtil.getStringValue(data, "getCodeStatus");
                    // Only status 000 stores the code and starts the countdown; 001, 002, 005 and
                    // 999 each show their own toast, and any other status does nothing.
                    if("000".equalsIgnoreCase(status))
                    {
                        activity.isSendSuccess = true;
                        activity.generatedVerifyCode = JSONUtil.getStringValue(data, "verifyCode");
                        activity.time = activity.new TimeCount(60000, 1000);
                        activity.time.start();
                        // The next button is made clickable only once a code has been issued.
                        activity.imgVerCodeBtn.setClickable(true);
                    }
                    else if("001".equalsIgnoreCase(status))
                    {
                        Toast.makeText(activity, "您还不是注册用户！", Toast.LENGTH_SHORT).show();
                    }
                    else if("002".equalsIgnoreCase(status))
                    {
                        Toast.makeText(activity, "每天只有5次获得验证码机会,您已超过限制！", Toast.LENGTH_SHORT).show();
                    }
                    else if("005".equalsIgnoreCase(status))
                    {
                        Toast.makeText(activity, "输入的内容不正确", Toast.LENGTH_SHORT).show();
                    }
                    else if("999".equalsIgnoreCase(status))
                    {
                        Toast.makeText(activity, "未找到该企业/组织", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            catch (Exception e)
            {
                // The activity may already be collected here too, so it is checked before a toast
                // is shown.
                if (activity != null)
                {
                    Toast.makeText(activity, "获取验证码失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
