/*
 * Shows a swipeable, zoomable gallery of the images passed in an ImageShowEntity intent extra,
 * opening at the entity's position. initView reads the entity and fills the pager through
 * ImageShowPagerAdapter, which builds one PhotoView per image and loads it with Glide. It also
 * keeps a "current/total" title in step with the selected page. When the extra is absent, the
 * pager gets no adapter and the title is left untouched.
 */
package com.welrovel.zhixia.views.activitys

import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.welrovel.zhixia.R
import com.welrovel.zhixia.model.bean.ImageShowEntity
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.views.activitys.base.BaseActivity
import com.welrovel.zhixia.views.adapter.HackyViewPager
import kotlinx.android.synthetic.main.activity_image_show.*

class ImageShowActivity : BaseActivity(R.layout.activity_image_show) {
    private var mImageShowEntity: ImageShowEntity? = null

    override fun initView() {
        setStatusBarColor(R.color.white)
        mCommonBack.show()
        mCommonBack.setOnClickListener { finish() }

        mImageShowEntity = intent.getSerializableExtra("mImageShowEntity") as ImageShowEntity?
        mImageShowEntity?.let {
            // The title is 1-based, so position 2 of a five-image list reads "3/5". It is set here
            // because the listener below is added after the first page is chosen and does not fire
            // for it.
            mCommonTitle.text = String.format("%s/%s", (it.position + 1), it.imageList.size)
            mViewPager.adapter = ImageShowPagerAdapter(it.imageList)
            // This is set after the adapter is attached so the pager has pages to select.
            mViewPager.currentItem = it.position
            mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {

                }

                override fun onPageSelected(position: Int) {
                    mCommonTitle.text = String.format("%s/%s", (position + 1), it.imageList.size)
                }

            })
        }
    }

    class ImageShowPagerAdapter(private val mList: List<Any>): PagerAdapter() {
        override fun getCount(): Int {
            return mList.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // instantiateItem returns the PhotoView itself as the page key, so a page matches only
            // its own view.
            return view == obj
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val photoView = PhotoView(container.context)
            Glide.with(container.context).load(mList[position]).into(photoView)
            // Each page fills the pager in both directions.
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            return photoView
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }
}
