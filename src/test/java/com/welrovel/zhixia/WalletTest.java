/*
 * Drives the agent's wallet screens under Robolectric against the test backend, checking that what
 * each screen shows matches what the same endpoints return when posted directly. Static helpers
 * log in, open a screen by clicking a view and taking the activity that click started, wait for
 * pulls and load-mores to settle, and read rows through the RecyclerView adapter's data. Money
 * enters the backend through WeChatNotice.paid, which marks a placed order or a recharge as paid
 * with no WeChat call. weChatAnswers does the other side: it feeds the app a payment reply through
 * the WeChat SDK channel and leaves the backend untouched. Most assertions compare against figures
 * read earlier in the same test, plus a known sum, rather than fixed totals.
 */
package com.welrovel.zhixia;

import com.welrovel.zhixia.backend.WeChatNotice;
import static com.welrovel.zhixia.TestSupport.AGENT;
import static com.welrovel.zhixia.TestSupport.ERROR_PAGE;
import static com.welrovel.zhixia.TestSupport.PASSWORD;
import static com.welrovel.zhixia.TestSupport.USER;
import static com.welrovel.zhixia.TestSupport.answering;
import static com.welrovel.zhixia.TestSupport.backend;
import static com.welrovel.zhixia.TestSupport.click;
import static com.welrovel.zhixia.TestSupport.next;
import static com.welrovel.zhixia.TestSupport.text;
import static com.welrovel.zhixia.TestSupport.type;
import static com.welrovel.zhixia.TestSupport.waitFor;
import static com.welrovel.zhixia.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.next.easynavigation.view.EasyNavigationBar;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.welrovel.zhixia.views.MainActivity;
import com.welrovel.zhixia.views.activitys.BalanceActivity;
import com.welrovel.zhixia.views.activitys.BalanceDetailedActivity;
import com.welrovel.zhixia.views.activitys.CommissionActivity;
import com.welrovel.zhixia.views.activitys.CommissionDetailedActivity;
import com.welrovel.zhixia.views.activitys.MyStockListActivity;
import com.welrovel.zhixia.views.activitys.OrderDetailActivity;
import com.welrovel.zhixia.views.activitys.OrderDetailedActivity;
import com.welrovel.zhixia.views.activitys.OrderListActivity;
import com.welrovel.zhixia.views.activitys.RechargeActivity;
import com.welrovel.zhixia.views.activitys.WithdrawalActivity;
import com.welrovel.zhixia.views.activitys.WithdrawalDetailedActivity;
import com.welrovel.zhixia.wxapi.WXPayEntryActivity;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The agent's wallet: balance, recharge, sales income, order ledger, withdrawal, stock. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalletTest {
  /**
   * Toast the recharge screen shows when it cannot hand the payment to WeChat; the recharge test
   * expects it after submitting 50.
   */
  private static final String NOT_INSTALLED = "检测到您未安装微信或您的微信版本过低，请检查！";

  /**
   * Logs in through the HTTP API, not the UI, and returns the login reply's msg object, from which
   * callers read the token and the user id; each call logs in again.
   */
  private static JsonObject session(String user) throws Exception {
    return AddressCouponTest.post("home/index/login", "username", user, "password", PASSWORD).getAsJsonObject("msg");
  }

  /**
   * Returns the endpoint's result object for a fresh token of this user; tests use it to read the
   * server's own figures (yue, money, tixian, lists) and compare them with the screen.
   */
  private static JsonObject result(String path, String user) throws Exception {
    return AddressCouponTest.post(path, "token", session(user).get("token").getAsString()).getAsJsonObject("result");
  }

  /**
   * Locale.ROOT keeps a dot as the decimal point whatever the JVM locale: 76 gives 76.00, 1 gives
   * 1.00.
   */
  private static String money(double v) {
    return String.format(Locale.ROOT, "%.2f", v);
  }

  /** A customer of the agent's region buys one piece and WeChat's payment notice pays it; returns the order number. */
  private static String customerOrder(String gid, String spec, double price) throws Exception {
    // One piece (num 1), its spec as a one-element JSON array, and both totals set to the price,
    // so the region's income grows by exactly that price and the goods' stock drops by one.
    JsonObject r = AddressCouponTest.post("home/order/index", "token", session(USER).get("token").getAsString(),
        "goods", "[{\"gid\":\"" + gid + "\",\"num\":1}]", "guige", "[" + spec + "]", "zong", money(price), "money", money(price),
        "address", "中山大道200号", "consignee", "王志强", "telNumber", USER);
    String odd = r.getAsJsonObject("result").getAsJsonObject("data").get("odd_numbers").getAsString();
    // Fails the test if no unpaid order with this number was found or paying it failed.
    assertTrue(WeChatNotice.paid(backend(), odd));
    return odd;
  }

  private static String customerOrder() throws Exception {
    // Default sale: goods 12 with spec 单支 / NGK at 76, the sum the income tests add.
    return customerOrder("12", "{\"规格\":\"单支\",\"品牌\":\"NGK\"}", 76);
  }

  /** Logs in and opens the Mine tab, where an agent's panels are. */
  private static MainActivity mine(String user) {
    MainActivity main = TestSupport.login(user, PASSWORD);
    ((EasyNavigationBar) main.findViewById(R.id.mEasyNavigationBar)).selectTab(3);
    shadowOf(Looper.getMainLooper()).idle();
    return main;
  }

  /**
   * The click must start an activity of this type; it is taken from what next returns for the
   * screen that was clicked.
   */
  private static <T extends Activity> T open(Activity from, int view, Class<T> type) {
    click(from, view);
    return next(from, type);
  }

  private static CommissionActivity commission() {
    MainActivity main = mine(AGENT);
    CommissionActivity c = open(main, R.id.mCommissionLayout, CommissionActivity.class);
    // The withdrawable figure stays empty until the screen's income request answers, so after this
    // wait both figures hold server data.
    waitFor("income", () -> !shown(c, R.id.mCanWithdrawalPrice).isEmpty());
    return c;
  }

  private static String shown(Activity a, int id) {
    // Reads through the decor view, so the id is found anywhere in the window.
    return text(a.getWindow().getDecorView(), id);
  }

  private static SmartRefreshLayout refresher(Activity a) {
    SmartRefreshLayout l = a.findViewById(R.id.mSmartRefreshLayout);
    // Waits until the layout is back to RefreshState.None, so every caller sees a refresh or
    // load-more started earlier as finished before it acts on the layout or its rows.
    waitFor("refresh settled", () -> l.getState() == RefreshState.None);
    return l;
  }

  /** A load-more that the server fails: the list stays as it was. */
  private static void failedLoadMore(Activity a) {
    int shown = rows(a).size();
    answering(500, "", () -> assertTrue(refresher(a).autoLoadMore()));
    // The second refresher call waits for the failed load to settle, so the count that follows
    // sees the final list, not one taken mid-load.
    refresher(a);
    assertEquals(shown, rows(a).size());
  }

  /** Pulls the list or figures down, as the user does to reload them. */
  private static void pull(Activity a) {
    assertTrue(refresher(a).autoRefresh());
  }

  private static List<?> rows(Activity a) {
    // Counts the adapter's data, not views, so rows scrolled out of sight are included.
    return ((BaseQuickAdapter<?, ?>) ((RecyclerView) a.findViewById(R.id.mRecyclerView)).getAdapter()).getData();
  }

  private static View row(Activity a, int position) {
    RecyclerView rv = a.findViewById(R.id.mRecyclerView);
    // Scrolling and idling first make the RecyclerView bind a holder for this position; for a row
    // off screen, findViewHolderForAdapterPosition would otherwise give null.
    rv.scrollToPosition(position);
    shadowOf(Looper.getMainLooper()).idle();
    return rv.findViewHolderForAdapterPosition(position).itemView;
  }

  /** WeChat answers the payment: the same intent its SDK channel delivers to the app's WXPayEntryActivity. */
  private static void weChatAnswers(int errCode) {
    Application app = RuntimeEnvironment.getApplication();
    PayResp resp = new PayResp();
    resp.errCode = errCode;
    resp.extData = "OrderPay";
    Bundle bundle = new Bundle();
    // The reply is serialized into the bundle that MMessageActV2.send carries.
    resp.toBundle(bundle);
    MMessageActV2.Args args = new MMessageActV2.Args();
    args.targetPkgName = app.getPackageName();
    args.targetClassName = WXPayEntryActivity.class.getName();
    args.content = "weixin://sendresp";
    args.bundle = bundle;
    // send starts an activity; Robolectric records it instead of running it, and the next line
    // takes that recorded intent.
    assertTrue(MMessageActV2.send(app, args));
    Intent intent = shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
    // The entry activity handles the reply during setup and finishes itself; the idle then runs
    // what it posted to the main looper before callers check toasts and the recharge screen.
    assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get().isFinishing());
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void balanceAndItsHistoryRefreshAndLoadMore() throws Exception {
    MainActivity main = mine(AGENT);
    // This panel shows only for agents; customersHaveNoAgentPanels checks the customer side.
    assertEquals(View.VISIBLE, main.findViewById(R.id.mAgentPriceLayout).getVisibility());
    String yue = result("home/order/confirmorder", AGENT).get("yue").getAsString();
    waitFor("balance panel", () -> yue.equals(shown(main, R.id.mBalancePrice)));
    BalanceActivity balance = open(main, R.id.mBalanceLayout, BalanceActivity.class);
    waitFor("balance", () -> yue.equals(shown(balance, R.id.mBalancePrice)));

    // Eleven recharges of 1 each, one more than a first history page of ten, so a second page
    // exists; oldest keeps the first number and odd ends as the newest.
    String uid = session(AGENT).get("id").getAsString(), odd = null, oldest = null;
    for (int i = 0; i < 11; i++) {
      // nanoTime gives each pass and each run a number not used before.
      odd = "T14" + System.nanoTime();
      if (i == 0) oldest = odd;
      AddressCouponTest.post("home/pay/wx_chongzhi", "uid", uid, "money", "1", "odd_numbers", odd);
      assertTrue(WeChatNotice.paid(backend(), odd));
    }
    pull(balance);
    // Expected balance is the first one plus 11, e.g. 100.00 read first gives 111.00, formatted
    // with two decimals as the screen shows it.
    String now = money(Double.parseDouble(yue) + 11);
    waitFor("refreshed balance", () -> now.equals(shown(balance, R.id.mBalancePrice)));

    BalanceDetailedActivity history = open(balance, R.id.mDetailedLayout, BalanceDetailedActivity.class);
    waitFor("first page", () -> rows(history).size() == 10);
    // Newest first: row 0 is the loop's last recharge, and the oldest lands at index 10, the first
    // row of page two.
    View first = row(history, 0);
    assertEquals("充值", text(first, R.id.mTitle));
    assertEquals("单号：" + odd, text(first, R.id.mNmb));
    assertEquals("+1.00", text(first, R.id.mPrice));
    // After the failed load-more, a second load-more must still bring page two.
    failedLoadMore(history);
    assertTrue(refresher(history).autoLoadMore());
    waitFor("second page", () -> rows(history).size() > 10);
    assertEquals("单号：" + oldest, text(row(history, 10), R.id.mNmb));
    // A pull reloads page one only, so the list drops back to ten rows.
    pull(history);
    waitFor("refreshed history", () -> rows(history).size() == 10);
  }

  @Test
  public void rechargeGoesToWeChatAndItsPaidAnswerClosesTheScreen() throws Exception {
    BalanceActivity balance = open(mine(AGENT), R.id.mBalanceLayout, BalanceActivity.class);
    waitFor("balance", () -> !shown(balance, R.id.mBalancePrice).isEmpty());
    String before = shown(balance, R.id.mBalancePrice);
    RechargeActivity recharge = open(balance, R.id.mRechargeLayout, RechargeActivity.class);
    type(recharge, R.id.mRechargePrice, "50");
    click(recharge, R.id.mRechargeBut);
    // No WeChat on the test device, so a valid amount ends at the not-installed toast and the
    // screen stays open.
    waitForToast(NOT_INSTALLED);
    assertFalse(recharge.isFinishing());

    // Error code 0 is success in the WeChat SDK.
    weChatAnswers(0);
    assertEquals("微信支付成功!", ShadowToast.getTextOfLatestToast());
    assertTrue(recharge.isFinishing());
    // WeChat never took the money here: the balance is the same.
    assertEquals(before, result("home/order/confirmorder", AGENT).get("yue").getAsString());
  }

  @Test
  public void rechargeAmountChecksAndAnUnpaidAnswer() {
    BalanceActivity balance = open(mine(AGENT), R.id.mBalanceLayout, BalanceActivity.class);
    RechargeActivity recharge = open(balance, R.id.mRechargeLayout, RechargeActivity.class);
    // An empty amount and then 0 are both refused with the same toast.
    click(recharge, R.id.mRechargeBut);
    waitForToast("请输入有效金额");
    type(recharge, R.id.mRechargePrice, "0");
    // Reset so the second wait cannot pass on the first toast.
    ShadowToast.reset();
    click(recharge, R.id.mRechargeBut);
    waitForToast("请输入有效金额");
    // The field caps its input: 12000 typed shows as 10000.
    type(recharge, R.id.mRechargePrice, "12000");
    assertEquals("10000", shown(recharge, R.id.mRechargePrice));
    // With the error page as a 200 body, the app reports 数据异常 (data error).
    answering(200, ERROR_PAGE, () -> click(recharge, R.id.mRechargeBut));
    waitForToast("数据异常");

    // -2 is the SDK's user-cancel code; the screen stays open for another try.
    weChatAnswers(-2);
    assertEquals("用户中途取消!", ShadowToast.getTextOfLatestToast());
    assertFalse(recharge.isFinishing());
  }

  @Test
  public void salesIncomeOfTheRegionAndItsHistory() throws Exception {
    CommissionActivity c = commission();
    JsonObject was = result("home/order/shouru", AGENT);
    double money = was.get("money").getAsDouble(), tixian = was.get("tixian").getAsDouble();
    // Figures show as String.valueOf(double), e.g. 76.0 rather than 76.00, so the expected text is
    // built the same way.
    assertEquals(String.valueOf(money), shown(c, R.id.mCommissionPrice));
    assertEquals(String.valueOf(tixian), shown(c, R.id.mCanWithdrawalPrice));

    // A paid sale of 76 raises both the income and the withdrawable sum by 76.
    customerOrder();
    pull(c);
    waitFor("new income", () -> String.valueOf(money + 76).equals(shown(c, R.id.mCommissionPrice)));
    assertEquals(String.valueOf(tixian + 76), shown(c, R.id.mCanWithdrawalPrice));

    CommissionDetailedActivity history = open(c, R.id.mCommissionDetailedLayout, CommissionDetailedActivity.class);
    waitFor("history", () -> !rows(history).isEmpty());
    assertEquals("¥76.00", text(row(history, 0), R.id.mPrice));
    assertFalse(text(row(history, 0), R.id.mDate).isEmpty());
  }

  /** The ledger's row of this sum, loading further pages until it shows. */
  private static View rowOf(Activity ledger, String zong) {
    // Walks rows from the top; when i reaches the loaded count it asks for the next page and waits
    // for more rows, so a sum that never shows ends in a failed assert once autoLoadMore refuses
    // to start.
    for (int i = 0; ; i++) {
      if (i == rows(ledger).size()) {
        assertTrue("no ledger row of " + zong, refresher(ledger).autoLoadMore());
        int loaded = i;
        waitFor("next page", () -> rows(ledger).size() > loaded);
      }
      if (zong.equals(text(row(ledger, i), R.id.mPrice))) return row(ledger, i);
    }
  }

  /** The seed's earlier sales of the shop: one received (184.00), one paid and waiting for shipment (304.00). */
  @Test
  public void orderLedgerShipsTheSeededWaitingOrderAndTheShopSeesItsLogistics() throws Exception {
    OrderDetailedActivity ledger = open(commission(), R.id.mOrderDetailedLayout, OrderDetailedActivity.class);
    waitFor("ledger", () -> !rows(ledger).isEmpty());
    // Statuses in words: 已完成 done, 待发货 waiting for shipment, 已发货 shipped.
    assertEquals("已完成", text(rowOf(ledger, "184.00"), R.id.mTvStatus));
    View waiting = rowOf(ledger, "304.00");
    assertEquals("待发货", text(waiting, R.id.mTvStatus));
    waiting.performClick();
    OrderDetailActivity order = next(ledger, OrderDetailActivity.class);
    waitFor("order", () -> order.findViewById(R.id.mOrderDetailSendGoods).getVisibility() == View.VISIBLE);
    // On the agent's own order the ship button shows and the call-the-shop button is hidden.
    assertEquals(View.GONE, order.findViewById(R.id.mOrderDetailCallShop).getVisibility());
    click(order, R.id.mOrderDetailSendGoods);
    // Shipping asks first (确认发货吗, confirm shipment); the right button confirms.
    Dialog ask = ShadowDialog.getLatestDialog();
    assertEquals("确认发货吗", text(ask.getWindow().getDecorView(), R.id.mDialogMessage));
    ask.findViewById(R.id.mDialogRightBut).performClick();
    waitForToast("发货成功");
    assertTrue(order.isFinishing());

    // Pull and wait for it to settle before searching the ledger again for the same sum, now
    // shipped.
    pull(ledger);
    refresher(ledger);
    View shippedRow = rowOf(ledger, "304.00");
    assertEquals("已发货", text(shippedRow, R.id.mTvStatus));
    shippedRow.performClick();
    OrderDetailActivity shipped = next(ledger, OrderDetailActivity.class);
    waitFor("shipped order", () -> !shown(shipped, R.id.mOrderDetailPriceHint).isEmpty());
    assertEquals(View.GONE, shipped.findViewById(R.id.mOrderDetailSendGoods).getVisibility());
    assertEquals(View.GONE, shipped.findViewById(R.id.mOrderDetailConfirmReceive).getVisibility());

    // Buyer's side: logged in again as the customer, the waiting-for-receipt list holds one order,
    // and its detail shows the courier line.
    MainActivity shop = AddressCouponTest.tab(OrdersTest.relogin(USER), 3);
    OrderListActivity receiving = open(shop, R.id.mMineWaitReceive, OrderListActivity.class);
    waitFor("待收货", () -> rows(receiving).size() == 1);
    row(receiving, 0).performClick();
    OrderDetailActivity detail = next(receiving, OrderDetailActivity.class);
    OrdersTest.line(detail, "商家已发货，快递员已揽收");
  }

  @Test
  public void withdrawAllToTheBankCardLowersTheWithdrawableSum() throws Exception {
    // A fresh paid sale keeps the withdrawable sum above zero.
    customerOrder();
    CommissionActivity c = commission();
    double tixian = Double.parseDouble(shown(c, R.id.mCanWithdrawalPrice));
    WithdrawalActivity w = open(c, R.id.mWithdrawalLayout, WithdrawalActivity.class);
    assertEquals("银行卡：6222020200001234567", shown(w, R.id.mWithdrawalMode));
    // An amount above the withdrawable sum is capped to it in the field, in String.valueOf form.
    type(w, R.id.mWithdrawalPrice, "99999999");
    assertEquals(String.valueOf(tixian), shown(w, R.id.mWithdrawalPrice));
    type(w, R.id.mWithdrawalPrice, "1");
    // The all button replaces what was typed, 1 here, with the whole sum.
    click(w, R.id.mWithdrawalAll);
    assertEquals(String.valueOf(tixian), shown(w, R.id.mWithdrawalPrice));
    click(w, R.id.mWithdrawalBut);
    waitForToast("提现申请已提交");
    assertTrue(w.isFinishing());
    // Withdrawing everything leaves 0.0 both on the income screen, which updates without a pull,
    // and on the server.
    waitFor("lowered sum", () -> "0.0".equals(shown(c, R.id.mCanWithdrawalPrice)));
    assertEquals(0.0, result("home/order/shouru", AGENT).get("tixian").getAsDouble(), 0.001);

    WithdrawalDetailedActivity history = open(c, R.id.mWithdrawalDetailedLayout, WithdrawalDetailedActivity.class);
    waitFor("withdrawals", () -> !rows(history).isEmpty());
    View first = row(history, 0);
    // History shows the sum with ¥ and two decimals, the card, and the state 审核中 (under review).
    assertEquals("¥" + money(tixian), text(first, R.id.mPrice));
    assertEquals("银行卡：6222020200001234567", text(first, R.id.mNmb));
    assertEquals("提现状态：审核中", text(first, R.id.mState));
  }

  @Test
  public void withdrawalChecksTheAmountAgainstTheServersSum() throws Exception {
    customerOrder();
    CommissionActivity c = commission();
    WithdrawalActivity w = open(c, R.id.mWithdrawalLayout, WithdrawalActivity.class);
    // An empty amount is refused before any request.
    click(w, R.id.mWithdrawalBut);
    waitForToast("请输入有效金额");

    // Meanwhile part of the sum is withdrawn elsewhere: the screen's copy is stale, the server's sum counts.
    AddressCouponTest.post("home/order/withdrawal", "token", session(AGENT).get("token").getAsString(), "money", "10");
    // The button fills in the sum the screen loaded, now 10 more than the server allows.
    click(w, R.id.mWithdrawalAll);
    // Counts withdrawals before the refused one; an equal count afterwards shows the server
    // recorded nothing.
    int before = result("home/order/tixianmingxi", AGENT).getAsJsonArray("list").size();
    click(w, R.id.mWithdrawalBut);
    waitForToast("超过可提现金额");
    assertFalse(w.isFinishing());
    JsonArray list = result("home/order/tixianmingxi", AGENT).getAsJsonArray("list");
    assertEquals(before, list.size());
  }

  @Test
  public void stockOfTheRegionRefreshes() throws Exception {
    MyStockListActivity stock = open(commission(), R.id.mMyStockLayout, MyStockListActivity.class);
    JsonArray seen = result("home/order/wodekucun", AGENT).getAsJsonArray("list");
    // The rows must match the server's list one for one before the first row is compared field by
    // field.
    waitFor("stock", () -> rows(stock).size() == seen.size());
    JsonObject top = seen.get(0).getAsJsonObject();
    View first = row(stock, 0);
    assertEquals(top.get("name").getAsString(), text(first, R.id.mTitle));
    assertEquals("单价 ¥ " + top.get("price").getAsString(), text(first, R.id.mPrice));
    int count = top.get("stock").getAsInt();
    assertEquals("库存：" + count, text(first, R.id.mStock));

    // Buying one piece of the top row's goods, spec and price lowers its stock by one.
    customerOrder(top.get("gid").getAsString(), top.get("properties").getAsString(), top.get("price").getAsDouble());
    pull(stock);
    waitFor("lower stock", () -> ("库存：" + (count - 1)).equals(text(row(stock, 0), R.id.mStock)));
    // The region keeps fewer than a page of stock rows: nothing more to load.
    assertFalse(refresher(stock).autoLoadMore());
    assertEquals(seen.size(), rows(stock).size());
    // A refresh answered with the error page keeps the loaded rows instead of clearing them.
    answering(200, ERROR_PAGE, () -> pull(stock));
    refresher(stock);
    assertEquals(seen.size(), rows(stock).size());
  }

  /** A fresh region's agent with eleven sales and eleven withdrawals: each history loads again a page that failed. */
  @Test
  public void historiesLoadAgainThePageThatFailed() throws Exception {
    String region = "广东省深圳市南山区";
    // A new agent with a region of its own, so its histories hold only the eleven sales and eleven
    // withdrawals made here, one past a first page of ten.
    String agent = AddressCouponTest.newUser(region, "isdaili", "1", "dailidiqu", region, "banknumber", "6222020200007654321");
    String shop = AddressCouponTest.newUser(region);
    for (int i = 0; i < 11; i++) {
      assertTrue(WeChatNotice.paid(backend(), OrdersTest.order(shop)));
      CheckoutTest.held(agent, "home/order/withdrawal", "money", "1");
    }
    CommissionActivity c = open(mine(agent), R.id.mCommissionLayout, CommissionActivity.class);
    // All three histories open from the one income screen; each open takes the activity its own
    // click started.
    Activity[] histories = {open(c, R.id.mCommissionDetailedLayout, CommissionDetailedActivity.class),
        open(c, R.id.mOrderDetailedLayout, OrderDetailedActivity.class), open(c, R.id.mWithdrawalDetailedLayout, WithdrawalDetailedActivity.class)};
    for (Activity history : histories) {
      waitFor("first page", () -> rows(history).size() == 10);
      failedLoadMore(history);
      assertTrue(refresher(history).autoLoadMore());
      // The retry brings exactly the eleventh row, so the page that failed was asked for again and
      // none was skipped.
      waitFor("the page that failed", () -> rows(history).size() == 11);
    }
  }

  @Test
  public void customersHaveNoAgentPanels() {
    MainActivity main = mine(USER);
    // A customer's Mine tab hides the agent panel.
    assertEquals(View.GONE, main.findViewById(R.id.mAgentPriceLayout).getVisibility());
  }
}
