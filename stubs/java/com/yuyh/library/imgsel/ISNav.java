// Stand-in for ImageSelector 2.x's ISNav: only the members this app calls.
package com.yuyh.library.imgsel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.yuyh.library.imgsel.common.ImageLoader;
import com.yuyh.library.imgsel.config.ISListConfig;
import com.yuyh.library.imgsel.ui.ISListActivity;

public class ISNav {
    private static final ISNav INSTANCE = new ISNav();
    private ImageLoader mImageLoader;

    public static ISNav getInstance() {
        return INSTANCE;
    }

    public void init(ImageLoader imageLoader) {
        mImageLoader = imageLoader;
    }

    public void displayImage(Context context, String path, ImageView imageView) {
        if (mImageLoader != null) mImageLoader.displayImage(context, path, imageView);
    }

    // Opens the image list for a result: RESULT_OK with the chosen paths in the String ArrayList extra "result".
    public void toListActivity(Object source, ISListConfig config, int requestCode) {
        Activity activity = (Activity) source;
        activity.startActivityForResult(new Intent(activity, ISListActivity.class).putExtra(ISListActivity.CONFIG, config), requestCode);
    }
}
