/*
 * Runs the first step of phone-number sign-up: it asks the server to text a code to the entered
 * number, then lets the user go on only when the typed code matches what the server returned. A
 * single click listener handles every control on the screen. A code request disables the send
 * button and posts to the server. MyHander reads the reply, stores the returned code and starts a
 * TimeCount countdown that keeps the button disabled for a minute. onResume and onStop cancel any
 * running countdown, so a timer only lives while the fragment is visible.
 */
package com.ixlevan.qqq.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.RegisterOrgInfoActivity;
import com.ixlevan.qqq.activity.RegisterUserInfoActivity;
import com.ixlevan.qqq.activity.WebViewActivity;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MobileRegisterFragment extends QQQBaseFragment {

    /**
     * Starts true and is flipped by the reg_check image. It gates the next step and the
     * organisation sign-up, but not the code request.
     */
    boolean agreePolicy = true;
    ImageView regCheck;
    RelativeLayout orgReg;

    private TextView qqqpolicyTxt;

    private Button getCodeBtn;
    private EditText mobileinput;
    private EditText msgcodeinput;
    private TextView nextPageBtn;
    /**
     * Holds the server's verifyCode for the last request. It is cleared before each new request,
     * so an older code cannot pass while a reply is still pending.
     */
    private String generatedVerifyCode = "";
    /**
     * Holds the number the last code was sent to. The next step also requires the typed number to
     * still equal it, so a code cannot be reused for another number.
     */
    private String requestedPhoneNum = "";

    /**
     * Values of the reply's getCodeStatus field, compared case-insensitively in MyHander.
     */
    private static String OK_000 = "000";
    private static String mobileNum_used_003 = "003";
    private static String mobileNum_maxAllowed_002 = "002";
    private static String senderror_unknow = "004";

    //验证码
    private TimeCount time;

    static final int SHOW_GET_CODE_OK = 0;
    static final int SHOW_MOBILE_USED = 1;
    static final int SHOW_RESET_PASS_ERROR = 2;
    static final int SHOW_VERIFY_CODE_ERROR = 3;
    static final int SHOW_NOT_RIGHT_ERROR = 4;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("mobileReg", "onCreateView...");
        View view = View.inflate(getActivity(), R.layout.fragment_mobile_register, null);
        initView(view);
        return view;
    }

    private void initView(View view){
        mobileinput = (EditText) view.findViewById(R.id.mobile_input);
        msgcodeinput = (EditText) view.findViewById(R.id.msg_input);
        getCodeBtn = (Button) view.findViewById(R.id.msg_code);
        nextPageBtn = (TextView) view.findViewById(R.id.sms_next);
        regCheck = (ImageView) view.findViewById(R.id.reg_check);
        qqqpolicyTxt = (TextView) view.findViewById(R.id.qqqpolicy);
        orgReg = (RelativeLayout) view.findViewById(R.id.org_reg);

        orgReg.setOnClickListener(click);
        getCodeBtn.setOnClickListener(click);
        nextPageBtn.setOnClickListener(click);
        regCheck.setOnClickListener(click);
        qqqpolicyTxt.setOnClickListener(click);
    }

    @Override
    public void onResume(){
        super.onResume();
        //重置获取验证码
        if( time != null){
            time.cancel();
            time = null;
        }
        msgcodeinput.setText("");
        getCodeBtn.setText("发送验证码");
        getCodeBtn.setTextColor(Color.BLACK);
        getCodeBtn.setClickable(true);
    }

    @Override
    public void onStop(){
        super.onStop();
        // Cancelling here stops onTick and onFinish from changing the button while the fragment is
        // not visible.
        if( time != null){
            time.cancel();
            time = null;
        }
    }

    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Read and trimmed on every click, even for controls that ignore the number.
            String phNum = StringUtil.trim(mobileinput.getText().toString());
            switch (v.getId()) {
              case R.id.msg_code:
                  if( StringUtil.isValidMobileNum(phNum)){
                    generatedVerifyCode = "";
                    requestedPhoneNum = phNum;
                    // Stays disabled until MyHander re-enables it on a failure, or until
                    // TimeCount.onFinish runs after a success.
                    getCodeBtn.setClickable(false);
                    String url = AppContext.URL_Host + "getVerifyCodeForReg";
                    HttpConnectionUtil conn = new HttpConnectionUtil(getActivity().getApplicationContext());
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("mobileNum", phNum);
                    params.put("noNeedLogin", AppContext.Yes);
                    // The handler is built here, on the main thread, so handleMessage also runs on
                    // the main thread and may touch views. Its second argument is an empty string.
                    conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHander(MobileRegisterFragment.this, ""));
                  }else{
                      Toast.makeText(getActivity().getApplicationContext(), "请输入有效的手机号码", Toast.LENGTH_LONG).show();
                      mobileinput.setFocusable(true);
                      mobileinput.requestFocus();
                  }
                  break;
              case R.id.sms_next:
                  // When the policy box is unchecked, this click does nothing and shows no
                  // message.
                  if(agreePolicy){
                      String getCodeFromPhone = StringUtil.trim(msgcodeinput.getText().toString());
                      if( StringUtil.isValidMobileNum(phNum)){
                          // The code is never compared as typed: the decimal String.hashCode of
                          // the input must equal the stored value, ignoring case. For example,
                          // typing "1234" gives hashCode 1509442, so the server value must be
                          // "1509442". An empty input or a changed number fails before the hash is
                          // taken.
                          if( StringUtil.isNotEmpty(getCodeFromPhone) && phNum.equals(requestedPhoneNum) && ((""+getCodeFromPhone.hashCode()).equalsIgnoreCase(generatedVerifyCode))){
                              // Only the verified number is passed on. This fragment stays in the
                              // back stack, and onResume resets it on return.
                              Intent intent = new Intent(getActivity(), RegisterUserInfoActivity.class);
                              Bundle bundle = new Bundle();
                              bundle.putString("newPhoneNum", phNum);
                              intent.putExtras(bundle);
                              startActivity(intent);
                          }else{
                              Toast.makeText(getActivity().getApplicationContext(), "验证码不正确！", Toast.LENGTH_SHORT).show();
                          }
                      }else{
                          Toast.makeText(getActivity().getApplicationContext(), "请输入有效的手机号码", Toast.LENGTH_LONG).show();
                          mobileinput.setFocusable(true);
                          mobileinput.requestFocus();
                      }

                  }
                  break;
                case R.id.reg_check:
                    // Toggles the flag and swaps the check image to match.
                    agreePolicy = agreePolicy? false: true;
                    if( agreePolicy){
                        regCheck.setImageResource(R.drawable.check);
                    }else{
                        regCheck.setImageResource(R.drawable.uncheck);
                    }
                    break;
                case R.id.qqqpolicy:
                    Intent i = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
                    i.putExtra("page", "html/QQQRegPolicy.html");
                    i.putExtra("title", "使用条款和隐私政策");
                    startActivity(i);
                    break;
                case R.id.org_reg:
                    if(agreePolicy){
                        Intent j = new Intent(getActivity().getApplicationContext(), RegisterOrgInfoActivity.class);
                        startActivity(j);
                    }
                    break;
             }
        }
    };

    /**
     * Keeps only a weak reference to the fragment, so a reply that arrives late does not keep it
     * alive. When the fragment is gone, the reply is dropped.
     */
    static class MyHander extends android.os.Handler {
        WeakReference<MobileRegisterFragment> mFragmentReference;
        String type = "";

        MyHander(MobileRegisterFragment activity, String t) {
            mFragmentReference = new WeakReference<MobileRegisterFragment>(activity);
            this.type = t;
        }

        @Override
        public void handleMessage(Message msg) {
            MobileRegisterFragment frag = mFragmentReference.get();
            if (frag != null) {
                try{
                    JSONObject obj = new JSONObject((String) msg.obj);
                    String codeStatus = JSONUtil.getStringValue(obj, "getCodeStatus");
                    // On success, focus moves to the code field, the returned code is stored, and
                    // a 60-second countdown with 1-second ticks starts. The button stays disabled
                    // from the click onward.
                    if( codeStatus.equalsIgnoreCase(OK_000)){
                        frag.msgcodeinput.setFocusable(true);
                        frag.msgcodeinput.requestFocus();
                        frag.generatedVerifyCode = JSONUtil.getStringValue(obj, "verifyCode");;
                        // TimeCount is an inner class, so it must be created through the fragment
                        // instance.
                        frag.time = frag.new TimeCount(60000, 1000);
                        frag.time.start();
                    }else if(codeStatus.equalsIgnoreCase(mobileNum_used_003)){
                        Toast.makeText(frag.getActivity().getApplicationContext(), "此手机号码已经注册过！", Toast.LENGTH_SHORT).show();
                        frag.getCodeBtn.setClickable(true);
                    }else if(codeStatus.equalsIgnoreCase(mobileNum_maxAllowed_002)){
                        Toast.makeText(frag.getActivity().getApplicationContext(), "已经超过今天的验证短信次数，请明天再试", Toast.LENGTH_SHORT).show();
                        frag.getCodeBtn.setClickable(true);
                    }else if(codeStatus.equalsIgnoreCase(senderror_unknow)){
                        Toast.makeText(frag.getActivity().getApplicationContext(), "发送失败，请确保您的手机状态正常", Toast.LENGTH_SHORT).show();
                        frag.getCodeBtn.setClickable(true);
                    }else{
                        Toast.makeText(frag.getActivity().getApplicationContext(), "发送失败，请确保您的手机状态正常", Toast.LENGTH_SHORT).show();
                        frag.getCodeBtn.setClickable(true);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    frag.getCodeBtn.setClickable(true);
                    if (frag.getActivity() != null) {
                        Toast.makeText(frag.getActivity().getApplicationContext(), "发送失败，请确保您的手机状态正常", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /*定义一个倒计时的内部类*/
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {//计时完毕时触发
            getCodeBtn.setText("发送验证码");
            getCodeBtn.setTextColor(Color.BLACK);
            getCodeBtn.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            getCodeBtn.setClickable(false);
            getCodeBtn.setTextColor(Color.GRAY);
            getCodeBtn.setText(millisUntilFinished / 1000 + "秒后重发");
        }
    }
}
