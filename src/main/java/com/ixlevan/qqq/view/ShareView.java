/*
 * Opens a full-window share chooser inflated from popup_shareto the moment it is constructed,
 * anchored on any View. Each of the five target rows closes the popup and starts
 * WeiXinShareActivity, QQShareActivity or WeiboShareActivity with the stored content id, type,
 * title and description. The two WeiXin rows differ only by toType, as do the two QQ rows. Every
 * close path follows one pattern: a null check, then dismiss, then null mPopupWindow, so whichever
 * close path fires first wins and later ones do nothing.
 */
package com.ixlevan.qqq.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.shareActivity.QQShareActivity;
import com.ixlevan.qqq.shareActivity.WeiXinShareActivity;
import com.ixlevan.qqq.shareActivity.WeiboShareActivity;
import com.ixlevan.qqq.util.StringUtil;

/**
 * 分享弹出框
 */
public class ShareView {

    Activity activity;
    LayoutInflater inflater;

    String localImgPathf;
    /* *分享类型 */
    String contentType;
    String sharedId;
    String title;
    String desc;
    /**
     * Static and overwritten by every constructor call, so it holds the showPic of the most
     * recently built ShareView for all code that reads it.
     */
    public static String showPic = "";

    PopupWindow mPopupWindow;

    /**
     * Exposed publicly so other views can reuse the same close action; firing it after the popup
     * is gone does nothing.
     */
    public View.OnClickListener closePopup = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mPopupWindow != null) {
                mPopupWindow.dismiss();
                mPopupWindow = null;
            }
        }
    };


    /**
     * rootPage only supplies the window for showAtLocation, so it has to be attached already; act
     * is both the launch context and the caller of startActivity.
     */
    public ShareView(Context mContext, View rootPage, Activity act,
                     String contentType, String sharedId, String title, String desc, String showPic) {
        this.inflater = LayoutInflater.from(mContext);
        this.activity = act;
        this.contentType = contentType;
        this.sharedId = sharedId;
        this.showPic = showPic;
        // Only the title goes through StringUtil.getMaxString, with limit 20; the stored result is
        // what reaches the intents.
        this.title = StringUtil.getMaxString(title, 20);
        this.desc = desc;
        View popupView = inflater.inflate(R.layout.popup_shareto, null);

        // Focusable and sized MATCH_PARENT in both directions, so the popup covers the window and
        // receives key events such as back.
        mPopupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        RelativeLayout toWeiXin = (RelativeLayout) popupView.findViewById(R.id.popup_weixin);
        RelativeLayout toQQ = (RelativeLayout) popupView.findViewById(R.id.popup_qq);
        RelativeLayout toWeiXinQuan = (RelativeLayout) popupView.findViewById(R.id.popup_wxquan);
        RelativeLayout toQQZone = (RelativeLayout) popupView.findViewById(R.id.popup_qqzone);
        RelativeLayout toSina = (RelativeLayout) popupView.findViewById(R.id.popup_sina);
        RelativeLayout head = (RelativeLayout) popupView.findViewById(R.id.pop_head);
        RelativeLayout bottom = (RelativeLayout) popupView.findViewById(R.id.pop_bottom);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        // On older releases, platform handling of outside touches and the back key depends on a
        // non-null background, which this empty BitmapDrawable supplies.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

        mPopupWindow.showAtLocation(rootPage, Gravity.CENTER, 0, 0);
        // Covers the back key for the focused popup view: the down event closes it and is
        // consumed, while the matching up event and all other keys return false.
        popupView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (mPopupWindow != null) {
                        mPopupWindow.dismiss();
                        mPopupWindow = null;
                    }
                    handled = true;
                }
                return handled;
            }
        });

        // Tapping either the head or the bottom area closes the popup without sharing.
        head.setOnClickListener(closePopup);
        bottom.setOnClickListener(closePopup);

        /* 分享到微信 */
        toWeiXin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mPopupWindow != null) {
                    mPopupWindow.dismiss();
                    mPopupWindow = null;
                }
                Intent mIntent = new Intent(activity, WeiXinShareActivity.class);

                // WeiXinShareActivity receives toType "0" from this button and "1" from the
                // moments button below.
                mIntent.putExtra("toType", "0");
                mIntent.putExtra("contentId", ShareView.this.sharedId);
                mIntent.putExtra("contentType", ShareView.this.contentType);
                mIntent.putExtra("title", ShareView.this.title);
                mIntent.putExtra("desc", ShareView.this.desc);
                activity.startActivity(mIntent);

            }
        });

        /* 分享到QQ */
        toQQ.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mPopupWindow != null) {
                    mPopupWindow.dismiss();
                    mPopupWindow = null;
                }

                Intent mIntent = new Intent(activity, QQShareActivity.class);
                // QQ and Qzone both go to QQShareActivity with an empty imgPath, told apart by
                // toType "0" or "1".
                mIntent.putExtra("imgPath", "");

                mIntent.putExtra("toType", "0");
                mIntent.putExtra("contentId", ShareView.this.sharedId);
                mIntent.putExtra("contentType", ShareView.this.contentType);
                mIntent.putExtra("title", ShareView.this.title);
                mIntent.putExtra("desc", ShareView.this.desc);
                activity.startActivity(mIntent);

            }
        });

        /* 分享到微信朋友圈 */
        toWeiXinQuan.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mPopupWindow != null) {
                    mPopupWindow.dismiss();
                    mPopupWindow = null;
                }

                Intent mIntent = new Intent(activity, WeiXinShareActivity.class);
                mIntent.putExtra("toType", "1");
                mIntent.putExtra("contentId", ShareView.this.sharedId);
                mIntent.putExtra("contentType", ShareView.this.contentType);
                mIntent.putExtra("title", ShareView.this.title);
                mIntent.putExtra("desc", ShareView.this.desc);
                activity.startActivity(mIntent);

            }
        });

        /* 分享到微博 */
        toSina.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mPopupWindow != null) {
                    mPopupWindow.dismiss();
                    mPopupWindow = null;
                }
                // Unlike the other four targets, Weibo gets no toType extra.
                Intent mIntent = new Intent(activity, WeiboShareActivity.class);
                mIntent.putExtra("contentId", ShareView.this.sharedId);
                mIntent.putExtra("contentType", ShareView.this.contentType);
                mIntent.putExtra("title", ShareView.this.title);
                mIntent.putExtra("desc", ShareView.this.desc);
                activity.startActivity(mIntent);
            }
        });

        /* 分享到Qzone */
        toQQZone.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same close-then-launch order as the other targets, so the popup is already gone
                // when the activity starts.
                if (mPopupWindow != null) {
                    mPopupWindow.dismiss();
                    mPopupWindow = null;
                }
                Intent mIntent = new Intent(activity, QQShareActivity.class);
                mIntent.putExtra("imgPath", "");

                mIntent.putExtra("toType", "1");
                mIntent.putExtra("contentId", ShareView.this.sharedId);
                mIntent.putExtra("contentType", ShareView.this.contentType);
                mIntent.putExtra("title", ShareView.this.title);
                mIntent.putExtra("desc", ShareView.this.desc);
                activity.startActivity(mIntent);

            }
        });
    }

}
