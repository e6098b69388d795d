package com.welrovel.zhixia.backend;

import com.welrovel.zhixia.backend.Shop.M;

/**
 * Tests only: what WeChat's payment notice would tell the shop backend, which nothing here can send.
 * Pays the unpaid order or the pending recharge with this number on the stand-in.
 */
public final class WeChatNotice {
    private WeChatNotice() {}

    public static boolean paid(BackendStub stub, String odd) {
        Shop s = stub.shop;
        synchronized (s) {
            for (M o : s.orders)
                if (o.s("odd_numbers").equals(odd) && "0".equals(o.s("status"))) {
                    try {
                        s.pay(o);
                        return true;
                    } catch (Shop.Err e) {
                        return false;
                    }
                }
            M r = s.recharges.remove(odd);
            if (r == null) return false;
            M u = s.user(r.s("uid"));
            u.put("_yue", Shop.r2(u.d("_yue") + r.d("money")));
            s.history.add(Shop.m("id", s.id(), "odd_numbers", odd, "uid", u.s("id"), "money", Shop.money(r.d("money")),
                    "time", r.s("time"), "paytime", Shop.now(), "status", "1", "type", "充值", "yue", "0.00",
                    "zong", Shop.money(r.d("money"))));
            return true;
        }
    }
}
