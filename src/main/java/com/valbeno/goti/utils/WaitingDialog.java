/*
 * Wraps one ProgressDialog per instance. Callers set the message each time they show it and can
 * check isShown before dismissing.
 */
package com.valbeno.goti.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class WaitingDialog {

    private final ProgressDialog dialog;

    public WaitingDialog(Context context) {
        dialog = new ProgressDialog(context);
    }

    public void show(String message) {
        dialog.setMessage(message);
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShown() {
        return dialog.isShowing();
    }
}
