/*
 * Binds rows of a home-screen list from a list of JSONObjects, where each row's "type" field picks
 * one of four sections in the shared item_home_city layout: a city logo for "L", a city bar with a
 * horizontal city strip for "p", "i" and "h", a single entry block for "RA", and a picture
 * recommendation for "R". getView inflates a layout only when no recycled view is given, and
 * caches its lookups in a ViewHolder stored as the view's tag. It then hides all four sections and
 * shows just the one for the row's type. Bar rows fill their strip through addCityToHScrollView.
 * Every section gets a click listener that starts an activity with FLAG_ACTIVITY_NEW_TASK, which
 * lets the start work even when the stored context is not an Activity.
 */
package com.ixlevan.qqq.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.CityInfoActivity;
import com.ixlevan.qqq.activity.InitialPlanActivity;
import com.ixlevan.qqq.activity.LocalResDetailActivity;
import com.ixlevan.qqq.activity.NewPlanActivity;
import com.ixlevan.qqq.activity.TravelDetailActivity;
import com.ixlevan.qqq.activity.WellChosenActivity;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.QQQUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeCityItemAdapter extends BaseAdapter {

    /**
     * The constructor replaces this empty list with the caller's list reference, not a copy, so
     * changes the caller makes to that list show up here once the list view is refreshed.
     */
    LinkedList<JSONObject> ALL_DATA = new LinkedList<JSONObject>();

    Context context;
    private LayoutInflater mInflater;

    /**
     * Keeps the context for inflating rows, reading resources and starting activities from click
     * listeners.
     */
    public HomeCityItemAdapter(Context c, LinkedList<JSONObject> data) {
        this.mInflater = LayoutInflater.from(c);
        this.context = c;
        this.ALL_DATA = data;
    }

    @Override
    public int getCount() {
        // Reads the size of the caller's list directly, so the row count follows that list's
        // current length.
        return ALL_DATA.size();
    }

    /**
     * Returns null when the list is null, and for any index the list rejects,
     * because the exception is swallowed.
     */
    @Override
    public Object getItem(int position) {
        JSONObject object = null;
        if (position >= 0) {
            try {
                object = null == ALL_DATA ? null : ALL_DATA.get(position);
            } catch (Exception e) {
            }
        }
        return object;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not stay with a row when rows are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final JSONObject data = JSONUtil.getJSONObject(ALL_DATA, position);
        // Logs the full JSON of every row each time it is bound.
        Log.d("cityData", data.toString());

        // A new holder is created on every call, but it is replaced by the cached one whenever a
        // recycled view is passed in.
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            // Passing parent with attachToRoot false applies the row's XML layout params without
            // attaching it, since the list view adds the row itself.
            convertView = mInflater.inflate(R.layout.item_home_city, parent,
                    false);
            holder.wellChosen = (RelativeLayout) convertView
                    .findViewById(R.id.wellChosen);

            holder.recommandSection = (LinearLayout) convertView
                    .findViewById(R.id.recommandSection);

            holder.recommandTxt = (TextView) convertView
                    .findViewById(R.id.recommandTxt);
            holder.img1 = (ImageView) convertView.findViewById(R.id.img1);

            holder.line2 = convertView.findViewById(R.id.line2);
            holder.img2 = (ImageView) convertView.findViewById(R.id.img2);
            holder.line3 = convertView.findViewById(R.id.line3);

            holder.img3 = (ImageView) convertView.findViewById(R.id.img3);
            holder.status = (TextView) convertView.findViewById(R.id.status);
            holder.people_imgs = (RelativeLayout) convertView
                    .findViewById(R.id.people_imgs);

            holder.bar = (RelativeLayout) convertView
                    .findViewById(R.id.citySection);
            holder.barImg = (ImageView) convertView.findViewById(R.id.barimg);

            holder.citybar = (HorizontalScrollView) convertView
                    .findViewById(R.id.citybar);
            holder.citys = (LinearLayout) convertView.findViewById(R.id.citys);

            holder.cityLogo = (RelativeLayout) convertView.findViewById(R.id.cityLogo);
            holder.cityImg = (ImageView) convertView.findViewById(R.id.cityImg);
            holder.cityName = (TextView) convertView.findViewById(R.id.cityName);

            // The tag lets later calls with this recycled view skip every findViewById lookup.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }




        // Types are matched case-insensitively, so "l" and "L" bind the same way; a type that
        // matches none of the branches leaves all four sections hidden.
        String type = JSONUtil.getStringValue(data, "type");
        // All sections are hidden first because a recycled view may still show the section of the
        // row it held before.
        holder.wellChosen.setVisibility(View.GONE);
        holder.recommandSection.setVisibility(View.GONE);
        holder.bar.setVisibility(View.GONE);
        holder.cityLogo.setVisibility(View.GONE);

        if ("L".equalsIgnoreCase(type)) {
            holder.cityLogo.setVisibility(View.VISIBLE);
            // The logo is loaded only for a numeric id other than "0". Otherwise cityImg is
            // reset to the cover picture on this bind.
            if (StringUtil.isNumericString(JSONUtil.getStringValue(data, "cityLogoId"))&&
                    !"0".equalsIgnoreCase(JSONUtil.getStringValue(data, "cityLogoId"))) {
                // For a cityLogoId of "12", this builds URL_Host + "loadpic?picId=12".
                String url = AppContext.URL_Host + "loadpic?picId="
                        + JSONUtil.getStringValue(data, "cityLogoId");

                ImageLoader.getInstance().displayImage(url, holder.cityImg,
                        QQQApplication.options);

            } else {
                // Cancelling stops a load still pending for this recycled ImageView from later
                // replacing the placeholder.
                ImageLoader.getInstance().cancelDisplayTask(holder.cityImg);
                holder.cityImg.setImageResource(R.drawable.coverpage);
            }
            holder.cityName.setText(QQQUtil.getCityShowName(context,
                    JSONUtil.getStringValue(data, "cityName")));

            // The listener is replaced on every bind and captures this row's final data, so a tap
            // opens the city shown now and not one from an earlier bind.
            holder.cityLogo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, CityInfoActivity.class);
                    i.putExtra("cityName", JSONUtil.getStringValue(data, "cityName"));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);

                }
            });
        } else if ("p".equalsIgnoreCase(type)) {
            // Plan bar: it uses the mytravel drawable and passes "Y" as the arrow flag, which
            // turns arrows on only if it matches AppContext.Yes ignoring case.
            holder.bar.setVisibility(View.VISIBLE);
            holder.barImg
                    .setImageDrawable(context.getResources().getDrawable(
                            R.drawable.mytravel));

            addCityToHScrollView("Y", JSONUtil.getJSONArray(data, "citys"), holder);
            // The plan id is read once and captured by both listeners below, so taps on the bar
            // and on the city strip open the same plan.
            final String planId = JSONUtil.getStringValue(data, "planId");
            holder.bar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, NewPlanActivity.class);
                    i.putExtra("planId", planId);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);

                }
            });
            // The strip container gets the same target as the bar, so a tap on either one reaches
            // NewPlanActivity with this plan id.
            holder.citys.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, NewPlanActivity.class);
                    i.putExtra("planId", planId);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);

                }
            });

        } else if ("i".equalsIgnoreCase(type)) {
            // The "i" and "h" branches differ only in the bar drawable; both pass "" as the arrow
            // flag and open InitialPlanActivity with no extras.
            holder.bar.setVisibility(View.VISIBLE);

            holder.barImg.setImageDrawable(context.getResources().getDrawable(
                    R.drawable.xinqudian));

            addCityToHScrollView("", JSONUtil.getJSONArray(data, "citys"), holder);
            holder.bar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, InitialPlanActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);

                }
            });
            holder.citys.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, InitialPlanActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);

                }
            });
        } else if ("h".equalsIgnoreCase(type)) {
            holder.bar.setVisibility(View.VISIBLE);
            holder.barImg.setImageDrawable(context.getResources().getDrawable(
                    R.drawable.tjcs));

            addCityToHScrollView("", JSONUtil.getJSONArray(data, "citys"), holder);
            holder.bar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, InitialPlanActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);

                }
            });
            holder.citys.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, InitialPlanActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);

                }
            });
        } else if ("RA".equalsIgnoreCase(type)) {

            // This section reads nothing from the row; it only shows the block and opens
            // WellChosenActivity.
            holder.wellChosen.setVisibility(View.VISIBLE);

            holder.wellChosen.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, WellChosenActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);

                }
            });
        } else if ("R".equalsIgnoreCase(type)) {

            // recommandType is compared with AppContext.Type_Travel and AppContext.Type_LocRes to
            // choose how the section is filled.
            holder.recommandSection.setVisibility(View.VISIBLE);
            if (AppContext.Type_Travel.equalsIgnoreCase(JSONUtil.getStringValue(
                    data, "recommandType"))) {
                // picIds is split on commas: "5,8,13" gives three ids and fills all three image
                // slots, while "5" gives one id and shows only img1.
                String[] pics = JSONUtil.getStringValue(data, "picIds").split(
                        ",");
                // planSlogan is used when StringUtil.isNotEmpty accepts it; otherwise planName is
                // shown.
                holder.recommandTxt
                        .setText(StringUtil.isNotEmpty(JSONUtil.getStringValue(
                                data, "planSlogan")) ? JSONUtil.getStringValue(
                                data, "planSlogan") : JSONUtil.getStringValue(data,
                                "planName"));
                // The first id is always loaded into img1, whatever the number of ids.
                String url = AppContext.URL_Host + "loadpic?picId=" + pics[0];
                ImageLoader.getInstance().displayImage(url, holder.img1,
                        QQQApplication.options);

                // With two or more pictures img1 is stretched with FIT_XY to share the row; with
                // one picture it is centred with CENTER and the other slots are hidden.
                if (pics.length > 1) {
                    holder.img1.setScaleType(ScaleType.FIT_XY);
                    holder.line2.setVisibility(View.VISIBLE);
                    holder.img2.setVisibility(View.VISIBLE);
                    url = AppContext.URL_Host + "loadpic?picId=" + pics[1];
                    ImageLoader.getInstance().displayImage(url, holder.img2,
                            QQQApplication.options);
                    if (pics.length > 2) {

                        holder.line3.setVisibility(View.VISIBLE);
                        holder.img3.setVisibility(View.VISIBLE);
                        url = AppContext.URL_Host + "loadpic?picId=" + pics[2];
                        ImageLoader.getInstance().displayImage(url, holder.img3,
                                QQQApplication.options);
                    } else {

                        // The third slot is hidden explicitly because a recycled row may have
                        // shown three pictures before.
                        holder.line3.setVisibility(View.GONE);
                        holder.img3.setVisibility(View.GONE);
                    }
                } else {
                    holder.img1.setScaleType(ScaleType.CENTER);
                    holder.line2.setVisibility(View.GONE);
                    holder.img2.setVisibility(View.GONE);
                    holder.line3.setVisibility(View.GONE);
                    holder.img3.setVisibility(View.GONE);
                }
                final String planId = JSONUtil.getStringValue(data, "planId");
                String planStatus = JSONUtil.getStringValue(data, "planStatus");
                // Only a planStatus equal to Plan_Status_Completed, ignoring case, gets the first
                // label; every other value, including an empty one, gets the second.
                if (AppContext.Plan_Status_Completed
                        .equalsIgnoreCase(planStatus)) {
                    holder.status.setText("已结束");
                } else {
                    holder.status.setText("旅行中...");
                }
                // Passes the people_imgs container and the whole row to QQQUtil.setUserInfo.
                QQQUtil.setUserInfo(context, holder.people_imgs, data);
                holder.recommandSection.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, TravelDetailActivity.class);
                        i.putExtra("planId", planId);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);

                    }
                });
            } else if (AppContext.Type_LocRes.equalsIgnoreCase(JSONUtil
                    .getStringValue(data, "recommandType"))) {
                // Local resources use the same picture layout rules as travel plans but link by
                // localResId.
                String[] pics = JSONUtil.getStringValue(data, "picIds").split(
                        ",");
                final String localResId = JSONUtil.getStringValue(data,
                        "localResId");
                holder.recommandTxt.setText(JSONUtil.getStringValue(data,
                        "title"));
                // The status text is cleared because a recycled view may still show a travel
                // plan's status.
                holder.status.setText("");
                String url = AppContext.URL_Host + "loadpic?picId=" + pics[0];
                ImageLoader.getInstance().displayImage(url, holder.img1,
                        QQQApplication.options);

                if (pics.length > 1) {
                    holder.img1.setScaleType(ScaleType.FIT_XY);
                    holder.line2.setVisibility(View.VISIBLE);
                    holder.img2.setVisibility(View.VISIBLE);
                    url = AppContext.URL_Host + "loadpic?picId=" + pics[1];
                    ImageLoader.getInstance().displayImage(url, holder.img2,
                            QQQApplication.options);
                    if (pics.length > 2) {
                        holder.line3.setVisibility(View.VISIBLE);
                        holder.img3.setVisibility(View.VISIBLE);
                        url = AppContext.URL_Host + "loadpic?picId=" + pics[2];
                        ImageLoader.getInstance().displayImage(url, holder.img3,
                                QQQApplication.options);
                    } else {
                        holder.line3.setVisibility(View.GONE);
                        holder.img3.setVisibility(View.GONE);
                    }
                } else {
                    holder.img1.setScaleType(ScaleType.CENTER);
                    holder.line2.setVisibility(View.GONE);
                    holder.img2.setVisibility(View.GONE);
                    holder.line3.setVisibility(View.GONE);
                    holder.img3.setVisibility(View.GONE);
                }
                QQQUtil.setUserInfo(context, holder.people_imgs, data);
                holder.recommandSection.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, LocalResDetailActivity.class);
                        // The detail screen receives the id under the extra key "id", not
                        // "planId".
                        i.putExtra("id", localResId);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    }
                });

            }
        }

        return convertView;
    }

    /**
     * Holds the views found once per inflated row; the fields are set only in getView's inflate
     * branch and are read back through the view's tag.
     */
    class ViewHolder {

        public RelativeLayout wellChosen;
        public HorizontalScrollView citybar;
        public ImageView barImg;
        public LinearLayout recommandSection;
        public TextView recommandTxt;
        public ImageView img1;
        public View line2;
        public ImageView img2;
        public View line3;
        public ImageView img3;
        public TextView status;
        public RelativeLayout people_imgs;
        public RelativeLayout bar;
        public LinearLayout citys;
        public RelativeLayout cityLogo;
        public ImageView cityImg;
        public TextView cityName;
    }

    /**
     * Fills the holder's city strip with one mycity_item view per element of list. An arrow is
     * shown only when showToline matches AppContext.Yes and the city is not the last one, so for
     * three cities arrows appear at i = 0 and i = 1 but not at i = 2. Cities whose "visit" matches
     * AppContext.Yes are drawn in black and all others in head_blue.
     */
    private void addCityToHScrollView(String showToline,JSONArray list,
                                      ViewHolder holder) {
        // The old cities are removed first because a recycled row still holds the children from
        // its earlier bind.
        holder.citys.removeAllViews();
        for (int i = 0; i < list.length(); i++) {
            JSONObject d = JSONUtil.getJSONObject(list, i);
            // Inflated with a null root, so the item's root layout attributes from XML are not
            // applied, and addView gives it default params.
            View itemView = mInflater.inflate(R.layout.mycity_item, null);
            TextView cityTxt = (TextView) itemView.findViewById(R.id.cityName);
            ImageView toimg = (ImageView) itemView.findViewById(R.id.toimg);

            // The i+1<list.length() check leaves the last city without a trailing arrow.
            if(AppContext.Yes.equalsIgnoreCase(showToline)&& i+1<list.length()) {
                toimg.setVisibility(View.VISIBLE);
            }else{
                toimg.setVisibility(View.GONE);
            }
            cityTxt.setText(QQQUtil.getCityShowName(context,
                    JSONUtil.getStringValue(d, "cityName")));
            if (AppContext.Yes.equalsIgnoreCase(JSONUtil.getStringValue(d,
                    "visit"))) {
                cityTxt.setTextColor(context.getResources().getColor(
                        R.color.black));
            } else {
                cityTxt.setTextColor(context.getResources().getColor(
                        R.color.head_blue));
            }
            holder.citys.addView(itemView);
        }

    }
}
