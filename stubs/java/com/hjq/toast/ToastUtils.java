// Stand-in for hjq ToastUtils 8.x's ToastUtils: only the members this app calls; shows a system Toast.
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

public final class ToastUtils {
    private static Application sApplication;

    public static void init(Application application, IToastStyle style) {
        sApplication = application;
    }

    // Callable from any thread; empty text shows nothing.
    public static void show(CharSequence text) {
        if (TextUtils.isEmpty(text)) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> show(text));
            return;
        }
        Toast.makeText(sApplication, text, Toast.LENGTH_SHORT).show();
    }
}
