/*
 * Shows and edits the user's profile, filled from a PersonInfoBean.Data.InfoData passed in the
 * intent under "mInfoData". initView wires the click listeners, and initData fills the views and
 * sets the image picker's loader. updateInfo checks the edited fields and POSTs them to the save
 * endpoint, then routes the parsed reply to updateInfoSuccess or error. Avatar changes go picker →
 * onActivityResult → compression → presenter upload → updatePortraitSuccess. mPortraitPhotoFile
 * carries the compressed file across that upload, and mSexDialog is built once and reused.
 */
package com.welrovel.zhixia.views.activitys

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.contrarywind.view.WheelView
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.hjq.toast.ToastUtils
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.CommonData
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.common.PersonalInfoManger
import com.welrovel.zhixia.customViews.dialog.CommonDialog
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.CodeBean
import com.welrovel.zhixia.model.bean.PersonInfoBean
import com.welrovel.zhixia.model.event.UpdateMyCenterEvent
import com.welrovel.zhixia.model.http.RestSource
import com.welrovel.zhixia.utils.GsonUtil
import com.welrovel.zhixia.utils.postEvent
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.utils.showKeyboard
import com.welrovel.zhixia.views.activitys.base.BaseActivity
import com.welrovel.zhixia.views.presenters.PersonInfoPresenter
import com.yuyh.library.imgsel.ISNav
import com.yuyh.library.imgsel.config.ISListConfig
import id.zelory.compressor.Compressor
import kotlinx.android.synthetic.main.activity_person_info.*
import java.io.File

/**
 * 个人信息页
 */
class PersonInfoActivity : BaseActivity(R.layout.activity_person_info) {

    companion object {

        /**
         * Request code given to the image picker and matched again in onActivityResult.
         */
        const val PORTRAIT_CODE = 1001

    }

    /**
     * Created lazily, on the first avatar upload.
     */
    private val mPresenter by lazy {
        PersonInfoPresenter()
    }

    /**
     * Set after the first build, so later taps reopen the same dialog and wheel.
     */
    private var mSexDialog: CommonDialog? = null

    /**
     * Written just before the upload starts and read in updatePortraitSuccess, which shows this
     * local file.
     */
    private var mPortraitPhotoFile: File? = null

    override fun initView() {
        // 返回键
        mCommonBack.show()
        mCommonBack.setOnClickListener {
            finish()
        }
        // 编辑头像
        mPersonEditPortrait.setOnClickListener {
            // Single selection, so the picker's "result" list holds one path.
            val config = ISListConfig.Builder()
                    .multiSelect(false)
                    .rememberSelected(false)
                    .build()
            ISNav.getInstance().toListActivity(this, config, PORTRAIT_CODE)
        }
        // 昵称更新
        mPersonNameUpdate.setOnClickListener {
            showKeyboard(mPersonNameEdit)
        }
        // 联系人更新
        mContactUpdate.setOnClickListener {
            showKeyboard(mContactEdit)
        }
        // 性别更新
        mSexContent.setOnClickListener {
            showSexDialog()
        }
        mSexUpdate.setOnClickListener {
            showSexDialog()
        }
        // 电话更新
        mPhoneUpdate.setOnClickListener {
            showKeyboard(mPhoneEdit)
        }

        mUpdateBut.setOnClickListener {
            updateInfo()
        }

    }

    override fun initData() {

        // Throws if the extra is absent or of another type, since the cast is to a non-null type.
        val mData = intent.getSerializableExtra("mInfoData") as PersonInfoBean.Data.InfoData

        mCommonTitle.text = "个人信息"
        // Avatar URL is the system-property base, or its default, followed by the relative img
        // path.
        Glide.with(mContext)
                .load(System.getProperty("zhixia.avatar.profile", "http://portal.example/") + mData.img)
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(mPersonPortrait)
        mPersonNameEdit.setText(mData.nicheng)
        mContactEdit.setText(mData.truename)
        mSexContent.text = mData.sex
        mPhoneEdit.setText(mData.contact)

        mFactoryName.text = String.format("修理厂名称：%s", mData.repair_depot)
        mDoorHeadName.text = String.format("门头名称：%s", mData.doorhead)
        mUserId.text = String.format("ID账号：%s", mData.username)

        // The picker draws its thumbnails through this Glide loader, so it must be set before the
        // user can open the picker.
        ISNav.getInstance().init { context, path, imageView ->
            Glide.with(context).load(path).into(imageView)
        }

    }

    private fun updateInfo() {

        // Fields are checked in this order, and only the first empty one is reported. Returning
        // here means showProgress never ran, so nothing needs hiding.
        if (mPersonNameEdit.text.isEmpty()) {
            ToastUtils.show("请填写昵称")
            return
        }

        if (mContactEdit.text.isEmpty()) {
            ToastUtils.show("请填写联系人")
            return
        }

        if (mSexContent.text.isEmpty()) {
            ToastUtils.show("请选择性别")
            return
        }

        if (mPhoneEdit.text.isEmpty()) {
            ToastUtils.show("请填写联系方式")
            return
        }

        // Hidden again by updateInfoSuccess or error, whichever the response reaches.
        showProgress()

        val mParams = ArrayList<Pair<String, Any?>>()

        // Identity and token come from the stored login, and the editable values come from the
        // views.
        val personalInfo = PersonalInfoManger.mInstance.personalInfo

        mParams.add("username" to personalInfo.username)
        mParams.add("token" to personalInfo.token)
        mParams.add("id" to personalInfo.id)
        mParams.add("nicheng" to mPersonNameEdit.text.toString())
        mParams.add("truename" to mContactEdit.text.toString())
        mParams.add("phone" to mPhoneEdit.text.toString())
        mParams.add("sex" to mSexContent.text.toString())

        // make sure RestSource is initialised before the request is sent
        RestSource

        "interface.php/home/Personal/save"
                .httpPost(mParams)
                .responseString { _, _, result ->
                    when (result) {
                        is Result.Success -> {
                            // The body is parsed twice. A CodeBean parse that returns null on bad
                            // JSON decides the branch, and a CodeAndMsgBean parse supplies the
                            // message. For example, a non-JSON body gives a null codeBean, the
                            // else branch, a throwing parse and the "数据异常" toast.
                            val mResponse = result.value
                            val codeBean = runCatching { GsonUtil.instance.fromJson(mResponse, CodeBean::class.java) }.getOrNull()
                            if (codeBean?.code == Constants.SUCCESS) {
                                val codeAndMsg = GsonUtil.instance.fromJson(mResponse, CodeAndMsgBean::class.java)
                                updateInfoSuccess(codeAndMsg)
                            } else {
                                try {
                                    val errorMsg = GsonUtil.instance.fromJson(mResponse, CodeAndMsgBean::class.java).msg
                                    // Resolves to this class's private error, which hides progress
                                    // before toasting.
                                    error(errorMsg)
                                } catch (e: Exception) {
                                    error("数据异常")
                                }
                            }

                        }
                        is Result.Failure -> {
                            val ex = result.error
                            // Falls back to a fixed text when the exception carries no message.
                            error(ex.message ?: "网络连接错误")
                        }
                    }
                }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A picker closed without a choice can return null data, and then nothing happens.
        if (data == null) {
            return
        }
        if (resultCode == Activity.RESULT_OK) {
            // A missing list returns before showProgress, so no spinner is left behind.
            val mResults = data.getStringArrayListExtra("result") ?: return
            when (requestCode) {
                PORTRAIT_CODE -> {
                    showProgress()
                    // Only the first selected path is compressed and uploaded.
                    mPortraitPhotoFile = Compressor(mContext)
                            .compressToFile(File(mResults[0]))
                    // Success and failure go to the methods below, and both hide the progress.
                    mPresenter.updatePortrait(::updatePortraitSuccess, ::error, mPortraitPhotoFile!!)
                }
            }
        }
    }

    /**
     * 更新信息成功
     */
    private fun updateInfoSuccess(codeAndMsg: CodeAndMsgBean) {
        hideProgress()
        ToastUtils.show("修改成功")
        // Posted so that subscribers of UpdateMyCenterEvent can reload the profile.
        postEvent(UpdateMyCenterEvent())
    }

    /**
     * 更新头像成功
     */
    private fun updatePortraitSuccess(codeAndMsg: CodeAndMsgBean) {
        hideProgress()
        // Reloads from the local compressed file instead of fetching the server URL again.
        Glide.with(mContext)
                .load(mPortraitPhotoFile)
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(mPersonPortrait)
        postEvent(UpdateMyCenterEvent())
    }

    /**
     * 错误提示
     */
    private fun error(msg: String) {
        hideProgress()
        ToastUtils.show(msg)
    }

    private fun showSexDialog() {
        // A reused dialog keeps its wheel position. If it is already showing, the tap is ignored.
        if (mSexDialog != null) {
            if (mSexDialog!!.isShowing) {
                return
            } else {
                mSexDialog!!.show()
                return
            }
        }

        // First call only: builds the dialog and fills the wheel with CommonData.getSex().
        val mWheelViewDialog = CommonDialog(mContext, R.layout.layout_tips_dialog_wheel_layout)
        mWheelViewDialog.show()

        val mData = CommonData.getSex()

        val mWheelView = mWheelViewDialog.view.findViewById<WheelView>(R.id.dialogWheelView)
        mWheelView.setCyclic(false)
        mWheelView.adapter = ArrayWheelAdapter<String>(mData)
        // 取消
        mWheelViewDialog.view.findViewById<TextView>(R.id.dialogWheelCancel).setOnClickListener {
            mWheelViewDialog.dismiss()
        }
        // 确定
        mWheelViewDialog.view.findViewById<TextView>(R.id.dialogWheelOk).setOnClickListener {
            // The wheel index picks from the same list, so index 1 writes its second entry.
            // updateInfo later sends this text as "sex".
            mSexContent.text = mData[mWheelView.currentItem]
            mWheelViewDialog.dismiss()
        }
        // Stored after the listeners are attached, so a reopened dialog still works.
        mSexDialog = mWheelViewDialog

    }

}
