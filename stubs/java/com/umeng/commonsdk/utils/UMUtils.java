// Stand-in for Umeng common's UMUtils: only the members this app calls.
package com.umeng.commonsdk.utils;

import android.app.Application;
import android.content.Context;

public class UMUtils {
    // True in the app's main process, whose name is the package name.
    public static boolean isMainProgress(Context context) {
        return context.getPackageName().equals(Application.getProcessName());
    }
}
