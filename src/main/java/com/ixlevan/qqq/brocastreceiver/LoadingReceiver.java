/*
 * Dismisses a dialog or dialog fragment when a broadcast arrives. Each constructor sets one of the
 * two fields and leaves the other null, so onReceive dismisses only the one supplied.
 */
package com.ixlevan.qqq.brocastreceiver;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LoadingReceiver extends BroadcastReceiver {
	
	Dialog dialog;
	DialogFragment dialogFrag;
	
	public LoadingReceiver(Dialog d) {
		this.dialog = d;
	}
	
	public LoadingReceiver(DialogFragment d) {
		this.dialogFrag = d;
	}
    
	@Override
    public void onReceive(Context context, Intent intent) {
		Log.e("LoadingReceiver", "received. Dismiss");
		if (dialog != null) {
			dialog.dismiss();
		}
		if (dialogFrag != null) {
			dialogFrag.dismiss();
		}
    }
}
