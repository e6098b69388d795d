/*
 * Drives the app's order screens under Robolectric against the backend from TestSupport, checking
 * that each change of an order's state shows in the Mine tab counters, the per-state lists, the
 * order detail and the logistics screen. Orders are mostly placed, paid or shipped by direct
 * backend calls, so each test starts from a known state before clicking through the screens.
 * Helpers chain: list opens a state's list from its counter, row takes a row, detail waits until
 * an opened detail has loaded, and confirm answers the dialog an action raised. Every check goes
 * through waitFor, which runs the main looper until the HTTP answers have reached the screens.
 * Screens stay open across steps, so a list opened earlier is watched to shrink after an action
 * taken elsewhere.
 */
package com.welrovel.zhixia;

import com.welrovel.zhixia.backend.WeChatNotice;
import static com.welrovel.zhixia.AddressCouponTest.row;
import static com.welrovel.zhixia.AddressCouponTest.tab;
import static com.welrovel.zhixia.CheckoutTest.H7;
import static com.welrovel.zhixia.CheckoutTest.NO_WECHAT;
import static com.welrovel.zhixia.CheckoutTest.held;
import static com.welrovel.zhixia.CheckoutTest.orders;
import static com.welrovel.zhixia.CheckoutTest.shop;
import static com.welrovel.zhixia.CheckoutTest.toast;
import static com.welrovel.zhixia.TestSupport.AGENT;
import static com.welrovel.zhixia.TestSupport.PASSWORD;
import static com.welrovel.zhixia.TestSupport.click;
import static com.welrovel.zhixia.TestSupport.login;
import static com.welrovel.zhixia.CheckoutTest.open;
import static com.welrovel.zhixia.TestSupport.text;
import static com.welrovel.zhixia.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.welrovel.zhixia.customViews.dialog.BottomSelectServiceDialog;
import com.welrovel.zhixia.views.MainActivity;
import com.welrovel.zhixia.views.activitys.CommissionActivity;
import com.welrovel.zhixia.views.activitys.LogisticsActivity;
import com.welrovel.zhixia.views.activitys.OrderDetailActivity;
import com.welrovel.zhixia.views.activitys.OrderDetailedActivity;
import com.welrovel.zhixia.views.activitys.OrderListActivity;
import com.welrovel.zhixia.views.activitys.OrderPayActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The order lists, the order detail and the logistics. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
  /**
   * COUNTERS and LISTS share the state index 0 to 3 (待付款, 待发货, 待收货, 已完成); list uses LISTS[state],
   * and counters joins the COUNTERS texts, so "1 0 0 0" means one unpaid order.
   */
  private static final int[] COUNTERS = {R.id.mMineWaitPay, R.id.mMineWaitSend, R.id.mMineReceive, R.id.mMinePayed};
  private static final int[] LISTS = {R.id.mMineWaitPayLayout, R.id.mMineWaitSendLayout, R.id.mMineWaitReceive, R.id.mMinePayedLayout};
  /**
   * These arrays fix the order in which shown reports visible buttons, so expected strings such as
   * "联系商家 取消订单 立即付款" follow the array order, not the screen layout.
   */
  private static final int[] ROW_BUTTONS = {R.id.mTvCallShop, R.id.mTvDelete, R.id.mTvLookLogistics, R.id.mTvCancelOrder, R.id.mTvPay, R.id.mTvConfirmReceive};
  private static final int[] DETAIL_BUTTONS = {R.id.mOrderDetailCancelOrder, R.id.mOrderDetailLookLogistics, R.id.mOrderDetailCallShop,
      R.id.mOrderDetailSendGoods, R.id.mOrderDetailConfirmReceive, R.id.mOrderDetailPay};

  /**
   * Runs CheckoutTest.close after every test; the first test also calls it before logging in as
   * the shop again.
   */
  @After
  public void closeScreens() {
    CheckoutTest.close();
  }

  /** An order of one H7 (增亮型, 欧司朗) the shop places at the stand-in, unpaid; its number. */
  static String order(String phone) {
    // Places the order by a direct home/order/index call as the shop, with the phone as contact
    // number, zong and money at 60 and yue and jian at 0; the number comes from
    // result.data.odd_numbers of the answer.
    return held(phone, "home/order/index", "goods", "[{\"gid\":\"9\",\"num\":1}]", "guige", "[{\"规格\":\"增亮型\",\"品牌\":\"欧司朗\"}]",
        "address", "广东省广州市天河区新路1号", "consignee", "周新", "telNumber", phone, "zong", "60", "money", "60", "yue", "0", "jian", "0")
        .getAsJsonObject("result").getAsJsonObject("data").get("odd_numbers").getAsString();
  }

  /** The id of the order with this number among the account's orders in this state. */
  static String id(String phone, String status, String odd) {
    // Scans the state's orders for the number; when it is absent, the AssertionError carrying the
    // number fails the test instead of a null being returned.
    for (com.google.gson.JsonElement o : orders(phone, status))
      if (o.getAsJsonObject().get("odd_numbers").getAsString().equals(odd)) return o.getAsJsonObject().get("id").getAsString();
    throw new AssertionError(odd);
  }

  /** Waits until the Mine tab's four counters (待付款 待发货 待收货 已完成) read so. */
  static void counters(MainActivity main, String expected) {
    // The counters live on tab index 3; the wait compares the joined visible texts, so a hidden
    // counter would drop out of the string.
    tab(main, 3);
    waitFor("counters " + expected, () -> shown(main.getWindow().getDecorView(), COUNTERS).equals(expected));
  }

  /** Opens the list of this state from its counter, once it shows this many orders. */
  static OrderListActivity list(MainActivity main, int state, int rows) {
    tab(main, 3);
    click(main, LISTS[state]);
    // open takes the OrderListActivity the counter started; rows then waits until it holds exactly
    // this many orders.
    OrderListActivity list = open(OrderListActivity.class);
    rows(list, rows);
    return list;
  }

  static RecyclerView rows(Activity screen, int rows) {
    RecyclerView list = screen.findViewById(R.id.mRecyclerView);
    // Counts the adapter's data rather than its item count, so a load-more footer row is not
    // counted; tests also use this to wait for a list to shrink to 0 after actions elsewhere.
    waitFor(rows + " rows", () -> ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData().size() == rows);
    return list;
  }

  /** The texts of these views that are shown, in this order. */
  static String shown(View screen, int... ids) {
    StringBuilder s = new StringBuilder();
    // Separators go only between texts, and views that are not VISIBLE are skipped: for ids a, b,
    // c with b hidden the result is "a c", and with none visible it is "".
    for (int id : ids)
      if (screen.findViewById(id).getVisibility() == View.VISIBLE) s.append(s.length() == 0 ? "" : " ").append(text(screen, id));
    return s.toString();
  }

  static OrderDetailActivity detail() {
    OrderDetailActivity detail = open(OrderDetailActivity.class);
    // The detail counts as loaded once the price hint is non-empty, which happens only after the
    // order's answer has filled the screen.
    waitFor("order", () -> !text(detail.getWindow().getDecorView(), R.id.mOrderDetailPriceHint).isEmpty());
    return detail;
  }

  /** Waits for the detail's logistics line. */
  static void line(Activity detail, String trace) {
    waitFor("logistics " + trace, () -> text(detail.getWindow().getDecorView(), R.id.logistics_msg).equals(trace));
  }

  /** The detail's rows (订单编号, 创建时间, ...) as "name=value" lines. */
  static String rowsOf(OrderDetailActivity detail) {
    ViewGroup desc = detail.findViewById(R.id.mOrderDetailDescLayout);
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < desc.getChildCount(); i++)
      s.append(text(desc.getChildAt(i), R.id.mItemOrderDetailName)).append('=').append(text(desc.getChildAt(i), R.id.mItemOrderDetailValue)).append('\n');
    return s.toString();
  }

  /** Logs in again, once the main screen's start (its permission request) is out of the way. */
  static MainActivity relogin(String phone) {
    while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    // The loop above drains the queue of started intents, so that when login waits for a started
    // MainActivity, it does not pick up an earlier screen's start.
    return login(phone, PASSWORD);
  }

  /** Answers the confirm dialog that asked this with its right button. */
  static void confirm(String question) {
    // Takes the latest dialog, so it must follow the click that raised it; a differing message
    // fails before anything is tapped.
    Dialog d = ShadowDialog.getLatestDialog();
    assertEquals(question, text(d.getWindow().getDecorView(), R.id.mDialogMessage));
    d.findViewById(R.id.mDialogRightBut).performClick();
  }

  /** Done when: an order moves from unpaid to paid to shipped (agent) to received; lists, counters and detail follow. */
  @Test
  public void orderGoesFromUnpaidToPaidShippedAndReceived() {
    String phone = shop("天河区", "天河区");
    MainActivity main = login(phone, PASSWORD);
    OrderPayActivity pay = CheckoutTest.buyNow(main, H7, 1, "增亮型", "欧司朗");
    click(pay, R.id.mPayBut);
    // Without WeChat, the pay button only shows this toast and the order stays unpaid.
    toast(NO_WECHAT);
    CheckoutTest.leave(pay);
    tab(main, 3);
    ((SmartRefreshLayout) main.findViewById(R.id.mSmartRefreshLayout)).autoRefresh();
    counters(main, "1 0 0 0");

    OrderListActivity unpaid = list(main, 0, 1);
    View r = row(unpaid.findViewById(R.id.mRecyclerView), 0);
    assertEquals("待付款", text(r, R.id.mTvStatus));
    assertEquals("总价 ¥ 60.0,需付 ¥ 60.0", text(r, R.id.mTvTotalPrice));
    assertEquals("联系商家 取消订单 立即付款", shown(r, ROW_BUTTONS));
    r.performClick();
    OrderDetailActivity detail = detail();
    View d = detail.getWindow().getDecorView();
    assertEquals("周新", text(d, R.id.mOrderDetailNickName));
    assertEquals("需付款", text(d, R.id.mOrderDetailPriceHint));
    assertEquals("¥ 60.0", text(d, R.id.mOrderDetailPrice));
    assertEquals("取消订单 去支付", shown(d, DETAIL_BUTTONS));
    // (?s) lets .* run across line breaks, so only the digits after the first row's 订单编号= remain.
    String odd = rowsOf(detail).replaceAll("(?s)^订单编号=(\\d+).*", "$1");
    ShadowToast.reset();
    click(detail, R.id.mOrderDetailPay);
    toast(NO_WECHAT);
    // Payment cannot finish in the app here, so the paid notice for this number goes to the
    // backend directly.
    assertTrue(WeChatNotice.paid(TestSupport.backend(), odd));
    CheckoutTest.weChatAnswers(0);
    assertTrue(detail.isFinishing());
    // The unpaid list opened before the detail is still alive and must drop to 0 rows once paying
    // moves the order on.
    rows(unpaid, 0);
    counters(main, "0 1 0 0");
    r = row(list(main, 1, 1).findViewById(R.id.mRecyclerView), 0);
    assertEquals("待发货 联系商家", shown(r, R.id.mTvStatus, R.id.mTvCallShop, R.id.mTvPay));

    // The agent reaches the order through the commission ledger, where it waits to be shipped.
    MainActivity agent = tab(relogin(AGENT), 3);
    click(agent, R.id.mCommissionLayout);
    CommissionActivity commission = open(CommissionActivity.class);
    click(commission, R.id.mOrderDetailedLayout);
    OrderDetailedActivity ledger = open(OrderDetailedActivity.class);
    RecyclerView sales = ledger.findViewById(R.id.mRecyclerView);
    waitFor("ledger", () -> sales.getAdapter().getItemCount() > 0);
    int i = 0;
    while (!text(row(sales, i), R.id.mNmb).equals(odd)) i++;
    assertEquals("待发货", text(row(sales, i), R.id.mTvStatus));
    row(sales, i).performClick();
    OrderDetailActivity shipping = detail();
    assertEquals("确认发货", shown(shipping.getWindow().getDecorView(), DETAIL_BUTTONS));
    click(shipping, R.id.mOrderDetailSendGoods);
    confirm("确认发货吗");
    toast("发货成功");
    assertTrue(shipping.isFinishing());

    // Closes the agent's screens before the shop logs in again.
    CheckoutTest.close();
    main = relogin(phone);
    counters(main, "0 0 1 0");
    OrderListActivity shipped = list(main, 2, 1);
    r = row(shipped.findViewById(R.id.mRecyclerView), 0);
    assertEquals("查看物流 确认收货", shown(r, ROW_BUTTONS));
    r.performClick();
    detail = detail();
    assertTrue(rowsOf(detail).contains("发货时间="));
    line(detail, "商家已发货，快递员已揽收");
    click(detail, R.id.logistics_layout);
    LogisticsActivity logistics = open(LogisticsActivity.class);
    // The tracking number shown is "ZX" followed by the order number.
    assertEquals("快递单号：ZX" + odd, text(logistics.getWindow().getDecorView(), R.id.logistics_no));
    assertEquals("商家已发货，快递员已揽收", text(row(rows(logistics, 1), 0), R.id.desc));

    // Confirms receipt from the shipped list that stayed open behind the detail and logistics
    // screens.
    row(shipped.findViewById(R.id.mRecyclerView), 0).findViewById(R.id.mTvConfirmReceive).performClick();
    confirm("确认收货吗");
    toast("确认收货成功");
    rows(shipped, 0);
    counters(main, "0 0 0 1");
    OrderListActivity done = list(main, 3, 1);
    r = row(done.findViewById(R.id.mRecyclerView), 0);
    assertEquals("已完成", text(r, R.id.mTvStatus));
    r.performClick();
    detail = detail();
    assertTrue(rowsOf(detail).contains("成交时间="));
    line(detail, "快件已签收，签收人：周新");
  }

  /** An order of the shop (in the agent's region) paid and shipped at the stand-in; its number. */
  static String shipped(String phone) {
    // Brings a new order to shipped: the paid notice moves it to state 1, where id finds it for
    // the agent's home/order/fahuo call.
    String odd = order(phone);
    WeChatNotice.paid(TestSupport.backend(), odd);
    held(AGENT, "home/order/fahuo", "id", id(phone, "1", odd));
    return odd;
  }

  /** Taps the button (the first tap fetches the number) until the service sheet shows; its 电话客服 dials the shop. */
  static void callsTheShop(View button) {
    // The first tap only fetches the number, so the button is tapped again on each pass, with the
    // looper run in between, until the service sheet is the latest dialog.
    waitFor("service sheet", () -> {
      button.performClick();
      return ShadowDialog.getLatestDialog() instanceof BottomSelectServiceDialog;
    });
    ShadowDialog.getLatestDialog().findViewById(R.id.mPhone).performClick();
    Intent started;
    // Other started intents are skipped until the dial intent appears.
    do started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    while (!Intent.ACTION_DIAL.equals(started.getAction()));
    assertEquals("tel:400-800-1234", started.getDataString());
  }

  @Test
  public void listRowsPayCallTheShopCancelAndDelete() {
    String phone = shop("天河区", "天河区");
    order(phone);
    // A second order is shipped and then passed to home/personal/status with its state-2 id; it
    // ends in 已完成, which gives the counters "1 0 0 1".
    held(phone, "home/personal/status", "id", id(phone, "2", shipped(phone)));
    MainActivity main = login(phone, PASSWORD);
    counters(main, "1 0 0 1");
    OrderListActivity unpaid = list(main, 0, 1);
    RecyclerView rows = unpaid.findViewById(R.id.mRecyclerView);
    row(rows, 0).findViewById(R.id.mTvPay).performClick();
    toast(NO_WECHAT);
    callsTheShop(row(rows, 0).findViewById(R.id.mTvCallShop));

    row(rows, 0).findViewById(R.id.mTvCancelOrder).performClick();
    // The left button dismisses the dialog without cancelling, which the unchanged count of unpaid
    // orders confirms.
    ShadowDialog.getLatestDialog().findViewById(R.id.mDialogLeftBut).performClick();
    assertEquals(1, orders(phone, "0").size());
    row(rows, 0).findViewById(R.id.mTvCancelOrder).performClick();
    confirm("确定取消该订单吗");
    toast("订单已取消");
    rows(unpaid, 0);
    assertEquals(0, orders(phone, "0").size());
    counters(main, "0 0 0 1");

    OrderListActivity done = list(main, 3, 1);
    View r = row(done.findViewById(R.id.mRecyclerView), 0);
    assertEquals("联系商家 删除订单 查看物流", shown(r, ROW_BUTTONS));
    r.findViewById(R.id.mTvDelete).performClick();
    confirm("确定删除该订单吗");
    toast("订单已删除");
    rows(done, 0);
    assertEquals(0, orders(phone, "3").size());
    counters(main, "0 0 0 0");
  }

  @Test
  public void detailCancelsConfirmsReceiptAndCallsTheShop() {
    String phone = shop("天河区", "天河区");
    order(phone);
    // One unpaid and one shipped order, so cancelling the first leaves "0 0 1 0".
    shipped(phone);
    MainActivity main = login(phone, PASSWORD);
    OrderListActivity unpaid = list(main, 0, 1);
    row(unpaid.findViewById(R.id.mRecyclerView), 0).performClick();
    OrderDetailActivity detail = detail();
    click(detail, R.id.mOrderDetailCancelOrder);
    confirm("确定取消该订单吗");
    toast("订单已取消");
    assertTrue(detail.isFinishing());
    rows(unpaid, 0);
    counters(main, "0 0 1 0");

    OrderListActivity shipped = list(main, 2, 1);
    row(shipped.findViewById(R.id.mRecyclerView), 0).performClick();
    detail = detail();
    View d = detail.getWindow().getDecorView();
    // The buttons are set only after the detail has loaded, so the test waits until exactly these
    // two are visible.
    waitFor("logistics", () -> shown(d, DETAIL_BUTTONS).equals("查看物流 确认收货"));
    click(detail, R.id.mOrderDetailConfirmReceive);
    confirm("确认收货吗");
    toast("收货成功");
    assertTrue(detail.isFinishing());
    rows(shipped, 0);
    counters(main, "0 0 0 1");
    assertEquals(1, orders(phone, "3").size());

    OrderListActivity done = list(main, 3, 1);
    row(done.findViewById(R.id.mRecyclerView), 0).performClick();
    detail = detail();
    callsTheShop(detail.findViewById(R.id.mOrderDetailCallShop));
  }

  @Test
  public void listsLoadTheNextPageAtTheEnd() {
    String phone = shop("越秀区", "越秀区");
    // 11 orders fill one page of 10 and one more, so loading more must fetch the second page.
    for (int i = 0; i < 11; i++) order(phone);
    OrderListActivity unpaid = list(login(phone, PASSWORD), 0, 10);
    RecyclerView rows = unpaid.findViewById(R.id.mRecyclerView);
    // The load-more row at position 10 first fails and is then retried, as a user would.
    TestSupport.retryAfterFailedLoad(rows, 10);
    rows(unpaid, 11);
    // With 11 data rows, position 11 is the footer, which must finally read 没有更多数据.
    waitFor("end of the list", () -> ((android.widget.TextView) row(rows, 11)).getText().toString().equals("没有更多数据"));
  }
}
