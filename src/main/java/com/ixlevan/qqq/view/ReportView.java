/*
 * Builds a full-window share popup from the popup_shareto layout and shows it as soon as the
 * constructor runs, so constructing the object is the whole API. Five target rows each dismiss the
 * popup and then start a share activity. Every row passes the same content extras (contentId,
 * contentType, title, desc) and differs only in the target class and the toType extra. The popup
 * reference is the one piece of shared state: every close path dismisses it and then nulls it
 * after a null check, so a second tap or back press after closing does nothing.
 */
package com.ixlevan.qqq.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.shareActivity.QQShareActivity;
import com.ixlevan.qqq.shareActivity.WeiXinShareActivity;
import com.ixlevan.qqq.shareActivity.WeiboShareActivity;
import com.ixlevan.qqq.util.StringUtil;

/**
 * 分享弹出框
 *
 */
public class ReportView {

	Activity activity;
	LayoutInflater inflater;

	String localImgPathf;
	/* *分享类型 */
	String contentType;
	String sharedId;
	String title;
	String desc;
	/**
	 * Static, so the assignment in the constructor overwrites the one value shared by every
	 * instance; the last popup built decides what later readers see.
	 */
	public static String showPic;

	PopupWindow mPopupWindow;

	/**
	 * Public so callers can attach the same close action to their own views; the head and bottom
	 * regions of the layout use it too.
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
	 * rootPage is only the anchor for showAtLocation, which takes its window token, so it must
	 * already be attached to a window when this runs; act launches the share activities.
	 */
	public ReportView(Context mContext, RelativeLayout rootPage, Activity act,
					  String contentType, String sharedId, String title,
					  String desc, String showPic) {
		this.inflater = LayoutInflater.from(mContext);
		this.activity = act;
		this.contentType = contentType;
		this.sharedId = sharedId;
		this.showPic = showPic;
		// The title is stored as StringUtil.getMaxString returns it for a limit of 20, and that
		// stored value, not the argument, goes into every intent; desc is passed through
		// unchanged.
		this.title = StringUtil.getMaxString(title, 20);
		this.desc = desc;
		Log.d("ShareView", "contentType=" + contentType + ",sharedId="
				+ sharedId + ",showPic=" + showPic + ",title=" + this.title
				+ ",desc=" + desc);

		// The WeiXin app id is read here only to be logged alongside the constructor arguments.
		String WXAppId = QQQApplication.getInstance().WX_APP_ID;
		Log.d("ShareView", "WXAppId=" + WXAppId);

		View popupView = inflater.inflate(R.layout.popup_shareto,
				null);

		// MATCH_PARENT for both sizes makes the popup cover the whole window, and the final true
		// makes it focusable so it can receive the back key.
		mPopupWindow = new PopupWindow(popupView,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		RelativeLayout toWeiXin = (RelativeLayout) popupView
				.findViewById(R.id.popup_weixin);
		RelativeLayout toQQ = (RelativeLayout) popupView
				.findViewById(R.id.popup_qq);
		RelativeLayout toWeiXinQuan = (RelativeLayout) popupView
				.findViewById(R.id.popup_wxquan);
		RelativeLayout toQQZone = (RelativeLayout) popupView
				.findViewById(R.id.popup_qqzone);
		RelativeLayout toSina = (RelativeLayout) popupView
				.findViewById(R.id.popup_sina);
		RelativeLayout head = (RelativeLayout) popupView
				.findViewById(R.id.pop_head);
		RelativeLayout bottom = (RelativeLayout) popupView
				.findViewById(R.id.pop_bottom);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
		// On older platform releases a non-null background is needed for the popup to react to
		// outside touches and the back key.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

		mPopupWindow.showAtLocation(rootPage, Gravity.CENTER, 0,
				0);

		// Back is handled only on ACTION_DOWN, so one press closes the popup once. Returning true
		// consumes that event, while every other key or action returns false and passes on.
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
				Intent mIntent = new Intent(activity,
						WeiXinShareActivity.class);

				// toType "0" here and "1" in the moments handler send both buttons to the same
				// WeiXinShareActivity, which tells them apart by this extra.
				mIntent.putExtra("toType", "0");
				mIntent.putExtra("contentId", ReportView.this.sharedId);
				mIntent.putExtra("contentType", ReportView.this.contentType);
				mIntent.putExtra("title", ReportView.this.title);
				mIntent.putExtra("desc", ReportView.this.desc);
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
				// Both QQ handlers put an empty imgPath and use the same toType scheme: "0" for
				// QQ, "1" for Qzone.
				mIntent.putExtra("imgPath", "");

				mIntent.putExtra("toType", "0");
				mIntent.putExtra("contentId", ReportView.this.sharedId);
				mIntent.putExtra("contentType", ReportView.this.contentType);
				mIntent.putExtra("title", ReportView.this.title);
				mIntent.putExtra("desc", ReportView.this.desc);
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

				Intent mIntent = new Intent(activity,
						WeiXinShareActivity.class);
				mIntent.putExtra("toType", "1");
				mIntent.putExtra("contentId", ReportView.this.sharedId);
				mIntent.putExtra("contentType", ReportView.this.contentType);
				mIntent.putExtra("title", ReportView.this.title);
				mIntent.putExtra("desc", ReportView.this.desc);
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
				Intent mIntent = new Intent(activity,
						WeiboShareActivity.class);
				// The Weibo intent carries no toType extra, unlike the other four.
				mIntent.putExtra("contentId", ReportView.this.sharedId);
				mIntent.putExtra("contentType", ReportView.this.contentType);
				mIntent.putExtra("title", ReportView.this.title);
				mIntent.putExtra("desc", ReportView.this.desc);
				activity.startActivity(mIntent);
			}
		});

		/* 分享到Qzone */
		toQQZone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
					mPopupWindow = null;
				}
				Intent mIntent = new Intent(activity, QQShareActivity.class);
				mIntent.putExtra("imgPath", "");

				mIntent.putExtra("toType", "1");
				mIntent.putExtra("contentId", ReportView.this.sharedId);
				mIntent.putExtra("contentType", ReportView.this.contentType);
				mIntent.putExtra("title", ReportView.this.title);
				mIntent.putExtra("desc", ReportView.this.desc);
				activity.startActivity(mIntent);

			}
		});
	}


}
