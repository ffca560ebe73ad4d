/*
 * Shows, for a travel plan, a timeline of cities with up to three other travelers bound for each.
 * loadData posts the plan id, and on success MyHandler takes the plan id from the first object of
 * the first body list. It then builds TravelerItemAdapter from the second list (city names) and
 * the third list (travelers keyed by full city name), which are matched by row index. Each row
 * shows the city's last name segment, which links to city info. Each traveler links to their own
 * plan when one is present, and a link to the complete list appears when more than three travelers
 * exist.
 */
package com.ixlevan.qqq.activity;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.adapter.AllSameTravelerAdapter;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.QQQUtil;
import com.ixlevan.qqq.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TravelerActivity extends QQQActivity {

    ListView dlist;
    TravelerItemAdapter adapter;
    AllSameTravelerAdapter allTravelerAdapter;
    RelativeLayout prev;
    TextView title;
    String selectedCityFullName = "";
    /**
     * Plan id from the intent; a successful load replaces it with the one returned by the server,
     * and the "more" link in each row reads this field at click time.
     */
    String planId = "";


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("TravelerActivity", "onCreate");
        setContentView(R.layout.activity_traveler);
        initView();
        planId = getIntent().getStringExtra("planId");
        currentActivity = TravelerActivity.class;
        loadData();
    }

    private void initView() {
        // root is an inherited field, assigned here from this layout.
        root = (FrameLayout) findViewById(R.id.trvl_plan_root);
        prev = (RelativeLayout) findViewById(R.id.h_back);
        title = (TextView) findViewById(R.id.h_txt);
        title.setText("路友");

        dlist = (ListView) findViewById(R.id.trvl_list);

        prev.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void loadData() {
        String url = AppContext.URL_Host + "get3SamePlanTravelers";
        Map<String, String> params = new HashMap<String, String>();
        params.put("planId", planId);
        HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
        // The "load" tag tells the handler which request this response belongs to.
        conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this, "load"));
    }


    /**
     * Delivers a response to the activity held by its weak reference, dropping it if the activity
     * is gone; the type given at construction selects the handling, and only "load" is handled, so
     * any other type ignores the message.
     */
    static class MyHandler extends Handler {

        WeakReference<TravelerActivity> mActivityReference;
        String type = "";

        MyHandler(TravelerActivity activity, String t) {

            mActivityReference = new WeakReference<TravelerActivity>(activity);
            type = t;

        }


        @Override
        public void handleMessage(Message msg) {

            final TravelerActivity activity = mActivityReference.get();
            if (activity != null) {
                try {
                    if ("load".equalsIgnoreCase(type)) {
                        String response = (String) msg.obj;
                        RespData list = HttpConnectionUtil.parseDataStr(response);
                        Log.d("getSameTravelers", "handler ");
                        if (AppContext.Success.equalsIgnoreCase(list.status)) {
                            if (list.body1List != null && list.body1List.length() > 0) {

                                // A missing planId key makes getString throw, which skips the
                                // adapter setup below and leaves the list empty.
                                activity.planId = list.body1List.getJSONObject(0).getString("planId");
                                // Without a city list no adapter is set, so the list stays empty.
                                if (list.body2List != null && list.body2List.length() > 0) {
                                    // Each successful load builds a fresh adapter and replaces any
                                    // earlier one.
                                    activity.adapter = activity.new TravelerItemAdapter(activity, list.body2List, list.body3List);
                                    activity.dlist.setAdapter(activity.adapter);
                                    activity.adapter.notifyDataSetChanged();
                                }
                            }
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }


    /**
     * Turns two parallel JSON arrays into rows: the city at index i pairs with the traveler map at
     * the same index i, and the row count comes only from the city array.
     */
    class TravelerItemAdapter extends BaseAdapter {
        private JSONArray citNameList;
        private JSONArray sameTravlerList;
        private LayoutInflater mInflater;
        Context context;

        public TravelerItemAdapter(Context context, JSONArray cityNames, JSONArray sameTravelerLists) {
            citNameList = cityNames;
            sameTravlerList = sameTravelerLists;
            mInflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            return citNameList == null ? 0 : citNameList.length();
        }

        /**
         * Returns the raw city entry, or null when the array is missing or the lookup at that
         * index fails.
         */
        @Override
        public Object getItem(int position) {
            Object item = null;
            try {
                if (citNameList != null)
                    item = citNameList.get(position);
            } catch (Exception e) {
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                // The city and its traveler map are taken by the same position, so the server must
                // keep both arrays in the same order.
                final JSONObject city = JSONUtil.getJSONObject(citNameList, position);
                final JSONObject sameTravelers= JSONUtil.getJSONObject(sameTravlerList, position);
                ViewHolder holder;
                // New rows inflate traveler_item and cache their child views, and recycled rows
                // reuse them, which is why every visibility and listener is set again below.
                if (convertView == null) {

                    convertView = mInflater.inflate(R.layout.traveler_item, null);
                    holder = new ViewHolder();
                    holder.cityName = (TextView) convertView.findViewById(R.id.trvl_city);
                    holder.trvl_left = (RelativeLayout) convertView.findViewById(R.id.trvl_left);
                    holder.user1 = (RelativeLayout) convertView.findViewById(R.id.user1);
                    holder.user2 = (RelativeLayout) convertView.findViewById(R.id.user2);
                    holder.user3 = (RelativeLayout) convertView.findViewById(R.id.user3);
                    holder.desc1 = (TextView) convertView.findViewById(R.id.desc1);
                    holder.desc2 = (TextView) convertView.findViewById(R.id.desc2);
                    holder.desc3 = (TextView) convertView.findViewById(R.id.desc3);
                    holder.noPeople = (RelativeLayout) convertView.findViewById(R.id.trvl_no_people);
                    holder.peoples = (LinearLayout) convertView.findViewById(R.id.trvl_peoples);
                    holder.p1 = (RelativeLayout) convertView.findViewById(R.id.trvl_p1);
                    holder.p2 = (RelativeLayout) convertView.findViewById(R.id.trvl_p2);
                    holder.p3 = (RelativeLayout) convertView.findViewById(R.id.trvl_p3);
                    holder.line1 = (RelativeLayout) convertView.findViewById(R.id.trvl_line1);
                    holder.line2 = (RelativeLayout) convertView.findViewById(R.id.trvl_line2);
                    holder.more = (RelativeLayout) convertView.findViewById(R.id.trvl_more);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // The last row clears the background of its left strip, so the vertical line stops
                // at the final city; every other row gets the line drawable.
                if (position == (citNameList.length() - 1)) {
                    holder.trvl_left.setBackgroundResource(0);
                } else {
                    holder.trvl_left.setBackgroundResource(R.drawable.orangeline_v);
                }

                final String fullName = StringUtil.trim(city.getString("cityName"));
                // split takes a regular expression, and only the last segment is shown: a name of
                // three segments joined by the separator shows its third. The full trimmed name is
                // kept for the traveler lookup and the clicks.
                String[] names = fullName.split(AppContext.Addr_Separator);
                if (names != null && names.length > 0) {
                    holder.cityName.setText(names[names.length - 1]);
                }

                // Opens the city info screen with the full trimmed name and myHotSearch set to
                // false.
                holder.cityName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, CityInfoActivity.class);
                        i.putExtra("cityName", fullName);
                        i.putExtra("myHotSearch", false);
                        startActivity(i);
                    }
                });


                // Starts from the no-people state, with the second and third slots, their
                // connecting lines and the more link hidden. The first slot p1 is not hidden here
                // because the whole peoples block hides instead.
                holder.noPeople.setVisibility(View.VISIBLE);
                holder.peoples.setVisibility(View.GONE);
                holder.line1.setVisibility(View.GONE);
                holder.p2.setVisibility(View.GONE);
                holder.line2.setVisibility(View.GONE);
                holder.p3.setVisibility(View.GONE);
                holder.more.setVisibility(View.GONE);

                // Travelers are keyed by the full city name, and the value's text must be longer
                // than five characters. On Android's org.json, getString returns an array's JSON
                // text, so an empty array "[]" (two characters) keeps the no-people state.
                if (sameTravelers.has(fullName) && sameTravelers.getString(fullName).length() > 5) {
                    JSONArray trs = sameTravelers.getJSONArray(fullName);
                    if (trs != null && trs.length() > 0) {
                        holder.noPeople.setVisibility(View.GONE);
                        holder.peoples.setVisibility(View.VISIBLE);
                        QQQUtil.setUserInfo(context, holder.user1, trs.getJSONObject(0));
                        final String planId1 = JSONUtil.getStringValue(trs.getJSONObject(0), "planId");
                        // A traveler with a plan id gets the first label, and both the label and
                        // the avatar link to that plan. Without a plan id the other label is used
                        // and both listeners are cleared, so a recycled row keeps no link to
                        // another traveler.
                        if (StringUtil.isNotEmpty(planId1)) {
                            holder.desc1.setText("会遇到");
                            holder.desc1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(context, TravelDetailActivity.class);
                                    i.putExtra("planId", planId1);
                                    startActivity(i);
                                }
                            });

                            holder.user1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(context, TravelDetailActivity.class);
                                    i.putExtra("planId", planId1);
                                    startActivity(i);
                                }
                            });
                        } else {
                            holder.desc1.setText("想去");
                            holder.desc1.setOnClickListener(null);
                            holder.user1.setOnClickListener(null);
                        }


                        // The second slot and its connecting line appear only when at least two
                        // travelers exist; the same label and link rule as the first slot applies.
                        if (trs.length() >= 2) {
                            holder.line1.setVisibility(View.VISIBLE);
                            holder.p2.setVisibility(View.VISIBLE);
                            QQQUtil.setUserInfo(context, holder.user2, trs.getJSONObject(1));
                            final String planId2 = JSONUtil.getStringValue(trs.getJSONObject(1), "planId");
                            if (StringUtil.isNotEmpty(planId2)) {
                                holder.desc2.setText("会遇到");
                                holder.desc2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent i = new Intent(context, TravelDetailActivity.class);
                                        i.putExtra("planId", planId2);
                                        startActivity(i);
                                    }
                                });

                                holder.user2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent i = new Intent(context, TravelDetailActivity.class);
                                        i.putExtra("planId", planId2);
                                        startActivity(i);
                                    }
                                });
                            } else {
                                holder.desc2.setText("想去");
                                holder.desc2.setOnClickListener(null);
                                holder.user2.setOnClickListener(null);
                            }

                            // The third slot and second line appear for three or more travelers,
                            // again with the same label and link rule.
                            if (trs.length() >= 3) {
                                holder.line2.setVisibility(View.VISIBLE);
                                holder.p3.setVisibility(View.VISIBLE);
                                QQQUtil.setUserInfo(context, holder.user3, trs.getJSONObject(2));
                                final String planId3 = JSONUtil.getStringValue(trs.getJSONObject(2), "planId");
                                if (StringUtil.isNotEmpty(planId3)) {
                                    holder.desc3.setText("会遇到");
                                    holder.desc3.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent i = new Intent(context, TravelDetailActivity.class);
                                            i.putExtra("planId", planId3);
                                            startActivity(i);
                                        }
                                    });

                                    holder.user3.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent i = new Intent(context, TravelDetailActivity.class);
                                            i.putExtra("planId", planId3);
                                            startActivity(i);
                                        }
                                    });
                                } else {
                                    holder.desc3.setText("想去");
                                    holder.desc3.setOnClickListener(null);
                                    holder.user3.setOnClickListener(null);
                                }

                                // Only more than three travelers show the link to the full list;
                                // for example, five travelers show three avatars plus the more
                                // link.
                                if (trs.length() > 3) {
                                    holder.more.setVisibility(View.VISIBLE);
                                    JSONObject param = new JSONObject();
                                    param.put("myCityName", fullName);
                                    holder.more.setOnClickListener(
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent i = new Intent(context, AllTravellerListActivity.class);
                                                    // This planId is the activity's field, read when the
                                                    // link is clicked, not any traveler's plan id.
                                                    i.putExtra("planId", planId);
                                                    i.putExtra("cityName", fullName);
                                                    i.putExtra("title", "所有路友");
                                                    startActivity(i);
                                                }
                                            });
                                }
                            }
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }


        /**
         * Child views of one row, looked up once at inflation and stored in the row's tag.
         */
        class ViewHolder {
            public TextView cityName;
            public RelativeLayout trvl_left;
            public RelativeLayout user1;
            public RelativeLayout user2;
            public RelativeLayout user3;
            public RelativeLayout p1;
            public RelativeLayout p2;
            public RelativeLayout p3;
            public TextView desc1;
            public TextView desc2;
            public TextView desc3;
            public RelativeLayout noPeople;
            public LinearLayout peoples;
            public RelativeLayout more;
            public RelativeLayout line1;
            public RelativeLayout line2;
        }
    }


}
