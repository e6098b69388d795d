// Stand-in for the app's shop backend and logistics service, which cannot be had here:
// the in-memory state (started from /seed.json) and the answer to each call the app makes.
package com.welrovel.zhixia.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Keeps a shop's whole state in memory and answers each request path that call receives. The
 * constructor builds that state from a seed JSON object: phones, regions, categories, goods, stock
 * rows, messages, coupons and users. It then replays each seeded order through createOrder, pay,
 * ship and receive, and afterwards overwrites the order's times with the seeded ones. A successful
 * call returns a map whose code is "10000". A failed call throws Err, with "10002" for a missing
 * or stale token and "10001" for other failures. Stock counts sit in one-element int arrays that
 * stock rows, order items and the central and regional maps share, so changing an item's count
 * changes it everywhere. call and picture(String) are synchronized, so requests are handled one at
 * a time.
 */
class Shop {
    static final String OK = "10000";
    private static final String[] LOGIN_KEYS = {"username", "truename", "id", "status", "token", "region", "isdaili", "banknumber", "dailidiqu"};
    private static final String[] INFO_KEYS = {"id", "username", "password", "phone", "addtime", "status", "truename", "repair_depot",
            "license", "doorhead", "doorpath", "contact", "region", "address", "img", "sex", "jifen", "nicheng"};
    private static final String[] ADDR_KEYS = {"real_name", "phone", "province", "city", "county", "address"};

    /** A record: a JSON object in order; keys starting with "_" stay inside. */
    static class M extends LinkedHashMap<String, Object> {
        M() {
        }

        M(Map<String, ?> src) {
            super(src);
        }

        String s(String k) {
            Object v = get(k);
            return v == null ? "" : v.toString();
        }

        double d(String k) {
            Object v = get(k);
            return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(s(k));
        }

        M with(String k, Object v) {
            put(k, v);
            return this;
        }
    }

    static class Err extends RuntimeException {
        final String code;

        Err(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static class Spec {
        String key, json;
        double price;
    }

    private final Random rnd = new Random();
    private final JsonObject wx;
    /** Where the stand-in's pictures are named: upload/ under its own address. */
    private final String pictureBase;
    /** The placeholder pictures named so far, by path (upload/kind/name), with their kind. */
    private final Map<String, String> placeholders = new HashMap<>();
    final List<M> phones = new ArrayList<>(), cities = new ArrayList<>(), categories = new ArrayList<>(),
            goods = new ArrayList<>(), stockRows = new ArrayList<>(), messages = new ArrayList<>(), coupons = new ArrayList<>(),
            users = new ArrayList<>(), addresses = new ArrayList<>(), claimed = new ArrayList<>(), orders = new ArrayList<>(),
            history = new ArrayList<>(), withdrawals = new ArrayList<>();
    private final Map<String, String> parentCat = new HashMap<>(), sms = new HashMap<>();
    private final Set<String> smsUnused = new HashSet<>();
    private final Map<String, int[]> central = new HashMap<>(), regional = new HashMap<>();
    final Map<String, M> tokens = new HashMap<>(), recharges = new HashMap<>();
    private int seq, oddSeq;

    Shop(JsonObject seed, String base) {
        pictureBase = base + "upload/";
        wx = seed.getAsJsonObject("wx");
        for (JsonElement e : seed.getAsJsonArray("phone")) phones.add(obj(e).with("id", id()));
        for (Map.Entry<String, JsonElement> pe : seed.getAsJsonObject("regions").entrySet()) {
            M prov = area(pe.getKey(), "0", pe.getKey(), "1");
            List<M> cs = new ArrayList<>();
            for (Map.Entry<String, JsonElement> ce : pe.getValue().getAsJsonObject().entrySet()) {
                M city = area(ce.getKey(), prov.s("id"), pe.getKey() + "," + ce.getKey(), "2");
                List<M> ds = new ArrayList<>();
                for (JsonElement d : ce.getValue().getAsJsonArray())
                    ds.add(area(d.getAsString(), city.s("id"), city.s("merger_name") + "," + d.getAsString(), "3"));
                cs.add(city.with("son2", ds));
            }
            cities.add(prov.with("son1", cs));
        }
        JsonArray cats = seed.getAsJsonArray("categories");
        for (int i = 0; i < cats.size(); i++) {
            JsonObject c = cats.get(i).getAsJsonObject();
            String id = String.valueOf(i + 1);
            List<M> sons = new ArrayList<>();
            JsonArray sa = c.getAsJsonArray("son");
            for (int j = 0; j < sa.size(); j++) {
                String sid = id + (j + 1);
                parentCat.put(sid, id);
                sons.add(m("id", sid, "category", sa.get(j).getAsString(), "pid", id, "cateimg", picture("cate", sid)));
            }
            categories.add(m("id", id, "category", c.get("name").getAsString(), "pid", "0", "cateimg", picture("cate", id), "son1", sons));
        }
        for (JsonElement e : seed.getAsJsonArray("goods")) {
            JsonObject g = e.getAsJsonObject();
            M f = obj(g);
            String gid = f.s("id");
            goods.add(m("id", f.s("id"), "cid", f.s("cid"), "goods_number", f.s("no"), "goods_name", f.s("name"),
                    "goods_price", money(f.d("price")), "goods_unit", f.s("unit"), "goods_intro", f.s("intro"),
                    "goods_img", picture("goods", gid), "goods_img1", picture("goods", gid + "_1"), "goods_img2", picture("goods", gid + "_2"),
                    "goods_img3", picture("goods", gid + "_3"),
                    "status", "1", "create_time", f.s("time"), "update_time", f.s("time"), "yunfei", f.s("yunfei"),
                    "sales_volume", f.s("sales"), "_stock", g.get("stock").getAsInt(), "_spec", g.getAsJsonObject("spec")));
        }
        for (JsonElement e : seed.getAsJsonArray("stock")) {
            JsonObject s = e.getAsJsonObject();
            M g = goods(s.get("gid").getAsString());
            Spec sp = spec(g, s.getAsJsonObject("spec"));
            int[] cell = {s.get("stock").getAsInt()};
            String region = s.get("region").getAsString();
            regional.put(region + "|" + sp.key, cell);
            stockRows.add(m("id", id(), "gid", g.s("id"), "properties", sp.json, "price", money(sp.price), "_cell", cell,
                    "dailidiqu", region, "name", g.s("goods_name")));
        }
        for (JsonElement e : seed.getAsJsonArray("messages")) messages.add(obj(e).with("id", id()));
        for (JsonElement e : seed.getAsJsonArray("coupons")) {
            String id = id();
            coupons.add(obj(e).with("id", id).with("img", picture("coupon", id)));
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            M f = obj(e);
            M u = newUser(f).with("status", f.s("status")).with("_yue", f.d("balance"));
            for (JsonElement a : e.getAsJsonObject().getAsJsonArray("addresses")) address(u, null, obj(a));
        }
        // Earlier sales: placed, paid, and shipped and received as their state says, at the times given.
        for (JsonElement e : seed.getAsJsonArray("orders")) {
            Map<String, String> p = new HashMap<>();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet())
                p.put(x.getKey(), x.getValue().isJsonPrimitive() ? x.getValue().getAsString() : x.getValue().toString());
            createOrder(userByName(p.get("username")), p);
            M o = orders.get(orders.size() - 1);
            pay(o);
            if (!"1".equals(p.get("status"))) for (M a : users) if (inRegion(o, a)) ship(a, o.s("id"));
            if ("3".equals(p.get("status"))) receive(o);
            for (String k : new String[]{"create_time", "paytime", "issuetime", "gettiame"}) if (p.containsKey(k)) o.put(k, p.get(k));
        }
    }

    synchronized String lastSmsCode(String phone) {
        return sms.get(phone);
    }

    synchronized Object call(String path, Map<String, String> p, Map<String, byte[]> files) {
        switch (path) {
            case "home/index/verification": return sendSms(q(p, "phone"));
            case "home/index/register": return register(p, files);
            case "home/index/login": return login(p);
            case "home/index/repass": return repass(p);
            case "home/index/my_area": return ok("msg", cities);
            case "home/index/phone": return ok("result", phones);
            case "home/goods/category": auth(p); return ok("result", categories);
            case "home/goods/goodslist": auth(p); return ok("result", page(goodsList(p), p));
            case "home/goods/goods_details": auth(p); return details(goods(q(p, "id")));
            case "home/stock/index": return stock(auth(p), p);
            case "home/news/index": auth(p); return ok("result", page(messages, p));
            case "home/personal/index": return profile(auth(p));
            case "home/personal/save": return save(auth(p), p);
            case "home/personal/upditimg": return avatar(auth(p), files.get("img"));
            case "home/address/index": return addressList(auth(p));
            case "home/address/addressadd": address(auth(p), null, new M(p)); return msg("添加成功");
            case "home/address/update": {
                M u = auth(p);
                address(u, findAddress(u, q(p, "id")), new M(p));
                return msg("修改成功");
            }
            case "home/address/del": return delAddress(auth(p), q(p, "id"));
            case "home/address/moren": return defaultAddress(auth(p), q(p, "id"));
            case "home/reduce/index": return couponList(auth(p));
            case "home/reduce/reduceadd": return claim(auth(p), q(p, "rq_id"));
            case "home/reduce/reducemake": {
                M u = auth(p);
                double total = num(p, "total", 0);
                return ok("msg", newest(claimed, c -> usable(c, u) && c.d("man") <= total));
            }
            case "home/order/index": return createOrder(auth(p), p);
            case "home/order/order": {
                M u = auth(p);
                return ok("result", page(newest(orders, o -> mine(o, u) && o.s("status").equals(q(p, "status"))), p));
            }
            case "home/order/details": return ok("result", order(auth(p), q(p, "id"), true));
            case "home/order/delorder": return delOrder(order(auth(p), q(p, "id"), false));
            case "home/personal/status": return receive(order(auth(p), q(p, "id"), false));
            case "home/order/fahuo": return ship(auth(p), q(p, "id"));
            case "home/pay/wx_pay": return wxPay(auth(p), p);
            case "home/pay/wx_chongzhi": return recharge(p);
            case "home/order/confirmorder": return ok("result", m("yue", money(auth(p).d("_yue"))));
            case "home/personal/yuemingxi": {
                M u = auth(p);
                return ok("result", page(newest(history, h -> h.s("uid").equals(u.s("id"))), p));
            }
            case "home/order/shouru": return income(agent(p));
            case "home/order/shourumingxi":
                return ok("result", page(map(sales(agent(p)), o -> m("money", money(o.d("zong")), "paytime", o.s("paytime"))), p));
            case "home/order/ordermingxi":
                return ok("result", page(map(sales(agent(p)), o -> m("id", o.s("id"), "zong", money(o.d("zong")),
                        "status", o.s("status"), "odd_numbers", o.s("odd_numbers"), "paytime", o.s("paytime"))), p));
            case "home/order/wodekucun": {
                M u = agent(p);
                return ok("result", page(map(newest(stockRows, r -> r.s("dailidiqu").equals(u.s("dailidiqu"))),
                        r -> new M(r).with("stock", String.valueOf(((int[]) r.get("_cell"))[0]))), p));
            }
            case "home/order/withdrawal": return withdraw(agent(p), p);
            case "home/order/tixianmingxi": {
                M u = auth(p);
                return ok("result", page(newest(withdrawals, w -> w.s("uid").equals(u.s("id"))), p));
            }
            case "mailno": return logistics(q(p, "mailNo"));
            default: return null;
        }
    }

    // ---- accounts

    private Object sendSms(String phone) {
        if (!phone.matches("1\\d{10}")) throw err("请输入正确的手机号");
        String code = String.format("%06d", rnd.nextInt(1000000));
        sms.put(phone, code);
        smsUnused.add(phone);
        // The code is never sent to the phone by SMS; it is only printed to standard output and
        // kept in the sms map, where lastSmsCode reads it back.
        System.out.println("SMS code for " + phone + ": " + code);
        return msg("验证码已发送");
    }

    private void useSms(Map<String, String> p) {
        String phone = q(p, "phone");
        if (!smsUnused.contains(phone) || !sms.get(phone).equals(q(p, "verification"))) throw err("验证码错误");
        smsUnused.remove(phone);
    }

    private void checkPasswords(Map<String, String> p) {
        if (q(p, "password").isEmpty()) throw err("请输入密码");
        if (!q(p, "password").equals(q(p, "repass"))) throw err("两次密码不一致");
    }

    private Object register(Map<String, String> p, Map<String, byte[]> files) {
        checkPasswords(p);
        if (userByName(q(p, "username")) != null) throw err("该手机号已注册");
        for (String k : new String[]{"repair_depot", "doorhead", "truename", "contact", "region", "address"})
            if (q(p, k).isEmpty()) throw err("请填写完整的店铺信息");
        if (!files.containsKey("path1") || !files.containsKey("path2")) throw err("请上传执照照片和门头照片");
        boolean agent = "1".equals(q(p, "isdaili"));
        if (agent && (q(p, "dailidiqu").isEmpty() || q(p, "banknumber").isEmpty())) throw err("请填写代理地区和银行卡号");
        useSms(p);
        M u = newUser(new M(p)).with("_license", files.get("path1")).with("_door", files.get("path2"));
        if (!agent) u.with("isdaili", "0").with("dailidiqu", "").with("banknumber", "");
        return msg("注册成功");
    }

    private M newUser(M f) {
        M u = new M();
        for (String k : INFO_KEYS) u.put(k, f.s(k));
        String id = id();
        users.add(u);
        return u.with("id", id).with("password", "").with("phone", f.s("username")).with("addtime", now()).with("status", "0")
                .with("jifen", "0").with("license", "upload/license/" + id + ".jpg").with("doorpath", "upload/door/" + id + ".jpg")
                .with("isdaili", f.s("isdaili")).with("banknumber", f.s("banknumber")).with("dailidiqu", f.s("dailidiqu"))
                .with("_pw", f.s("password")).with("_yue", 0.0);
    }

    private Object login(Map<String, String> p) {
        M u = userByName(q(p, "username"));
        if (u == null || !u.s("_pw").equals(q(p, "password"))) throw err("账号或密码错误");
        String token = md5(u.s("id") + System.nanoTime() + rnd.nextLong());
        tokens.put(token, u);
        u.put("_biaoshi", q(p, "biaoshi"));
        M r = new M();
        for (String k : LOGIN_KEYS) r.put(k, u.s(k));
        return ok("msg", r.with("token", token));
    }

    private Object repass(Map<String, String> p) {
        checkPasswords(p);
        M u = userByName(q(p, "phone"));
        if (u == null) throw err("该手机号未注册");
        useSms(p);
        u.put("_pw", q(p, "password"));
        tokens.values().removeIf(x -> x == u);
        return msg("密码已重置");
    }

    private M auth(Map<String, String> p) {
        M u = tokens.get(q(p, "token"));
        if (u == null || p.containsKey("username") && !u.s("username").equals(p.get("username")))
            throw new Err("10002", "登录已失效，请重新登录");
        return u;
    }

    private M agent(Map<String, String> p) {
        M u = auth(p);
        if (!"1".equals(u.s("isdaili"))) throw err("您还不是代理商");
        return u;
    }

    private Object profile(M u) {
        M info = new M();
        for (String k : INFO_KEYS) info.put(k, u.s(k));
        int[] n = new int[4];
        for (M o : orders) if (mine(o, u)) n[Integer.parseInt(o.s("status"))]++;
        return ok("result", m("geren", info, "daifukuan", "" + n[0], "daifahuo", "" + n[1], "daishouhuo", "" + n[2],
                "yiwancheng", "" + n[3], "youhuiquan", "" + newest(claimed, c -> usable(c, u)).size()));
    }

    private Object save(M u, Map<String, String> p) {
        u.with("nicheng", p.getOrDefault("nicheng", u.s("nicheng"))).with("truename", p.getOrDefault("truename", u.s("truename")))
                .with("contact", p.getOrDefault("phone", u.s("contact"))).with("sex", p.getOrDefault("sex", u.s("sex")));
        return msg("修改成功");
    }

    private Object avatar(M u, byte[] img) {
        if (img == null || img.length == 0) throw err("请选择头像");
        String path = "upload/avatar/" + u.s("id") + "_" + id() + ".jpg";
        u.with("img", path).with("_avatar", img);
        return msg(path);
    }

    // ---- addresses and coupons

    private Object addressList(M u) {
        List<M> l = new ArrayList<>();
        for (M a : addresses)
            if (a.s("_uid").equals(u.s("id"))) l.add((Integer) a.get("type") == 1 ? 0 : l.size(), a);
        return ok("msg", l);
    }

    private void address(M u, M a, M f) {
        for (String k : new String[]{"real_name", "phone", "province", "address"})
            if (f.s(k).isEmpty()) throw err("请填写完整的地址信息");
        if (a == null) {
            boolean first = newest(addresses, x -> x.s("_uid").equals(u.s("id"))).isEmpty();
            addresses.add(a = m("type", first ? 1 : 0, "id", id(), "_uid", u.s("id")));
        }
        for (String k : ADDR_KEYS) a.put(k, f.s(k));
    }

    private M findAddress(M u, String id) {
        for (M a : addresses) if (a.s("id").equals(id) && a.s("_uid").equals(u.s("id"))) return a;
        throw err("地址不存在");
    }

    private Object delAddress(M u, String id) {
        M a = findAddress(u, id);
        addresses.remove(a);
        List<M> rest = newest(addresses, x -> x.s("_uid").equals(u.s("id")));
        if ((Integer) a.get("type") == 1 && !rest.isEmpty()) rest.get(rest.size() - 1).put("type", 1);
        return msg("删除成功");
    }

    private Object defaultAddress(M u, String id) {
        M a = findAddress(u, id);
        for (M x : addresses) if (x.s("_uid").equals(u.s("id"))) x.put("type", x == a ? 1 : 0);
        return msg("设置成功");
    }

    private Object couponList(M u) {
        return ok("msg", map(coupons, c -> new M(c).with("status", claimedBy(u, c.s("id")) == null ? "0" : "1")));
    }

    private Object claim(M u, String rqId) {
        M c = null;
        for (M x : coupons) if (x.s("id").equals(rqId)) c = x;
        if (c == null) throw err("优惠券不存在");
        if (claimedBy(u, rqId) != null) throw err("您已领取过该优惠券");
        claimed.add(m("rq_id", rqId, "status", "0", "man", c.s("man"), "jian", c.s("jian"), "uid", u.s("id"), "lstime", now(),
                "endtime", fmt(System.currentTimeMillis() + (long) c.d("time") * 86400000L, "yyyy-MM-dd HH:mm:ss")));
        return msg("领取成功");
    }

    private M claimedBy(M u, String rqId) {
        for (M c : claimed) if (c.s("uid").equals(u.s("id")) && c.s("rq_id").equals(rqId)) return c;
        return null;
    }

    private boolean usable(M c, M u) {
        return c.s("uid").equals(u.s("id")) && "0".equals(c.s("status")) && c.s("endtime").compareTo(now()) >= 0;
    }

    // ---- goods

    private List<M> goodsList(Map<String, String> p) {
        String cid = q(p, "cid"), name = q(p, "goods_name").toLowerCase(Locale.ROOT);
        List<M> r = newest(goods, g -> (cid.isEmpty() || cid.equals(g.s("cid")) || cid.equals(parentCat.get(g.s("cid"))))
                && g.s("goods_name").toLowerCase(Locale.ROOT).contains(name));
        Comparator<M> byPrice = Comparator.comparingDouble(g -> g.d("goods_price"));
        r.sort("up".equals(q(p, "sales_price")) ? byPrice : byPrice.reversed());
        if (p.containsKey("sales_volume")) r.sort(Comparator.comparingDouble((M g) -> g.d("sales_volume")).reversed());
        return r;
    }

    private M goods(String id) {
        for (M g : goods) if (g.s("id").equals(id)) return g;
        throw err("商品不存在");
    }

    private Object details(M g) {
        M guige = new M();
        int nid = 0, vid = 0;
        for (Map.Entry<String, JsonElement> grp : ((JsonObject) g.get("_spec")).entrySet()) {
            nid++;
            List<M> l = new ArrayList<>();
            for (String v : grp.getValue().getAsJsonObject().keySet())
                l.add(m("name_id", "" + nid, "value_id", "" + (++vid), "name", grp.getKey(), "value", v));
            guige.put(grp.getKey(), l);
        }
        return ok("result", m("goods", g, "guige", guige));
    }

    /** The chosen value of each spec group of the goods: stock key, canonical JSON and price. */
    private Spec spec(M g, JsonObject chosen) {
        Spec r = new Spec();
        r.key = g.s("id");
        r.price = g.d("goods_price");
        Map<String, String> props = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> grp : ((JsonObject) g.get("_spec")).entrySet()) {
            JsonElement v = chosen == null ? null : chosen.get(grp.getKey());
            JsonObject values = grp.getValue().getAsJsonObject();
            if (v == null || !v.isJsonPrimitive() || !values.has(v.getAsString())) throw err("请选择" + grp.getKey());
            props.put(grp.getKey(), v.getAsString());
            r.key += "|" + v.getAsString();
            r.price += values.get(v.getAsString()).getAsDouble();
        }
        r.json = BackendStub.GSON.toJson(props);
        return r;
    }

    /** Stock of a region's agent where he keeps that spec (region null = head office), else the head office's. */
    private int[] cell(String region, Spec sp, M g) {
        int[] c = region == null ? null : regional.get(region + "|" + sp.key);
        return c != null ? c : central.computeIfAbsent(sp.key, k -> new int[]{(Integer) g.get("_stock")});
    }

    private Object stock(M u, Map<String, String> p) {
        M g = goods(q(p, "gid"));
        Spec sp = spec(g, JsonParser.parseString(q(p, "properties")).getAsJsonObject());
        int[] c = cell("1".equals(u.s("isdaili")) ? null : u.s("region"), sp, g);
        return ok("msg", m("id", sp.key, "gid", g.s("id"), "properties", sp.json, "price", money(sp.price), "stock", String.valueOf(c[0])));
    }

    // ---- orders (status "0" unpaid, "1" paid / to ship, "2" shipped, "3" received)

    private Object createOrder(M u, Map<String, String> p) {
        JsonArray gs = JsonParser.parseString(q(p, "goods")).getAsJsonArray();
        JsonArray specs = JsonParser.parseString(p.getOrDefault("guige", "[]")).getAsJsonArray();
        if (gs.size() == 0) throw err("请选择商品");
        boolean isAgent = "1".equals(u.s("isdaili"));
        String region = isAgent ? u.s("dailidiqu") : u.s("region");
        List<M> items = new ArrayList<>();
        double total = 0;
        for (int i = 0; i < gs.size(); i++) {
            JsonObject it = gs.get(i).getAsJsonObject();
            M g = goods(it.get("gid").getAsString());
            int n = it.get("num").getAsInt();
            Spec sp = spec(g, i < specs.size() ? specs.get(i).getAsJsonObject() : null);
            int[] c = cell(isAgent ? null : region, sp, g);
            if (n < 1 || c[0] < n) throw err("库存不足：" + g.s("goods_name"));
            total += sp.price * n;
            items.add(m("orderid", "", "goods_id", g.s("id"), "goods_number", "" + n, "goods_price", money(sp.price),
                    "tupian", g.s("goods_img1"), "guige", sp.json, "name", g.s("goods_name"), "_cell", c));
        }
        double jian = num(p, "jian", 0), yue = num(p, "yue", 0), money = num(p, "money", 0), zong = num(p, "zong", 0);
        String juan = q(p, "juanId");
        M coupon = juan.isEmpty() ? null : claimedBy(u, juan);
        if (!juan.isEmpty() && (coupon == null || !usable(coupon, u))) throw err("优惠券不可用");
        if (coupon != null && (coupon.d("man") > total + 0.005 || Math.abs(coupon.d("jian") - jian) > 0.005)) throw err("未满足优惠券使用条件");
        if (coupon == null && jian != 0 || Math.abs(total - jian - zong) > 0.005) throw err("订单金额有误");
        if (yue < 0 || money < 0 || Math.abs(yue + money - zong) > 0.005) throw err("支付金额有误");
        if (yue > u.d("_yue") + 0.005) throw err("余额不足");
        M o = m("id", id(), "goods", items, "odd_numbers", fmt(System.currentTimeMillis(), "yyyyMMddHHmmss") + String.format("%04d", ++oddSeq % 10000),
                "zong", r2(zong), "status", "0", "create_time", now(), "uid", u.s("id"), "address", q(p, "address"),
                "consignee", q(p, "consignee"), "telnumber", q(p, "telNumber"), "jian", r2(jian), "juanid", juan, "jifen", "0",
                "yue", r2(yue), "issuetime", "", "gettiame", "", "trackingstatus", "", "paytime", "", "message", q(p, "message"),
                "money", r2(money), "_region", region, "_buyer", u.s("isdaili"));
        for (M it : items) {
            it.put("orderid", o.s("id"));
            ((int[]) it.get("_cell"))[0] -= Integer.parseInt(it.s("goods_number"));
        }
        if (coupon != null) coupon.put("status", "1");
        orders.add(o);
        if (r2(money) == 0) pay(o);
        return m("code", OK, "info", "", "result", m("data", m("uid", u.s("id"), "odd_numbers", o.s("odd_numbers"), "money", o.get("money"),
                "telNumber", o.s("telnumber"), "consignee", o.s("consignee"), "address", o.s("address"), "jian", o.get("jian"),
                "juanId", juan, "status", o.s("status"), "create_time", o.s("create_time"))));
    }

    /** Marks the order paid, taking its balance part from the buyer's balance. */
    void pay(M o) {
        M u = user(o.s("uid"));
        double yue = o.d("yue");
        if (u.d("_yue") < yue - 0.005) throw err("余额不足");
        u.put("_yue", r2(u.d("_yue") - yue));
        o.with("status", "1").with("paytime", now());
        if (yue > 0)
            history.add(m("id", id(), "odd_numbers", o.s("odd_numbers"), "uid", u.s("id"), "money", money(o.d("money")),
                    "time", o.s("create_time"), "paytime", o.s("paytime"), "status", "1", "type", "余额支付", "yue", money(yue),
                    "zong", money(o.d("zong"))));
        for (Object x : (List<?>) o.get("goods")) {
            M it = (M) x, g = goods(it.s("goods_id"));
            g.put("sales_volume", String.valueOf(Integer.parseInt(g.s("sales_volume")) + Integer.parseInt(it.s("goods_number"))));
        }
    }

    private boolean mine(M o, M u) {
        return o.s("uid").equals(u.s("id")) && o.get("_deleted") == null;
    }

    private boolean inRegion(M o, M u) {
        return "1".equals(u.s("isdaili")) && o.s("_region").equals(u.s("dailidiqu"));
    }

    private M order(M u, String id, boolean agentToo) {
        for (M o : orders) if (o.s("id").equals(id) && (mine(o, u) || agentToo && inRegion(o, u))) return o;
        throw err("订单不存在");
    }

    private Object delOrder(M o) {
        switch (o.s("status")) {
            case "0":
                for (Object x : (List<?>) o.get("goods")) ((int[]) ((M) x).get("_cell"))[0] += Integer.parseInt(((M) x).s("goods_number"));
                M c = claimedBy(user(o.s("uid")), o.s("juanid"));
                if (c != null) c.put("status", "0");
                orders.remove(o);
                return msg("订单已取消");
            case "3":
                o.put("_deleted", true);
                return msg("订单已删除");
            default:
                throw err("该订单不能取消或删除");
        }
    }

    private Object receive(M o) {
        if (!"2".equals(o.s("status"))) throw err("订单尚未发货");
        o.with("status", "3").with("gettiame", now()).with("trackingstatus", "已签收");
        return msg("确认收货成功");
    }

    private Object ship(M u, String id) {
        M o = order(u, id, true);
        if (!inRegion(o, u)) throw err("无权发货");
        if (!"1".equals(o.s("status"))) throw err("订单不是待发货状态");
        o.with("status", "2").with("issuetime", now()).with("trackingnum", "ZX" + o.s("odd_numbers")).with("trackingstatus", "已发货");
        return msg("发货成功");
    }

    private Object logistics(String no) {
        for (M o : orders)
            if (!no.isEmpty() && no.equals(o.s("trackingnum"))) {
                List<M> trace = new ArrayList<>();
                if ("3".equals(o.s("status")))
                    trace.add(m("time", o.s("gettiame"), "status", "已签收", "site", o.s("address"), "city", city(o.s("address")),
                            "description", "快件已签收，签收人：" + o.s("consignee")));
                trace.add(m("time", o.s("issuetime"), "status", "已揽收", "site", o.s("_region"), "city", city(o.s("_region")),
                        "description", "商家已发货，快递员已揽收"));
                M data = m("resultCode", "200", "result", "true", "reason", "查询成功",
                        "responseParam", m("tracking_number", no, "trace_list", trace));
                return m("code", OK, "msg", "查询成功", "data", BackendStub.GSON.toJson(data));
            }
        throw err("暂无物流信息");
    }

    // ---- payments, balance, agent income

    private Object wxPay(M u, Map<String, String> p) {
        for (M o : orders)
            if (mine(o, u) && o.s("odd_numbers").equals(q(p, "goods_number"))) {
                if (!"0".equals(o.s("status"))) throw err("订单已支付");
                if (Math.abs(num(p, "price", -1) - o.d("money")) > 0.005) throw err("支付金额有误");
                return ok("info", wxBean(o.s("odd_numbers"), o.d("money")));
            }
        throw err("订单不存在");
    }

    private Object recharge(Map<String, String> p) {
        M u = user(q(p, "uid"));
        double amount = num(p, "money", 0);
        if (amount <= 0 || q(p, "odd_numbers").isEmpty()) throw err("请输入充值金额");
        recharges.put(q(p, "odd_numbers"), m("uid", u.s("id"), "money", amount, "time", now()));
        return ok("info", wxBean(q(p, "odd_numbers"), amount));
    }

    private M wxBean(String odd, double amount) {
        String appid = wx.get("appid").getAsString(), mch = wx.get("mchid").getAsString();
        // The prepayid is made up locally from the time and an MD5 of the order number and amount.
        // It is not a prepay id returned by WeChat Pay's order service.
        M b = m("appid", appid, "sub_appid", appid, "sub_mchid", mch, "partnerid", mch, "sub_wxkey", "",
                "prepayid", "wx" + fmt(System.currentTimeMillis(), "ddHHmmss") + md5(odd + money(amount)).substring(0, 20),
                "package", "Sign=WXPay", "noncestr", md5(odd + rnd.nextLong()).substring(0, 16),
                "timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        // The sign is the uppercase MD5 of the map's toString text, with no merchant key. WeChat
        // Pay's MD5 sign is instead computed over the parameters sorted as key=value pairs with
        // the API key appended.
        return b.with("sign", md5(b.toString()).toUpperCase(Locale.ROOT));
    }

    /** Paid orders of the agent's region from his customers, newest first. */
    private List<M> sales(M u) {
        return newest(orders, o -> o.s("_region").equals(u.s("dailidiqu")) && !"1".equals(o.s("_buyer")) && !"0".equals(o.s("status")));
    }

    private double[] incomeOf(M u) {
        double money = 0, out = 0;
        for (M o : sales(u)) money += o.d("zong");
        for (M w : withdrawals) if (w.s("uid").equals(u.s("id")) && !"2".equals(w.s("status"))) out += w.d("money");
        return new double[]{r2(money), r2(money - out)};
    }

    private Object income(M u) {
        double[] i = incomeOf(u);
        return ok("result", m("money", i[0], "tixian", i[1]));
    }

    private Object withdraw(M u, Map<String, String> p) {
        double amount = num(p, "money", 0);
        if (amount <= 0) throw err("请输入有效金额");
        if (amount > incomeOf(u)[1] + 0.005) throw err("超过可提现金额");
        String bank = q(p, "banknumber").isEmpty() ? u.s("banknumber") : q(p, "banknumber");
        withdrawals.add(m("id", id(), "uid", u.s("id"), "money", money(amount), "banknumber", bank, "status", "0", "addtime", now()));
        return msg("提现申请已提交");
    }

    // ---- pictures

    /** Names a placeholder picture of this kind (goods, cate, coupon) under the stand-in's address. */
    private String picture(String kind, String name) {
        placeholders.put("upload/" + kind + "/" + name + ".png", kind);
        return pictureBase + kind + "/" + name + ".png";
    }

    /** The bytes behind a picture path the stand-in named (upload/...): a placeholder or what a user uploaded; else null. */
    synchronized byte[] picture(String path) throws IOException {
        String kind = placeholders.get(path);
        if (kind != null)
            try (InputStream in = Shop.class.getResourceAsStream("/upload/" + kind + ".png")) {
                return in.readAllBytes();
            }
        for (M u : users)
            for (String[] k : new String[][]{{"img", "_avatar"}, {"license", "_license"}, {"doorpath", "_door"}})
                if (path.equals(u.s(k[0])) && u.get(k[1]) != null) return (byte[]) u.get(k[1]);
        return null;
    }

    // ---- helpers

    M user(String id) {
        for (M u : users) if (u.s("id").equals(id)) return u;
        throw err("用户不存在");
    }

    private M userByName(String name) {
        for (M u : users) if (u.s("username").equals(name)) return u;
        return null;
    }

    private static String city(String place) {
        return place.replaceFirst("^(.+?省)?(.+?市).*$", "$2");
    }

    private M area(String name, String pid, String merger, String level) {
        return m("id", id(), "pid", pid, "name", name, "merger_name", merger, "level", level);
    }

    String id() {
        return String.valueOf(++seq);
    }

    static M m(Object... kv) {
        M r = new M();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    private static M obj(JsonElement e) {
        M r = new M();
        for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet())
            if (x.getValue().isJsonPrimitive()) r.put(x.getKey(), x.getValue().getAsString());
        return r;
    }

    private static M ok(String field, Object payload) {
        return m("code", OK, field, payload);
    }

    private static M msg(String text) {
        return ok("msg", text);
    }

    private static Err err(String msg) {
        return new Err("10001", msg);
    }

    private static String q(Map<String, String> p, String k) {
        return p.getOrDefault(k, "");
    }

    private static double num(Map<String, String> p, String k, double def) {
        return q(p, k).isEmpty() ? def : Double.parseDouble(q(p, k));
    }

    private static List<M> newest(List<M> src, Predicate<M> f) {
        List<M> r = new ArrayList<>();
        for (int i = src.size() - 1; i >= 0; i--) if (f.test(src.get(i))) r.add(src.get(i));
        return r;
    }

    private static List<M> map(List<M> src, Function<M, M> f) {
        List<M> r = new ArrayList<>();
        for (M x : src) r.add(f.apply(x));
        return r;
    }

    private static M page(List<M> all, Map<String, String> p) {
        int no = Math.max(1, (int) num(p, "StartNo", 1)), from = Math.min(all.size(), (no - 1) * 10), to = Math.min(all.size(), from + 10);
        return m("hasnext", to < all.size() ? 1 : 0, "list", new ArrayList<>(all.subList(from, to)));
    }

    static double r2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static String fmt(long t, String pattern) {
        return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date(t));
    }

    static String now() {
        return fmt(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
    }

    private static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
