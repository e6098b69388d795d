/*
 * Lists the user's saved addresses and lets them choose one as the current location, mark a
 * default, delete, edit or add one. initView builds the adapter and click handlers, and initData
 * loads the list using the stored username and token. defaultAddress and deleteAddress post the
 * row's id to the server; on success they update the row whose index was saved in
 * mCurrentPosition. The activity registers on an Otto bus in initView and unregisters in
 * onDestroy, and an UpdateAddressEvent reloads the list. Each request shows a progress indicator,
 * and both its success and failure paths hide it.
 */
package com.welrovel.zhixia.views.activitys

import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.squareup.otto.Subscribe
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.common.PersonalInfoManger
import com.welrovel.zhixia.model.bean.AddressListBean
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.CodeBean
import com.welrovel.zhixia.model.event.SetDefaultAddressEvent
import com.welrovel.zhixia.model.event.UpdateAddressEvent
import com.welrovel.zhixia.model.http.RestSource
import com.welrovel.zhixia.utils.GsonUtil
import com.welrovel.zhixia.utils.NXRegisterOtto
import com.welrovel.zhixia.utils.NXUnRegisterOtto
import com.welrovel.zhixia.utils.postEvent
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.views.activitys.base.BaseActivity
import com.welrovel.zhixia.views.adapter.AddressListAdapter
import kotlinx.android.synthetic.main.activity_list_address.*

class AddressListActivity : BaseActivity(R.layout.activity_list_address) {

    // Index of the row whose child view was last tapped, or -1 before any such tap. The success
    // handlers read it after the server replies, so a second tap before a reply arrives changes
    // which row gets updated.
    var mCurrentPosition = -1

    lateinit var mAdapter: AddressListAdapter

    override fun initView() {
        NXRegisterOtto(this)
        mCommonTitle.text = "地址管理"
        mCommonBack.show()
        mCommonBack.setOnClickListener {
            finish()
        }
        mAdapter = AddressListAdapter()
        // Tapping a row makes no server call. It stores that address as the current location,
        // posts SetDefaultAddressEvent and closes the screen.
        mAdapter.setOnItemClickListener { baseQuickAdapter, view, i ->
            PersonalInfoManger.mInstance.location = mAdapter.data[i]
            postEvent(SetDefaultAddressEvent())
            finish()
        }
        mAdapter.setOnItemChildClickListener { baseQuickAdapter, view, i ->
            mCurrentPosition = i
            when (view.id) {
                R.id.mDefaultAddress -> {
                    defaultAddress(mAdapter.data[i].id)
                }
                R.id.mDelete -> {
                    deleteAddress(mAdapter.data[i].id)
                }
                R.id.mEdit -> {
                    // Opens the editor with this row's data and mType 1. The add button below
                    // opens the same editor with no extras.
                    startActivity(
                        Intent(mContext, EditAddressActivity::class.java)
                            .putExtra("mData", mAdapter.data[i])
                            .putExtra("mType", 1)
                    )
                }
            }
        }
        mRecyclerView.layoutManager = LinearLayoutManager(mContext)
        mRecyclerView.adapter = mAdapter
        // This button opens the editor with no extras, unlike the edit action on a row.
        mAddAddressBut.setOnClickListener {
            startActivity(Intent(mContext, EditAddressActivity::class.java))
        }


    }

    override fun initData() {
        showProgress()
        // references the RestSource object so it is initialized before the request
        RestSource

        // Fuel sends these pairs with the GET request. The POST calls below send the same two
        // credentials plus the address id.
        val parameters = mutableListOf(
            "username" to PersonalInfoManger.mInstance.personalInfo.username,
            "token" to PersonalInfoManger.mInstance.personalInfo.token
        )

        "interface.php/home/address/index".httpGet(parameters).responseString { _, _, result ->
            when (result) {
                is Result.Failure -> {
                    val ex = result.getException()
                    // Falls back to a fixed text when the exception has no message.
                    addressListFailed(ex.message ?: "网络连接错误")
                }
                is Result.Success -> {
                    val data = result.get()
                    // runCatching turns a body that does not parse as CodeBean into a null code.
                    // For example, an HTML error page yields null, which differs from
                    // Constants.SUCCESS and takes the else branch.
                    val code = runCatching { GsonUtil.instance.fromJson(data, CodeBean::class.java).code }.getOrNull()
                    if (code == Constants.SUCCESS) {
                        val fromJson =
                            GsonUtil.instance
                                .fromJson(data, AddressListBean::class.java)
                        addressListSuccess(fromJson)
                    } else {
                        // Tries to read a msg from the failure body. If that parse throws too, a
                        // fixed "数据异常" text is used instead.
                        try {
                            val fromJson =
                                GsonUtil.instance
                                    .fromJson(data, CodeAndMsgBean::class.java)
                            addressListFailed(fromJson.msg)
                        } catch (e: java.lang.Exception) {
                            addressListFailed("数据异常")
                        }
                    }
                }
            }
        }
    }

    /**
     * 默认地址
     */
    internal fun defaultAddress(id: String) {
        // Follows the same request pattern as initData, but sends a POST and reports failures
        // through error() rather than addressListFailed.
        showProgress()
        // references the RestSource object so it is initialized before the request
        RestSource

        val parameters = mutableListOf(
            "username" to PersonalInfoManger.mInstance.personalInfo.username,
            "token" to PersonalInfoManger.mInstance.personalInfo.token,
            "id" to id
        )

        "interface.php/home/address/moren".httpPost(parameters)
            .responseString { _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        val ex = result.getException()
                        error(ex.message ?: "网络连接错误")
                    }
                    is Result.Success -> {
                        val data = result.get()
                        // Parsing works the same way here: a body that cannot be parsed gives a
                        // null code, which is handled as a failure.
                        val code =
                            runCatching { GsonUtil.instance.fromJson(data, CodeBean::class.java).code }.getOrNull()
                        if (code == Constants.SUCCESS) {
                            val fromJson =
                                GsonUtil.instance
                                    .fromJson(data, CodeAndMsgBean::class.java)
                            defaultAddressSuccess(fromJson)
                        } else {
                            try {
                                val fromJson =
                                    GsonUtil.instance
                                        .fromJson(data, CodeAndMsgBean::class.java)
                                error(fromJson.msg)
                            } catch (e: java.lang.Exception) {
                                error("数据异常")
                            }
                        }
                    }
                }
            }
    }


    /**
     * 删除地址
     */
    internal fun deleteAddress(id: String) {
        // Follows the same pattern as defaultAddress, against the delete endpoint.
        showProgress()
        // references the RestSource object so it is initialized before the request
        RestSource

        val parameters = mutableListOf(
            "username" to PersonalInfoManger.mInstance.personalInfo.username,
            "token" to PersonalInfoManger.mInstance.personalInfo.token,
            "id" to id
        )

        "interface.php/home/address/del".httpPost(parameters)
            .responseString { _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        val ex = result.getException()
                        error(ex.message ?: "网络连接错误")
                    }
                    is Result.Success -> {
                        val data = result.get()
                        val code =
                            runCatching { GsonUtil.instance.fromJson(data, CodeBean::class.java).code }.getOrNull()
                        // Only a success code reaches deleteAddressSuccess. Any other reply just
                        // hides the progress indicator and leaves the list as it was.
                        if (code == Constants.SUCCESS) {
                            val fromJson =
                                GsonUtil.instance
                                    .fromJson(data, CodeAndMsgBean::class.java)
                            deleteAddressSuccess(fromJson)
                        } else {
                            try {
                                val fromJson =
                                    GsonUtil.instance
                                        .fromJson(data, CodeAndMsgBean::class.java)
                                error(fromJson.msg)
                            } catch (e: java.lang.Exception) {
                                error("数据异常")
                            }
                        }
                    }
                }
            }
    }


    private fun addressListSuccess(bean: AddressListBean) {
        hideProgress()
        // Replaces all adapter rows with the addresses returned in the msg field.
        mAdapter.setNewData(bean.msg)
    }

    private fun addressListFailed(bean: String) {
        hideProgress()
        // Clearing the rows means a failed reload shows an empty list instead of the earlier
        // addresses.
        mAdapter.setNewData(null)
    }

    private fun defaultAddressSuccess(bean: CodeAndMsgBean) {
        hideProgress()
        // The adapter is told to update the row tapped before the request. SetDefaultAddressEvent
        // then informs other subscribers on the bus.
        mAdapter.setCurrentDefaultAddress(mCurrentPosition)
        postEvent(SetDefaultAddressEvent())
    }


    private fun deleteAddressSuccess(bean: CodeAndMsgBean) {
        hideProgress()
        // The deleted row is removed locally by index, so the list is not fetched again.
        mAdapter.removeCurrentDefaultAddress(mCurrentPosition)
        postEvent(SetDefaultAddressEvent())
    }


    // Only hides the progress indicator; the message is not shown anywhere.
    private fun error(msg: String) {
        hideProgress()
    }


    @Subscribe
    fun resUpdateAddress(event: UpdateAddressEvent) {
        // Any UpdateAddressEvent on the bus triggers a full reload, which shows the progress
        // indicator again.
        initData()
    }


    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration in initView, so the bus stops delivering events to this
        // destroyed activity.
        NXUnRegisterOtto(this)
    }
}
