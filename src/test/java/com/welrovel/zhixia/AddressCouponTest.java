/*
 * Robolectric tests for the address book reached from checkout, the address form and claiming
 * coupons, plus helpers that CheckoutTest and others call. send and post speak HTTP straight to
 * the backend at TestSupport.backend().baseUrl(). newUser registers a fresh account through them,
 * and token logs that account in; CheckoutTest.held builds on both to read what the backend
 * stored. Each test logs in, reaches OrderPayActivity through checkout, then checks both the
 * screens and the stored state, so a step only passes when its server call took effect.
 */
package com.welrovel.zhixia;

import static com.welrovel.zhixia.TestSupport.PASSWORD;
import static com.welrovel.zhixia.TestSupport.click;
import static com.welrovel.zhixia.TestSupport.next;
import static com.welrovel.zhixia.TestSupport.pickRegion;
import static com.welrovel.zhixia.TestSupport.text;
import static com.welrovel.zhixia.TestSupport.type;
import static com.welrovel.zhixia.TestSupport.waitFor;
import static com.welrovel.zhixia.TestSupport.waitForToast;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.next.easynavigation.view.EasyNavigationBar;
import com.welrovel.zhixia.model.bean.UserLocationBean;
import com.welrovel.zhixia.views.MainActivity;
import com.welrovel.zhixia.views.activitys.AddressListActivity;
import com.welrovel.zhixia.views.activitys.CouponListActivity;
import com.welrovel.zhixia.views.activitys.EditAddressActivity;
import com.welrovel.zhixia.views.activitys.OrderPayActivity;
import com.welrovel.zhixia.views.activitys.PartsDetailActivity;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;
import java.util.Scanner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The address book reached from checkout, the address form, coupons claimed and offered at checkout. */
@RunWith(RobolectricTestRunner.class)
public class AddressCouponTest {
  /**
   * Unseeded, so each run draws different phone numbers for newUser.
   */
  private static final Random RND = new Random();

  // ---- shared steps (MineTest uses them too)

  /** Sends a body to the stand-in and returns its JSON answer. */
  static JsonObject send(String path, String type, String body) {
    // Setting doOutput and writing the body makes HttpURLConnection send a POST, and the body is
    // written and its stream closed before the answer is read. An error status makes
    // getInputStream throw, which surfaces as UncheckedIOException, so helpers called inside
    // lambdas need not declare IOException.
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.backend().baseUrl() + "interface.php/" + path).openConnection();
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", type);
      try (OutputStream os = c.getOutputStream()) {
        os.write(body.getBytes(UTF_8));
      }
      try (InputStream in = c.getInputStream()) {
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole
        // answer as one token. An empty answer makes it throw, and anything but a JSON object
        // fails in getAsJsonObject.
        return JsonParser.parseString(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getAsJsonObject();
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Arguments alternate key and value, e.g. post("p", "phone", "137 1") sends "phone=137+1". Only
   * values are URL-encoded, and an odd count runs past the array end.
   */
  static JsonObject post(String path, String... kv) {
    StringBuilder s = new StringBuilder();
    try {
      for (int i = 0; i < kv.length; i += 2) s.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return send(path, "application/x-www-form-urlencoded", s.toString());
  }

  /** Registers a new shop (SMS code, form and the two photos) in the given region, with these fields more; returns its phone. */
  static String newUser(String region, String... more) {
    // 10000000 + nextInt(90000000) lies in 10000000..99999999, always eight digits, so the phone
    // has eleven; a draw of 5 gives "13710000005".
    String phone = "137" + (10000000 + RND.nextInt(90000000));
    // Asks for the SMS code first, so that lastSmsCode below has one to return for this phone.
    post("home/index/verification", "phone", phone);
    String[] f = {"username", phone, "password", PASSWORD, "repass", PASSWORD, "phone", phone,
        "verification", TestSupport.backend().lastSmsCode(phone), "repair_depot", "新店汽修", "doorhead", "新店",
        "truename", "周新", "contact", phone, "region", region, "address", "新路1号", "isdaili", "0"};
    StringBuilder s = new StringBuilder();
    // The fixed fields go first and then `more`, both read as name/value pairs, so a name given in
    // both is sent twice. Each text part is the boundary line, its Content-Disposition header, a
    // blank line and the value, separated by CRLF as multipart/form-data requires.
    for (String[] fields : new String[][] {f, more})
      for (int i = 0; i < fields.length; i += 2)
        s.append("--zx\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
    // The two photo parts carry the filename p.jpg and the three-byte body "jpg".
    for (String n : new String[] {"path1", "path2"}) s.append("--zx\r\nContent-Disposition: form-data; name=\"").append(n).append("\"; filename=\"p.jpg\"\r\n\r\njpg\r\n");
    // The closing boundary "--zx--" ends the body; registration must answer code "10000" or the
    // test stops here.
    assertEquals("10000", send("home/index/register", "multipart/form-data; boundary=zx", s + "--zx--\r\n").get("code").getAsString());
    return phone;
  }

  /** A token of the user's own, for asking the stand-in what it holds. */
  static String token(String phone) {
    // Logs in with the shared PASSWORD and takes msg.token from the answer.
    return post("home/index/login", "username", phone, "password", PASSWORD).getAsJsonObject("msg").get("token").getAsString();
  }

  /**
   * Only fragments this manager holds directly are searched. The first instance of the type wins,
   * and if none is found the call fails with the type's simple name.
   */
  static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
    for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
    throw new AssertionError(type.getSimpleName());
  }

  /**
   * Returns main so that callers can chain, as checkout does with tab(main, 0).
   */
  static MainActivity tab(MainActivity main, int position) {
    ((EasyNavigationBar) main.findViewById(R.id.mEasyNavigationBar)).selectTab(position);
    return main;
  }

  /** The row at this position, once the list has laid it out. */
  static View row(RecyclerView list, int position) {
    // A holder exists only for laid-out positions, so the list scrolls first and the wait holds
    // until the position is bound.
    list.scrollToPosition(position);
    waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  /** Buys two H7 bulbs (45 yuan each) at once from the home tab: the checkout it opens. */
  static OrderPayActivity checkout(MainActivity main) {
    // The home tab holds the goods list that CheckoutTest.product searches, so tab 0 is selected
    // first.
    PartsDetailActivity page = CheckoutTest.product(tab(main, 0), CheckoutTest.H7).get();
    Dialog sheet = CheckoutTest.sheet(page, R.id.mNowBuyBut, "55W", "欧司朗");
    // Quantity is raised only once stock has loaded; one tap of add takes it from 1 to 2.
    waitFor("stock", () -> CheckoutTest.shown(sheet, R.id.mDialogStock).startsWith("(库存"));
    sheet.findViewById(R.id.mDialogNmbAdd).performClick();
    sheet.findViewById(R.id.mDialogNowBuyBut).performClick();
    return next(page, OrderPayActivity.class);
  }

  // ---- the jobs

  private static void fill(EditAddressActivity edit, String name, String phone, String detail) {
    // An empty string leaves that field blank, which the refusal cases rely on.
    type(edit, R.id.mConsignee, name);
    type(edit, R.id.mPhone, phone);
    type(edit, R.id.mDetailAddress, detail);
  }

  /**
   * Waits for an exact count, so callers also use it to wait out the reload after an add or
   * delete.
   */
  private static RecyclerView list(AddressListActivity book, int rows) {
    RecyclerView list = book.findViewById(R.id.mRecyclerView);
    waitFor(rows + " addresses", () -> list.getAdapter().getItemCount() == rows);
    return list;
  }

  /**
   * Reads the account's stored addresses. An index past the end gives null, so
   * assertNull(held(phone, n)) checks that at most n are stored.
   */
  private static JsonObject held(String phone, int i) {
    JsonArray all = CheckoutTest.held(phone, "home/address/index").getAsJsonArray("msg");
    return i < all.size() ? all.get(i).getAsJsonObject() : null;
  }

  @Test
  public void addAnAddressFromCheckoutAndPickIt() throws Exception {
    MainActivity main = TestSupport.login(newUser("浙江省杭州市滨江区"), PASSWORD);
    OrderPayActivity pay = checkout(main);
    // A fresh account has no address, so checkout shows its select-address prompt.
    waitFor("no address yet", () -> pay.findViewById(R.id.mSelectAddress).getVisibility() == View.VISIBLE);
    click(pay, R.id.mAddressLayout);
    AddressListActivity book = next(pay, AddressListActivity.class);
    list(book, 0);
    click(book, R.id.mAddAddressBut);
    EditAddressActivity edit = next(book, EditAddressActivity.class);
    assertEquals("新增地址", text(edit.getWindow().getDecorView(), R.id.mCommonTitle));
    // The picker indices 1, 0, 2 must give the region asserted on the next line.
    pickRegion(edit, R.id.mAddress, "mPickerView", 1, 0, 2);
    assertEquals("浙江省杭州市滨江区", text(edit.getWindow().getDecorView(), R.id.mAddress));
    fill(edit, "赵敏", "13711112222", "江南大道66号");
    click(edit, R.id.mRightTitle);
    waitForToast("操作成功");
    assertTrue(edit.isFinishing());

    // The book reloads after the form closes, so this waits for its one row before reading it.
    View r = row(list(book, 1), 0);
    assertEquals("赵敏", text(r, R.id.mName));
    assertEquals("浙江省杭州市滨江区江南大道66号", text(r, R.id.mAddress));
    // A book opened from checkout picks the tapped row: the book closes and checkout shows that
    // phone and address.
    r.performClick();
    assertTrue(book.isFinishing());
    View screen = pay.getWindow().getDecorView();
    assertEquals("13711112222", text(screen, R.id.mPhone));
    assertEquals("浙江省杭州市滨江区江南大道66号", text(screen, R.id.mAddress));
  }

  @Test
  public void setDefaultEditAndDeleteAddresses() {
    // The account is registered in 海珠区 with addresses added in the order 天河区, 越秀区, 海珠区, so the
    // book lists three rows with 海珠区 last.
    String phone = CheckoutTest.shop("海珠区", "天河区", "越秀区", "海珠区");
    OrderPayActivity pay = checkout(TestSupport.login(phone, PASSWORD));
    click(pay, R.id.mAddressLayout);
    AddressListActivity book = next(pay, AddressListActivity.class);
    RecyclerView list = list(book, 3);

    // Row 1 becomes the default, and its item's type turns 1. The backend then lists that address
    // first, which held(phone, 0) checks.
    row(list, 1).findViewById(R.id.mDefaultAddress).performClick();
    waitFor("default moved", () -> ((UserLocationBean) ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData().get(1)).getType() == 1);
    assertEquals("越秀区", held(phone, 0).get("county").getAsString());

    row(list, 2).findViewById(R.id.mEdit).performClick();
    EditAddressActivity edit = next(book, EditAddressActivity.class);
    View form = edit.getWindow().getDecorView();
    assertEquals("编辑地址", text(form, R.id.mCommonTitle));
    assertEquals("广东省广州市海珠区", text(form, R.id.mAddress));
    type(edit, R.id.mPhone, "13700001111");
    type(edit, R.id.mDetailAddress, "新港中路5号");
    click(edit, R.id.mRightTitle);
    waitForToast("操作成功");
    // row is called inside the wait so that each check reads whichever holder is bound after the
    // reload.
    waitFor("edited row", () -> text(row(list, 2), R.id.mPhone).equals("13700001111"));
    assertEquals("广东省广州市海珠区新港中路5号", text(row(list, 2), R.id.mAddress));

    // The first delete uses the row's own button and the second is made from inside the edit form;
    // after both, only the 海珠区 address is left.
    row(list, 0).findViewById(R.id.mDelete).performClick();
    list(book, 2);
    assertNull(held(phone, 2));
    row(list, 0).findViewById(R.id.mEdit).performClick();
    EditAddressActivity again = next(book, EditAddressActivity.class);
    click(again, R.id.mDeleteBut);
    waitFor("deleted in the form", again::isFinishing);
    list(book, 1);
    assertEquals("海珠区", held(phone, 0).get("county").getAsString());
    assertNull(held(phone, 1));
    // Submitting from this checkout must be refused with the 请选择地址 toast.
    click(pay, R.id.mPayBut);
    waitForToast("请选择地址");
  }

  @Test
  public void addressFormRefusesIncompleteFields() throws Exception {
    String phone = newUser("浙江省宁波市海曙区");
    MainActivity main = TestSupport.login(phone, PASSWORD);
    OrderPayActivity pay = checkout(main);
    click(pay, R.id.mAddressLayout);
    AddressListActivity book = next(pay, AddressListActivity.class);
    click(book, R.id.mAddAddressBut);
    EditAddressActivity edit = next(book, EditAddressActivity.class);
    // Each case is a name, a phone, a detail and the toast expected. They run in order with no
    // region picked yet, so the third case is refused only for the region.
    String[][] cases = {{"", "13722223333", "解放路8号", "请输入地址"}, {"孙立", "", "解放路8号", "请输入手机号码"},
        {"孙立", "13722223333", "解放路8号", "请选择地址"}};
    for (String[] c : cases) {
      fill(edit, c[0], c[1], c[2]);
      click(edit, R.id.mRightTitle);
      waitForToast(c[3]);
    }
    pickRegion(edit, R.id.mAddress, "mPickerView", 1, 1, 0);
    // With region, name and phone set, an empty detail is refused first.
    fill(edit, "孙立", "13722223333", "");
    click(edit, R.id.mRightTitle);
    waitForToast("请输入详细地址");
    // " 8号楼 " is five characters only when its spaces count, so this refusal requires the form to
    // count it trimmed, as three characters.
    type(edit, R.id.mDetailAddress, " 8号楼 ");
    click(edit, R.id.mRightTitle);
    waitForToast("详细地址不能低于5个字符");
    assertFalse(edit.isFinishing());
    // Nothing may reach the backend after the refusals.
    assertNull(held(phone, 0));
  }

  @Test
  public void claimedCouponsAreOfferedAtCheckoutWhenTheTotalReachesThem() {
    MainActivity main = tab(TestSupport.login(newUser("浙江省杭州市西湖区"), PASSWORD), 3);
    click(main, R.id.mMineWaitCouponLayout);
    CouponListActivity coupons = next(main, CouponListActivity.class);
    RecyclerView list = coupons.findViewById(R.id.mRecyclerView);
    // The coupon list offers three coupons to a fresh account.
    waitFor("coupons", () -> list.getAdapter().getItemCount() == 3);
    String[][] claims = {{"满50元可用", "领取成功"}, {"满100元可用", "领取成功"}, {"满50元可用", "您已领取过该优惠券"}};
    for (String[] c : claims) {
      // Walks the rows from the top until one shows the wanted threshold.
      int i = 0;
      while (!text(row(list, i), R.id.mItemCouponMan).equals(c[0])) i++;
      // Resetting toasts makes each wait see this click's toast, since the first two claims expect
      // the same text.
      ShadowToast.reset();
      row(list, i).performClick();
      waitForToast(c[1]);
    }
    // Two distinct claims succeed and the repeat is refused, so the mine tab counts 2.
    waitFor("coupon count", () -> text(main.getWindow().getDecorView(), R.id.mMineCoupon).equals("2"));

    OrderPayActivity pay = checkout(main);
    double total = Double.parseDouble(text(pay.getWindow().getDecorView(), R.id.mPartsTotalPrice));
    // Two bulbs at 45 make 90, which reaches the 50 threshold but not 100, so the sheet must offer
    // only the 满50 coupon.
    assertTrue(total >= 50 && total < 100);
    click(pay, R.id.mCouponsLayout);
    waitFor("coupon sheet", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.mCouponRecyclerView) != null);
    RecyclerView offered = ShadowDialog.getLatestDialog().findViewById(R.id.mCouponRecyclerView);
    assertEquals(1, offered.getAdapter().getItemCount());
    assertEquals("满 50 减 5", text(row(offered, 0), R.id.mItemOrderCouponMan));
  }
}
