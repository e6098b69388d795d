/*
 * Inflates the home header layout and fills its banner in the constructor, so the header is ready
 * once built. Callers read it through view, and the banner is set up in a fixed order: image
 * loader, then images, then start.
 */
package com.welrovel.zhixia.views.fragment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.welrovel.zhixia.R
import com.welrovel.zhixia.customViews.GlideBannerImageLoader
import com.youth.banner.Banner

//首页头部banner初始化
class HomeHeadViewHolder(mContext: Context) {

    private var mView:View
    val view:View get() = mView

    init {

        // The null parent means the header is not attached here, so the caller must add view to a
        // parent itself.
        mView = LayoutInflater.from(mContext).inflate(R.layout.activit_home_header_layout,null)
        // This runs after mView is assigned because initBanner looks up the banner inside it.
        initBanner()

    }




    private  fun initBanner(){
        val img = intArrayOf(
            R.drawable.lunbotu1,
            R.drawable.lunbotu2,
            R.drawable.lunbotu3,
            R.drawable.lunbotu4,
            R.drawable.lunbotu5,
            R.drawable.lunbotu6,
            R.drawable.lunbotu7
        )

        //选择banner的展现样式
        mView.findViewById<Banner>(R.id.mHeaderBanner).setImageLoader(GlideBannerImageLoader(R.drawable.lunbotu1, mScaleType = ImageView.ScaleType.FIT_XY))
//获取banner数据集
        val bannerImg = mutableListOf<Int>()
        // Copies the seven drawable IDs, in order, into a list for setImages.
        for ( i in img){
            bannerImg.add(i)
        }

        //将数据绑定到banner
        mView.findViewById<Banner>(R.id.mHeaderBanner).setImages(bannerImg)

        // This is called last, after the loader and images are set on the banner.
        mView.findViewById<Banner>(R.id.mHeaderBanner).start()//banner开始自动轮播

    }



}
