/*
 * Shows the logged-in user's profile screen and lets them change their logo. Each resume posts a
 * showUserInfo request with the account type and user id from the app-wide parameter map, and
 * MyHandler writes the reply into that map and onto the views. The click listener routes rows to
 * other screens, to the logout dialog, or to a picture-change popup. A picked or captured photo
 * goes through crop, and the cropped bitmap is saved to a temp file and shown. It is then passed
 * to processFileBeforeUpload, whose FileHandler uploads the result and hands the reply to
 * SaveLogoHandler. All three handlers hold the activity weakly and do nothing once it has been
 * collected.
 */
package com.ixlevan.qqq.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionCallback;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.QQQUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.CircleImageView;
import com.ixlevan.qqq.view.PopupChangePicView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyOrgActivity extends QQQActivity {
	private RelativeLayout mePreviousBtn;
	private RelativeLayout userInfo;
	private TextView orgName;
	private TextView activeLevel;
	private TextView creditAmount;
	private CircleImageView org_logo;
	private RelativeLayout credit_desc;
	private RelativeLayout active_desc;
	private RelativeLayout myTask_row;
	private RelativeLayout myLocalres_row;
	private RelativeLayout orgInfo_row;
	private RelativeLayout loginOut_row;
	private RelativeLayout about_row;
	
	float density;
	int screenWidth;
	int screenHeight;

	/**
	 * Must run after setContentView, since every lookup reads the inflated layout; root is stored
	 * on the inherited field and later anchors the picture popup.
	 */
	private void initAllFields(){
		root = (FrameLayout) findViewById(R.id.root);
		
		mePreviousBtn = (RelativeLayout) findViewById(R.id.me_back);
		
		userInfo = (RelativeLayout) findViewById(R.id.people_imgs);
		orgName = (TextView) findViewById(R.id.people_name);
		org_logo = (CircleImageView)findViewById(R.id.people_logo);
		
		activeLevel = (TextView) findViewById(R.id.active_level_val);
		creditAmount = (TextView) findViewById(R.id.credit_amount_val);
		active_desc = (RelativeLayout)findViewById(R.id.active_desc);
		credit_desc = (RelativeLayout)findViewById(R.id.credit_desc);
		
		myTask_row = (RelativeLayout)findViewById(R.id.task_row);
		myLocalres_row = (RelativeLayout)findViewById(R.id.localres_row);
		orgInfo_row = (RelativeLayout)findViewById(R.id.orgInfo_row);
		
		loginOut_row = (RelativeLayout)findViewById(R.id.loginOut_row);
		about_row = (RelativeLayout)findViewById(R.id.about_row);

		// Every clickable row shares the one listener below, which dispatches on view id; its
		// field initializer has already run at construction, so it is non-null here.
		mePreviousBtn.setOnClickListener(click);
		
		org_logo.setOnClickListener(click);
		
		myTask_row.setOnClickListener(click);
		myLocalres_row.setOnClickListener(click);
		orgInfo_row.setOnClickListener(click);
		
		loginOut_row.setOnClickListener(click);
		about_row.setOnClickListener(click);
		credit_desc.setOnClickListener(click);
		active_desc.setOnClickListener(click);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orginfo);
		Log.i("MyOrgActivity", "onCreate");
		this.currentActivity = MyOrgActivity.class;
		initAllFields();
	}
	@Override
	protected void onResume() {
		super.onResume();
		Log.i("MyOrgActivity", "onresume");
		// Fetching on every resume, not just in onCreate, re-reads the profile whenever the user
		// comes back from one of the screens opened below.
		loadUserInfo();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseImageViewMemory(this.org_logo);
	}
	/**
	 * Both parameters come from the app-wide map, and the reply lands in MyHandler tagged
	 * "loadUser", which is the only type its handleMessage acts on.
	 */
	private void loadUserInfo() {
		String url = AppContext.URL_Host + "showUserInfo";

		Map<String, String> params = new HashMap<String, String>();
		params.put("showAcctType", QQQApplication.getInstance().appParam.get(AppContext.Config_AcctType));
		params.put("showUserId", QQQApplication.getInstance().appParam.get(AppContext.Config_UserId));	
		
		HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
		conn.asyncConnect(url, conn.POST, params, new MyHandler(this,"loadUser"));

	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && resultCode == RESULT_OK) {
			// Gallery and camera results both feed crop, and the cropped image returns here later
			// under PHOTO_REQUEST_CUT.
			if (requestCode == PHOTO_REQUEST_GALLERY) {
				// The picker returns its paths in a bundle under "picSelected"; only the first
				// path is cropped, and a null or empty list crops nothing.
				Bundle extras = data.getBundleExtra("picSelected");
				ArrayList<String> fileList = extras.getStringArrayList("picSelected");
				if (fileList != null && fileList.size() > 0){
					crop(Uri.fromFile(new File(fileList.get(0))));
				}
			}else if (requestCode == PHOTO_REQUEST_CAMERA) {
				// The camera wrote to the path chosen when the logo was tapped, so tempFilePath
				// must still hold that value.
				crop(Uri.fromFile(new File(tempFilePath))); 
			} else if (requestCode == PHOTO_REQUEST_CUT) {
				// The cropped bitmap comes back in the "data" extra.
				Bitmap bitmap = (Bitmap)data.getParcelableExtra("data");
				String tempFileName = "";
				try{
					// A fixed name means each new crop overwrites the previous temp logo file.
					tempFileName=QQQApplication.ImageRootPath+"/qqqtemp_logo.jpg";
					QQQUtil.createTempPicFile(tempFileName,bitmap);
					Uri imageUri = Uri.parse("file://"+tempFileName);
					InputStream logoStream = getContentResolver().openInputStream(imageUri);
					try{
						// Decoding from the saved file displays exactly the bytes that will be
						// uploaded.
						org_logo.setImageBitmap(BitmapFactory.decodeStream(logoStream));
					}finally{
						logoStream.close();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				ArrayList<String> fileList_newName = new ArrayList<String>();
				fileList_newName.add(tempFileName);	
				// Preparation reports back through FileHandler, which continues the upload chain.
				QQQUtil.processFileBeforeUpload(fileList_newName,new FileHandler(this));				
			}
		}
	}
	/**
	 * Unknown ids fall through to default and are ignored. The two description rows open
	 * WebViewActivity with a bundled HTML page and a title, and the resource and task rows pass
	 * the logged-in user's id.
	 */
	View.OnClickListener click = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.me_back:
				finish();
				break;
			case R.id.active_desc:
				Intent activeIntent = new Intent(getApplicationContext(),
						WebViewActivity.class);
				activeIntent.putExtra("page", "html/QQQActiveLevel.html");
				activeIntent.putExtra("title", "活跃度积分说明");
				startActivity(activeIntent);
				overridePendingTransition(R.anim.alphain,
						R.anim.alphout);
				break;
			case R.id.credit_desc:
				Intent creditIntent = new Intent(getApplicationContext(),
						WebViewActivity.class);
				creditIntent.putExtra("page", "html/QQQCreditAmt.html");
				creditIntent.putExtra("title", "诚信积分规则说明");
				startActivity(creditIntent);
				overridePendingTransition(R.anim.alphain,
						R.anim.alphout);
				break;
			case R.id.localres_row:
				Intent localResIntent = new Intent(getApplicationContext(),MyOrgLocalResActivity.class);
				localResIntent.putExtra("showUserId",QQQApplication.getInstance().appParam.get(AppContext.Config_UserId));
				// Because the id passed equals the logged-in id, MyOrgLocalResActivity takes its
				// own-resources branch and does not use this name for its title.
				localResIntent.putExtra("showUserName","我");
				startActivity(localResIntent);
				overridePendingTransition(R.anim.alphain,
						R.anim.alphout);
				break;
			case R.id.task_row:
				Intent taskIntent = new Intent(getApplicationContext(),MyOrgTaskActivity.class);
				taskIntent.putExtra("showUserId",QQQApplication.getInstance().appParam.get(AppContext.Config_UserId));
				taskIntent.putExtra("showUserName","我");
				startActivity(taskIntent);
				overridePendingTransition(R.anim.alphain,
						R.anim.alphout);
				break;
			case R.id.loginOut_row:
				logoutDialog();
				break;
			case R.id.about_row:
				Intent aboutIntent = new Intent(getApplicationContext(),AboutActivity.class);
				startActivity(aboutIntent);
				overridePendingTransition(R.anim.alphain,
						R.anim.alphout);
				break;
			case R.id.people_logo:
				// The timestamp gives each tap a fresh camera target file, so a new capture never
				// reuses an earlier path.
				tempFilePath =QQQApplication.ImageRootPath+"/qqqtemp" + String.valueOf(System.currentTimeMillis()) + ".jpg";
				new PopupChangePicView(MyOrgActivity.this,root,1,tempFilePath);	
				break;
			case R.id.orgInfo_row:
				Intent orgIntent = new Intent(getApplicationContext(),OrgSettingActivity.class);
				startActivity(orgIntent);
				break;				
			default:
				break;
			}
		}
	};
	/**
	 * On confirm, the logout request is fire-and-forget, with a callback that only logs the
	 * response. The app map is cleared without waiting for the server, and doLogout runs even if
	 * building the request throws, because it sits outside the try.
	 */
	public void logoutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
		builder.setMessage("确定要退出登录吗?");
		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						try{
							String url = AppContext.URL_Host + "logout";							
							Map<String,String> params = new HashMap<String,String>();
							params.put("userId",getConfigValue(AppContext.Config_UserId));
							
							HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
							conn.asyncConnect(url, conn.POST, params, new HttpConnectionCallback(){

								@Override
								public void execute(String response) {
									Log.i("logout",response);									
								}								
							});
							QQQApplication.getInstance().appParam.clear();
						}catch(Exception e){
							e.printStackTrace();
							Log.d("",e.getMessage());	
						}
						doLogout();
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}
	/**
	 * The weak reference lets a late network reply arrive after the activity is gone without
	 * keeping it alive; type picks the branch, compared case-insensitively.
	 */
	static class MyHandler extends Handler {
		WeakReference<MyOrgActivity> mActivityReference;
		String type="";  
		MyHandler(MyOrgActivity activity,String type) {
			mActivityReference = new WeakReference<MyOrgActivity>(activity);
			this.type = type;
		}
		@Override
		public void handleMessage(android.os.Message msg) {
			MyOrgActivity activity = mActivityReference.get();
			try{					
				if(activity !=null){ 
					if ("loadUser".equalsIgnoreCase(type)) { 
						String response = (String)msg.obj;
						// Only a success status with a non-empty body1List is used, and only its
						// first row.
						RespData resp = HttpConnectionUtil.parseDataStr(response);
						Log.d("userHandler","handler ");
						if(AppContext.Success.equalsIgnoreCase(resp.status)){
							if(resp.body1List != null  && resp.body1List.length() > 0 ){							
								JSONObject data = resp.body1List.getJSONObject(0);

								String fullName = JSONUtil.getStringValue(data, "userName");
								String accreditedInd =  JSONUtil.getStringValue(data, "accreditedInd");
						
								String creditAmt =  JSONUtil.getStringValue(data, "creditAmount");
								String activeLvl =  JSONUtil.getStringValue(data, "activeLevel");
								String logoId =  JSONUtil.getStringValue(data, "userLogoId");
								String mobileNum =  JSONUtil.getStringValue(data, "mobileNum");
						
								QQQApplication.getInstance().appParam.put(AppContext.User_NickName,fullName);
								QQQApplication.getInstance().appParam.put("accreditedInd",accreditedInd);
								QQQApplication.getInstance().appParam.put("mobileNum",mobileNum);
														
								// Blank values get defaults ("0" credit, "1" activity level, "0"
								// logo id) and others are trimmed, e.g. " 12 " is stored as "12".
								QQQApplication.getInstance().appParam.put("creditAmount",StringUtil.isNullOrEmpty(creditAmt)?"0" : creditAmt.trim());
								QQQApplication.getInstance().appParam.put("activeLevel", StringUtil.isNullOrEmpty(activeLvl)?"1" : activeLvl.trim());
								QQQApplication.getInstance().appParam.put("logoId", StringUtil.isNullOrEmpty(logoId)?"0" : logoId.trim());
								
								String picId = QQQApplication.getInstance().appParam.get("logoId");
								// The logo id is put into the loadpic URL only when it passes the
								// numeric check; otherwise the current image stays.
								if(StringUtil.isNumericString(picId)){
									String url = AppContext.URL_Host +"loadpic?picId="+QQQApplication.getInstance().appParam.get("logoId");
									ImageLoader.getInstance().displayImage(url,activity.org_logo,QQQApplication.getInstance().optionForUser,null);
								}							
									
								QQQUtil.setUserInfo(null,activity.userInfo, data);

								activity.orgName.setText(JSONUtil.getStringValue(data, "userName"));
								// The labels read back from the map, so the defaults above show
								// whenever the server leaves those fields blank.
								activity.activeLevel.setText("活跃度:"+ QQQApplication.getInstance().appParam.get("activeLevel"));
								activity.creditAmount.setText("诚信积分:"+ QQQApplication.getInstance().appParam.get("creditAmount"));
							}							
						}						 			
					}	
				}
			}catch(Exception e){}
		}
	}		
	/**
	 * Last step of the logo upload: it closes the processing dialog, reads "status" from the JSON
	 * reply and shows a success or failure toast. It then deletes the temp files; a reply that
	 * fails to parse skips the toast and the deletion.
	 */
	static class SaveLogoHandler extends Handler {
		WeakReference<MyOrgActivity> mActivityReference;     
		SaveLogoHandler(MyOrgActivity activity) {
			mActivityReference = new WeakReference<MyOrgActivity>(activity);
		}
		@Override
		public void handleMessage(android.os.Message msg) {
			MyOrgActivity activity = mActivityReference.get();
			try{					
				if(activity!=null){
					activity.closeProcessingDialog();
					String status = (String)msg.obj;						
					JSONObject json = new JSONObject(status);
					if(AppContext.Success.equalsIgnoreCase(json.getString("status"))){
						Toast.makeText(activity,"头像更新成功",Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(activity,"头像更新失败，请稍候再试",Toast.LENGTH_SHORT).show();
					}
					QQQUtil.deleteAllTempFile();		
				}
			}catch(Exception e){}
		}
	} 	
	/**
	 * msg.obj is either AppContext.Fail or file paths joined by "###". For example,
	 * "a.jpg###b.jpg###" yields [a.jpg, b.jpg], because empty pieces are dropped. The paths are
	 * uploaded with an empty parameter map, while Fail closes the dialog, deletes temp files and
	 * shows the failure toast.
	 */
	static class FileHandler extends Handler {
		WeakReference<MyOrgActivity> mActivityReference;     
		FileHandler(MyOrgActivity activity) {
			mActivityReference = new WeakReference<MyOrgActivity>(activity);
		}
		@Override
		public void handleMessage(android.os.Message msg) {
			MyOrgActivity activity = mActivityReference.get();
			try{		
				if(activity!=null){
					String status = (String)msg.obj;
					if(!AppContext.Fail.equalsIgnoreCase(status)){
						String[] files = status.split("###");
						ArrayList<String> newfileList = new ArrayList<String>();
						for(int i=0;i<files.length;i++){
							if(StringUtil.isNotEmpty(files[i]))
								newfileList.add(files[i]);
						}
						Map<String,String> params = new HashMap<String,String>();
						String url = AppContext.URL_Host + "uploadPersonalLogo";
						new HttpConnectionUtil(activity).uploadFiles(url,params,newfileList,new SaveLogoHandler(activity));
					}else{
						activity.closeProcessingDialog();
						QQQUtil.deleteAllTempFile();
						Toast.makeText(activity,"头像更新失败，请稍候再试",Toast.LENGTH_SHORT).show();
					}
				}
			}catch(Exception e){}
		}
	}	
}
