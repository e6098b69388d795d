/*
 * Lets the user add a new delivery address, or edit or delete one passed in the launching intent
 * under "mData". initData fills the form, and initView wires the back, done, region and delete
 * controls. Region choice goes through initCityData, which reuses a built picker, else a cached
 * CityBean, else a network fetch. initBottomSelectCityDialog turns that three-level data into
 * picker columns whose callback writes mProvince, mCity and mCounty. Save and delete post form
 * parameters and, on a success code, post UpdateAddressEvent and close the screen; each failure
 * path ends in error().
 */
package com.welrovel.zhixia.views.activitys

import android.graphics.Color
import android.view.View
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.github.kittinunf.fuel.gson.responseObject
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.hjq.toast.ToastUtils
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.common.PersonalInfoManger
import com.welrovel.zhixia.model.bean.CityBean
import com.welrovel.zhixia.model.bean.CityBean.Data
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.CodeBean
import com.welrovel.zhixia.model.bean.UserLocationBean
import com.welrovel.zhixia.model.event.UpdateAddressEvent
import com.welrovel.zhixia.utils.ACache
import com.welrovel.zhixia.utils.GsonUtil
import com.welrovel.zhixia.utils.formatProvince
import com.welrovel.zhixia.utils.postEvent
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.views.activitys.base.BaseActivity
import kotlinx.android.synthetic.main.activity_edit_address.*

class EditAddressActivity : BaseActivity(R.layout.activity_edit_address) {

    // Null means a new address is being added; this picks the endpoint, the title and whether an
    // id is sent.
    private var mData: UserLocationBean? = null

    private var mPickerView: OptionsPickerView<CityBean.Data>? = null

    // Region parts are sent separately from the text shown in mAddress. They are filled from the
    // edited address in initData or by the picker, where a new pick clears city and county before
    // refilling them.
    private var mProvince = ""
    private var mCity = ""
    private var mCounty = ""

    override fun initView() {
        mCommonBack.show()
        mRightTitle.show()
        mRightTitle.text = "完成"

        mCommonBack.setOnClickListener { finish() }

        mRightTitle.setOnClickListener {
            updateOrAddAddress()
        }

        // Tapping either the region text or its hint opens the same region picker.
        mAddress.setOnClickListener {
            initCityData()
        }

        mAddressHint.setOnClickListener {
            initCityData()
        }
        // Uses the id of the address loaded in initData, so this path relies on mData having been
        // set.
        mDeleteBut.setOnClickListener {
            deleteAddress(mData!!.id)
        }
    }

    override fun initData() {
        // A missing extra leaves mData null and the form empty.
        mData = intent.getSerializableExtra("mData") as UserLocationBean?
        mData?.let {
            mDeleteBut.show()
            mConsignee.setText(it.nickName)
            mPhone.setText(it.phone)
            // The parts are joined with no separator, so province A, city B and county C display
            // as ABC.
            mAddress.text = it.province + it.city + it.county
            mProvince = it.province
            mCity = it.city
            mCounty = it.county
            mDetailAddress.setText(it.address)
        }
        mCommonTitle.text = if (mData == null) "新增地址" else "编辑地址"
    }

    // Tries the cheapest source first. A built picker is shown again, keeping the earlier
    // selection; else data cached under "city_data" builds it; else the data is fetched and, on a
    // success code, cached before building, so later opens skip the network.
    private fun initCityData() {
        mPickerView?.let {
            if (!it.isShowing) {
                it.show()
            }
            return
        }
        val cacheData = ACache.get(mContext).getAsObject("city_data") as CityBean?
        cacheData?.let {
            initBottomSelectCityDialog(it)
            return
        }
        showProgress()
        "interface.php/home/index/my_area"
            .httpPost()
            .responseObject<CityBean> { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val cityBean = result.value
                        hideProgress()
                        // A non-success code shows a toast and builds no picker, so the next tap
                        // fetches again.
                        if (cityBean.code == Constants.SUCCESS) {
                            ACache.get(mContext).put("city_data", cityBean)
                            initBottomSelectCityDialog(cityBean)
                        } else {
                            ToastUtils.show("获取失败")
                        }
                    }
                    is Result.Failure -> {
                        hideProgress()
                        val ex = result.error
                        ToastUtils.show(ex.message?:"网络连接错误")
                    }
                }
            }
    }

    // Checks fields in order and stops at the first failure with one toast. For example, a detail
    // address of 4 characters after trimming is rejected, while 5 passes.
    private fun updateOrAddAddress() {
        val nickName = mConsignee.text.toString().trim()
        val phone = mPhone.text.toString().trim()
        val detailAddress = mDetailAddress.text.toString().trim()
        if (nickName.isEmpty()) {
            ToastUtils.show("请输入地址")
            return
        }
        if (phone.isEmpty()) {
            ToastUtils.show("请输入手机号码")
            return
        }
        // Checks the displayed region text, which the picker fills together with mProvince.
        if (mAddress.text.isEmpty()) {
            ToastUtils.show("请选择地址")
            return
        }
        if (detailAddress.isEmpty()) {
            ToastUtils.show("请输入详细地址")
            return
        }
        if (detailAddress.length < 5) {
            ToastUtils.show("详细地址不能低于5个字符")
            return
        }

        showProgress()
        // Each pair becomes a form field of the POST, and the account username and token go with
        // every request.
        val params = mutableListOf<Pair<String, Any?>>()
        val personalInfo = PersonalInfoManger.mInstance.personalInfo
        params.add("username" to personalInfo.username)
        params.add("token" to personalInfo.token)
        params.add("real_name" to nickName)
        params.add("phone" to phone)
        // These three come from the edited address or from the picker callback.
        params.add("province" to mProvince)
        params.add("city" to mCity)
        params.add("county" to mCounty)
        params.add("address" to detailAddress)
        val url: String
        // Editing posts to the update endpoint with the existing id; adding posts to the add
        // endpoint without one.
        if (mData != null) {
            url = "interface.php/home/address/update"
            params.add("id" to mData!!.id)
        } else {
            url = "interface.php/home/address/addressadd"
        }

        url
            .httpPost(params)
            .responseString { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val tipData = result.value
                        // runCatching turns an unparseable body into null, so malformed JSON falls
                        // to the else branch instead of throwing. Only a parsed code equal to
                        // Constants.SUCCESS counts as done.
                        if (runCatching { GsonUtil.instance.fromJson(tipData, CodeBean::class.java).code }.getOrNull() == Constants.SUCCESS) {
                            val bean = GsonUtil.instance.fromJson(tipData, CodeBean::class.java)
                            addOrUpdateAddressSuccess(bean)
                        } else {
                            // Shows the server's own message; if the body does not parse as
                            // CodeAndMsgBean either, a fixed fallback text is shown.
                            try {
                                val msg = GsonUtil.instance.fromJson(tipData, CodeAndMsgBean::class.java).msg
                                error(msg)
                            } catch (e: Exception) {
                                error("数据异常")
                            }
                        }
                    }
                    is Result.Failure -> {
                        // On a transport failure, the exception message, or a fixed text when it
                        // has none, goes through error() so the progress indicator is hidden.
                        val ex = result.error
                        error(ex.message?:"网络连接错误")
                    }
                }
            }
    }

    // Reply handling matches updateOrAddAddress, against the delete endpoint with only the
    // credentials and the id.
    private fun deleteAddress(id: String) {
        showProgress()
        val params = mutableListOf<Pair<String, Any?>>()
        val personalInfo = PersonalInfoManger.mInstance.personalInfo
        params.add("username" to personalInfo.username)
        params.add("token" to personalInfo.token)
        params.add("id" to id)

        "interface.php/home/address/del"
            .httpPost(params)
            .responseString { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val tipData = result.value
                        if (runCatching { GsonUtil.instance.fromJson(tipData, CodeBean::class.java).code }.getOrNull() == Constants.SUCCESS) {
                            val bean = GsonUtil.instance.fromJson(tipData, CodeBean::class.java)
                            deleteAddressSuccess(bean)
                        } else {
                            try {
                                val msg = GsonUtil.instance.fromJson(tipData, CodeAndMsgBean::class.java).msg
                                error(msg)
                            } catch (e: Exception) {
                                error("数据异常")
                            }
                        }
                    }
                    is Result.Failure -> {
                        val ex = result.error
                        error(ex.message?:"网络连接错误")
                    }
                }
            }
    }

    private fun addOrUpdateAddressSuccess(bean: CodeBean) {
        hideProgress()
        ToastUtils.show("操作成功")
        // Posts UpdateAddressEvent to any subscribers before the screen closes.
        postEvent(UpdateAddressEvent())
        finish()
    }

    private fun deleteAddressSuccess(bean: CodeBean) {
        postEvent(UpdateAddressEvent())
        hideProgress()
        finish()
    }

    // This is the shared failure end for every request; it hides the progress indicator shown
    // before the request.
    private fun error(msg: String) {
        hideProgress()
        ToastUtils.show(msg)
    }

    // Builds the second and third columns parallel to the provinces: options2Items[i] holds
    // province i's cities and options3Items[i][j] city j's counties. A null or empty msg builds
    // nothing and leaves mPickerView null, so the next tap runs this again.
    private fun initBottomSelectCityDialog(bean: CityBean) {
        bean.msg?.let {
            val options2Items: MutableList<List<Data>> = ArrayList()
            val options3Items: MutableList<List<List<Data>>> = ArrayList()
            if (!it.isEmpty()) {
                for (data in it) {
                    // 二级数据，为空时补一个空项
                    if (data.son1.isNullOrEmpty()) {
                        // The placeholder is written back into the bean, so the forEach below can
                        // read son1 without a null check.
                        data.son1 = mutableListOf(Data())
                        options2Items.add(data.son1!!)
                    } else {
                        options2Items.add(data.son1!!)
                    }
                    // 三级数据，为空时补一个空项
                    val cityList: MutableList<List<Data>> = ArrayList()
                    // A null county list becomes a one-item placeholder, but an empty non-null
                    // list stays empty, which the selection callback checks.
                    data.son1!!.forEach { areaData ->
                        cityList.add(areaData.son2 ?: mutableListOf(Data()))
                    }
                    options3Items.add(cityList)
                }
                mPickerView = OptionsPickerBuilder(mContext, object : OnOptionsSelectListener {
                    override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View) {
                        // For example, selecting (2, 0, 1) sets mProvince from province 2 via
                        // formatProvince, mCity from options2Items[2][0] and mCounty from
                        // options3Items[2][0][1], and mAddress shows the three joined.
                        mProvince = it[options1].name.formatProvince()
                        mCity = ""
                        mCounty = ""
                        mAddress.text = mProvince
                        val pickOptions2Items = options2Items[options1]
                        if (pickOptions2Items.isNotEmpty()) {
                            mCity = pickOptions2Items[options2].name
                            mAddress.append(mCity)
                            // The county is read only when that city's list is non-empty, so an
                            // empty son2 leaves mCounty blank.
                            if (options3Items[options1][options2].isNotEmpty()) {
                                mCounty = options3Items[options1][options2][options3].name
                                mAddress.append(mCounty)
                            }
                        }
                    }
                }).setContentTextSize(20)
                    .setDividerColor(Color.parseColor("#e5e5e5"))
                    .setSelectOptions(0, 0, 0)
                    .setBgColor(Color.WHITE)
                    .setTitleBgColor(Color.WHITE)
                    .setCancelColor(Color.parseColor("#2a82e4"))
                    .setSubmitColor(Color.parseColor("#2a82e4"))
                    .setTextColorCenter(Color.BLACK)
                    .isRestoreItem(true)
                    .isCenterLabel(false)
                    .setOutSideColor(Color.WHITE)
                    .build()
                // The three lists must share indexes, so each lower column is looked up from the
                // current higher selection.
                mPickerView?.setPicker(it, options2Items, options3Items)
                mPickerView?.show()
            }
        }
    }

}
