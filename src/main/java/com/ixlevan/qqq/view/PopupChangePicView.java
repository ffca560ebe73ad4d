/*
 * Shows a full-screen, focusable popup that offers to capture a photo or to pick stored pictures.
 * The constructor stores its arguments and shows the popup over root at once. Capture starts the
 * camera with tempFilePath as the output file and request code 3. Picking opens PicSelectActivity
 * with picMax as maxSelected and request code 2. The host activity's onActivityResult must tell
 * the two apart by these codes. The header, the cancel row, the back key and both choices each
 * dismiss the popup and null mPopupWindow.
 */
package com.ixlevan.qqq.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.PicSelectActivity;

import java.io.File;

/**
 * 选择图片控件
 *
 */
public class PopupChangePicView {
    PopupWindow mPopupWindow;
    View popupView;
    Activity currentActivity;
    Context mContext;
    LayoutInflater inflater;
    FrameLayout root;
    String tempFilePath = "";
    int picMax;
    /**
     * Public so callers can attach it to their own views; it dismisses the popup and drops the
     * reference to the window.
     */
    public View.OnClickListener closePopup = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    };
    /**
     * Request codes the host activity receives back in onActivityResult for picker and camera
     * results.
     */
    static int PHOTO_REQUEST_DB = 2;
    static int PHOTO_REQUEST_CAMERY = 3;

    public PopupChangePicView(Activity currentActivity, FrameLayout root,
                              int picMaxAllowed, String newTempFile) {
        this.currentActivity = currentActivity;
        // The application context is used for inflation, while the activity is kept for starting
        // activities for a result.
        this.mContext = this.currentActivity.getApplicationContext();
        this.inflater = LayoutInflater.from(this.mContext);
        this.root = root;
        this.picMax = picMaxAllowed;
        this.tempFilePath = newTempFile;
        ShowPlaceInfo();
    }

    private void ShowPlaceInfo() {
        popupView = inflater.inflate(R.layout.popup_change_pic, null);
        mPopupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Shown before its child views get listeners, so taps are only handled once the rest of
        // this method has run.
        mPopupWindow.showAtLocation(root, Gravity.CENTER, 0, 0);
        RelativeLayout head = (RelativeLayout) popupView
                .findViewById(R.id.pop_head);
        RelativeLayout cp_camera = (RelativeLayout) popupView
                .findViewById(R.id.pop_capture);
        RelativeLayout cp_db = (RelativeLayout) popupView
                .findViewById(R.id.pop_select);
        RelativeLayout cp_cancel = (RelativeLayout) popupView
                .findViewById(R.id.pop_cancel);
        // Handles only the back key's down event; every other key returns false and passes on.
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
        // The header area closes the popup like the cancel row does.
        head.setOnClickListener(closePopup);
        cp_cancel.setOnClickListener(closePopup);
        cp_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
                mPopupWindow = null;
                // EXTRA_OUTPUT asks the camera app to write the full image to the file at
                // tempFilePath.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File tempFile = new File(tempFilePath);
                Uri uri = Uri.fromFile(tempFile);
                Log.e("path", uri.toString());
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                currentActivity.startActivityForResult(intent,
                        PHOTO_REQUEST_CAMERY);
            }
        });
        cp_db.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
                mPopupWindow = null;
                Intent intent = new Intent(currentActivity,
                        PicSelectActivity.class);
                // Passes picMax under the key maxSelected, and the result comes back to the host
                // with PHOTO_REQUEST_DB.
                intent.putExtra("maxSelected", picMax);
                currentActivity.startActivityForResult(intent, PHOTO_REQUEST_DB);
            }
        });
    }
}
