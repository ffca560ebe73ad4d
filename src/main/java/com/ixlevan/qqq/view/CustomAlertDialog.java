/*
 * Builds a title-less confirm dialog from a layout the caller supplies. The six-argument
 * constructor inflates the layout and fills the title, content and button text views for each
 * string that is non-empty. It then installs the inflated view through the superclass. The public
 * setContentView overloads are overridden to do nothing, so the inflated view stays the dialog's
 * content. Callers attach click handlers to the confirm and cancel containers after construction.
 */
package com.ixlevan.qqq.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.util.StringUtil;

/**
 * 自定义Dialog弹出框
 *
 */
public class CustomAlertDialog extends Dialog {

    private RelativeLayout positiveButton, negativeButton;
    private TextView titleView, alertTxt, yesView, noView;
    private int layoutId;

    /**
     * Leaves layoutId at zero and inflates nothing, so the button fields stay null.
     */
    public CustomAlertDialog(Context context) {
        super(context);
    }

    public CustomAlertDialog(Context context, int layoutId, String title,
                             String desc, String yesTxt, String noTxt) {
        super(context);
        this.layoutId = layoutId;
        setCustomInputDialog(title, desc, yesTxt, noTxt);
    }

    private void setCustomInputDialog(String title, String desc, String yesTxt,
                                      String noTxt) {
        // The window feature must be requested before content is set, which is why this comes
        // before super.setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated with no parent, so the root's XML layout params are not applied.
        View mView = LayoutInflater.from(getContext()).inflate(this.layoutId,
                null);
        if (StringUtil.isNotEmpty(title)) {
            titleView = (TextView) mView.findViewById(R.id.title);
            titleView.setText(title);
        }
        if (StringUtil.isNotEmpty(desc)) {
            alertTxt = (TextView) mView.findViewById(R.id.content);
            alertTxt.setText(desc);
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
        // Goes to the superclass directly because this class's own setContentView overloads
        // discard their argument.
        super.setContentView(mView);
    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {

    }

    @Override
    public void setContentView(int layoutResID) {

    }

    @Override
    public void setContentView(View view) {

    }

    /**
     * Works only on dialogs built with the layout constructor; otherwise positiveButton is null.
     */
    public void setOnPositiveListener(View.OnClickListener onClickListener) {
        positiveButton.setOnClickListener(onClickListener);
    }

    public void setOnNegativeListener(View.OnClickListener onClickListener) {
        negativeButton.setOnClickListener(onClickListener);
    }

}
