// Stand-in for KProgressHUD: only the members this app calls; a small dialog with a spinning ProgressBar.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Unlike the library's HUD, the box here is a padded square with the platform ProgressBar, with no
 * rounded corners, label or custom spinner. Each create builds a new dialog.
 */
public class KProgressHUD {
    private final Dialog mDialog;
    private final FrameLayout mBox;

    private KProgressHUD(Context context) {
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mBox = new FrameLayout(context);
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        mBox.setPadding(pad, pad, pad, pad);
        mBox.setBackgroundColor(0xB0000000);
        mBox.addView(new ProgressBar(context));
        mDialog.setContentView(mBox);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setCanceledOnTouchOutside(false);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        mDialog.setCancelable(cancellable);
        return this;
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mDialog.getWindow().setDimAmount(dimAmount);
        return this;
    }

    public KProgressHUD setBackgroundColor(int color) {
        mBox.setBackgroundColor(color);
        return this;
    }

    public KProgressHUD show() {
        if (!mDialog.isShowing()) mDialog.show();
        return this;
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
