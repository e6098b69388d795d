/*
 * Adapts Glide to the banner library's ImageLoader, so each banner page loads its path through
 * Glide and shows the resId drawable until the image arrives.
 */
package com.welrovel.zhixia.customViews

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.youth.banner.loader.ImageLoader

class GlideBannerImageLoader(private val resId: Int,
                             private val mScaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP) : ImageLoader() {

    override fun displayImage(context: Context, path: Any, imageView: ImageView) {
        // Set before loading, so the placeholder and the final image are both scaled this way.
        imageView.scaleType = mScaleType
        Glide.with(context)
                .load(path)
                .placeholder(resId)
                .into(imageView)
    }
}
