package com.welrovel.zhixia.common;

import com.welrovel.zhixia.MyApplication;
import com.welrovel.zhixia.model.bean.UserInfoBean;
import com.welrovel.zhixia.model.bean.UserLocationBean;
import com.welrovel.zhixia.utils.ACache;

/**
 * 当前用户（含购物车 myGoodsList）与收货地址，保存在 ACache.get 中。
 */
public class PersonalInfoManger {

    public static final PersonalInfoManger mInstance = new PersonalInfoManger();

    /**
     * One instance shared by every screen, so in-place cart edits (counts, selection) stay in
     * memory. setPersonalInfo saves it and drops it; the next read loads a fresh copy from the
     * cache, so objects a caller handed over (e.g. the goods NowBuyDialog keeps editing) are no
     * longer part of the cart.
     */
    private UserInfoBean mPersonalInfo;

    private PersonalInfoManger() {
    }

    private static ACache cache() {
        return ACache.get(MyApplication.APPLICATION);
    }

    public UserInfoBean getPersonalInfo() {
        if (mPersonalInfo == null) {
            Object info = cache().getAsObject(CacheCode.USER_INFO);
            mPersonalInfo = info instanceof UserInfoBean ? (UserInfoBean) info : new UserInfoBean();
        }
        return mPersonalInfo;
    }

    public void setPersonalInfo(UserInfoBean info) {
        cache().put(CacheCode.USER_INFO, info);
        mPersonalInfo = null;
    }

    /**
     * Reads the stored user, so a logout that removes the cache entry counts at once.
     */
    public boolean isLogin() {
        Object info = cache().getAsObject(CacheCode.USER_INFO);
        return info instanceof UserInfoBean && ((UserInfoBean) info).isUserLogin();
    }

    public boolean isAgent() {
        return "1".equals(getPersonalInfo().isAgent());
    }

    public UserLocationBean getLocation() {
        Object location = cache().getAsObject(CacheCode.USER_LOCATION);
        return location instanceof UserLocationBean ? (UserLocationBean) location : new UserLocationBean();
    }

    public void setLocation(UserLocationBean location) {
        cache().put(CacheCode.USER_LOCATION, location);
    }
}
