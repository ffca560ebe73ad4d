/*
 * Builds a title-less input dialog from a layout the caller supplies, with an EditText under
 * R.id.content and confirm and cancel containers. The two-argument constructor only wires these
 * views. The five-argument one also sets the title and button labels for each non-empty string.
 * Both paths install the view through the superclass, because the public setContentView overloads
 * are overridden to do nothing. Callers attach button handlers afterwards and read the typed text
 * through getEditText.
 */
package com.ixlevan.qqq.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.util.StringUtil;

/**
 * 自定义Dialog弹出框
 *
 */
public class CustomInputDialog extends Dialog {

    private RelativeLayout positiveButton, negativeButton;
    private TextView titleView, yesView, noView;
    private EditText inputTxt;
    private int layoutId;

    /**
     * Inflates nothing, so inputTxt and both button fields stay null.
     */
    public CustomInputDialog(Context context) {
        super(context);
    }

    public CustomInputDialog(Context context, int layoutId) {
        super(context);
        this.layoutId = layoutId;
        setCustomInputDialog();
    }

    public CustomInputDialog(Context context, int layoutId, String title,
                             String yesTxt, String noTxt) {
        super(context);
        this.layoutId = layoutId;
        setCustomInputDialog(title, yesTxt, noTxt);
    }

    /**
     * Calls requestWindowFeature before super.setContentView, which Android requires for window
     * features.
     */
    private void setCustomInputDialog() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View mView = LayoutInflater.from(getContext()).inflate(this.layoutId,
                null);
        inputTxt = (EditText) mView.findViewById(R.id.content);
        positiveButton = (RelativeLayout) mView
                .findViewById(R.id.popup_confirm);
        negativeButton = (RelativeLayout) mView.findViewById(R.id.popup_cancel);
        super.setContentView(mView);
    }

    /**
     * Uses the same lookup as the plain setup, but views whose string is empty keep the text the
     * layout gives them.
     */
    private void setCustomInputDialog(String title, String yesTxt, String noTxt) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View mView = LayoutInflater.from(getContext()).inflate(this.layoutId,
                null);
        inputTxt = (EditText) mView.findViewById(R.id.content);
        if (StringUtil.isNotEmpty(title)) {
            titleView = (TextView) mView.findViewById(R.id.title);
            titleView.setText(title);
        }
        positiveButton = (RelativeLayout) mView
                .findViewById(R.id.popup_confirm);
        negativeButton = (RelativeLayout) mView.findViewById(R.id.popup_cancel);
        if (StringUtil.isNotEmpty(yesTxt)) {
            yesView = (TextView) mView.findViewById(R.id.yestxt);
            yesView.setText(yesTxt);
        }
        if (StringUtil.isNotEmpty(noTxt)) {
            noView = (TextView) mView.findViewById(R.id.notxt);
            noView.setText(noTxt);
        }
        super.setContentView(mView);
    }

    @Override
    public void setContentView(int layoutResID) {}

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {}

    @Override
    public void setContentView(View view) {}

    /**
     * Requires a layout constructor; with the one-argument constructor positiveButton is null.
     */
    public void setOnPositiveListener(View.OnClickListener onClickListener) {
        positiveButton.setOnClickListener(onClickListener);
    }

    public void setOnNegativeListener(View.OnClickListener onClickListener) {
        negativeButton.setOnClickListener(onClickListener);
    }

    /**
     * Returns the EditText typed as View, so callers cast it to read the input.
     */
    public View getEditText() {
        return inputTxt;
    }
}
