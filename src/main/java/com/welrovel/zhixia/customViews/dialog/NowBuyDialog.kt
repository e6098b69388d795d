/*
 * Shows a bottom-anchored dialog where the user picks one option in each spec group and a
 * quantity, then either adds the goods to the stored cart or opens OrderPayActivity. initView
 * builds one tag row per entry of mData.guige, and each tag click runs getStock, which posts the
 * full selection to the stock endpoint. getStockSuccess sets the price, the stock limit and a
 * starting count, and only then lets the buy button proceed. The buy handler picks its branch by
 * comparing the button label, which show(type) sets, with the companion constants, and it writes
 * the count, limit, price and spec map into mData.goods.
 */
package com.welrovel.zhixia.customViews.dialog

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.hjq.toast.ToastUtils
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.Constants
import com.welrovel.zhixia.common.PersonalInfoManger
import com.welrovel.zhixia.customViews.flowlayout.TagFlowLayout
import com.welrovel.zhixia.model.bean.CodeAndMsgBean
import com.welrovel.zhixia.model.bean.CodeBean
import com.welrovel.zhixia.model.bean.DetailBean
import com.welrovel.zhixia.model.bean.PartsStockBean
import com.welrovel.zhixia.model.http.RestSource
import com.welrovel.zhixia.utils.GsonUtil
import com.welrovel.zhixia.views.activitys.OrderPayActivity
import com.welrovel.zhixia.views.activitys.base.BaseActivity
import com.welrovel.zhixia.views.adapter.PartsSizeAdapter
import kotlinx.android.synthetic.main.dialog_now_buy_layout.*

class NowBuyDialog(private val mActivity: BaseActivity, private val mData: DetailBean.Data) : Dialog(mActivity, R.style.dialog) {

    // Assigned in onCreate before initView uses it to inflate the spec rows, so initView must not
    // run earlier.
    private lateinit var mInflater : LayoutInflater
    // Prefix for mDialogDesc; getStock appends each checked option value after it.
    private val mDescHint = "已选择 "
    private var mSelectedList = ArrayList<String>()
    // True only after getStockSuccess. It is reset to false when the selection is incomplete and
    // when a stock request starts, so a failed request leaves buying blocked.
    private var mIsCanBuy = false  //是否完成规格选择
    // Upper bound for the add button, parsed from the returned stock; it stays 0 until stock
    // arrives.
    private var mMaxCount = 0      //最大可购买数量
    // Kept between 0 and mMaxCount by the plus and minus buttons; getStockSuccess resets it to 1,
    // or to 0 when there is no stock.
    private var mCurrentCount = 0  //当前购买数量

    // Button labels. The buy handler matches the current button text against these to choose
    // between adding to the cart and buying now.
    companion object {
        const val ADD_CART = "加入购物车"
        const val NOW_BUY = "立即购买"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mInflater = LayoutInflater.from(mActivity)
        setContentView(mInflater.inflate(R.layout.dialog_now_buy_layout, null))
        // Full width, gravity at the bottom and an upward animation make the dialog behave as a
        // bottom sheet.
        window?.let {
            it.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            it.setWindowAnimations(R.style.AnimUp)
            it.setGravity(Gravity.BOTTOM)
        }
        // Runs after setContentView, because the synthetic view references resolve against the
        // inflated content.
        initView()
    }

    // Type 0 gives the add-to-cart label and type 1 the buy-now label; any other value leaves the
    // layout's label in place.
    fun show(type: Int) {
        super.show()
        when (type) {
            0 -> {
                mDialogNowBuyBut.text = NowBuyDialog.ADD_CART
                mDialogNowBuyBut.setBackgroundColor(Color.parseColor("#F3BE37"))
            }
            1 -> {
                // This literal equals NOW_BUY, so the handler's NOW_BUY branch matches it.
                mDialogNowBuyBut.text = "立即购买"
                mDialogNowBuyBut.setBackgroundColor(Color.parseColor("#F94739"))
            }
        }
    }

    private fun initView() {
        // Shows the base image and price; the price is replaced once a full spec is priced.
        mData.goods?.let {
            Glide.with(mActivity).load(it.goods_img1).into(mDialogImage)
            mDialogPrice.text = String.format("¥ %s", it.goods_price)
        }
        mData.guige?.let {
            // Each key is a spec group name and value1 holds its options, giving one inflated row
            // per group.
            for ((key, value1) in it) {
                val view =
                    mInflater.inflate(R.layout.parts_detail_size_layout, null)

                val sizeName = view.findViewById<TextView>(R.id.mSizeName)
                sizeName.text = key

                val mSizeFlowLayout = view.findViewById<TagFlowLayout>(R.id.mSizeFlowLayout)
                val mPartsSizeAdapter = PartsSizeAdapter(mActivity, value1)
                // Passes the tapped position to the adapter, then re-checks the whole guige map,
                // so every tap re-evaluates all groups together.
                mSizeFlowLayout.setOnTagClickListener { _, position, _ ->
                    mPartsSizeAdapter.initPosition(position)
                    getStock(it)
                    false
                }
                mSizeFlowLayout.adapter = mPartsSizeAdapter

                mDialogSizeLayout.addView(view)
            }
        }

        // 取消
        mDialogCancel.setOnClickListener {
            dismiss()
        }

        // 增加数量
        mDialogNmbAdd.setOnClickListener {
            // Capped at mMaxCount. For example, with a stock of 3 and a count of 3 the count stays
            // 3; before stock loads the cap is 0, so the count stays 0.
            mCurrentCount = Math.min(mCurrentCount + 1, mMaxCount)
            mDialogNmbResult.text = mCurrentCount.toString()
        }

        // 减少数量
        mDialogNmbSubtract.setOnClickListener {
            // Never below 0. A count of 0 is refused later with the quantity prompt.
            mCurrentCount = Math.max(mCurrentCount - 1, 0)
            mDialogNmbResult.text = mCurrentCount.toString()
        }
        mDialogNowBuyBut.setOnClickListener {
            // 选择规格
            if (!mIsCanBuy) {
                ToastUtils.show("请选择规格")
                return@setOnClickListener
            }
            if (mCurrentCount < 1) {
                ToastUtils.show("请选择数量")
                return@setOnClickListener
            }
            // Uses !! because goods must exist by now; the cart and pay screen receive these
            // values through the goods object.
            mData.goods!!.buyCount = mCurrentCount
            mData.goods!!.maxCount = mMaxCount
            when (mDialogNowBuyBut.text.toString()) {
                ADD_CART -> {
                    val mInstance = PersonalInfoManger.mInstance
                    val personalInfo = mInstance.personalInfo
                    // Cart entries merge when id, price and sizeValues all match. For example, an
                    // entry with buyCount 2 plus 3 more becomes 5. Each change is assigned back to
                    // mInstance.personalInfo.
                    personalInfo.myGoodsList.run {
                        for (item in this) {
                            // 查询购物车是否有相同的商品+规格
                            if (item.id == mData.goods!!.id
                                && item.goods_price == mData.goods!!.goods_price
                                && item.sizeValues == mData.goods!!.sizeValues) {
                                item.buyCount += mData.goods!!.buyCount
                                mInstance.personalInfo = personalInfo
                                ToastUtils.show("已加入购物车")
                                dismiss()
                                return@setOnClickListener
                            }
                        }
                        // No matching entry was found, so the goods object itself is appended.
                        this.add(mData.goods!!)
                        mInstance.personalInfo = personalInfo
                        ToastUtils.show("已加入购物车")
                        dismiss()
                    }
                }
                NOW_BUY -> {
                    // Skips the cart and hands a one-element list to OrderPayActivity under
                    // "mGoodsList".
                    mActivity.startActivity(
                        Intent(mActivity, OrderPayActivity::class.java)
                            .putExtra("mGoodsList", arrayListOf(mData.goods)))
                    dismiss()
                }
            }
        }
    }

    /**
     * 获取当前商品的价格、库存
     */
    internal fun getStock(map: Map<String, List<DetailBean.Data.SizeData>>) {

        // An empty map changes neither the description nor mIsCanBuy.
        if (map.isEmpty()) {
            return
        }

        // The description is rebuilt on each call: the hint, then the checked values in group
        // order.
        mDialogDesc.text = mDescHint
        // Keys are option names and values are chosen values; the insertion order carries into the
        // JSON. A repeated name overwrites its earlier entry and shrinks the size.
        val tagMap = LinkedHashMap<String, String>()
        for (items in map.values) {
            for (item in items) {
                if (item.isChecked) {
                    tagMap[item.name] = item.value
                    mDialogDesc.append(item.value)
                }
            }
        }

        // The spec is complete only when there is one checked name per group. With 2 groups and 1
        // checked, 1 ≠ 2 means it is not buyable; with none checked the description is also
        // cleared.
        if (tagMap.size != map.size) {
            if (tagMap.isEmpty()) {
                mDialogDesc.text = ""
            }
            mIsCanBuy = false
            return
        }

        mData.goods!!.sizeMap = tagMap
        // Buying waits for this spec's price and stock; getStockSuccess allows it again.
        mIsCanBuy = false
        // Both getStockSuccess and getStockFailed hide this again.
        mActivity.showProgress()

        val personalInfo = PersonalInfoManger.mInstance.personalInfo
        // Login fields plus the agent flag; the region is sent only when isAgent is not "1".
        val params = mutableListOf<Pair<String, Any?>>(
            "username" to personalInfo.username,
            "id_user" to personalInfo.id,
            "token" to personalInfo.token,
            "isdaili" to personalInfo.isAgent
        )
        if (personalInfo.isAgent != "1") {
            params.add("dailidiqu" to personalInfo.region)
        }
        params.add("gid" to mData.goods!!.id)
        // Serialises the selection, for example {"size":"L"}, as the properties parameter.
        params.add("properties" to GsonUtil.instance.toJson(tagMap))

        // touches RestSource so its object is initialized before the request
        RestSource

        val url = "interface.php/home/stock/index"
        url.httpPost(params).responseString { _, _, result ->
            when (result) {
                is Result.Failure -> {
                    val err = result.error.message
                    val errMsg = when (err) {
                        null -> "网络连接错误"
                        else -> err
                    }
                    getStockFailed(errMsg)
                }
                is Result.Success -> {
                    val json = result.value
                    // Unparsable JSON yields a null code, which falls into the failure branch.
                    val code = runCatching { GsonUtil.instance.fromJson(json, CodeBean::class.java).code }.getOrNull()
                    if (code == Constants.SUCCESS) {
                        val partsStockBean = GsonUtil.instance
                            .fromJson(json, PartsStockBean::class.java)
                        getStockSuccess(partsStockBean)
                    } else {
                        val msg = try {
                            GsonUtil.instance.fromJson(json, CodeAndMsgBean::class.java).msg
                        } catch (e: Exception) {
                            "数据异常"
                        }
                        getStockFailed(msg)
                    }
                }
            }
        }

    }

    private fun getStockSuccess(partsStockBean: PartsStockBean) {
        mActivity.hideProgress()
        partsStockBean.msg?.let {
            // price是当前商品价格
            // stock是当前库存
            mData.goods?.goods_price = it.price
            mDialogPrice.text =
                String.format("¥ %s",it.price)
            // An empty stock string gives 0; a non-numeric string makes toInt throw. For example,
            // "5" gives a limit of 5 and a count of 1.
            mMaxCount = if (it.stock.isEmpty()) 0 else it.stock.toInt()
            mDialogStock.text =
                String.format("(库存%s件)", it.stock)
            mCurrentCount = when {
                mMaxCount <= 0 -> 0
                else -> 1
            }
            mDialogNmbResult.text = mCurrentCount.toString()
            // Enabled even at zero stock; the count check then blocks the purchase.
            mIsCanBuy = true
        }
    }

    // mIsCanBuy was cleared before the request, so after a failure buying stays blocked until a
    // later tap succeeds.
    private fun getStockFailed(msg: String?) {
        mActivity.hideProgress()
        ToastUtils.show("暂无库存")
    }
}
