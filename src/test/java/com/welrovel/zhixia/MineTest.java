/*
 * Robolectric tests for the Mine tab of MainActivity, the profile editor, the message list and the
 * agreement web pages, run against the backend from TestSupport.backend(). Tests log in either as
 * a new user from AddressCouponTest.newUser or as USER or AGENT, then switch to tab 3. Expected
 * values come from calling the backend directly through CheckoutTest.held with alternating key and
 * value arguments, which also sets up orders and coupons. Server state written by one call, such
 * as placed or paid orders, is what the screens are later expected to count.
 */
package com.welrovel.zhixia;

import com.welrovel.zhixia.backend.Held;
import com.welrovel.zhixia.backend.WeChatNotice;
import static com.welrovel.zhixia.AddressCouponTest.newUser;
import static com.welrovel.zhixia.AddressCouponTest.row;
import static com.welrovel.zhixia.AddressCouponTest.tab;
import static com.welrovel.zhixia.CheckoutTest.held;
import static com.welrovel.zhixia.TestSupport.AGENT;
import static com.welrovel.zhixia.TestSupport.PASSWORD;
import static com.welrovel.zhixia.TestSupport.USER;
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
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;
import com.contrarywind.view.WheelView;
import com.google.gson.JsonObject;
import com.welrovel.zhixia.views.MainActivity;
import com.welrovel.zhixia.views.activitys.BalanceActivity;
import com.welrovel.zhixia.views.activitys.CommissionActivity;
import com.welrovel.zhixia.views.activitys.CouponListActivity;
import com.welrovel.zhixia.views.activitys.H5Activity;
import com.welrovel.zhixia.views.activitys.MessageDetailActivity;
import com.welrovel.zhixia.views.activitys.MessageListActivity;
import com.welrovel.zhixia.views.activitys.OrderListActivity;
import com.welrovel.zhixia.views.activitys.PersonInfoActivity;
import com.welrovel.zhixia.views.fragment.HomeFragment;
import com.welrovel.zhixia.views.fragment.MineFragment;
import com.yuyh.library.imgsel.ui.ISListActivity;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The Mine tab, the profile screen, messages and the web pages. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {

  private static String mine(MainActivity main, int id) {
    // Searches the whole window, so labels are found whichever fragment holds them.
    return text(main.getWindow().getDecorView(), id);
  }

  /** An order for one long oil filter (43 yuan, a spec no agent stocks) to pay by WeChat; returns its number. */
  private static String order(String phone) {
    // Posts the order as key/value pairs with no discount, no coupon and no balance, and reads the
    // number from result.data.odd_numbers.
    return held(phone, "home/order/index", "goods", "[{\"gid\":\"1\",\"num\":1}]",
        "guige", "[{\"规格\":\"加长\",\"品牌\":\"博世\"}]", "jian", "0", "juanId", "", "zong", "43", "money", "43", "yue", "0",
        "address", "新路1号", "consignee", "周新", "telNumber", phone)
        .getAsJsonObject("result").getAsJsonObject("data").get("odd_numbers").getAsString();
  }

  private static PersonInfoActivity openProfile(MainActivity main) {
    // Waiting for the name ensures the card's data has loaded before the info row is tapped.
    waitFor("profile", () -> !mine(main, R.id.mMineName).isEmpty());
    click(main, R.id.mMineInfoLayout);
    return next(main, PersonInfoActivity.class);
  }

  private static void pickSex(Activity person, int index) {
    click(person, R.id.mSexContent);
    Dialog wheel = ShadowDialog.getLatestDialog();
    ((WheelView) wheel.findViewById(R.id.dialogWheelView)).setCurrentItem(index);
    wheel.findViewById(R.id.dialogWheelOk).performClick();
  }

  @Test
  public void mineTabShowsTheCardAndCountersAndRefreshesOnPull() {
    String phone = newUser("浙江省杭州市上城区");
    // A new account shows zero counters and no agent panel until orders exist.
    MainActivity main = tab(TestSupport.login(phone, PASSWORD), 3);
    waitFor("card", () -> mine(main, R.id.mMineName).equals("周新"));
    assertEquals("公司：新店汽修", mine(main, R.id.mMineCompany));
    assertEquals("ID账号：" + phone, mine(main, R.id.mMineUserId));
    assertEquals("0", mine(main, R.id.mMineWaitPay));
    assertEquals("0", mine(main, R.id.mMineCoupon));
    assertEquals(View.GONE, main.findViewById(R.id.mAgentPriceLayout).getVisibility());

    order(phone);
    order(phone);
    // Three orders placed and only the last paid: after refresh, 2 wait for payment and 1 waits to
    // be sent.
    assertTrue(WeChatNotice.paid(TestSupport.backend(), order(phone)));
    String coupon = held(phone, "home/reduce/index").getAsJsonArray("msg").get(0).getAsJsonObject().get("id").getAsString();
    // Claims the first listed coupon, which moves the coupon counter from 0 to 1.
    held(phone, "home/reduce/reduceadd", "rq_id", coupon);
    ((com.scwang.smart.refresh.layout.SmartRefreshLayout) main.findViewById(R.id.mSmartRefreshLayout)).autoRefresh();
    waitFor("counters", () -> mine(main, R.id.mMineWaitPay).equals("2"));
    assertEquals("1", mine(main, R.id.mMineWaitSend));
    assertEquals("0", mine(main, R.id.mMineReceive));
    assertEquals("0", mine(main, R.id.mMinePayed));
    assertEquals("1", mine(main, R.id.mMineCoupon));

    // A one-element array lets the lambda hand out the fragment of a screen built and destroyed
    // while Held.during is in effect.
    MineFragment[] left = {null};
    Held.during(TestSupport.backend(), () -> {
      ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
      left[0] = AddressCouponTest.fragment(screen.get(), MineFragment.class);
      screen.pause().stop().destroy();
    });
    // The destroyed screen's fragment must still receive and store its info data after the screen
    // has gone.
    waitFor("the card's answer to a screen already left", () -> left[0].getMInfoData() != null);
  }

  @Test
  public void mineTabLinksOpenOrdersCouponsAndAgreementPages() {
    MainActivity main = tab(TestSupport.login(USER, PASSWORD), 3);
    // Each order-count row opens OrderListActivity with its own mType, from 0 to 3.
    int[][] lists = {{R.id.mMineWaitPayLayout, 0}, {R.id.mMineWaitSendLayout, 1}, {R.id.mMineWaitReceive, 2}, {R.id.mMinePayedLayout, 3}};
    for (int[] l : lists) {
      click(main, l[0]);
      Intent i = shadowOf(main).getNextStartedActivity();
      assertEquals(OrderListActivity.class.getName(), i.getComponent().getClassName());
      assertEquals(l[1], i.getIntExtra("mType", -1));
    }
    click(main, R.id.mMineWaitCouponLayout);
    assertEquals(CouponListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    Object[][] pages = {{R.id.mUserAgreementLayout, "用户协议", "http://app.example/fuwuxieyi.html"},
        {R.id.mPrivateAgreementLayout, "隐私政策", "http://company.example/yinsixieyi.html"}};
    for (Object[] p : pages) {
      click(main, (Integer) p[0]);
      H5Activity h5 = next(main, H5Activity.class);
      // Advances the main looper three seconds so posted and delayed work on the page runs before
      // the checks.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
      assertEquals(p[1], text(h5.getWindow().getDecorView(), R.id.mCommonTitle));
      // The web view is added at runtime as the first child of the root layout.
      WebView web = (WebView) ((ViewGroup) h5.findViewById(R.id.mH5RootLayout)).getChildAt(0);
      assertEquals(p[2], shadowOf(web).getLastLoadedUrl());
      // The page must still be open after those three seconds.
      assertFalse(h5.isFinishing());
    }
  }

  @Test
  public void agentsSeeTheirBalanceAndIncomePanels() {
    // A paid order for a shop in 天河区 gives the agent income to display.
    assertTrue(WeChatNotice.paid(TestSupport.backend(), order(CheckoutTest.shop("天河区"))));
    MainActivity main = tab(TestSupport.login(AGENT, PASSWORD), 3);
    assertEquals(View.VISIBLE, main.findViewById(R.id.mAgentPriceLayout).getVisibility());
    String yue = held(AGENT, "home/order/confirmorder").getAsJsonObject("result").get("yue").getAsString();
    double money = held(AGENT, "home/order/shouru").getAsJsonObject("result").get("money").getAsDouble();
    waitFor("balance", () -> mine(main, R.id.mBalancePrice).equals(yue));
    // The income is compared against String.valueOf of a double, so a total of 43 must show as
    // 43.0.
    waitFor("income", () -> mine(main, R.id.mCommissionPrice).equals(String.valueOf(money)));
    click(main, R.id.mBalanceLayout);
    assertEquals(BalanceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    click(main, R.id.mCommissionLayout);
    assertEquals(CommissionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void profileEditsAreSavedAndShownAgain() {
    MainActivity main = tab(TestSupport.login(newUser("浙江省宁波市江北区"), PASSWORD), 3);
    Activity person = openProfile(main);
    // Contact is pre-filled with the name given at sign-up, 周新.
    assertEquals("周新", text(person.getWindow().getDecorView(), R.id.mContactEdit));
    type(person, R.id.mPersonNameEdit, "小周");
    type(person, R.id.mContactEdit, "周大新");
    pickSex(person, 1);
    type(person, R.id.mPhoneEdit, "13812345678");
    click(person, R.id.mUpdateBut);
    waitForToast("修改成功");
    // After saving, the Mine card shows the new contact name, not the nickname.
    waitFor("Mine tab reloaded", () -> mine(main, R.id.mMineName).equals("周大新"));

    View again = openProfile(main).getWindow().getDecorView();
    assertEquals("小周", text(again, R.id.mPersonNameEdit));
    assertEquals("女", text(again, R.id.mSexContent));
    assertEquals("13812345678", text(again, R.id.mPhoneEdit));
  }

  @Test
  public void profileRefusesEmptyFields() {
    String phone = newUser("浙江省宁波市海曙区");
    Activity person = openProfile(tab(TestSupport.login(phone, PASSWORD), 3));
    // The checks fire one at a time in a fixed order: nickname, contact, sex, then phone. Each
    // message appears only once the fields before it are filled.
    click(person, R.id.mUpdateBut);
    waitForToast("请填写昵称");
    type(person, R.id.mPersonNameEdit, "阿周");
    type(person, R.id.mContactEdit, "");
    click(person, R.id.mUpdateBut);
    waitForToast("请填写联系人");
    type(person, R.id.mContactEdit, "周新");
    click(person, R.id.mUpdateBut);
    waitForToast("请选择性别");
    pickSex(person, 0);
    type(person, R.id.mPhoneEdit, "");
    click(person, R.id.mUpdateBut);
    waitForToast("请填写联系方式");
    // No save got through, so the stored nickname is still empty.
    assertEquals("", held(phone, "home/personal/index").getAsJsonObject("result").getAsJsonObject("geren").get("nicheng").getAsString());
  }

  /** Whether the image view shows a picture whose centre is (nearly) this colour. */
  private static boolean shows(ImageView view, int rgb) {
    // A missing or non-bitmap drawable, such as a placeholder, counts as not showing the picture.
    if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
    Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
    int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    // Sums the channel differences at the centre pixel and accepts under 24, allowing for scaling
    // and compression. For example, 0xC0282A against 0xC62828 differs by 6 + 0 + 2 = 8 and passes.
    return Math.abs(Color.red(c) - Color.red(rgb)) + Math.abs(Color.green(c) - Color.green(rgb)) + Math.abs(Color.blue(c) - Color.blue(rgb)) < 24;
  }

  @Test
  public void avatarIsUploadedAndShownOnTheMineCardAndTheReopenedProfile() throws Exception {
    MainActivity main = tab(TestSupport.login(newUser("广东省深圳市南山区"), PASSWORD), 3);
    Activity person = openProfile(main);
    click(person, R.id.mPersonEditPortrait);
    ShadowActivity.IntentForResult pick = shadowOf(person).getNextStartedActivityForResult();
    assertEquals(ISListActivity.class.getName(), pick.intent.getComponent().getClassName());
    File photo = new File(person.getCacheDir(), "photo.png");
    int red = 0xC62828;
    // A large solid-colour photo, so any crop or downscale still leaves that colour at the centre.
    BufferedImage image = new BufferedImage(1200, 1600, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 1600; y++) for (int x = 0; x < 1200; x++) image.setRGB(x, y, red);
    assertTrue(ImageIO.write(image, "png", photo));
    ArrayList<String> result = new ArrayList<>();
    result.add(photo.getPath());
    // Delivers the pick the way the image selector answers, as a string list under the key result.
    shadowOf(person).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result", result));
    // The picked photo is copied into cache/images under its own name before upload.
    assertTrue(new File(person.getCacheDir(), "images/photo.png").isFile());
    waitFor("uploaded avatar", () -> shows(person.findViewById(R.id.mPersonPortrait), red));
    click(person, R.id.mCommonBack);
    assertTrue(person.isFinishing());
    waitFor("avatar on the Mine card", () -> shows(main.findViewById(R.id.mMinePortrait), red));
    Activity again = openProfile(main);
    waitFor("avatar on the profile", () -> shows(again.findViewById(R.id.mPersonPortrait), red));
  }

  @Test
  public void messagesArePagedAndOpenWithTheirHtmlBody() {
    MainActivity main = tab(TestSupport.login(USER, PASSWORD), 0);
    AddressCouponTest.fragment(main, HomeFragment.class).getView().findViewById(R.id.mMessageBut).performClick();
    MessageListActivity messages = next(main, MessageListActivity.class);
    RecyclerView list = messages.findViewById(R.id.mRecyclerView);
    // The first page holds 10 messages plus a footer row; after the retry, the second page adds 2
    // more, and the footer at index 12 says there is no more data.
    waitFor("first page", () -> list.getAdapter().getItemCount() == 11);
    TestSupport.retryAfterFailedLoad(list, 10);
    waitFor("second page", () -> list.getAdapter().getItemCount() == 13);
    assertEquals("没有更多数据", ((android.widget.TextView) row(list, 12)).getText().toString());
    // Row 11 is the second message of page 2, because rows 0 to 9 are page 1.
    View last = row(list, 11);
    String title = text(last, R.id.mMassageTitle);
    last.performClick();
    MessageDetailActivity detail = next(messages, MessageDetailActivity.class);
    assertEquals(title, text(detail.getWindow().getDecorView(), R.id.mCommonTitle));
    WebView web = (WebView) ((ViewGroup) detail.findViewById(R.id.mWebViewLayout)).getChildAt(0);
    // Fetches page 2 with StartNo 2. The body of its second item must be the HTML the detail web
    // view loaded as data.
    JsonObject page2 = held(USER, "home/news/index", "StartNo", "2").getAsJsonObject("result");
    assertEquals(page2.getAsJsonArray("list").get(1).getAsJsonObject().get("content").getAsString(), shadowOf(web).getLastLoadDataWithBaseURL().data);
  }
}
