/*
 * Combines the credentials passed in by intent with business details, two photos and an optional
 * agent section, then sends them all as one multipart registration request. The photos come back
 * from the image selector through onActivityResult and are compressed and kept in fields until
 * submit. Two independent three-level region pickers share one region list cached under city_data.
 * Each picker is built on its first tap, from the cache or else from a network fetch that fills
 * the cache. The agent fields appear and are sent only when the join-in answer is "是".
 */
package com.welrovel.zhixia.views.activitys

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityOptionsCompat
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.gson.responseObject
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.httpUpload
import com.github.kittinunf.result.Result
import com.hjq.toast.ToastUtils
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.customViews.dialog.BottomSelectJoinInDialog
import com.welrovel.zhixia.model.bean.CityBean
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.ImageShowEntity
import com.welrovel.zhixia.utils.ACache
import com.welrovel.zhixia.utils.formatProvince
import com.welrovel.zhixia.utils.gone
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.views.activitys.base.BaseActivity
import com.yuyh.library.imgsel.ISNav
import com.yuyh.library.imgsel.common.ImageLoader
import com.yuyh.library.imgsel.config.ISListConfig
import id.zelory.compressor.Compressor
import java.io.File
import java.net.Proxy

/**
 * 填写信息
 */
class EditInfoActivity : BaseActivity(R.layout.activity_edit_info) {
    /**
     * Filled in initView from intent extras, with an empty string for a missing extra. Submit
     * sends them as username, password (twice, the second time as repass), phone and verification.
     */
    lateinit var mUserName: String
    lateinit var mPwd: String
    lateinit var mPhone: String
    lateinit var mSms: String

    /**
     * Compressed copies of the chosen photos, set only in onActivityResult; picking again replaces
     * the file. Submit refuses to send while either is null, which is what makes the later !!
     * dereferences hold.
     */
    var mLicensePhotoFile: File? = null
    var mDoorHeadPhotoFile: File? = null

    /**
     * Flipped by each tap on the agreement row; submit is blocked until it is true.
     */
    var mIsAgreement = false

    // 选择城市
    private var mPickerView: OptionsPickerView<CityBean.Data>? = null

    // 选择城市
    private var mAgentPickerView: OptionsPickerView<CityBean.Data>? = null

    /**
     * Created on first access, which is the listener setup in initView.
     */
    private val mJoinInDialog by lazy { BottomSelectJoinInDialog(mActivity) }

    /**
     * Runs at construction, before any view setup, and writes to the process-wide FuelManager
     * singleton. The base path and the no-proxy setting therefore apply to every relative Fuel
     * request in the app, not only this screen's. The base path comes from the zhixia.vendor.api
     * system property when it is set.
     */
    init {
        FuelManager.instance.basePath = System.getProperty("zhixia.vendor.api", "https://api.vendor.example/")
        FuelManager.instance.proxy = Proxy.NO_PROXY
    }

    override fun initView() {
        findViewById<TextView>(R.id.mCommonTitle).text = "填写信息"
        findViewById<ImageView>(R.id.mCommonBack).show()
        findViewById<ImageView>(R.id.mCommonBack).setOnClickListener {
            finish()
        }

        // Missing extras become empty strings, so the register request always carries these four
        // fields.
        intent?.apply {
            mUserName = getStringExtra("mUserName") ?: ""
            mPwd = getStringExtra("mPwd") ?: ""
            mPhone = getStringExtra("mPhone") ?: ""
            mSms = getStringExtra("mSms") ?: ""
        }

        // Single-select with nothing remembered: the selector returns one path under
        // LICENSE_PHOTO_CODE, which onActivityResult handles.
        findViewById<ImageView>(R.id.mLicensePhoto).setOnClickListener {
            val config = ISListConfig.Builder().multiSelect(false).rememberSelected(false).build()
            ISNav.getInstance().toListActivity(this@EditInfoActivity, config, LICENSE_PHOTO_CODE)
        }

        // Shows a bundled sample image, with a shared-element transition from the photo slot; see
        // toShowImage.
        findViewById<TextView>(R.id.mLookLicenseDemo).setOnClickListener {
            toShowImage(findViewById(R.id.mLicensePhoto), R.drawable.license_demo_pic)
        }

        findViewById<ImageView>(R.id.mDoorHeadPhoto).setOnClickListener {
            val config = ISListConfig.Builder().multiSelect(false).rememberSelected(false).build()
            ISNav.getInstance().toListActivity(this@EditInfoActivity, config, DOOR_HEAD_PHOTO_CODE)
        }

        findViewById<TextView>(R.id.mLookDoorHeadDemo).setOnClickListener {
            toShowImage(findViewById(R.id.mDoorHeadPhoto), R.drawable.door_head_demo_pic)
        }

        // Only the exact answer "是" shows the agent section; any other answer hides it. At submit
        // the same string test on mJoinIn decides isdaili and the extra agent fields, so the
        // dialog's answer text and these checks must stay in step.
        mJoinInDialog.setOnSelectJoinInListener(object : BottomSelectJoinInDialog.OnSelectJoinInListener {
            override fun onSelectJoinIn(joinIn: String) {
                findViewById<TextView>(R.id.mJoinIn).text = joinIn
                if (joinIn == "是") {
                    findViewById<ConstraintLayout>(R.id.mAgentLayout).show()
                } else {
                    findViewById<ConstraintLayout>(R.id.mAgentLayout).gone()
                }
            }

        })

        // Builds or reshows the main region picker; the agent region field uses its own picker.
        findViewById<TextView>(R.id.mLocation).setOnClickListener {
            initCityData()
        }

        findViewById<TextView>(R.id.mJoinIn).setOnClickListener {
            mJoinInDialog.show()
        }

        findViewById<TextView>(R.id.mAgentLocation).setOnClickListener {
            initAgentCityData()
        }

        findViewById<LinearLayout>(R.id.mAgreementLayout).setOnClickListener {
            mIsAgreement = !mIsAgreement
            findViewById<ImageView>(R.id.mAgreementIcon).setImageResource(if (mIsAgreement) R.drawable.select_icon else R.drawable.unselect_icon)
        }

        // Both agreement links open the in-app web page screen, passing the page address and title
        // as extras.
        findViewById<TextView>(R.id.mTvUserAgreement).setOnClickListener {
            startActivity(Intent(mContext, H5Activity::class.java)
                    .putExtra("mH5Url", "http://docs.partner.example/fuwuxieyi.html")
                    .putExtra("mH5Title", "用户协议"))
        }

        findViewById<TextView>(R.id.mTvPrivateAgreement).setOnClickListener {
            startActivity(Intent(mContext, H5Activity::class.java)
                    .putExtra("mH5Url", "http://vendor.example/yinsixieyi.html")
                    .putExtra("mH5Title", "隐私政策"))
        }

        // Checks run in on-screen order, and the first empty field or missing photo shows its own
        // toast and stops. Nothing is sent until all pass. Text fields are only tested for
        // emptiness, so whitespace alone passes.
        findViewById<TextView>(R.id.mSubmitBut).setOnClickListener {
            if (findViewById<EditText>(R.id.mFactoryName).text.isEmpty()) {
                ToastUtils.show("请输入企业营业执照名称")
                return@setOnClickListener
            }

            if (mLicensePhotoFile == null) {
                ToastUtils.show("请选择执照照片")
                return@setOnClickListener
            }

            if (findViewById<EditText>(R.id.mDoorHeadName).text.isEmpty()) {
                ToastUtils.show("请填写门头名称")
                return@setOnClickListener
            }

            if (mDoorHeadPhotoFile == null) {
                ToastUtils.show("请选择门头照片")
                return@setOnClickListener
            }

            if (findViewById<EditText>(R.id.mContactPerson).text.isEmpty()) {
                ToastUtils.show("请填联系人姓名")
                return@setOnClickListener
            }

            if (findViewById<EditText>(R.id.mContactPhone).text.isEmpty()) {
                ToastUtils.show("请填联系人电话")
                return@setOnClickListener
            }

            // mLocation is filled only by the region picker, so this passes once a region has been
            // chosen.
            if (findViewById<TextView>(R.id.mLocation).text.isEmpty()) {
                ToastUtils.show("请选择省市区")
                return@setOnClickListener
            }

            if (findViewById<EditText>(R.id.mAddress).text.isEmpty()) {
                ToastUtils.show("请填写详细地址")
                return@setOnClickListener
            }

            if (!mIsAgreement) {
                ToastUtils.show("请同意服务条款")
                return@setOnClickListener
            }

            // The progress indicator is shown before the agent check, so the bank-card branch must
            // hide it again before returning.
            showProgress()
            // Values mix String and Int, so the list holds Pair<String, Any>. isdaili is 1 only
            // when the join-in answer is "是", otherwise 0.
            val params = listOf("username" to mUserName,
                    "password" to mPwd,
                    "repass" to mPwd,
                    "phone" to mPhone,
                    "verification" to mSms,
                    "repair_depot" to findViewById<EditText>(R.id.mFactoryName).text.toString(),
                    "doorhead" to findViewById<EditText>(R.id.mDoorHeadName).text.toString(),
                    "truename" to findViewById<EditText>(R.id.mContactPerson).text.toString(),
                    "contact" to findViewById<EditText>(R.id.mContactPhone).text.toString(),
                    "region" to findViewById<TextView>(R.id.mLocation).text.toString(),
                    "address" to findViewById<EditText>(R.id.mAddress).text.toString(),
                    "isdaili" to (if (findViewById<TextView>(R.id.mJoinIn).text.toString() == "是") 1 else 0))

            // A mutable copy lets the agent fields be appended. The final list is sent as the form
            // parts of a multipart upload, with the two photos as file parts path1 and path2, and
            // the JSON reply is parsed by Gson into CodeAndMsgBean.
            val resultParams = params.toMutableList()
            if (findViewById<TextView>(R.id.mJoinIn).text.toString() == "是") {
                // A bank card is required only in the agent case. When it is present, dailidiqu
                // and banknumber are appended after the base fields.
                if (findViewById<EditText>(R.id.mBankCard).text.isEmpty()) {
                    hideProgress()
                    ToastUtils.show("请填写银行卡号")
                    return@setOnClickListener
                }
                resultParams.add("dailidiqu" to findViewById<TextView>(R.id.mAgentLocation).text.toString())
                resultParams.add("banknumber" to findViewById<EditText>(R.id.mBankCard).text.toString())
            }

            "interface.php/home/index/register".httpUpload(parameters = resultParams)
                    .add(FileDataPart(mLicensePhotoFile!!, name = "path1"))
                    .add(FileDataPart(mDoorHeadPhotoFile!!, name = "path2"))
                    .responseObject<CodeAndMsgBean> { _, _, result ->
                        when(result) {
                            is Result.Success -> {
                                val codeAndMsgBean = result.value
                                hideProgress()
                                // A parsed reply is not success by itself: only a code equal to
                                // Constants.SUCCESS opens RegisterSuccessActivity. This screen is
                                // not finished, so back returns here. Any other code shows the
                                // server's msg.
                                if (codeAndMsgBean.code == Constants.SUCCESS) {
                                    startActivity(Intent(mContext, RegisterSuccessActivity::class.java))
                                } else {
                                    ToastUtils.show(codeAndMsgBean.msg)
                                }
                            }
                            is Result.Failure -> {
                                // A transport or parsing failure shows the error's message, or a
                                // generic network text when it has none.
                                hideProgress()
                                ToastUtils.show(result.error.message ?: "网络连接错误")
                            }
                        }
                    }
        }
    }

    /**
     * Registers a Glide-backed loader on the ISNav singleton, which the selector opened by the
     * photo taps uses to draw images by path. It replaces any loader set earlier for the whole
     * process.
     */
    override fun initData() {
        ISNav.getInstance().init(object : ImageLoader {
            override fun displayImage(context: Context, path: String, imageView: ImageView) {
                Glide.with(context).load(path).into(imageView)
            }
        })
    }

    /**
     * Resolves a picker in three steps. An already built picker is reshown, or left alone if it is
     * on screen. Otherwise a region list cached under city_data is used. Otherwise the list is
     * fetched, cached under the same key and used. The cache is shared with initAgentCityData, so
     * whichever picker loads first spares the other a request.
     */
    private fun initCityData() {
        mPickerView?.let {
            if (it.isShowing) return
            it.show()
            return
        }

        val cacheData = ACache.get(mContext).getAsObject("city_data") as CityBean?

        cacheData?.let {
            initBottomSelectCityDialog(it)
            return
        }

        // Progress is hidden on both outcomes of the fetch below. A reply with a non-success code
        // is neither cached nor shown, so the next tap fetches again.
        showProgress()

        "interface.php/home/index/my_area".httpPost()
                .responseObject<CityBean> { _, _, result ->
                    when (result) {
                        is Result.Success -> {
                            val cityBean = result.value
                            hideProgress()
                            if (cityBean.code == Constants.SUCCESS) {
                                ACache.get(mContext).put("city_data", cityBean)
                                initBottomSelectCityDialog(cityBean)
                            } else {
                                ToastUtils.show("获取失败")
                            }
                        }
                        is Result.Failure -> {
                            hideProgress()
                            ToastUtils.show(result.error.message ?: "网络连接错误")
                        }
                    }
                }
    }

    /**
     * Turns the nested region tree into the three parallel lists the picker expects. Level one is
     * the province list, options2Items[i] holds the cities of province i, and options3Items[i][j]
     * holds the districts of city j in province i. A null msg or an empty list builds nothing and
     * leaves mPickerView null, so the next tap tries again.
     */
    private fun initBottomSelectCityDialog(cityBean: CityBean) {
        val optionsItems = cityBean.msg ?: return
        val options2Items = ArrayList<List<CityBean.Data>>()
        val options3Items = ArrayList<List<List<CityBean.Data>>>()

        if (optionsItems.isNotEmpty()) {
            optionsItems.forEach {
                // A province with no cities gets one blank Data, so its index still has a city
                // column. This writes into the passed bean itself.
                if (it.son1 == null || it.son1!!.isEmpty()) {
                    it.son1 = arrayListOf(CityBean.Data())
                    options2Items.add(it.son1!!)
                } else {
                    options2Items.add(it.son1!!)
                }

                val cityList2 = ArrayList<List<CityBean.Data>>()

                // A null district list becomes one blank entry, while a non-null list, even an
                // empty one, is kept. Example: cities A with districts [x, y] and B with null give
                // options3Items[i] = [[x, y], [blank]].
                it.son1!!.forEach { son1 ->
                    cityList2.add(if (son1.son2 == null) {
                        arrayListOf(CityBean.Data())
                    } else {
                        son1.son2!!
                    })
                }
                options3Items.add(cityList2)
            }

            // Writes the formatted province name, then appends the city and district names, using
            // the picker's three indices into the same parallel lists.
            mPickerView = OptionsPickerBuilder(mContext, object : OnOptionsSelectListener {
                override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {
                    val str = optionsItems[options1].name.formatProvince()
                    findViewById<TextView>(R.id.mLocation).text = str

                    // After the build every city list holds at least one entry. A district list
                    // can still be empty when the server sent an empty son2, and then only the
                    // province and city are shown.
                    if (options2Items[options1].isNotEmpty()) {
                        findViewById<TextView>(R.id.mLocation).append(options2Items[options1][options2].name)

                        if (options3Items[options1][options2].isNotEmpty())
                            findViewById<TextView>(R.id.mLocation).append(options3Items[options1][options2][options3].name)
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
            // setPicker receives the same list objects that the listener indexes, so the indices
            // it reports refer to what was on screen.
            mPickerView?.setPicker(optionsItems, options2Items, options3Items)//三级选择器
            mPickerView?.show()
        }
    }

    /**
     * Same three-step lookup as initCityData, but it builds and keeps mAgentPickerView, which
     * writes into the agent region field.
     */
    private fun initAgentCityData() {
        mAgentPickerView?.let {
            if (it.isShowing) return
            it.show()
            return
        }

        val cacheData = ACache.get(mContext).getAsObject("city_data") as CityBean?

        cacheData?.let {
            initBottomSelectAgentCityDialog(it)
            return
        }

        showProgress()

        "interface.php/home/index/my_area".httpPost()
                .responseObject<CityBean> { _, _, result ->
                    when (result) {
                        is Result.Success -> {
                            val cityBean = result.value
                            hideProgress()
                            if (cityBean.code == Constants.SUCCESS) {
                                ACache.get(mContext).put("city_data", cityBean)
                                initBottomSelectAgentCityDialog(cityBean)
                            } else {
                                ToastUtils.show("获取失败")
                            }
                        }
                        is Result.Failure -> {
                            hideProgress()
                            ToastUtils.show(result.error.message ?: "网络连接错误")
                        }
                    }
                }
    }

    /**
     * Builds the same lists as initBottomSelectCityDialog. Selections go to mAgentLocation and the
     * picker is kept in mAgentPickerView, so a change to one builder usually belongs in both.
     */
    private fun initBottomSelectAgentCityDialog(cityBean: CityBean) {
        val optionsItems = cityBean.msg ?: return
        val options2Items = ArrayList<List<CityBean.Data>>()
        val options3Items = ArrayList<List<List<CityBean.Data>>>()

        if (optionsItems.isNotEmpty()) {
            optionsItems.forEach {
                if (it.son1 == null || it.son1!!.isEmpty()) {
                    it.son1 = arrayListOf(CityBean.Data())
                    options2Items.add(it.son1!!)
                } else {
                    options2Items.add(it.son1!!)
                }

                val cityList2 = ArrayList<List<CityBean.Data>>()

                it.son1!!.forEach { son1 ->
                    cityList2.add(if (son1.son2 == null) {
                        arrayListOf(CityBean.Data())
                    } else {
                        son1.son2!!
                    })
                }
                options3Items.add(cityList2)
            }

            mAgentPickerView = OptionsPickerBuilder(mContext, object : OnOptionsSelectListener {
                override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {
                    val str = optionsItems[options1].name.formatProvince()
                    findViewById<TextView>(R.id.mAgentLocation).text = str

                    if (options2Items[options1].isNotEmpty()) {
                        findViewById<TextView>(R.id.mAgentLocation).append(options2Items[options1][options2].name)

                        if (options3Items[options1][options2].isNotEmpty())
                            findViewById<TextView>(R.id.mAgentLocation).append(options3Items[options1][options2][options3].name)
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
            mAgentPickerView?.setPicker(optionsItems, options2Items, options3Items)//三级选择器
            mAgentPickerView?.show()
        }
    }

    /**
     * Only a RESULT_OK reply with data is used, and the selector puts the chosen paths in the
     * result extra. Single-select mode makes index 0 the one picked image.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            if (resultCode == Activity.RESULT_OK) {
                val paths = data.getStringArrayListExtra("result")
                paths?.apply {
                    when (requestCode) {
                        LICENSE_PHOTO_CODE -> {
                            // compressToFile returns the compressed copy directly, and that copy,
                            // not the original, is both kept for upload and previewed.
                            mLicensePhotoFile = Compressor(mContext).compressToFile(File(this[0]))
                            Glide.with(mContext).load(mLicensePhotoFile).into(findViewById<ImageView>(R.id.mLicensePhoto))
                        }

                        DOOR_HEAD_PHOTO_CODE -> {
                            mDoorHeadPhotoFile = Compressor(mContext).compressToFile(File(this[0]))
                            Glide.with(mContext).load(mDoorHeadPhotoFile).into(findViewById<ImageView>(R.id.mDoorHeadPhoto))
                        }
                    }
                }
            }
        }
    }

    /**
     * Request codes that tie each selector launch to its branch in onActivityResult, so they must
     * differ.
     */
    companion object {
        const val LICENSE_PHOTO_CODE = 1001

        const val DOOR_HEAD_PHOTO_CODE = 1002
    }

    /**
     * Opens ImageShowActivity with a one-item list starting at index 0; the item can be any
     * loadable source, here a drawable id. The shared-element name imageShow pairs the tapped view
     * with the view in the target screen that has the same transition name.
     */
    private fun toShowImage(view: View, any: Any) {
        val imageShowEntity = ImageShowEntity(listOf(any), 0)
        val intent = Intent(mContext, ImageShowActivity::class.java)
                .putExtra("mImageShowEntity", imageShowEntity)
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(mActivity, view, "imageShow")
        startActivity(intent, options.toBundle())
    }

}
