/*
 * Shows a full-screen popup menu with share and expose entries. Each entry closes the popup and
 * broadcasts actionStr, carrying the matching AppContext code under funcSelected. The popup is
 * created and shown over root as soon as the constructor runs. The header, the cancel row and the
 * back key close it without broadcasting. Receivers registered for actionStr read funcSelected to
 * act on the choice.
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
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.common.AppContext;

/**
 * 更多功能菜单
 *
 */
public class PopupMoreFuncView {
    PopupWindow mPopupWindow;
    View popupView;
    Activity currentActivity;
    Context mContext;
    LayoutInflater inflater;
    View root;
    /**
     * Action that receivers must register for to get the chosen menu entry.
     */
    public static String actionStr = "com.ixlevan.qqq.morefunc";
    /**
     * Public so other views can close this popup; it dismisses the window and drops the reference.
     */
    public View.OnClickListener closePopup = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    };

    public PopupMoreFuncView(Activity currentActivity, View root) {
        this.currentActivity = currentActivity;
        // Broadcasts and inflation both go through the application context rather than the
        // activity.
        this.mContext = this.currentActivity.getApplicationContext();
        this.inflater = LayoutInflater.from(this.mContext);
        this.root = root;
        ShowPlaceInfo();
    }

    private void ShowPlaceInfo() {
        popupView = inflater.inflate(R.layout.popup_more_func, null);
        mPopupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.showAtLocation(root, Gravity.CENTER, 0, 0);
        RelativeLayout head = (RelativeLayout) popupView
                .findViewById(R.id.pop_head);
        RelativeLayout share = (RelativeLayout) popupView
                .findViewById(R.id.f_share);
        RelativeLayout expose = (RelativeLayout) popupView
                .findViewById(R.id.f_expose);
        RelativeLayout cp_cancel = (RelativeLayout) popupView
                .findViewById(R.id.pop_cancel);
        // Consumes only the back key's down event, closing the popup; other keys return false.
        popupView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    mPopupWindow.dismiss();
                    mPopupWindow = null;
                    handled = true;
                }
                return handled;
            }
        });
        // The header area closes the popup like the cancel row, and neither of them broadcasts
        // anything.
        head.setOnClickListener(closePopup);
        cp_cancel.setOnClickListener(closePopup);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is closed before the broadcast, so receivers run with the menu already
                // gone.
                mPopupWindow.dismiss();
                mPopupWindow = null;
                Intent intent = new Intent();
                intent.setAction(actionStr);
                intent.putExtra("funcSelected", AppContext.MoreFunc_Share);
                // Sends AppContext.MoreFunc_Share under funcSelected.
                mContext.sendBroadcast(intent);
            }
        });
        expose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
                mPopupWindow = null;
                Intent intent = new Intent();
                intent.setAction(actionStr);
                intent.putExtra("funcSelected", AppContext.MoreFunc_Expose);
                // Sends AppContext.MoreFunc_Expose under the same key, so receivers tell the two
                // entries apart by value.
                mContext.sendBroadcast(intent);
            }
        });
    }
}
