/*
 * Lets the user choose a location in three ways: the device's current position, a
 * province/city/district picker, or a short history of earlier picks. Each choice is sent as a
 * CurrentCityBean through postEvent, and locationSuccess subscribes to that same type, so it
 * updates one of the two labels. The picker data comes from the "city_data" cache. When the cache
 * is empty it comes from a POST request, and the result is cached. The picker is built once and
 * reused. The history lives in mHistoryList, which initData loads from the cache and
 * saveSearchHistory writes back after every new pick.
 */
package com.welrovel.zhixia.views.activitys

import android.graphics.Color
import androidx.recyclerview.widget.LinearLayoutManager
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.response
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.hjq.toast.ToastUtils
import com.squareup.otto.Subscribe
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.common.LocationManager
import com.welrovel.zhixia.model.bean.CityBean
import com.welrovel.zhixia.model.event.CurrentCityBean
import com.welrovel.zhixia.utils.ACache
import com.welrovel.zhixia.utils.NXRegisterOtto
import com.welrovel.zhixia.utils.NXUnRegisterOtto
import com.welrovel.zhixia.utils.isNotNullOrEmpty
import com.welrovel.zhixia.utils.isNullOrEmpty
import com.welrovel.zhixia.utils.formatProvince
import com.welrovel.zhixia.utils.postEvent
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.views.activitys.base.BaseActivity
import com.welrovel.zhixia.views.adapter.LocationAdapter
import kotlinx.android.synthetic.main.activity_search_city.*
import java.io.Reader

class SearchCityActivity : BaseActivity(R.layout.activity_search_city) {

    /**
     * Null until the city data has loaded and the picker has been built, then kept for every later
     * tap on the picker row.
     */
    private var mPickerView: OptionsPickerView<CityBean.Data>? = null
    /**
     * Newest pick first, at most five entries, and no two entries share a district.
     */
    private val mHistoryList = ArrayList<CurrentCityBean>()
    private lateinit var mHisAdapter : LocationAdapter

    override fun initView() {
        setStatusBarColor(R.color.white)
        // Registers with the bus before any location request starts, so locationSuccess can
        // receive the result; onDestroy undoes this.
        NXRegisterOtto(this)
        mCommonBack.show()
        mCommonBack.setOnClickListener {
            finish()
        }
        mCommonTitle.text = "位置选取"
        // The name the caller passes in as preselected; empty when the extra is missing.
        mSelectedLocation.text = intent.getStringExtra("mSelectCityName") ?: ""
        mTvResetLocation.setOnClickListener {
            ToastUtils.show("定位中...")
            LocationManager.mInstance.startLocation(this)
        }
        mSelectLocationLayout.setOnClickListener {
            initCityData()
        }
        // Uses whatever LocationManager last stored and posts it as a new bean; this label is set
        // directly rather than through the bus.
        mCurrentLocation.setOnClickListener {
            mCurrentLocation.text = LocationManager.mInstance.mDistrict
            val locationManager = LocationManager.mInstance
            val currentCityBean = CurrentCityBean(false).apply {
                province = locationManager.mProvince
                city = locationManager.mCity
                district = locationManager.mDistrict
            }
            postEvent(currentCityBean)
        }
        mHisAdapter = LocationAdapter()
        // A history tap posts the stored bean unchanged and does not reorder or re-save the
        // history.
        mHisAdapter.setOnItemClickListener { adapter, view, position ->
            val bean = mHisAdapter.data[position]
            mSelectedLocation.text = bean.district
            postEvent(bean)
        }
        mHisRecyclerView.layoutManager = LinearLayoutManager(mContext)
        mHisRecyclerView.adapter = mHisAdapter
    }

    override fun initData() {
        // Starts locating as soon as the screen opens; the result arrives through the bus handler.
        LocationManager.mInstance.startLocation(this)
        // Unchecked cast of the cached object; a missing or empty cache leaves the history empty.
        val history = ACache.get(mContext).getAsObject("selected_location_history") as ArrayList<CurrentCityBean>?
        if (history.isNotNullOrEmpty()) {
            mHistoryList.addAll(history!!)
        }
        mHisAdapter.setNewData(mHistoryList)
    }


    /**
     * 缓存查询记录
     */
    fun saveSearchHistory(nowCurrentCityBean: CurrentCityBean) {
        // Duplicates are judged by district alone: if any entry has the same district, the method
        // returns early, so the pick is neither moved to the front nor cached again.
        if (mHistoryList.size > 0) {
            mHistoryList.forEach { currentCityBean ->
                if (currentCityBean.district == nowCurrentCityBean.district) {
                    return
                }
            }
        }
        // Inserts first, then trims: with five entries, a sixth new district goes to index 0 and
        // the oldest entry, now at index 5, is dropped.
        mHistoryList.add(0, nowCurrentCityBean)
        if (mHistoryList.size > 5) {
            mHistoryList.removeAt(mHistoryList.size - 1)
        }
        // 刷新数据
        mHisAdapter.notifyDataSetChanged()
        // Writes the whole list back after each change so that the next initData reloads it.
        ACache.get(mContext).put("selected_location_history", mHistoryList)
    }

    private fun initCityData() {
        // Later taps only show the picker again if it is hidden; the data is not fetched again.
        if (mPickerView != null) {
            if (!mPickerView!!.isShowing) {
                mPickerView?.show()  //弹出选择器
            }
            return
        }

        // Cached data skips the network request entirely.
        val cityData = ACache.get(mContext).getAsObject("city_data")
        if (cityData != null) {
            initBottomSelectCityDialog(cityData as CityBean)
        } else {
            // 异步获取city数据
            showProgress()
            "interface.php/home/index/my_area".httpPost().response(object : ResponseDeserializable<CityBean> {
                // One Gson instance serves every deserialize call on this deserializer object.
                val gson = Gson()
                override fun deserialize(reader: Reader): CityBean {
                    return gson.fromJson(reader, object : TypeToken<CityBean>() {}.type)
                }
            }) { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val cityBean = result.value
                        // The progress indicator is hidden before the code check, so it is cleared
                        // on both paths.
                        hideProgress()
                        // Only a successful response is cached; after a failure the next tap tries
                        // the network again.
                        if (cityBean.code == Constants.SUCCESS) {
                            ACache.get(mContext).put("city_data", cityBean)
                            initBottomSelectCityDialog(cityBean)
                        } else {
                            ToastUtils.show("获取失败")
                        }
                    }
                    is Result.Failure -> {
                        val ex = result.error
                        hideProgress()
                        // Uses a generic message when the exception has none.
                        ToastUtils.show(ex.message ?: "网络连接错误")
                    }
                }
            }
        }
    }

    private fun initBottomSelectCityDialog(bean: CityBean) {
        // A null msg, like the empty list checked below, shows nothing, and mPickerView stays
        // null, so the next tap loads the data again.
        bean.msg?.let { optionsItemsProvince ->
            val optionsItemsCity = ArrayList<List<CityBean.Data>>()
            val optionsItemsArea = ArrayList<List<List<CityBean.Data>>>()
            if (optionsItemsProvince.isNotEmpty()) {
                optionsItemsProvince.forEach { thisProvinceItem ->
                    if (thisProvinceItem.son1.isNullOrEmpty()) {
                        thisProvinceItem.son1 = arrayListOf(CityBean.Data())
                        optionsItemsCity.add(thisProvinceItem.son1!!)
                    } else {
                        optionsItemsCity.add(thisProvinceItem.son1!!)
                    }
                    // 设置县
                    val thiscityItems = ArrayList<List<CityBean.Data>>()
                    // Each city contributes its districts, or a one-blank list when son2 is null,
                    // so optionsItemsArea[p][c] lines up with optionsItemsCity[p][c]; an empty
                    // non-null son2 stays empty, which is why getOrNull is used below.
                    thisProvinceItem.son1!!.forEach { thisCityItem ->
                        thiscityItems.add(if (thisCityItem.son2 == null) arrayListOf(CityBean.Data()) else thisCityItem.son2!!)
                    }
                    optionsItemsArea.add(thiscityItems)
                }
                // 条件选择器
                mPickerView =
                    OptionsPickerBuilder(mContext, OnOptionsSelectListener { options1, options2, options3, v ->
                        //返回的分别是三个级别的选中位置
                        val currentCityBean = CurrentCityBean(false)
                        // The province name is the fallback for all three fields when no city
                        // level applies, and the city name for the district; the empty-named
                        // placeholders inserted above stand for a missing level.
                        val province = optionsItemsProvince[options1].name.formatProvince()
                        currentCityBean.apply {
                            city = province
                            this.province = province
                            district = province
                        }
                        // Example: for province P, city C and district D the fields end up as P,
                        // C, D; if the district is blank they are P, C, C; if the city is the
                        // blank placeholder they are P, P, P.
                        if (optionsItemsCity[options1][options2].name.isNotEmpty()) {
                            currentCityBean.district = optionsItemsCity[options1][options2].name
                            currentCityBean.city = optionsItemsCity[options1][options2].name
                            currentCityBean.district =
                                if (optionsItemsArea[options1][options2].getOrNull(options3)?.name.isNullOrEmpty()) optionsItemsCity[options1][options2].name
                                else optionsItemsArea[options1][options2][options3].name

                        }
                        // The event is posted before the history is saved, so a duplicate district
                        // still reaches subscribers.
                        postEvent(currentCityBean)
                        // 保存搜索记录
                        saveSearchHistory(currentCityBean)
                    })
                        .setContentTextSize(20)
                        .setDividerColor(Color.parseColor("#e5e5e5"))
                        .setSelectOptions(0, 0, 0)
                        .setBgColor(Color.WHITE)
                        .setTitleBgColor(Color.WHITE)
                        .setCancelColor(Color.parseColor("#2a82e4"))
                        .setSubmitColor(Color.parseColor("#2a82e4"))
                        .setTextColorCenter(Color.BLACK)
                        .isRestoreItem(true)    //切换时是否还原，设置默认选中第一项。
                        .isCenterLabel(false) //是否只显示中间选中项的label文字，false则每项item全部都带有label。
                        .setOutSideColor(Color.WHITE) //设置外部遮罩颜色
                        .build<CityBean.Data>()

                // The province level is bean.msg, the same list as optionsItemsProvince, so
                // options1 indexes both.
                mPickerView?.setPicker(bean.msg, optionsItemsCity, optionsItemsArea)
                mPickerView?.show()
            }
        }
    }

    /**
     * 位置改变事件
     */
    @Subscribe
    fun locationSuccess(beanCurrent: CurrentCityBean) {
        // A bean with the flag set updates the current-location label; all others, including
        // picker and history picks, update the selected label.
        if (beanCurrent.isFromNetLocation) {
            mCurrentLocation.text = beanCurrent.district
        } else {
            mSelectedLocation.text = beanCurrent.district
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in initView, so the destroyed activity receives no more
        // events.
        NXUnRegisterOtto(this)
    }

}
