/*
 * Shows the shopping cart kept in PersonalInfoManger's personal info as a list where the user can
 * select items, select all, delete the selected items in manage mode, or pay for them. initView
 * registers for Otto events and wires the listeners once. initData reloads the stored cart, and it
 * runs again after each deletion and on every UpdateShoppingCartEvent. The goods' isSelect flags
 * and mIsSelectAll hold the selection state. setTotalPrice recomputes the total after every change
 * to the selection or the data, and onDestroy undoes the registration made in initView.
 */
package com.welrovel.zhixia.views.fragment

import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager
import com.hjq.toast.ToastUtils
import com.squareup.otto.Subscribe
import com.welrovel.zhixia.R
import com.welrovel.zhixia.common.PersonalInfoManger
import com.welrovel.zhixia.model.bean.DetailBean
import com.welrovel.zhixia.model.event.UpdateShoppingCartEvent
import com.welrovel.zhixia.utils.NXRegisterOtto
import com.welrovel.zhixia.utils.NXUnRegisterOtto
import com.welrovel.zhixia.utils.gone
import com.welrovel.zhixia.utils.show
import com.welrovel.zhixia.views.MainActivity
import com.welrovel.zhixia.views.activitys.OrderPayActivity
import com.welrovel.zhixia.views.adapter.ShoppingCartListAdapter
import com.welrovel.zhixia.views.fragment.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_shopping_cart.*
import java.math.BigDecimal

class ShoppingCartFragment : BaseFragment(R.layout.fragment_shopping_cart) {

    private lateinit var mAdapter: ShoppingCartListAdapter
    /**
     * True only when every loaded item is selected. The select-all icon mirrors it, and
     * setSelectAll flips it.
     */
    var mIsSelectAll: Boolean = false

    override fun initView() {
        NXRegisterOtto(this)
        mCommonTitle.text = "购物车"
        mAdapter = ShoppingCartListAdapter().apply {
            setOnItemClickListener { adapter, view, position ->
              selectPosition(position)
              // After the tapped item changes, the flag starts true and drops to false at the
              // first unselected item.
              mIsSelectAll = true
                for (mGoods in data ) {
                    if (!mGoods.isSelect) {
                        mIsSelectAll = false
                    }
                }
                mSelectAllIcon.setImageResource(if (mIsSelectAll) R.drawable.select_icon else R.drawable.unselect_icon)
                setTotalPrice()
            }
        }
        mRecyclerView.layoutManager = LinearLayoutManager(mContext)
        mRecyclerView.adapter = mAdapter

        mSelectAllIcon.setOnClickListener {
            setSelectAll()
        }
        mIvSelectAll.setOnClickListener {
            setSelectAll()
        }

        // Checking the manage toggle swaps the total and pay controls for the delete button, and
        // unchecking restores them.
        mTvManage.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                mTvManage.text = "取消管理"
                // 管理状态时隐藏结算额相关
                gone(mTvTotalPriceHint)
                gone(mTvTotalPrice)
                gone(mTvPayBut)
                // 显示删除
                show(mTvDeleteBut)
            } else {
                mTvManage.text = "管理"
                // 显示结算额等
                show(mTvTotalPriceHint)
                show(mTvTotalPrice)
                show(mTvPayBut)
                // 隐藏删除
                gone(mTvDeleteBut)
            }
        }
        mTvDeleteBut.setOnClickListener {
            // Selected goods are gathered first and removed afterwards, because removing them from
            // the list inside forEach would break the iteration.
            val tempList = arrayListOf<DetailBean.Data.Goods>()

            mAdapter.data.forEach {
                if (it.isSelect) {
                    tempList.add(it)
                }
            }
            mAdapter.data.removeAll(tempList)
            val personalInfo = PersonalInfoManger.mInstance.personalInfo

            // The remaining list is written into personalInfo, which is then assigned back to the
            // manager so the stored cart loses the deleted goods.
            personalInfo.myGoodsList = mAdapter.data as ArrayList<DetailBean.Data.Goods>

            PersonalInfoManger.mInstance.personalInfo = personalInfo
            // Reloads from the updated cart. If every item was deleted, initData also shows the
            // empty layout.
            initData()
        }
        // From the empty layout, this calls selectPosition(1) on the hosting MainActivity.
        mNoResultBut.setOnClickListener {
            (mActivity as MainActivity).selectPosition(1)
        }
    }

    override fun initData() {
        val personalInfo = PersonalInfoManger.mInstance.personalInfo
        // An empty cart shows the empty layout; the count, the adapter and the total are updated
        // either way.
        if (personalInfo.myGoodsList.isEmpty()) {
            show(mNoResultLayout)
        } else {
            gone(mNoResultLayout)
        }
        // The count adds up buyCount, not the number of lines, so two goods with counts 2 and 3
        // show 5.
        var count = 0
        personalInfo.myGoodsList.forEach {
            count += it.buyCount
        }
        mTvCount.text = String.format("共%s件商品", count.toString())
        mAdapter.setNewData(personalInfo.myGoodsList)
        // Select-all follows the reloaded items, as after an item tap.
        mIsSelectAll = personalInfo.myGoodsList.isNotEmpty() && personalInfo.myGoodsList.all { it.isSelect }
        mSelectAllIcon.setImageResource(if (mIsSelectAll) R.drawable.select_icon else R.drawable.unselect_icon)
        setTotalPrice()
        // Each initData call replaces this listener, so it reads the goods list fetched by the
        // latest call.
        mTvPayBut.setOnClickListener {
            val mTempList = arrayListOf<DetailBean.Data.Goods>()
            personalInfo.myGoodsList.forEach {
                if (it.isSelect) {
                    mTempList.add(it)
                }
            }
            // With nothing selected, only a toast appears and no page opens.
            if (mTempList.isEmpty()) {
                ToastUtils.show("请选择一件商品")
                return@setOnClickListener
            }
            // Only the selected goods are passed on, under the "mGoodsList" extra.
            startActivity(Intent(mContext, OrderPayActivity::class.java).also { intent ->
                intent.putExtra("mGoodsList", mTempList)
            })
        }
    }

    private fun setSelectAll() {
        // This toggles the flag rather than reading the items, and then passes the new value to
        // the adapter's selectAll.
        mIsSelectAll = !mIsSelectAll
        mSelectAllIcon.setImageResource(if (mIsSelectAll) R.drawable.select_icon else R.drawable.unselect_icon)
        mAdapter.selectAll(mIsSelectAll)
        setTotalPrice()
    }

    fun setTotalPrice() {
        // With nothing selected, the total stays 0.0 and shows as "¥0.0".
        var totalPrice = 0.0
        mAdapter.data.forEach {
            if (it.isSelect) {
                val bigDecimal = BigDecimal(it.goods_price)
                // The sum goes back to a Double after each item, through its decimal text. For
                // example, goods_price "12.5" with buyCount 2 adds 25.0.
                totalPrice = bigDecimal.multiply(BigDecimal(it.buyCount)).add(BigDecimal.valueOf(totalPrice)).toDouble()
            }
        }
        // %s formats the Double through its toString, so a total of 25.0 shows as "¥25.0".
        mTvTotalPrice.text = String.format("¥%s", totalPrice)
    }

    @Subscribe
    fun resUpdateList(event: UpdateShoppingCartEvent) {
        initData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This matches NXRegisterOtto in initView, so events stop arriving after the fragment is
        // destroyed.
        NXUnRegisterOtto(this)
    }


}
