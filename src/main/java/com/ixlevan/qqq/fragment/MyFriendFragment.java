/*
 * Polls the server's getMyFriend endpoint about every five seconds while the fragment is resumed,
 * and shows the returned friend array in a list. chatRunnable sends an asynchronous POST with no
 * parameters. It hands the reply to a static MyFrgHandler that holds the fragment only weakly. On
 * a success status, the handler either builds a FriendAdapter over the array or swaps the array
 * into the existing one. Each row shows a friend's name, logo, gender icon, certification mark and
 * new-message dot. Tapping the logo opens a person or organisation profile, and tapping the
 * right-hand area opens a chat with that friend.
 */
package com.ixlevan.qqq.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.ChatActivity;
import com.ixlevan.qqq.activity.ShowOrgInfoActivity;
import com.ixlevan.qqq.activity.ShowUserInfoActivity;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFriendFragment extends QQQBaseFragment {

    FrameLayout root;
    ListView dlist;
    FriendAdapter adapter;

    /**
     * The same handler both posts and removes chatRunnable, so onPause can cancel exactly the
     * callback that onResume queued.
     */
    Handler chatHandler = new Handler();
    /**
     * Each run issues one request and then re-queues itself, forming a chain that lasts until
     * removeCallbacks breaks it.
     */
    Runnable chatRunnable = new Runnable() {
        @Override
        public void run() {
            String url = AppContext.URL_Host + "getMyFriend";
            // The map stays empty, so the request carries no parameters from this code.
            Map<String, String> params = new HashMap<String, String>();
            HttpConnectionUtil conn = new HttpConnectionUtil(MyFriendFragment.this.getActivity().getApplicationContext());
            // A new MyFrgHandler is made per request, and the handler reads the reply as a String
            // from msg.obj.
            conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyFrgHandler(MyFriendFragment.this));
            // The next poll is scheduled regardless of whether this request succeeds, fails or is
            // still pending.
            chatHandler.postDelayed(this, 5000);
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so the inflater and container arguments are
        // unused.
        View view = View.inflate(this.getActivity(), R.layout.fragment_message, null);
        initView(view);

        Log.i("MyFriendFragment", "onCreateView done");
        return view;
    }

    private void initView(View v) {
        dlist = v.findViewById(R.id.trvl_list);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The 5 ms delay starts the first poll almost at once on resume; with onPause removing it,
        // one chain runs per resumed period.
        chatHandler.postDelayed(chatRunnable, 5);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This stops future polls only; a request already sent can still deliver its reply to
        // MyFrgHandler after pause.
        chatHandler.removeCallbacks(chatRunnable);
    }

    //////////////////////////////////// Handler Section /////////////////////////////////////////////////////
    static class MyFrgHandler extends Handler {
        /**
         * A weak reference lets a pending reply not keep the fragment alive; if it has been
         * collected, the reply is dropped.
         */
        WeakReference<MyFriendFragment> mActivityReference;

        MyFrgHandler(MyFriendFragment activity) {
            mActivityReference = new WeakReference<MyFriendFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final MyFriendFragment activity = mActivityReference.get();
            if (activity != null) {
                try {
                    String response = (String) msg.obj;
                    // The parsed reply supplies status and body1List, and both drive the update
                    // below.
                    RespData list = HttpConnectionUtil.parseDataStr(response);
                    Log.d("hereHandler", "handler ");
                    // Any non-success status leaves the list exactly as it was.
                    if (AppContext.Success.equalsIgnoreCase(list.status)) {
                        // A missing list leaves the previously shown adapter in place.
                        if (list.body1List != null) {
                            // The adapter is built once per list view; later polls swap in the
                            // response array directly.
                            if (activity.adapter == null || activity.dlist.getAdapter() != activity.adapter) {
                                // The qualified new gives the inner FriendAdapter its enclosing
                                // fragment. If onCreateView built a fresh ListView, getAdapter()
                                // returns null there, which differs from the old adapter, so a new
                                // adapter is created and attached.
                                activity.adapter = Objects.requireNonNull(activity).new FriendAdapter(activity.getActivity(), list.body1List);
                                activity.dlist.setAdapter(activity.adapter);
                            } else {
                                // The outer class may write the private field of its inner class;
                                // the new array replaces the old one without a copy.
                                activity.adapter.jsonList = list.body1List;
                            }
                            // Notifying makes the list call getCount and getView again against the
                            // array now held.
                            activity.adapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception ex1) {
                }
            }
        }
    }

    //////////////////////////////////// Data Adapter, ViewHolder Section //////////////////////////////////////////

    class ViewHolder {
        /**
         * The holder caches the row's subviews, so findViewById runs only when a row view is first
         * inflated.
         */
        private CircleImageView logo;
        private ImageView cert;
        private TextView name;
        private ImageView sex;
        private ImageView red;
        private RelativeLayout right;
    }

    /**
     * Rows are read straight from jsonList, the latest response array, which in this file is
     * never null.
     */
    class FriendAdapter extends BaseAdapter {
        /**
         * Used in getView to look up the gender drawables.
         */
        Context context;
        private JSONArray jsonList;
        private LayoutInflater mInflater;

        public FriendAdapter(Context c, JSONArray l) {
            jsonList = l;
            this.mInflater = LayoutInflater.from(c);
            context = c;
        }

        @Override
        public int getCount() {
            // The count is the array length; the array comes from body1List, which the handler
            // checks for null before passing it in.
            return jsonList.length();
        }

        @Override
        public Object getItem(int position) {
            // Null is returned for a negative position, and also when get throws, for example when
            // the position is at or beyond the length.
            Object o = null;
            if (position >= 0) {
                try {
                    o = jsonList == null ? null : jsonList.get(position);
                } catch (Exception ex1) {
                }
            }
            return o;
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids refer to slots, not friends, and a new poll
            // can reorder them.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                // The row object is read first, so a bad index jumps straight to the catch before
                // any view work.
                JSONObject item = jsonList.getJSONObject(position);
                ViewHolder holder;
                // general ListView optimization code
                if (convertView == null) {
                    // Inflating with a null parent creates the row without attaching it.
                    convertView = mInflater.inflate(R.layout.friend_item, null);
                    holder = new ViewHolder();
                    holder.logo = convertView.findViewById(R.id.friend_logo);
                    holder.cert =  convertView.findViewById(R.id.friend_cert);
                    holder.name =  convertView.findViewById(R.id.friend_name);
                    holder.sex =  convertView.findViewById(R.id.friend_seximg);
                    holder.red =  convertView.findViewById(R.id.friend_redpoint);
                    holder.right =  convertView.findViewById(R.id.friend_right);
                    convertView.setTag(holder);
                } else {
                    // A recycled view reuses its holder; every widget below is set on each call so
                    // no state leaks from the row it showed before.
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.name.setText(StringUtil.getShowName(JSONUtil.getStringValue(item, "userName")));

                String upid = JSONUtil.getStringValue(item, "userLogoId");
                // A non-numeric id or "0" falls back to the bundled logo: "abc" shows the
                // drawable, while "42" loads loadpic?picId=42 from the host.
                if (!StringUtil.isNumericString(upid) || "0".equalsIgnoreCase(upid)) {
                    ImageLoader.getInstance().displayImage("drawable://" + R.drawable.userlogo, holder.logo, QQQApplication.getInstance().optionForUser);
                } else {
                    String url1 = AppContext.URL_Host + "loadpic?picId=" + upid;
                    ImageLoader.getInstance().displayImage(url1, holder.logo, QQQApplication.getInstance().optionForUser);
                }

                // A sex value of "1" shows the male icon and "0" the female one; any other value,
                // including a missing one, hides the icon but INVISIBLE keeps its space.
                if ("1".equalsIgnoreCase(JSONUtil.getStringValue(item, "sex"))) {
                    holder.sex.setVisibility(View.VISIBLE);
                    holder.sex.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.male));
                } else if ("0".equalsIgnoreCase(JSONUtil.getStringValue(item, "sex"))) {
                    holder.sex.setVisibility(View.VISIBLE);
                    holder.sex.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.female));
                } else {
                    holder.sex.setVisibility(View.INVISIBLE);
                }

                // The certification mark shows only when accreditedInd matches
                // AppContext.Processed_Yes, compared ignoring case.
                if (AppContext.Processed_Yes.equalsIgnoreCase(JSONUtil.getStringValue(item, "accreditedInd"))) {
                    holder.cert.setVisibility(View.VISIBLE);
                } else {
                    holder.cert.setVisibility(View.INVISIBLE);
                }

                // These are captured as finals so the logo listener uses this row's values, not
                // those of a later bind.
                final String acctType = JSONUtil.getStringValue(item, "acctType");
                final String targetUserId = JSONUtil.getStringValue(item, "userId");
                // The red dot follows newMessage, compared with AppContext.Yes ignoring case.
                if (AppContext.Yes.equalsIgnoreCase(JSONUtil.getStringValue(item, "newMessage"))) {
                    holder.red.setVisibility(View.VISIBLE);
                } else {
                    holder.red.setVisibility(View.INVISIBLE);
                }

                // Listeners are replaced on each bind, so a recycled row navigates for the friend
                // it currently shows.
                holder.logo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the signed-in user's own logo does nothing; otherwise a person
                        // account opens ShowUserInfoActivity and any other account type opens
                        // ShowOrgInfoActivity.
                        if (!QQQApplication.getInstance().appParam.get(AppContext.Config_UserId).equalsIgnoreCase(targetUserId)) {
                            if (AppContext.AcctType_Person.equalsIgnoreCase(acctType)) {
                                Intent i1 = new Intent(MyFriendFragment.this.getActivity().getApplicationContext(), ShowUserInfoActivity.class);
                                i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i1.putExtra("showUserId", targetUserId);
                                MyFriendFragment.this.startActivity(i1);
                            } else {
                                Intent i1 = new Intent(MyFriendFragment.this.getActivity().getApplicationContext(), ShowOrgInfoActivity.class);
                                i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i1.putExtra("showUserId", targetUserId);
                                MyFriendFragment.this.startActivity(i1);
                            }
                        }

                    }
                });


                holder.right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            // The chat target's id and name are read from the row object captured
                            // when the row was bound.
                            Intent i1 = new Intent(MyFriendFragment.this.getActivity().getApplicationContext(), ChatActivity.class);
                            i1.putExtra("toUserId", JSONUtil.getStringValue(item, "userId"));
                            i1.putExtra("toUserName", JSONUtil.getStringValue(item, "userName"));
                            MyFriendFragment.this.startActivity(i1);
                    }
                });

                return convertView;
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }
            return null;
        }

    }
}
