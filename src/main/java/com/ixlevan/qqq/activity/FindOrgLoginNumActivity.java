/*
 * Lets a user recover the company login number by verifying the mobile number. The user enters the
 * full organisation name and mobile number and asks for a code, which is posted to the server; the
 * handler reads getCodeStatus, and on "000" it stores the returned verify value, sets
 * isSendSuccess and starts a 60-second timer. The timer switches the buttons between countdown and
 * "sent" states. The next button hashes the typed code, compares it with the stored value, and on
 * a match opens ShowOrgLoginNumActivity with the name, number and typed code. onDestroy resets
 * that state and stops the timer.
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

/**
 * 找回企业登录号
 * 
 * 
 */
public class FindOrgLoginNumActivity extends Activity {

	private EditText orgFullName, telNum, verifyCode;
	private Button getVerCodeBtn;
	private TextView nextBtn;
	private RelativeLayout previous;
	private TextView title;
	/**
	 * Set only by the handler on status "000", and reset in onDestroy.
	 */
	private boolean isSendSuccess = false;
	/**
	 * Compared with the decimal String.hashCode of the typed code: typing "1" (hash 49) matches
	 * only a stored value of "49".
	 */
	private String generatedVerifyCode;// 从后台发送过来的验证码
	private TimeCount time;

	/*
	 * 倒计时显示界面接收验证码
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			getVerCodeBtn.setText("重新获取");
			getVerCodeBtn.setTextColor(Color.BLACK);
			getVerCodeBtn.setClickable(true);
			// When the countdown runs out, the next button can no longer be clicked until a new
			// code is sent.
			nextBtn.setClickable(false);

		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// The handler sets this flag before starting the timer, so the first tick takes this
			// branch, cancels the timer and shows the button as sent.
			if (isSendSuccess) {
				time.cancel();
				getVerCodeBtn.setClickable(true);
				getVerCodeBtn.setText("验证码已发送");
				getVerCodeBtn.setTextColor(Color.BLACK);
				nextBtn.setClickable(true);

			} else {
				getVerCodeBtn.setClickable(false);
				getVerCodeBtn.setTextColor(Color.GRAY);
				// Integer division floors the seconds, e.g. 59400 ms remaining displays 59.
				getVerCodeBtn.setText("重新获取 " + millisUntilFinished / 1000 + "秒");// 设置倒计时时间

			}

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_find_orgnum);
		initView();
	}

	private void initView() {
		previous = (RelativeLayout) findViewById(R.id.h_back);
		title = (TextView) findViewById(R.id.h_txt);
		orgFullName = (EditText) findViewById(R.id.orgfullname);
		telNum = (EditText) findViewById(R.id.contacttel);
		verifyCode = (EditText) findViewById(R.id.verify_code_edittext);
		getVerCodeBtn = (Button) findViewById(R.id.get_verify_code_btn);
		nextBtn = (TextView) findViewById(R.id.next_btn);

		title.setText("找回企业会员号");
		previous.setOnClickListener(click);
		getVerCodeBtn.setOnClickListener(click);
		nextBtn.setOnClickListener(click);
	}

	static class MyHandler extends Handler {

		WeakReference<FindOrgLoginNumActivity> mActivityReference;

		MyHandler(FindOrgLoginNumActivity activity) {
			mActivityReference = new WeakReference<FindOrgLoginNumActivity>(activity);
		}

		/*
		 * 根据返回的值分不同的情况 000 成功 002 超过每天获取次数限制 004 请求失败
		 * 005企业全称和联系人电话必须输入 999 未找到企业信息 成功时传回verifyCode值
		 */
		@Override
		public void handleMessage(Message msg) {
			final FindOrgLoginNumActivity activity = mActivityReference.get();
			try {
				if (activity != null) {
					String response = (String) msg.obj;
					// A reply that is not valid JSON throws here and ends in the catch below,
					// which shows the generic failure toast.
					org.json.JSONObject data = new org.json.JSONObject(response);
					String status = JSONUtil.getStringValue(data, "getCodeStatus");
					if ("000".equalsIgnoreCase(status)) {
						activity.isSendSuccess = true;
						activity.generatedVerifyCode = JSONUtil.getStringValue(data, "verifyCode");
						// 60000 ms in total with a tick every 1000 ms; each successful reply
						// replaces the timer held in the field.
						activity.time = activity.new TimeCount(60000, 1000);
						activity.time.start();

					} else if ("005".equalsIgnoreCase(status)) {
						Toast.makeText(activity, "请输入企业/组织全称 和 联系人电话！", Toast.LENGTH_SHORT).show();
					} else if ("002".equalsIgnoreCase(status)) {
						Toast.makeText(activity, "每天只有5次获得验证码机会,您已超过限制！", Toast.LENGTH_SHORT).show();
					} else if ("999".equalsIgnoreCase(status)) {
						Toast.makeText(activity, "未找到企业/组织信息！", Toast.LENGTH_SHORT).show();
					} else if ("004".equalsIgnoreCase(status)) {
						// A status not listed here falls through with no feedback.
						Toast.makeText(activity, "请求失败，请稍微再试！", Toast.LENGTH_SHORT).show();
					}

				}

			} catch (Exception e) {
				FindOrgLoginNumActivity current = mActivityReference.get();
				if (current != null) {
					Toast.makeText(current, "请求失败，请稍微再试！", Toast.LENGTH_SHORT).show();
				}
			}

		}
	}

	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both fields are read on every click, including the back button, where they are
			// unused.
			String phNum = StringUtil.trim(telNum.getText().toString()); // 手机号
			String orgName = StringUtil.trim(orgFullName.getText().toString());// 企业全称
			switch (v.getId()) {

			case R.id.get_verify_code_btn:
				if (StringUtil.isNullOrEmpty(orgName)) {
					Toast.makeText(getApplicationContext(), "请输入企业/组织的全称", Toast.LENGTH_LONG).show();
				} else if (!StringUtil.isValidMobileNum(phNum)) {
					Toast.makeText(getApplicationContext(), "请输入有效的手机号码", Toast.LENGTH_LONG).show();
				} else {
					String url = AppContext.URL_Host + "getVerifyCodeForOrgLoginNum";
					HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
					Map<String, String> params = new HashMap<String, String>();
					params.put("orgFullName", orgName);
					params.put("contactNum", phNum);
					params.put("noNeedLogin", AppContext.Yes);
					conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(FindOrgLoginNumActivity.this));

				}
				break;

			case R.id.next_btn:
				String getCodeFromPhone = StringUtil.trim(FindOrgLoginNumActivity.this.verifyCode.getText().toString()); // 输入的验证码
				// If the phone field no longer holds a valid number, the click does nothing.
				if (StringUtil.isValidMobileNum(phNum) && getCodeFromPhone != null) {
					// 用户输入的验证码hashcode和生成的hashcode比较
					if ((getCodeFromPhone.hashCode() + "").equalsIgnoreCase(generatedVerifyCode)) {
						Intent intent = new Intent(FindOrgLoginNumActivity.this, ShowOrgLoginNumActivity.class);
						Bundle b = new Bundle();
						b.putString("orgFullName", orgName);
						b.putString("contactNum", phNum);
						// The plain typed code is passed on, not its hash.
						b.putString("checkCode", getCodeFromPhone);
						intent.putExtras(b);
						FindOrgLoginNumActivity.this.startActivity(intent);
						// Finishing keeps the back button from returning to this form.
						FindOrgLoginNumActivity.this.finish();
					} else {
						Toast.makeText(FindOrgLoginNumActivity.this.getApplicationContext(), "验证码错误", Toast.LENGTH_SHORT).show();
					}

				}

				break;
			case R.id.h_back:
				// 返回上一页面
				FindOrgLoginNumActivity.this.finish();

				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isSendSuccess = false;
		generatedVerifyCode = "";
		if (this.time != null) {
			// Stops the timer so it cannot tick into the views of a destroyed activity.
			this.time.cancel();
			this.time = null;
		}

	}

}
