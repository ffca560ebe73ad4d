/*
 * Runs a one-to-one chat with the user named in the toUserId and toUserName extras. While the
 * screen is resumed, chatRunnable posts the user id, token and partner id to getChatList every 3
 * seconds and hands each reply to ChatReceiver on the main thread. onPause stops that loop, and
 * onDestroy drops every pending callback. Sending a message posts to sendMsg, and its reply goes
 * through MyHandler. Both paths replace the list with a new ChatMsgViewAdapter over the full
 * message array and scroll to the last row, so the list shows the whole array from the latest
 * successful reply.
 */
package com.ixlevan.qqq.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionCallback;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends QQQActivity {

    RelativeLayout prev;
    TextView title;
    TextView content;

    TextView relpyTxt;
    TextView replySubmit;

    ChatReceiver receiver;
    ListView dList;

    ChatMsgViewAdapter adapter;

    String toUserId;
    String toUserName;

    /**
     * Action set on the intents built in the polling loop; those intents go straight to
     * ChatReceiver.onReceive and are never broadcast.
     */
    public static String action_str = "com.ixlevan.qqq.broadcast.chating";

    /**
     * Polling parameters, filled in onResume and reused by every poll rather than rebuilt per
     * request.
     */
    Map<String, String> p = new HashMap<String, String>();
    /**
     * Created with the activity on the main thread, so the loop and every reply delivery posted
     * through it run on the UI thread.
     */
    Handler chatHandler = new Handler();
    // polls the chat list every 3 seconds and hands the response to ChatReceiver on the main thread
    Runnable chatRunnable = new Runnable() {


        @Override
        public void run() {

                String url = AppContext.URL_Host + "getChatList";
                // Uses the no-context constructor and a callback instead of a Handler. The
                // callback wraps the reply in an Intent and posts its delivery back through
                // chatHandler.
                HttpConnectionUtil conn = new HttpConnectionUtil();
                conn.asyncConnect(url, HttpConnectionUtil.POST, p, new HttpConnectionCallback() {
                    @Override
                    public void execute(String response) {
                        try {
                            final Intent intent = new Intent();
                            intent.setAction(action_str);
                            intent.putExtra("data", response);
                            chatHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (receiver != null) {
                                        receiver.onReceive(getApplicationContext(), intent);
                                    }
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            // The next poll is scheduled as soon as this request starts, not when it returns, so a
            // slow reply can overlap the next request.
            chatHandler.postDelayed(this, 3000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Intent i = getIntent();
        toUserId = i.getStringExtra("toUserId");
        toUserName = i.getStringExtra("toUserName");

        initView();
        receiver = new ChatReceiver();
        layoutInflater = LayoutInflater.from(this);
        currentActivity = ChatActivity.class;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // User id and token are read on each resume so polls use the current login; a missing
        // value is sent as an empty string.
        String uid = QQQApplication.getInstance().appParam.get(AppContext.Config_UserId);
        String token = QQQApplication.getInstance().appParam.get(AppContext.Config_Token);
        p.put("userId", uid == null ? "" : uid);
        p.put("token", token == null ? "" : token);
        p.put("withUserId", toUserId);
        // The first poll starts 10 ms after resume, and each run then reschedules itself.
        chatHandler.postDelayed(chatRunnable, 10);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("ChatActivity_onPause", "Stop polling service...");
        // Removing only chatRunnable stops the loop; reply deliveries already posted to
        // chatHandler can still reach the receiver.
        chatHandler.removeCallbacks(chatRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("ChatActivity_onDestroy", "");
        // A null token removes every callback and message, including pending reply deliveries, so
        // none of them touch the list after destruction.
        chatHandler.removeCallbacksAndMessages(null);
        releaseImageMemory(dList);
    }

    View.OnClickListener btnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.h_back:
                    finish();
                    break;
                case R.id.chat_reply_btn:
                    try {
                        String content = StringUtil.trim(relpyTxt.getText().toString());
                        if (!StringUtil.isNullOrEmpty(content)) {
                            // Messages are cut to their first 500 characters; a 620-character
                            // entry sends only characters 0 to 499.
                            if (content.length() > 500) {
                                content = content.substring(0, 500);
                            }
                            String url = AppContext.URL_Host + "sendMsg";
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("toUserId", toUserId);
                            params.put("content", content.trim());
                            // The sendMsg reply is read by MyHandler as the updated message list
                            // in body1List.
                            params.put("chatNow", AppContext.Yes);

                            HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
                            conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(ChatActivity.this));
                            // The input is cleared when the request starts, not when the reply
                            // confirms it.
                            relpyTxt.setText("");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    private void initView() {
        prev = (RelativeLayout) findViewById(R.id.h_back);
        title = (TextView) findViewById(R.id.h_txt);
        title.setText(StringUtil.getShowName(toUserName));
        relpyTxt = (TextView) findViewById(R.id.chat_reply_txt);
        replySubmit = (TextView) findViewById(R.id.chat_reply_btn);

        dList = (ListView) findViewById(R.id.listview);

        replySubmit.setOnClickListener(btnClick);

        prev.setOnClickListener(btnClick);
    }

    class ViewHolder {
        public TextView tvSendTime;
        public TextView tvUserName;
        public TextView tvContent;
        public CircleImageView logo;
    }

    /**
     * onReceive is called directly by the polling loop with the raw response in the "data" extra.
     */
    class ChatReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("data");
            RespData list = HttpConnectionUtil.parseDataStr(data);
            Log.d("ChatReceiver", "back");
            if (AppContext.Success.equalsIgnoreCase(list.status)) {
                // A missing or empty list leaves the current adapter in place, so a poll with no
                // messages does not blank the screen.
                if (list.body1List != null && list.body1List.length() > 0) {
                    adapter = new ChatMsgViewAdapter(getApplicationContext(), list.body1List);
                    dList.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    // Scrolls to the last message at index length minus one; with 12 messages that
                    // is row 11.
                    dList.setSelection(list.body1List.length()-1);
                }
            }
        }
    }

    class ChatMsgViewAdapter extends BaseAdapter {

        private JSONArray coll;
        private LayoutInflater mInflater;
        /**
         * Values of a message's "type" field: "0" picks the left-hand layout, and any other value
         * picks the right-hand one.
         */
        String IMVT_COM_MSG="0";
        String IMVT_TO_MSG ="1";
        public ChatMsgViewAdapter( Context context, JSONArray coll) {
            this.coll = coll;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // getCount dereferences coll, so the array passed in must not be null.
            return coll.length();
        }

        @Override
        public Object getItem(int position) {
            JSONObject jsonObject = null;
            try {
                jsonObject = coll.getJSONObject(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // The "type" string is parsed to match the two view types, 0 and 1. A missing or
            // non-numeric value returns -1, which ListView treats as a type it does not recycle.
            int type = -1;

            try {
                String dt = JSONUtil.getStringValue(coll.getJSONObject(position), "type");
                type = Integer.parseInt(dt);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return type;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                JSONObject entity = coll.getJSONObject(position);
                String type = entity.getString("type");
                ViewHolder viewHolder ;
                // The layout is chosen only when a row is first inflated; ListView hands back
                // recycled views by view type, which keeps left and right rows apart.
                if (convertView == null) {
                    if(IMVT_COM_MSG.equalsIgnoreCase(type)){
                        convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);
                    }else{
                        convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
                    }

                    viewHolder = new ViewHolder();
                    viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
                    viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
                    viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
                    viewHolder.logo = (CircleImageView) convertView.findViewById(R.id.iv_userhead);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder)convertView.getTag();
                }

                // The user name is hidden on every row, including recycled ones.
                viewHolder.tvUserName.setVisibility(View.GONE);

                String dttm = JSONUtil.getStringValue(entity,"dateTime");

                // messages from today show only the time part, older ones only the date
                if(StringUtil.isNotEmpty(dttm) && dttm.length() > 10){
                    // The first 10 characters are taken as the date and compared with today's date
                    // as formatted by LocationNetWorkActivity.sdf. For today the kept part starts
                    // at index 10, so any separator after the date stays in front of the time. A
                    // value of 10 characters or fewer is shown unchanged.
                    String dt = dttm.substring(0,10);
                    if(dt.equalsIgnoreCase(LocationNetWorkActivity.sdf.format(new Date()))){
                        dttm = dttm.substring(10,dttm.length());
                    }else{
                        dttm = dt;
                    }
                }

                viewHolder.tvSendTime.setText(dttm);
                viewHolder.tvContent.setText(JSONUtil.getStringValue(entity,"content"));
                // Clears any compound drawables a recycled TextView may still carry.
                viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                String upid = JSONUtil.getStringValue(entity,"userLogoId");
                // A logo id of "0" is treated the same as no id.
                if(!StringUtil.isNullOrEmpty(upid) && !"0".equalsIgnoreCase(upid)){
                    String url2 = AppContext.URL_Host + "loadpic?picId=" + upid;
                    ImageLoader.getInstance().displayImage(url2, viewHolder.logo, QQQApplication.getInstance().optionForUser);
                } else {
                    // A null URI still goes through the loader, so a recycled avatar gets the
                    // empty-image setting from the user options instead of keeping the previous
                    // sender's picture.
                    ImageLoader.getInstance().displayImage(null, viewHolder.logo, QQQApplication.getInstance().optionForUser);
                }

                return convertView;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

    }

    // ChatMsgViewAdapter end

    static class MyHandler extends Handler {
        WeakReference<ChatActivity> mActivityReference;

        MyHandler(ChatActivity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The weak reference lets the activity be collected while a send is in flight; a reply
            // that arrives after that is dropped.
            final ChatActivity activity = mActivityReference.get();
            if (activity != null) {
                String response = (String) msg.obj;
                try {
                    RespData list = HttpConnectionUtil.parseDataStr(response);
                    Log.i("chatHandler", "handler ");
                    if (AppContext.Success.equalsIgnoreCase(list.status)) {
                        activity.adapter = activity.new ChatMsgViewAdapter(activity, list.body1List);
                        activity.dList.setAdapter(activity.adapter);
                        activity.adapter.notifyDataSetChanged();
                        activity.dList.setSelection(list.body1List.length()-1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
