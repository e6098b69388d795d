/*
 * Robolectric tests for picking specs, the cart, checkout and payment, plus helpers that
 * AddressCouponTest reuses. start builds each screen the app starts from the next recorded intent
 * and keeps its controller, newest first, in OPENED. leave and the @After close then destroy those
 * screens, so none reacts to a later test. held queries the backend as a given account, with a
 * token cached per phone, which lets each test check orders, balances and coupons after the
 * screens act. Submits that go on to WeChat payment expect NO_WECHAT, and weChatAnswers delivers
 * WeChat's reply through WXPayEntryActivity.
 */
package com.welrovel.zhixia;

import com.welrovel.zhixia.backend.WeChatNotice;
import static com.welrovel.zhixia.AddressCouponTest.row;
import static com.welrovel.zhixia.AddressCouponTest.tab;
import static com.welrovel.zhixia.TestSupport.AGENT;
import static com.welrovel.zhixia.TestSupport.PASSWORD;
import static com.welrovel.zhixia.TestSupport.USER;
import static com.welrovel.zhixia.TestSupport.click;
import static com.welrovel.zhixia.TestSupport.login;
import static com.welrovel.zhixia.TestSupport.text;
import static com.welrovel.zhixia.TestSupport.type;
import static com.welrovel.zhixia.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.welrovel.zhixia.model.bean.PartsListBean;
import com.welrovel.zhixia.views.MainActivity;
import com.welrovel.zhixia.views.activitys.AddressListActivity;
import com.welrovel.zhixia.views.activitys.OrderPayActivity;
import com.welrovel.zhixia.views.activitys.PartsDetailActivity;
import com.welrovel.zhixia.views.fragment.HomeFragment;
import com.welrovel.zhixia.views.fragment.ShoppingCartFragment;
import com.welrovel.zhixia.wxapi.WXPayEntryActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Spec choice on the product page, the cart, checkout and payment. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
  /**
   * The goods name that product looks up in the home list.
   */
  static final String H7 = "H7 卤素大灯灯泡";
  /**
   * The toast expected whenever a submit here goes on to WeChat payment.
   */
  static final String NO_WECHAT = "检测到您未安装微信或您的微信版本过低，请检查！";
  /**
   * Static, so each phone logs in once per test JVM and later held calls reuse its token.
   */
  private static final Map<String, String> TOKENS = new HashMap<>();
  /**
   * Kept newest first, since start inserts at index 0.
   */
  private static final List<ActivityController<?>> OPENED = new ArrayList<>();

  // ---- shared steps

  /** Asks the stand-in as this account (with a token of its own). */
  static JsonObject held(String phone, String path, String... kv) {
    // username and token go first, followed by the caller's pairs in order.
    List<String> all = new ArrayList<>(Arrays.asList("username", phone, "token", TOKENS.computeIfAbsent(phone, AddressCouponTest::token)));
    all.addAll(Arrays.asList(kv));
    return AddressCouponTest.post(path, all.toArray(new String[0]));
  }

  /** The account's orders in this state that the stand-in holds, newest first. */
  static JsonArray orders(String phone, String status) {
    // The list sits under result.list in the answer.
    return held(phone, "home/order/order", "status", status).getAsJsonObject("result").getAsJsonArray("list");
  }

  /** A new shop registered in this county of 广州, with an address in each county given. */
  static String shop(String county, String... addressCounties) {
    String phone = AddressCouponTest.newUser("广东省广州市" + county);
    // Addresses are added in the order given, each as 新路1号 in that county.
    for (String c : addressCounties)
      held(phone, "home/address/addressadd", "real_name", "周新", "phone", phone, "province", "广东省", "city", "广州市",
          "county", c, "address", "新路1号");
    return phone;
  }

  /** Taps the goods of this name on the home tab: its product page, once loaded. */
  @SuppressWarnings("unchecked")
  static ActivityController<PartsDetailActivity> product(MainActivity main, String name) {
    RecyclerView goods = AddressCouponTest.fragment(main, HomeFragment.class).getView().findViewById(R.id.mRecyclerView);
    BaseQuickAdapter<PartsListBean.ListData.Data, ?> adapter = (BaseQuickAdapter<PartsListBean.ListData.Data, ?>) goods.getAdapter();
    // The list fills from the backend, so the search waits for data first.
    waitFor("goods", () -> !adapter.getData().isEmpty());
    // Throws IndexOutOfBoundsException if no goods has this name.
    int i = 0;
    while (!adapter.getData().get(i).getGoods_name().equals(name)) i++;
    // Adapter position 0 holds no goods, so data index i is row i + 1.
    row(goods, i + 1).performClick();
    ActivityController<PartsDetailActivity> page = start(PartsDetailActivity.class);
    // The description is filled once the product has loaded.
    waitFor("details", () -> !text(page.get().getWindow().getDecorView(), R.id.mTvDesc).isEmpty());
    return page;
  }

  /** Taps the page's button and then, in the spec sheet it opens, the tags with these values. */
  static Dialog sheet(Activity page, int button, String... values) {
    click(page, button);
    // The sheet is taken as the latest dialog right after the tap.
    Dialog sheet = ShadowDialog.getLatestDialog();
    choose(sheet, values);
    return sheet;
  }

  static void choose(Dialog sheet, String... values) {
    ViewGroup groups = sheet.findViewById(R.id.mDialogSizeLayout);
    // Each value is matched against every tag of every group, and all matches are clicked, so a
    // value present in two groups is chosen in both.
    for (String v : values)
      for (int g = 0; g < groups.getChildCount(); g++) {
        ViewGroup tags = groups.getChildAt(g).findViewById(R.id.mSizeFlowLayout);
        for (int t = 0; t < tags.getChildCount(); t++)
          if (((TextView) tags.getChildAt(t)).getText().toString().equals(v)) tags.getChildAt(t).performClick();
      }
    // Runs queued main-looper work so that the sheet's reaction to the taps has run.
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  /** Waits until this toast was shown (screens left open may toast after it). */
  static void toast(String text) {
    // showedToast looks at every toast since the last reset, not only the newest.
    waitFor("toast " + text, () -> ShadowToast.showedToast(text));
  }

  static String shown(Dialog d, int id) {
    return text(d.getWindow().getDecorView(), id);
  }

  /** Buys so many of the goods with these specs at once: the checkout it opens, once the first address is in. */
  static OrderPayActivity buyNow(MainActivity main, String name, int count, String... values) {
    PartsDetailActivity page = product(main, name).get();
    Dialog sheet = sheet(page, R.id.mNowBuyBut, values);
    waitFor("stock", () -> shown(sheet, R.id.mDialogStock).startsWith("(库存"));
    // The count starts at 1, so count - 1 taps of add reach it.
    for (int i = 1; i < count; i++) sheet.findViewById(R.id.mDialogNmbAdd).performClick();
    sheet.findViewById(R.id.mDialogNowBuyBut).performClick();
    OrderPayActivity pay = open(OrderPayActivity.class);
    // Waits until checkout shows an address, which requires the account to have one.
    waitFor("address", () -> pay.findViewById(R.id.mAddress).getVisibility() == View.VISIBLE);
    return pay;
  }

  /** The screen of this type just started, as Android creates it. */
  static <T extends Activity> T open(Class<T> type) {
    return start(type).get();
  }

  static <T extends Activity> ActivityController<T> start(Class<T> type) {
    // Pops the next start recorded on the application. With none, the next line throws, and a
    // different class fails the assertion.
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    // The screen is built from the app's own intent, so its extras reach it as they would on a
    // device.
    ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
    OPENED.add(0, screen);
    return screen;
  }

  /** Goes back from the screen, as Android then destroys it. */
  static void leave(Activity screen) {
    click(screen, R.id.mCommonBack);
    // The back tap only finishes the screen; the controller then walks it through pause, stop and
    // destroy.
    for (ActivityController<?> c : OPENED) if (c.get() == screen) c.pause().stop().destroy();
  }

  /** Destroys the screens the test opened, newest first, so that none answers a later test's events. */
  @After
  public void closeScreens() {
    close();
  }

  static void close() {
    // Screens that leave has already destroyed are skipped.
    for (ActivityController<?> c : OPENED) if (!c.get().isDestroyed()) c.pause().stop().destroy();
    OPENED.clear();
  }

  /** Answers as WeChat does after a payment, through the app's WeChat entry. */
  static void weChatAnswers(int errCode) {
    PayResp resp = new PayResp();
    resp.errCode = errCode;
    resp.extData = "OrderPay";
    // A fresh entry screen is created for each reply, handles it in onResp and must finish
    // afterwards.
    WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
    entry.onResp(resp);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertTrue(entry.isFinishing());
  }

  /** Picks 余额支付 in the agent's pay-type sheet. */
  static void balancePay(OrderPayActivity pay) {
    click(pay, R.id.mPayModeLayout);
    // The pay-type sheet opens as a dialog, so the wait holds until its balance option exists.
    waitFor("pay types", () -> ShadowDialog.getLatestDialog().findViewById(R.id.mBalancePay) != null);
    ShadowDialog.getLatestDialog().findViewById(R.id.mBalancePay).performClick();
  }

  static double balance(String phone) {
    // The balance is the yue field of confirmorder's result.
    return held(phone, "home/order/confirmorder").getAsJsonObject("result").get("yue").getAsDouble();
  }

  /** Types a note of its own, submits the order and waits for this toast; the note. */
  static String submit(OrderPayActivity pay, String toast) {
    // nanoTime makes the note unique, so find can pick this order out of the list.
    String note = "note " + System.nanoTime();
    type(pay, R.id.mUserMessage, note);
    click(pay, R.id.mPayBut);
    toast(toast);
    return note;
  }

  static JsonObject find(JsonArray orders, String note) {
    // Orders are matched by their message field; if none matches, the failure shows the whole
    // list.
    for (int i = 0; i < orders.size(); i++)
      if (orders.get(i).getAsJsonObject().get("message").getAsString().equals(note)) return orders.get(i).getAsJsonObject();
    throw new AssertionError("no order with note " + note + " in " + orders);
  }

  // ---- the jobs

  @Test
  public void specSheetTakesPriceAndStockFromTheShopAndAddsToTheCart() {
    MainActivity main = login(USER, PASSWORD);
    PartsDetailActivity page = product(main, H7).get();
    Dialog sheet = sheet(page, R.id.mAddCartBut);
    View buy = sheet.findViewById(R.id.mDialogNowBuyBut);
    // With only two tags chosen, the sheet names the choice, but buying is refused until every
    // group has one.
    choose(sheet, "55W", "增亮型");
    assertEquals("已选择 增亮型", shown(sheet, R.id.mDialogDesc));
    buy.performClick();
    toast("请选择规格");

    choose(sheet, "飞利浦");
    // Reads the stock of this spec directly, with goods id 9 and the chosen tags as JSON, so the
    // sheet's figure can be compared with it.
    String stock = held(USER, "home/stock/index", "gid", "9", "properties", "{\"规格\":\"增亮型\",\"品牌\":\"飞利浦\"}")
        .getAsJsonObject("msg").get("stock").getAsString();
    waitFor("stock", () -> shown(sheet, R.id.mDialogStock).equals("(库存" + stock + "件)"));
    assertEquals("¥ 63.00", shown(sheet, R.id.mDialogPrice));
    // Subtracting from 1 leaves 0, which buying refuses.
    sheet.findViewById(R.id.mDialogNmbSubtract).performClick();
    buy.performClick();
    toast("请选择数量");
    int max = Integer.parseInt(stock);
    // max + 1 taps of add end at max, showing that the counter stops at the stock. max - 2 taps of
    // subtract then leave 2: with stock 10, 11 adds give 10 and 8 subtracts give 2.
    for (int i = 0; i <= max; i++) sheet.findViewById(R.id.mDialogNmbAdd).performClick();
    assertEquals(stock, shown(sheet, R.id.mDialogNmbResult));
    for (int i = 2; i < max; i++) sheet.findViewById(R.id.mDialogNmbSubtract).performClick();
    buy.performClick();
    toast("已加入购物车");
    assertFalse(sheet.isShowing());

    // Reopening the sheet keeps the same dialog object, which the following taps use.
    sheet(page, R.id.mAddCartBut);
    // The stock request for the new tag is answered 500 with an empty body, so the sheet toasts
    // 暂无库存 and buying is refused again.
    TestSupport.answering(500, "", () -> choose(sheet, "欧司朗"));
    toast("暂无库存");
    // Reset so that the check below sees a fresh 请选择规格 rather than the one shown earlier.
    ShadowToast.reset();
    buy.performClick();
    toast("请选择规格");
    sheet.findViewById(R.id.mDialogCancel).performClick();

    leave(page);
    View cart = cart(main);
    // The cart holds the two pieces bought above, in one row whose spec texts are joined.
    assertEquals("共2件商品", text(cart, R.id.mTvCount));
    View item = row(cart.findViewById(R.id.mRecyclerView), 0);
    assertEquals("增亮型飞利浦", text(item, R.id.mItemShoppingCartSize));
    assertEquals("¥63.00", text(item, R.id.mItemShoppingCartPrice));
  }

  private static void addToCart(Dialog sheet) {
    // Reset first, since every add shows the same toast.
    ShadowToast.reset();
    sheet.findViewById(R.id.mDialogNowBuyBut).performClick();
    toast("已加入购物车");
  }

  static View cart(MainActivity main) {
    tab(main, 2);
    return AddressCouponTest.fragment(main, ShoppingCartFragment.class).getView();
  }

  @Test
  public void cartSelectsCountsDeletesAndChecksOut() {
    MainActivity main = login(USER, PASSWORD);
    PartsDetailActivity page = product(main, H7).get();
    Dialog sheet = sheet(page, R.id.mAddCartBut, "55W", "欧司朗");
    waitFor("stock", () -> shown(sheet, R.id.mDialogStock).startsWith("(库存"));
    addToCart(sheet);
    // Reopening with no values keeps the earlier tags, so the same spec is added again and merges
    // into one row of two.
    addToCart(sheet(page, R.id.mAddCartBut));
    sheet(page, R.id.mAddCartBut, "增亮型");
    // Choosing 增亮型 changes the price to 60 before the third add.
    waitFor("price", () -> shown(sheet, R.id.mDialogPrice).equals("¥ 60.00"));
    addToCart(sheet);
    leave(page);

    View cart = cart(main);
    RecyclerView list = cart.findViewById(R.id.mRecyclerView);
    waitFor("two items", () -> list.getAdapter().getItemCount() == 2);
    assertEquals("共3件商品", text(cart, R.id.mTvCount));
    cart.findViewById(R.id.mTvPayBut).performClick();
    toast("请选择一件商品");

    // Worked total: row 1 is the 60 item, and raising it to 2 and selecting it gives 120.0.
    // Selecting all adds row 0's two pieces at 45, giving 210.0, and deselecting row 0 gives 120.0
    // again.
    row(list, 1).findViewById(R.id.mItemShoppingCartAdd).performClick();
    row(list, 1).performClick();
    assertEquals("¥120.0", text(cart, R.id.mTvTotalPrice));
    cart.findViewById(R.id.mIvSelectAll).performClick();
    assertEquals("¥210.0", text(cart, R.id.mTvTotalPrice));
    row(list, 0).performClick();
    assertEquals("¥120.0", text(cart, R.id.mTvTotalPrice));

    // Manage mode hides the pay button and deletes the selected row, the 60 item, leaving two
    // pieces.
    cart.findViewById(R.id.mTvManage).performClick();
    assertEquals(View.GONE, cart.findViewById(R.id.mTvPayBut).getVisibility());
    cart.findViewById(R.id.mTvDeleteBut).performClick();
    waitFor("one item", () -> list.getAdapter().getItemCount() == 1);
    assertEquals("共2件商品", text(cart, R.id.mTvCount));
    cart.findViewById(R.id.mTvManage).performClick();
    row(list, 0).performClick();
    // Checkout gets the remaining row: 2 pieces at 45 make 90.0.
    cart.findViewById(R.id.mTvPayBut).performClick();
    OrderPayActivity pay = open(OrderPayActivity.class);
    assertEquals("2", text(pay.getWindow().getDecorView(), R.id.mPartsCount));
    assertEquals("90.0", text(pay.getWindow().getDecorView(), R.id.mPartsTotalPrice));
  }

  /** Done when: an agent buys one item with the balance; the stand-in holds a paid order and a lower balance. */
  @Test
  public void agentPaysWithTheBalance() {
    // Read from the backend before buying, so that the drop can be checked.
    double before = balance(AGENT);
    OrderPayActivity pay = buyNow(login(AGENT, PASSWORD), H7, 1, "增亮型", "飞利浦");
    View screen = pay.getWindow().getDecorView();
    assertEquals("广东省广州市天河区天河路100号", text(screen, R.id.mAddress));
    // The pay detail stays hidden until a balance payment is chosen.
    assertEquals(View.GONE, screen.findViewById(R.id.mTvPayDetail).getVisibility());
    balancePay(pay);
    assertEquals("余额支付", text(screen, R.id.mPayModeTv));
    assertEquals("(余额支付63.0)", text(screen, R.id.mTvPayDetail));
    String note = submit(pay, "支付成功");
    // Status "1" lists the paid orders here, so the order paid fully from the balance is found
    // there with money 0.
    JsonObject order = find(orders(AGENT, "1"), note);
    assertTrue(pay.isFinishing());
    assertEquals(63.0, order.get("yue").getAsDouble(), 0.001);
    assertEquals(0.0, order.get("money").getAsDouble(), 0.001);
    assertEquals(before - 63, balance(AGENT), 0.001);
  }

  @Test
  public void aBalanceShortOfTheTotalLeavesTheRestToWeChat() {
    double before = balance(AGENT);
    // Buys one more tyre than the balance covers. With a balance of 1000, 1000 / 420 gives 2, so
    // the count is 3, the total 1260 and 260 is left to WeChat.
    int count = (int) (before / 420) + 1;
    OrderPayActivity pay = buyNow(login(AGENT, PASSWORD), "205/55R16 轮胎", count, "标准", "玛吉斯");
    balancePay(pay);
    double rest = count * 420.0 - before;
    // Java prints both doubles with a decimal part, e.g. 1000.0 and 260.0.
    assertEquals("(余额支付" + before + ",微信支付" + rest + ")", text(pay.getWindow().getDecorView(), R.id.mTvPayDetail));
    String note = submit(pay, NO_WECHAT);
    // The order stays unpaid and the balance untouched until WeChat pays.
    JsonObject order = find(orders(AGENT, "0"), note);
    assertEquals(before, order.get("yue").getAsDouble(), 0.001);
    assertEquals(rest, order.get("money").getAsDouble(), 0.001);
    assertEquals(before, balance(AGENT), 0.001);
    // The unpaid order is deleted through the backend after the checks.
    held(AGENT, "home/order/delorder", "id", order.get("id").getAsString());
  }

  /** Done when: a WeChat payment ends unpaid with the app's message; WeChat's later answer is acted on. */
  @Test
  public void weChatPaymentStaysUnpaidUntilWeChatAnswers() {
    String phone = shop("海珠区", "海珠区");
    OrderPayActivity pay = buyNow(login(phone, PASSWORD), H7, 1, "增亮型", "欧司朗");
    // A shop that is not an agent has no choice of pay type.
    assertEquals(View.GONE, pay.findViewById(R.id.mPayModeMoreIcon).getVisibility());
    // The first submit gets an error answer, whose msg the app toasts, and no order is placed.
    TestSupport.answering(200, "{\"code\":\"10002\",\"msg\":\"下单失败，请稍后再试\"}", () -> click(pay, R.id.mPayBut));
    toast("下单失败，请稍后再试");
    String note = submit(pay, NO_WECHAT);
    JsonObject order = find(orders(phone, "0"), note);
    assertEquals(60.0, order.get("money").getAsDouble(), 0.001);

    // -2 is the cancel reply: the app toasts and keeps checkout open.
    weChatAnswers(-2);
    toast("用户中途取消!");
    assertFalse(pay.isFinishing());
    // WeChatNotice.paid must report true for the order's odd_numbers before the success reply is
    // delivered.
    assertTrue(WeChatNotice.paid(TestSupport.backend(), order.get("odd_numbers").getAsString()));
    weChatAnswers(0);
    toast("微信支付成功!");
    assertTrue(pay.isFinishing());
    // After the success reply, the order is listed under status "1".
    find(orders(phone, "1"), note);
  }

  @Test
  public void addressOutsideTheRegionIsRefusedAndACouponLowersTheTotal() {
    String phone = shop("越秀区", "海珠区", "越秀区");
    // Claims every coupon whose threshold is 50, directly through the backend.
    for (com.google.gson.JsonElement c : held(phone, "home/reduce/index").getAsJsonArray("msg"))
      if (c.getAsJsonObject().get("man").getAsString().equals("50"))
        held(phone, "home/reduce/reduceadd", "rq_id", c.getAsJsonObject().get("id").getAsString());
    OrderPayActivity pay = buyNow(login(phone, PASSWORD), H7, 1, "增亮型", "欧司朗");
    View screen = pay.getWindow().getDecorView();
    // Checkout takes the first address, in 海珠区, which differs from the registered 越秀区.
    assertEquals("广东省广州市海珠区新路1号", text(screen, R.id.mAddress));
    click(pay, R.id.mPayBut);
    Dialog reminder = ShadowDialog.getLatestDialog();
    assertEquals("您的注册地址广东省广州市越秀区，与邮寄地址不一致，请重新选择", text(reminder.getWindow().getDecorView(), R.id.mContent));
    reminder.findViewById(R.id.mOk).performClick();
    // The reminder only explains; no order is created.
    assertEquals(0, orders(phone, "0").size());

    click(pay, R.id.mAddressLayout);
    AddressListActivity book = open(AddressListActivity.class);
    RecyclerView addresses = book.findViewById(R.id.mRecyclerView);
    waitFor("addresses", () -> addresses.getAdapter().getItemCount() == 2);
    // Row 1 is the 越秀区 address, matching the registration.
    row(addresses, 1).performClick();
    assertEquals("广东省广州市越秀区新路1号", text(screen, R.id.mAddress));

    click(pay, R.id.mCouponsLayout);
    waitFor("coupon sheet", () -> ShadowDialog.getLatestDialog().findViewById(R.id.mCouponRecyclerView) != null);
    Dialog coupons = ShadowDialog.getLatestDialog();
    row(coupons.findViewById(R.id.mCouponRecyclerView), 0).performClick();
    coupons.findViewById(R.id.mCouponUseBut).performClick();
    assertEquals("满 50 减 5", text(screen, R.id.mCouponsHintTv));
    // 60 minus the 5 off gives 55.0.
    assertEquals("55.0", text(screen, R.id.mPartsTotalPrice));
    String note = submit(pay, NO_WECHAT);
    JsonObject order = find(orders(phone, "0"), note);
    assertEquals("广东省广州市越秀区新路1号", order.get("address").getAsString());
    assertEquals(5.0, order.get("jian").getAsDouble(), 0.001);
    assertEquals(55.0, order.get("money").getAsDouble(), 0.001);
    // The coupon has been used: afterwards, reducemake offers none for a total of 60.
    assertEquals(0, held(phone, "home/reduce/reducemake", "total", "60").getAsJsonArray("msg").size());
  }
}
