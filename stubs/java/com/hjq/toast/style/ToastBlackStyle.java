// Stand-in for hjq ToastUtils 8.x's ToastBlackStyle: only the members this app calls.
package com.hjq.toast.style;

import android.content.Context;

import com.hjq.toast.IToastStyle;

public class ToastBlackStyle implements IToastStyle {
    public ToastBlackStyle(Context context) {
    }
}
