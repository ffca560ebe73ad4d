/*
 * Loads one note image from the server by the id in the launching intent, then shows a header
 * (address, date, like count) and a list whose rows are pictures, text or replies. onCreate posts
 * the request, and MyHandler parses the reply on the main thread. It fills the header through
 * setNoteImageInfo and installs a NoteImageItemAdapter on the list. As the adapter binds rows it
 * records the first picture id and the latest text into firstPicId and note, which the share
 * branch of MoreFuncReceiver reads, so sharing does nothing until a picture row has been bound.
 * Popup choices reach the receiver only between onResume and onStop, when it is registered.
 */
package com.ixlevan.qqq.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.ixlevan.qqq.view.PopupMoreFuncView;
import com.ixlevan.qqq.view.ShareView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one note image as a list of items (its pictures, text and replies), and handles liking,
 * sharing and reporting through the more-functions popup.
 */
public class NoteImageDetailActivity extends QQQActivity {
	RelativeLayout root;
	RelativeLayout moreFunc;//更多功能键
	RelativeLayout prev;//返回
	TextView title; //标题
	TextView address;
	TextView date;
	TextView good;
	TextView content;
	ViewPager vp;
	String noteImageId = "";
	String taskId = ""; 
	/**
	 * Static, so every instance of this activity shares one count; each details load overwrites it
	 * and each successful like adds one.
	 */
	static int goodNum = 0;//点赞、踩的数量
	String desc = "";//标题
	/**
	 * Empty until the adapter binds its first "pic" row; the share action is skipped while it is
	 * empty.
	 */
	String firstPicId = "";
	/**
	 * Overwritten by each "content" row the adapter binds, then used as the share text.
	 */
	String note = "";
	/**
	 * Also static. Reset to true on every create, then replaced by the server's assessAble flag
	 * once the details load; a successful like sets it false.
	 */
	static boolean assessAble = true ;//用户是否可以赞赏
	NoteImageItemAdapter adapter;
	
	/**
	 * Null means not registered; onResume and onStop use that as the flag, so the receiver is
	 * registered at most once per visible period.
	 */
	MoreFuncReceiver receiver;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noteimage_dtl);
        Intent i = getIntent();
        noteImageId = i.getStringExtra("noteImageId");
        taskId = i.getStringExtra("taskId");
        if (i.hasExtra("title")) {
        	desc = i.getStringExtra("title");
        }
        initView();
        currentActivity = NoteImageDetailActivity.class;
        // Needed because the static flag still holds the value from any earlier instance; the
        // details response replaces it.
        assessAble = true;
        loadinfo(noteImageId);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume runs on every return to the screen, so the null check stops a second
		// registration of the same action.
		if (receiver == null) {
			IntentFilter f = new IntentFilter();
			f.addAction(PopupMoreFuncView.actionStr);
			receiver = new MoreFuncReceiver();
			this.registerReceiver(receiver, f);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (receiver != null) {
			this.unregisterReceiver(receiver);
			// Clearing the field lets the next onResume register a fresh receiver.
			receiver = null;
		}
	}
	
	class MoreFuncReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent data) {
			// Only the share and expose choices act; any other value of "funcSelected" is ignored.
			String type = data.getStringExtra("funcSelected");
			if (AppContext.MoreFunc_Share.equalsIgnoreCase(type)) {
				if (!StringUtil.isNullOrEmpty(firstPicId)) {
					getAppIDForThirdApp();
					// Runs before the new temp path is built, so the file named below is not among
					// those cleared.
					QQQUtil.deleteAllTempFile();
					Log.d("shareTopicId", firstPicId);
					HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
					Map<String, String> params = new HashMap<String, String>();
					// The millisecond time in the name gives each share tap its own file.
					String imgPath = QQQApplication.ImageRootPath + "/qqqtemp" + String.valueOf(System.currentTimeMillis()) + ".jpg";
					params.put("filePath", imgPath);
					String url = AppContext.URL_Host + "loadpic" + "?picId=" + firstPicId;
					conn.downloadFiles(url, HttpConnectionUtil.POST, params, new HttpConnectionCallback() {
						@Override
						public void execute(String response) {}
					});
					// ShareView gets the same path the download writes to; the download callback
					// itself does nothing.
					new ShareView(getApplicationContext(), root, NoteImageDetailActivity.this, 
							AppContext.Type_Activity_RealPic, noteImageId, "氢气球  - " + desc, note, imgPath);
				}
			} else if (AppContext.MoreFunc_Expose.equalsIgnoreCase(type)) {
				// The report screen gets the task as the record and this note image as the
				// sub-detail.
				Intent exposeIntent = new Intent(NoteImageDetailActivity.this,ExposeActivity.class);
				exposeIntent.putExtra("type", AppContext.Type_Activity);
				exposeIntent.putExtra("recordId", taskId);
				exposeIntent.putExtra("subDetailId", noteImageId);
				startActivity(exposeIntent);
			}
		}
	}
	
	
	View.OnClickListener assessClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String url = "";
			Map<String, String> params = new HashMap<String, String>();
			// The flag comes from the server and is cleared after a like succeeds; the count
			// itself only changes in MyHandler "refresh".
			if (!assessAble) {
				Toast.makeText(getApplicationContext(), "您已经踩过了...", Toast.LENGTH_SHORT).show();
			} else {
				url = AppContext.URL_Host + "replyNoteImage";
				params.put("noteImageId", noteImageId);
				params.put("type", AppContext.reply_type_giveGood);
				params.put("content", "");
				HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
				conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(NoteImageDetailActivity.this, "refresh"));
			}
		}
	};
	
	private void initView() {
		root = (RelativeLayout) findViewById(R.id.noteimage_root);
		moreFunc = (RelativeLayout) findViewById(R.id.h_func);
		prev = (RelativeLayout) findViewById(R.id.h_previous);
		title = (TextView) findViewById(R.id.h_txt);
		// desc must already be read from the intent, which is why onCreate assigns it before
		// calling initView.
		title.setText(desc);
		vp = (ViewPager) findViewById(R.id.ls_pics);
		address = (TextView) findViewById(R.id.address);
		date = (TextView) findViewById(R.id.date);
		good = (TextView) findViewById(R.id.goodnum);
		moreFunc.setOnClickListener(click);
		prev.setOnClickListener(click);
		// The like-count label doubles as the like button.
		good.setOnClickListener(assessClick);
	}
	
	View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.h_func:
				// The popup's choice comes back as a broadcast handled by MoreFuncReceiver.
				new PopupMoreFuncView(NoteImageDetailActivity.this, root);
				break;
			case R.id.h_previous:
				finish();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 载入资讯列表
	 */
	private void loadinfo(String localResId) {
		try {
			String url = AppContext.URL_Host + "getWholeNoteImage";
			Map<String, String> params = new HashMap<String, String>();
			
			params.put("noteImageId", noteImageId);
			// "load" falls into MyHandler's final branch, which treats the reply as the full
			// detail payload.
			new HttpConnectionUtil(getApplicationContext()).asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this, "load"));
		} catch(Exception e) {
			e.printStackTrace();
			Log.e("", e.getMessage());
		}
	}
	
	/**
	 * 设置地址、日期、点赞数及是否可赞赏
	 */
	private void setNoteImageInfo(JSONObject data) {
		// "addr", "niDate" and "assessAble" are required; a missing key throws and is caught,
		// leaving the later fields as they were, e.g. no "niDate" keeps the old goodNum and
		// assessAble.
		try {
			address.setText(data.getString("addr"));
			date.setText(data.getString("niDate"));
			if (data.has("goodnum")) {
				// A non-numeric "goodnum" throws NumberFormatException, which ends in the same
				// catch.
				goodNum = Integer.parseInt(data.getString("goodnum"));
			} else {
				goodNum = 0;
			}
			good.setText("" + goodNum);
			// Only a value equal to AppContext.Yes, ignoring case, allows liking; any other value
			// blocks it.
			if (AppContext.Yes.equalsIgnoreCase(data.getString("assessAble"))) {
				assessAble = true;
			} else {
				assessAble = false;
			}	
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Static, with a weak reference, so a pending response does not keep a finished activity
	 * alive; type chooses how msg.obj, the response string, is read.
	 */
	static class MyHandler extends Handler {
		WeakReference<NoteImageDetailActivity> mActivityReference;
		String type = "";

		MyHandler(NoteImageDetailActivity activity, String handlerType) {
			mActivityReference = new WeakReference<NoteImageDetailActivity>(activity);
			type = handlerType;
		}

		@Override
		public void handleMessage(Message msg) {
			final NoteImageDetailActivity activity = mActivityReference.get();
			// Every parse or view failure is caught and reported with a toast; a bad response
			// leaves the screen as it was.
			try {
				if (activity != null) {
					if ("reload".equalsIgnoreCase(type)) {
						String resp = (String) msg.obj;
						JSONObject obj = new JSONObject(resp);
						// On success the whole detail is requested again rather than patched.
						if (obj.has("status") && AppContext.Success.equalsIgnoreCase(obj.getString("status"))) {
						    //重新刷新图片资讯
							activity.loadinfo(activity.noteImageId);
						}
					} else if ("refresh".equalsIgnoreCase(type)) {
						String resp = (String) msg.obj;
						JSONObject obj;
						obj = new JSONObject(resp);
						if (AppContext.Success.equalsIgnoreCase(obj.getString("status"))) {
							// The count is bumped locally, not re-read: with 5 shown, a successful
							// like shows 6 and also raises the shared static count.
							activity.good.setText("" + (++goodNum));
							assessAble = false;
						}
					} else {
					    String response = (String) msg.obj;
					    // The reply carries a status, a one-item header list (body1List) and the
					    // row list (body2List).
					    RespData list = HttpConnectionUtil.parseDataStr(response);
					    Log.i("noteImageDetail", "handler ");
					    if (AppContext.Success.equalsIgnoreCase(list.status)) {
					        activity.setNoteImageInfo(list.body1List.getJSONObject(0));
					        // Each load installs a fresh adapter, but firstPicId and note are not
					        // reset, so the first picture id ever recorded stays in use.
					        activity.adapter = activity.new NoteImageItemAdapter(activity, list.body2List);
					        ((ListView) activity.findViewById(R.id.ni_pics)).setAdapter(activity.adapter);
						} 
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (activity != null) {
					Toast.makeText(activity.getApplicationContext(), "数据加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * All rows use one layout; the "type" field decides which of its sections is visible.
	 */
	class NoteImageItemAdapter extends BaseAdapter {
		private LayoutInflater mInflater; // 得到一个LayoutInfalter对象用来导入布局
		private JSONArray jsonList;
		public NoteImageItemAdapter(Context context, JSONArray list) {
			this.jsonList = list;
			this.mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			// A null array gives an empty list instead of failing.
			return jsonList == null ? 0 : jsonList.length();
		}
		
		@Override
		public Object getItem(int position) {
			try {
				if(jsonList != null)
					return jsonList.get(position);
			} catch(Exception e) {}
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			try {
				// Any error while binding is logged, and the row is returned as far as it was
				// filled.
				final JSONObject detail = jsonList.getJSONObject(position);
				ViewHolder holder;
				Log.i("position", "->"+position);
				// Rows are recycled, so views are looked up once and kept in the tag; every branch
				// below sets all four visibilities because a reused row still shows its previous
				// type.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.noteimage_detail_item, null);
					holder.lr_pic = (ImageView) convertView.findViewById(R.id.nid_item_pic); //图片
                    holder.lr_content = (TextView) convertView.findViewById(R.id.nid_item_content); //内容
                    holder.replySection = (RelativeLayout) convertView.findViewById(R.id.nid_reply_section);
                    holder.replyName = (TextView) convertView.findViewById(R.id.nid_item_reply_username);//回复人
                    holder.replyLogo = (CircleImageView) convertView.findViewById(R.id.nid_item_reply_logo);
                    holder.certLogo = (ImageView) convertView.findViewById(R.id.nid_item_reply_cert_pic);//认证标识
                    holder.replyDate = (TextView) convertView.findViewById(R.id.nid_item_reply_dttm); //回复时间
                    holder.replyContent = (TextView) convertView.findViewById(R.id.nid_item_reply_content); //回复内容
                    holder.line = (RelativeLayout) convertView.findViewById(R.id.nid_line);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				String type = detail.getString("type");
				if ("pic".equalsIgnoreCase(type)) {
				    holder.lr_pic.setVisibility(View.VISIBLE);
				    holder.lr_content.setVisibility(View.GONE);
				    holder.replySection.setVisibility(View.GONE);
				    holder.line.setVisibility(View.GONE);
				    final String picId = JSONUtil.getStringValue(detail, "picId");
				    // Only the first picture row bound sets the id, which becomes the shared
				    // image.
				    if (StringUtil.isNullOrEmpty(firstPicId)) {
				    	firstPicId = picId;
				    }
                    String url = AppContext.URL_Host + "loadpic" + "?picId=" + picId;
                    ImageLoader.getInstance().displayImage(url, holder.lr_pic, QQQApplication.options);
                    // Set again on every bind because a recycled row carries the listener of its
                    // earlier picture.
                    holder.lr_pic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(getApplicationContext(), FullPicActivity.class);
                            i.putExtra("imgId", picId);
                            startActivity(i);
                        }
                    });
				} else if ("content".equalsIgnoreCase(type)) {
                    holder.lr_pic.setVisibility(View.GONE);
                    holder.lr_content.setVisibility(View.VISIBLE);
                    holder.replySection.setVisibility(View.GONE);
                    holder.line.setVisibility(View.GONE);
                    holder.lr_content.setText(JSONUtil.getStringValue(detail, "content"));
                    note = JSONUtil.getStringValue(detail, "content");
                } else if ("reply".equalsIgnoreCase(type)) {
                    holder.lr_pic.setVisibility(View.GONE);
                    holder.lr_content.setVisibility(View.GONE);
                    holder.replySection.setVisibility(View.VISIBLE);
                    holder.line.setVisibility(View.VISIBLE);
                    holder.replyName.setText(JSONUtil.getStringValue(detail, "personName"));
                    // Only "1" shows the certified badge; a missing "certInd" throws and leaves
                    // the rest of the reply row unfilled.
                    if ("1".equalsIgnoreCase(detail.getString("certInd"))) {
                        holder.certLogo.setVisibility(View.VISIBLE);
                    } else {
                        holder.certLogo.setVisibility(View.GONE);
                    }
                    String url = AppContext.URL_Host + "loadpic" + "?picId=" + JSONUtil.getStringValue(detail, "replyPersonLogoId");
                    ImageLoader.getInstance().displayImage(url, holder.replyLogo, QQQApplication.optionForUser);
                    holder.replyContent.setText(detail.getString("content"));
                    holder.replyDate.setText(detail.getString("replyDt"));
                }
			} catch(Exception e) {
				Log.e("NoteImageDetailAdapter_error", e.getMessage());
			}
			return convertView;
		}
	}
	
	class ViewHolder {
		public ImageView certLogo;
		public ImageView lr_pic;
		public TextView lr_content;
		public RelativeLayout replySection;
		public TextView replyName;
		public CircleImageView replyLogo;
		public TextView replyDate;
		public TextView replyContent;
		public RelativeLayout line;
		public TextView replyUserId;
	}

	
}
