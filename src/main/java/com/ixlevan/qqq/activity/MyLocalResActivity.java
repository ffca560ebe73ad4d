/*
 * Shows the current user's own local resources filtered by review status, with the list itself
 * inside a ShowLocalResFragment. onCreate starts on Processed_Yes (已通过). The header button opens a
 * popup of four statuses, and each choice updates locResStatus and its label. changeStatus then
 * swaps in a new fragment built for that status and the user id from the app parameters, and the
 * back button finishes the activity.
 */
package com.ixlevan.qqq.activity;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.fragment.ShowLocalResFragment;

public class MyLocalResActivity extends QQQActivity {
    LinearLayout func1, func2;
    ImageView func1Img, func2Img;
    ShowLocalResFragment fgMyRes;
    TextView func1Txt, func2Txt;
    /**
     * Review status passed to the fragment; one of Processed_Yes, Processed_Processing,
     * Processed_Fail or Expired, matching the four popup options and their labels.
     */
    String locResStatus = AppContext.Processed_Yes;
    TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = MyLocalResActivity.class;
        Log.d("MyLocalResActivity", "onCreate");
        setContentView(R.layout.activity_my_localres);
        // Must be set before changeStatus, which starts its transaction from fgManager.
        fgManager = getSupportFragmentManager();
        initView();
        // Sets the status and its label together, so the header text matches the first fragment
        // shown.
        locResStatus = AppContext.Processed_Yes;
        func2Txt.setText("已通过");
        changeStatus();
    }


    /**
     * Binds the header only; the list is placed later by changeStatus.
     */
    private void initView() {
        func1 = (LinearLayout) findViewById(R.id.h_func1);
        func1Img = (ImageView) findViewById(R.id.func1img);
        title = (TextView) findViewById(R.id.h_txt);
        func2 = (LinearLayout) findViewById(R.id.h_func2);
        func2Txt = (TextView) findViewById(R.id.func2txt);
        func2Img = (ImageView) findViewById(R.id.func2img);
        func1Img.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_previous));
        func2Img.setImageDrawable(this.getResources().getDrawable(R.drawable.down_orange));
        title.setText("我的资源");
        func2Txt.setText("已通过");

        func1.setVisibility(View.VISIBLE);
        func2.setVisibility(View.VISIBLE);
        func1.setOnClickListener(onClick);
        func2.setOnClickListener(onClick);

    }


    View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.h_func1:
                    MyLocalResActivity.this.finish();
                    break;
                case R.id.h_func2:
                    // Inflates a new popup on each tap and checks the option matching
                    // locResStatus. Each option sets the status and its label, closes the popup
                    // and rebuilds the fragment.
                    View popupView = layoutInflater.inflate(R.layout.popup_res_status_filter, null);
                    mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    mPopupWindow.setFocusable(true);
                    mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
                    mPopupWindow.showAsDropDown(v);
                    RelativeLayout filter_ok = (RelativeLayout) popupView.findViewById(R.id.filter_ok);
                    RelativeLayout filter_process = (RelativeLayout) popupView.findViewById(R.id.filter_processing);
                    RelativeLayout filter_fail = (RelativeLayout) popupView.findViewById(R.id.filter_fail);
                    RelativeLayout filter_invalid = (RelativeLayout) popupView.findViewById(R.id.filter_invalid);

                    ImageView ok_selected = (ImageView) popupView.findViewById(R.id.ok_selected);
                    ImageView processing_selected = (ImageView) popupView.findViewById(R.id.processing_selected);
                    ImageView fail_selected = (ImageView) popupView.findViewById(R.id.fail_selected);
                    ImageView invalid_selected = (ImageView) popupView.findViewById(R.id.invalid_selected);

                    // A status matching none of the four leaves every check mark hidden.
                    if (AppContext.Processed_Yes.equalsIgnoreCase(locResStatus)) {
                        ok_selected.setVisibility(View.VISIBLE);
                    } else if (AppContext.Processed_Processing.equalsIgnoreCase(locResStatus)) {
                        processing_selected.setVisibility(View.VISIBLE);
                    } else if (AppContext.Processed_Fail.equalsIgnoreCase(locResStatus)) {
                        fail_selected.setVisibility(View.VISIBLE);
                    } else if (AppContext.Expired.equalsIgnoreCase(locResStatus)) {
                        invalid_selected.setVisibility(View.VISIBLE);
                    }
                    if (filter_ok != null) {
                        filter_ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The status is assigned before changeStatus, because the new
                                // fragment reads it from its arguments when it is built.
                                locResStatus = AppContext.Processed_Yes;
                                func2Txt.setText("已通过");
                                closePopup();
                                changeStatus();

                            }
                        });
                    }

                    if (filter_process != null) {
                        filter_process.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                locResStatus = AppContext.Processed_Processing;
                                func2Txt.setText("审核中");
                                closePopup();
                                changeStatus();

                            }
                        });
                    }
                    if (filter_fail != null) {
                        filter_fail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                locResStatus = AppContext.Processed_Fail;
                                func2Txt.setText("未通过");
                                closePopup();
                                changeStatus();
                            }
                        });
                    }
                    if (filter_invalid != null) {
                        filter_invalid.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                locResStatus = AppContext.Expired;
                                func2Txt.setText("已过期");
                                closePopup();
                                changeStatus();
                            }
                        });
                    }
                    break;
            }
        }
    };


    /**
     * Replaces whatever is in the mylrdata container with a new fragment rather than updating the
     * old one. The status and user id go in as arguments, and currentFg is kept pointing at the
     * new fragment.
     */
    private void changeStatus() {
        fgTransaction = fgManager.beginTransaction();
        fgMyRes = new ShowLocalResFragment();
        Bundle data = new Bundle();
        data.putString("locResStatus", locResStatus);
        data.putString("showUserId", QQQApplication.getInstance().appParam.get(AppContext.Config_UserId));
        fgMyRes.setArguments(data);
        fgTransaction.replace(R.id.mylrdata, fgMyRes);
        currentFg = fgMyRes;
        // commitAllowingStateLoss lets the swap go through even after the activity's state has
        // been saved, where commit would throw; the change may then be lost if the activity is
        // restored.
        fgTransaction.commitAllowingStateLoss();
    }
}
