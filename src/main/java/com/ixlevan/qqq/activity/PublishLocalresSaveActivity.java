/*
 * Runs the final step of publishing a local resource: the user picks a place, a detail address, an
 * end date and, for job and volunteer types, a reward, plus an optional other contact, and the
 * screen then validates and submits them. Text from the earlier screen arrives as intent extras
 * and goes into the request unchanged. Saving fills the shared params map and passes the static
 * fileList_newName to QQQUtil.processFileBeforeUpload. FileCompressHandler takes that result and
 * uploads the files with params to createLocalRes. UploadHandler reads the JSON reply; the OK
 * button stays disabled from save until one of these callbacks re-enables it.
 */
package com.ixlevan.qqq.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.util.DateUtil;
import com.ixlevan.qqq.util.QQQUtil;
import com.ixlevan.qqq.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PublishLocalresSaveActivity extends QQQActivity{
	RelativeLayout h_previous; // 返回
	RelativeLayout h_OK; // 完成

	TextView title;
	ImageView funcImg; // 右上角功能图标
	
	RelativeLayout reward; // 酬谢
	RelativeLayout contact; // 联系人
	RelativeLayout address; // 地点选择
	RelativeLayout enddate; // 结束日期

	TextView p_address_val; // 地点值
	EditText p_detail_address; // 详细地址
	TextView p_date_val; // 结束日期
	LinearLayout rewardSection; // 是否启用酬谢选项：招聘，志愿
	TextView p_reward_val; // 酬谢
	TextView p_contact_val; // 联系人

	// 时间选择要用到的变量
	private Calendar calendar=Calendar.getInstance();
	/**
	 * Today's date from calendar; mMonth is zero-based as Calendar.MONTH returns it, and all three
	 * seed both the default end date and the date picker.
	 */
	int mYear;
	int mMonth;
	int mDay;
	
	int picHeight = 0;
	/**
	 * Filled by save() and read later by FileCompressHandler when it starts the upload, so it must
	 * not change between the two; each save clears it first.
	 */
	Map<String, String> params = new HashMap<String, String>(); // 请求参数值

	/**
	 * Place path joined with AppContext.Addr_Separator; save() splits it into country and up to
	 * five admin levels.
	 */
	String citySeletecd = ""; // 已选地点
	String resType = ""; // 要发布的资源的类型
	
	/**
	 * Sent as the reward parameter on every save, empty string when none was set.
	 */
	String rewardTxt = ""; // 酬谢，可能为空
	String otherContactName = ""; // 其他联系人姓名
	String ontherContactTel = ""; // 其他联系人电话 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("PublishLocalresSaveActivity", "onCreate...");
		setContentView(R.layout.activity_publish_localres2);
		
		// Must be read before initView(), which uses it to decide whether the reward section is
		// shown.
		resType = getIntent().getStringExtra("tagSelected");
	    currentActivity = PublishLocalresSaveActivity.class;
		initView();

		// Runs after initView() because title is only looked up there.
		title.setText(getIntent().getStringExtra("title"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results leave the previous choices untouched.
		if(resultCode == Activity.RESULT_OK){
			if( requestCode == ADDRESS_REQUEST_FOR_PUBLISH) {
				// 获取结果：详细地址
				Bundle b = data.getBundleExtra("placeSelected");
			    ArrayList<String> pl = b.getStringArrayList("placeSelected");
			    // Only the first place is used, in line with maxPlace 1; the detail address is
			    // cleared because it belonged to the old place.
			    if(pl!=null && pl.size() > 0 ) {
				    citySeletecd = pl.get(0);
					p_address_val.setText(StringUtil.getShowAddress(citySeletecd));
					p_detail_address.setText(""); // 重置详细地址
			    }
			} else if( requestCode == 3 ) { // 处理酬谢
				rewardTxt = data.getStringExtra("reward");
				// Only the label is shortened, e.g. a 20-character reward shows its first 15
				// characters plus "..."; rewardTxt keeps the full text for submission.
				if(rewardTxt.length() > 15) {
					p_reward_val.setText(rewardTxt.substring(0, 15) + "...");
				}  else if ( StringUtil.isNullOrEmpty(rewardTxt) ) {
					p_reward_val.setText("无");
				} else {
					p_reward_val.setText(rewardTxt);
				}
			} else if( requestCode == 4 ) {
				// 获取联系人信息
				otherContactName = data.getStringExtra("contactName");
				ontherContactTel = data.getStringExtra("contactTel");

				// With no name the phone is dropped too, so save() sends neither contact
				// parameter.
				if ( StringUtil.isNullOrEmpty(otherContactName) ) {
					ontherContactTel = "";
					p_contact_val.setText("自己");
				} else {
					p_contact_val.setText(otherContactName);
				}
			}
		}
	}
	
	/**
	 * 初始化视图
	 */
	private void initView(){
		h_previous = (RelativeLayout) findViewById(R.id.h_previous);
		title = (TextView) findViewById(R.id.h_txt);
		h_OK = (RelativeLayout) findViewById(R.id.h_func);
		funcImg = (ImageView) findViewById(R.id.funcimg);
		reward = (RelativeLayout) findViewById(R.id.reward);
		contact = (RelativeLayout) findViewById(R.id.contact);
		address = (RelativeLayout) findViewById(R.id.address);
		enddate = (RelativeLayout) findViewById(R.id.enddate);
		
		p_address_val = (TextView) findViewById(R.id.p_address_val);
		p_detail_address = (EditText) findViewById(R.id.p_address_val2);
		
		p_date_val = (TextView) findViewById(R.id.p_date_val);
		
		rewardSection = (LinearLayout) findViewById(R.id.rewardSection);
		// 如果为招聘信息、志愿信息，打开酬谢选项
		if( AppContext.Type_LocRes_job.equalsIgnoreCase(resType) 
				|| AppContext.Type_LocRes_volunteer.equalsIgnoreCase(resType)) {
			rewardSection.setVisibility(View.VISIBLE);
		}
		p_reward_val = (TextView) findViewById(R.id.p_reward_val);
		
		p_contact_val = (TextView) findViewById(R.id.p_contact_val);
		
		funcImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_ok));
		
		// 设定日期控件初始值（当前日期）
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
		
		// 默认截止日期为下个月的同一天
		int theMonth = mMonth + 2;
		int theYear = mYear;
		if ( theMonth > 12 ) {
			theMonth = 1;
			theYear += 1;
		}
		Calendar nextMonth = Calendar.getInstance();
		// Set to day 1 of the target month (month converted back to zero-based) so
		// getActualMaximum reports that month's length.
		nextMonth.set(theYear, theMonth - 1, 1);
		// Clamps the day, e.g. from January 31 the default becomes February 28, or 29 in a leap
		// year.
		int theDay = Math.min(mDay, nextMonth.getActualMaximum(Calendar.DAY_OF_MONTH));
		// save() parses this text back with sdf, so the two formats must agree.
		p_date_val.setText(theYear + "-" + StringUtil.formatForMD(theMonth) + "-" + StringUtil.formatForMD(theDay));
		
		
		// 展示当前地址
		citySeletecd = QQQApplication.getInstance().gps_CityName;
		p_address_val.setText(StringUtil.getShowAddress(citySeletecd));
		
		// 展示当前详细地址
		p_detail_address.setText(QQQApplication.getInstance().gps_detailAddress);
		// 绑定监听器
		h_previous.setOnClickListener(menuClick);
		h_OK.setOnClickListener(menuClick);
		reward.setOnClickListener(menuClick);
		address.setOnClickListener(menuClick);
		enddate.setOnClickListener(menuClick);
		contact.setOnClickListener(menuClick);
	}
	
	/**
	 * 菜单点击响应
	 */
	OnClickListener menuClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Runs before every action so the keyboard does not cover the next screen or dialog.
			hideInputKeyboard();
			switch (v.getId()) {
			case R.id.h_previous: // 返回上一页
				finish();
				break;
			case R.id.h_func: // 保存
				save();
				break;
			case R.id.address: // 详细地址选择
				Intent intent = new Intent(getApplicationContext(), NewPlaceSelectActivity.class);
				intent.putExtra("placeSelected", citySeletecd); // 默认传入当前地点，以体现层次关系
				intent.putExtra("maxPlace", 1); // 最多选择1个地点
				startActivityForResult(intent, LocationNetWorkActivity.ADDRESS_REQUEST_FOR_PUBLISH); // 发布中详细地址选择请求码
				break;
			case R.id.enddate: // 结束日期选择
				// The picker opens on today rather than on the shown default; monthOfYear is
				// zero-based, hence the +1 when formatting.
				DatePickerDialog dpd = new DatePickerDialog(PublishLocalresSaveActivity.this, DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						p_date_val.setText(year + "-" + StringUtil.formatForMD(monthOfYear+1) + "-" + StringUtil.formatForMD(dayOfMonth));
					}
				}, mYear, mMonth, mDay);
				dpd.show();
				break;
			case R.id.reward: // 酬谢
				Intent rewardI = new Intent(getApplicationContext(), SetRewardActivity.class);
				rewardI.putExtra("rewardTxt", rewardTxt);
				// Request codes 3 and 4 must match the branches in onActivityResult.
				startActivityForResult(rewardI, 3);
				break;
			case R.id.contact: // 其他联系人
				Intent contactI = new Intent(getApplicationContext(), SetContactPersonActivity.class);
				contactI.putExtra("contactName", otherContactName);
				contactI.putExtra("contactTel",ontherContactTel);
				startActivityForResult(contactI, 4);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Each focus gain schedules a one-shot task 100 ms later to show the keyboard; the task
		// cancels its own Timer so the timer thread ends.
		if( hasFocus ) {
			// 延迟弹出键盘
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					InputMethodManager inputManager = (InputMethodManager) p_detail_address.getContext().getSystemService(
							INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(p_detail_address, 0);
					timer.cancel();
				}
			}, 100);
			
			// 光标移至详细地址末尾
		    Editable etext = p_detail_address.getText();

		    // Puts the cursor after the prefilled detail address.
		    Selection.setSelection(etext, etext.length()); 
		}
	}
	
	
	/**
	 * 校验并发起保存请求
	 */
	private void save() {
		// Any exception here, such as a ParseException from sdf.parse on malformed date text, is
		// only printed, and no message is shown.
		try{
			String endDate = p_date_val.getText().toString();
			String detailAddress = p_detail_address.getText().toString();
			
			// 前端数据校验
			// 地点
			if( StringUtil.isNullOrEmpty(citySeletecd) ){
				Toast.makeText(getApplicationContext(), "请选择一个地点", Toast.LENGTH_SHORT).show();
			} 
			// 截止日期
			else if ( StringUtil.isNullOrEmpty(endDate) ) {
				Toast.makeText(getApplicationContext(), "请选择有效截止日期", Toast.LENGTH_SHORT).show();
			}
			// 截止日期 > 当前日期
			else if (DateUtil.compareDates(DateUtil.getSystemDate(), sdf.parse(endDate)) >= 0) {
				Toast.makeText(getApplicationContext(), "请选择有效截止日期", Toast.LENGTH_SHORT).show();
			} 
			else { // 数据校验通过，请求保存
				processingDialog = createLoadingDialog(this, "加载中...");
				processingDialog.show();
				
	    		// Re-enabled only by FileCompressHandler or UploadHandler.
	    		h_OK.setClickable(false); // 禁止重复点击
				
				// 请求参数
				params.clear();
				
				// 省+市+区
				String[] addr = citySeletecd.split(AppContext.Addr_Separator); 
				params.put("country", addr[0].trim());
				params.put("adminAreaLevel1", addr.length>1?addr[1].trim():"");
				params.put("adminAreaLevel2", addr.length>2?addr[2].trim():"");
				params.put("adminAreaLevel3", addr.length>3?addr[3].trim():"");
				params.put("adminAreaLevel4", addr.length>4?addr[4].trim():"");
				params.put("adminAreaLevel5", addr.length>5?addr[5].trim():"");
				
				params.put("detailAddress", detailAddress);
				params.put("reward", rewardTxt);
				params.put("prepaid", "");
				// 联系人信息：可能为空
				if( StringUtil.isNotEmpty(otherContactName) && StringUtil.isNotEmpty(ontherContactTel) ){
					params.put("contactName", otherContactName);
					params.put("contactTel",ontherContactTel);
				}
				
				params.put("date", endDate);
				// These values come from the earlier screen's extras; tag repeats tagSelected.
				params.put("title", getIntent().getStringExtra("resTitle"));
				params.put("requirement", getIntent().getStringExtra("requirement"));
				params.put("note", getIntent().getStringExtra("desc"));
				params.put("tag", getIntent().getStringExtra("tagSelected"));
				
				FileCompressHandler compressH = new FileCompressHandler(PublishLocalresSaveActivity.this);
				// Processing is asynchronous, and its result reaches FileCompressHandler as a
				// message.
				QQQUtil.processFileBeforeUpload(QQQActivity.fileList_newName, compressH);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 上传文件并发起最终请求
	 */
	static class UploadHandler extends Handler {
		/**
		 * Held weakly so a pending callback does not keep a finished activity alive; if it has
		 * been collected, the result is ignored.
		 */
		WeakReference<PublishLocalresSaveActivity> mActivityRef;

		UploadHandler(PublishLocalresSaveActivity activity) {
			mActivityRef = new WeakReference<PublishLocalresSaveActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PublishLocalresSaveActivity mActivity = mActivityRef.get();
			if (mActivity != null) {
				try{
					mActivity.closeProcessingDialog();

					String status = (String) msg.obj;
					// The reply must be a JSON string with a status field; anything else throws
					// and falls through to the catch, which re-enables the button.
					JSONObject h = new JSONObject(status);
					if (  AppContext.Success.equalsIgnoreCase(h.getString("status")) ){
						Toast.makeText(mActivity, "发布成功", Toast.LENGTH_SHORT).show();
						
						// 跳转至本地资源页面
						Intent i = new Intent(mActivity, NewMainActivity.class);
						// The static index is set before the start so the main screen opens on tab
						// "2".
						NewMainActivity.fragInd = "2";
						mActivity.startActivity(i);
						
						mActivity.finish();
						
						// Cleared after finishing so the next publish starts with no files.
						fileList_newName.clear(); // 之前已经处理过文件
						
						// 删除所有临时文件
						QQQUtil.deleteAllTempFile();
					} else {
						Toast.makeText(mActivity, "发布失败，请稍候再试", Toast.LENGTH_SHORT).show();
					}
					
					// Reached on both success and failure so the user can retry.
					mActivity.h_OK.setClickable(true);

				} catch (Exception e) {
					e.printStackTrace();

		    		mActivity.h_OK.setClickable(true);
				}
				
			}
		}
	}	
    
    /**
     * 压缩文件处理结果回调
     */
    static class FileCompressHandler extends Handler {
    	WeakReference<PublishLocalresSaveActivity> mActivityRef;

    	FileCompressHandler(PublishLocalresSaveActivity activity) {
    		mActivityRef = new WeakReference<PublishLocalresSaveActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PublishLocalresSaveActivity mActivity = mActivityRef.get();
			if (mActivity != null) {
				try{

					String status = (String) msg.obj;
					
					// Any status other than Fail (compared case-insensitively) is read as file
					// paths joined by "###", with empty segments dropped, e.g. "a.jpg###b.jpg###"
					// gives [a.jpg, b.jpg].
					if( !AppContext.Fail.equalsIgnoreCase(status) ){ // 文件处理成功
						String[] files = status.split("###");
						
						ArrayList<String> newfileList = new ArrayList<String>();
						for (int i = 0; i < files.length; i++) {
							if(StringUtil.isNotEmpty(files[i])) {
								newfileList.add(files[i]);
							}
						}
						
						String url = AppContext.URL_Host + "createLocalRes";
						HttpConnectionUtil uploadFile = new HttpConnectionUtil(mActivity);
						// The loading dialog stays open here; UploadHandler closes it when the
						// reply arrives.
						uploadFile.uploadFiles(url, mActivity.params, newfileList, new UploadHandler(mActivity));
						
					} else {
						mActivity.closeProcessingDialog();
			    		mActivity.h_OK.setClickable(true);
			    		fileList_newName.clear();
						// 删除所有临时文件
						QQQUtil.deleteAllTempFile();
			    		Toast.makeText(mActivity, "发布失败，请稍候再试", Toast.LENGTH_SHORT).show();
					}
					
				}catch (Exception e) {

					e.printStackTrace();
		    		mActivity.h_OK.setClickable(true);
				}
			}
		}
    }	
   
}
