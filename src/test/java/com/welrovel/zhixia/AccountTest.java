/*
 * Robolectric tests that drive the account screens end to end through TestSupport's helpers:
 * registering a shop, logging in, logging out and resetting a password. The helpers chain the
 * screens, from LoginActivity's 注册 link through the SMS step of RegisterActivity to
 * EditInfoActivity. fillShop then fills that form in the order it validates. Login state is
 * checked through PersonalInfoManger, whose isLogin reads the cached user, and tests that register
 * use a fresh random phone number.
 */
package com.welrovel.zhixia;

import static com.welrovel.zhixia.TestSupport.ERROR_PAGE;
import static com.welrovel.zhixia.TestSupport.answering;
import static com.welrovel.zhixia.TestSupport.backend;
import static com.welrovel.zhixia.TestSupport.click;
import static com.welrovel.zhixia.TestSupport.next;
import static com.welrovel.zhixia.TestSupport.pickRegion;
import static com.welrovel.zhixia.TestSupport.text;
import static com.welrovel.zhixia.TestSupport.type;
import static com.welrovel.zhixia.TestSupport.waitFor;
import static com.welrovel.zhixia.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import androidx.viewpager.widget.ViewPager;
import com.next.easynavigation.view.EasyNavigationBar;
import com.welrovel.zhixia.common.PersonalInfoManger;
import com.welrovel.zhixia.model.bean.UserInfoBean;
import com.welrovel.zhixia.utils.ACache;
import com.welrovel.zhixia.views.MainActivity;
import com.welrovel.zhixia.views.activitys.EditInfoActivity;
import com.welrovel.zhixia.views.activitys.ForgetPasswordActivity;
import com.welrovel.zhixia.views.activitys.ImageShowActivity;
import com.welrovel.zhixia.views.activitys.LoginActivity;
import com.welrovel.zhixia.views.activitys.RegisterActivity;
import com.welrovel.zhixia.views.activitys.RegisterSuccessActivity;
import com.yuyh.library.imgsel.ui.ISListActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account: register, log in, log out, reset the password. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {
  /**
   * Unseeded, so each run registers different phone numbers.
   */
  private static final Random RND = new Random();
  private static final String REGION = "浙江省宁波市江北区";
  private static final String AGENT_REGION = "广东省深圳市福田区";

  /**
   * Eight zero-padded digits after 136 give eleven digits; e.g. 42 becomes 13600000042.
   */
  private static String newPhone() {
    return String.format("136%08d", RND.nextInt(100_000_000));
  }

  /**
   * backend() runs before the activity is built, and setup takes the activity all the way to
   * resumed and visible.
   */
  private static LoginActivity loginScreen() {
    backend();
    return Robolectric.buildActivity(LoginActivity.class).setup().get();
  }

  /** Taps the send button and returns the code the stand-in sent once the app shows its answer. */
  private static String sendSms(Activity a, int button, String phone) {
    // The toast count is taken before the click, so the wait ends only on a toast shown after it.
    int before = ShadowToast.shownToastCount();
    click(a, button);
    waitFor("SMS answer", () -> ShadowToast.shownToastCount() > before);
    assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
    // The code is read back from backend() for this phone, so the caller can type the right one or
    // a wrong one.
    return backend().lastSmsCode(phone);
  }

  private static void assertLoginRefused(String phone, String pwd) {
    LoginActivity login = loginScreen();
    type(login, R.id.mLoginUser, phone);
    type(login, R.id.mLoginPwd, pwd);
    // The agreement is ticked first; without it the screen stops at 请同意服务条款, as
    // loginNeedsAgreementAndTheRightPassword shows.
    click(login, R.id.mAgreementLayout);
    click(login, R.id.mLoginBut);
    waitForToast("账号或密码错误");
    assertFalse(PersonalInfoManger.mInstance.isLogin());
  }

  private static RegisterActivity openRegister() {
    LoginActivity login = loginScreen();
    click(login, R.id.mLoginRegister);
    return next(login, RegisterActivity.class);
  }

  /** From the login screen's 注册 through RegisterActivity to the shop form. */
  private static EditInfoActivity openEditInfo(String phone, String pwd, boolean rightCode) {
    RegisterActivity reg = openRegister();
    type(reg, R.id.mRegisterPhone, phone);
    String code = sendSms(reg, R.id.mRegisterSendSms, phone);
    type(reg, R.id.mRegisterPwd, pwd);
    type(reg, R.id.mRegisterPwd2, pwd);
    // A wrong code is the sent one plus one, kept to six digits, so it never matches; e.g. 012345
    // becomes 012346 and 999999 becomes 000000.
    type(reg, R.id.mRegisterSms, rightCode ? code : String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
    click(reg, R.id.mRegisterBut);
    // The shop form opens even with a wrong code, because that code is only refused when the shop
    // form is submitted.
    return next(reg, EditInfoActivity.class);
  }

  /** Answers the image selector the photo view opens with a real picture from the cache dir. */
  private static void pickPhoto(EditInfoActivity edit, int view, String name) throws Exception {
    click(edit, view);
    // The click must start the image selector, and its intent is kept so the result answers that
    // same request.
    Intent request = shadowOf(edit).getNextStartedActivity();
    assertEquals(ISListActivity.class.getName(), request.getComponent().getClassName());
    File file = new File(edit.getCacheDir(), name + ".png");
    // A solid 400 by 300 picture written as PNG gives the app a real file it can decode.
    Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.rgb(40, 120, 200));
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    ArrayList<String> result = new ArrayList<>();
    result.add(file.getPath());
    // The picked path goes back as a string list under the key result, with RESULT_OK.
    shadowOf(edit).receiveResult(request, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result", result));
  }

  /** Runs the form's steps in the order of its checks; with checks, submits before each and expects its message. */
  private static void fillShop(EditInfoActivity edit, boolean checks) throws Exception {
    // Messages follow the order in which the form checks its fields. With checks on, message i is
    // expected while field i is still empty, and step i then fills that field.
    String[] messages = {"请输入企业营业执照名称", "请选择执照照片", "请填写门头名称", "请选择门头照片", "请填联系人姓名",
        "请填联系人电话", "请选择省市区", "请填写详细地址", "请同意服务条款", "请填写银行卡号"};
    for (int i = 0; i < messages.length; i++) {
      if (checks) {
        click(edit, R.id.mSubmitBut);
        assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
      }
      switch (i) {
        case 0: type(edit, R.id.mFactoryName, "江北汽修厂"); break;
        case 1: pickPhoto(edit, R.id.mLicensePhoto, "license"); break;
        case 2: type(edit, R.id.mDoorHeadName, "江北汽修"); break;
        case 3: pickPhoto(edit, R.id.mDoorHeadPhoto, "door"); break;
        case 4: type(edit, R.id.mContactPerson, "张三"); break;
        case 5: type(edit, R.id.mContactPhone, "13612345678"); break;
        // Picker indices 1, 1, 1 are the choice the test later reads back as REGION; the agent
        // picker's 0, 1, 1 gives AGENT_REGION.
        case 6: pickRegion(edit, R.id.mLocation, "mPickerView", 1, 1, 1); break;
        case 7: type(edit, R.id.mAddress, "江北大道1号"); break;
        // Step 8 ticks the agreement, joins as agent by tapping the dialog's yes button, and picks
        // the agent region; the stored user later shows agent flag 1.
        case 8:
          click(edit, R.id.mAgreementLayout);
          click(edit, R.id.mJoinIn);
          ShadowDialog.getLatestDialog().findViewById(R.id.mYes).performClick();
          pickRegion(edit, R.id.mAgentLocation, "mAgentPickerView", 0, 1, 1);
          break;
        default: type(edit, R.id.mBankCard, "6222000011112222");
      }
    }
  }

  @Test
  public void registerNewShopThenLogIn() throws Exception {
    String phone = newPhone();
    EditInfoActivity edit = openEditInfo(phone, "pass01", true);

    // Before filling, the licence sample opens in a viewer with one page, titled 1/1.
    click(edit, R.id.mLookLicenseDemo);
    ImageShowActivity show = next(edit, ImageShowActivity.class);
    assertEquals("1/1", text(show.getWindow().getDecorView(), R.id.mCommonTitle));
    assertEquals(1, ((ViewPager) show.findViewById(R.id.mViewPager)).getAdapter().getCount());

    fillShop(edit, false);
    assertEquals(REGION, text(edit.getWindow().getDecorView(), R.id.mLocation));
    assertEquals(AGENT_REGION, text(edit.getWindow().getDecorView(), R.id.mAgentLocation));
    // The picked photo must exist as a file of its own, separate from the cache path handed to the
    // form.
    assertTrue(edit.getMLicensePhotoFile().exists());
    assertNotEquals(new File(edit.getCacheDir(), "license.png"), edit.getMLicensePhotoFile());
    click(edit, R.id.mSubmitBut);
    // The success screen is waited for rather than read at once after submitting.
    RegisterSuccessActivity success = TestSupport.waitNext(edit, RegisterSuccessActivity.class);
    click(success, R.id.mSuccessBut);
    next(success, LoginActivity.class);
    // Leaving the success screen also finishes the shop form behind it.
    assertTrue(edit.isFinishing());

    // Logging in with the new account must bring every registration field back into the cached
    // user.
    TestSupport.login(phone, "pass01");
    UserInfoBean user = PersonalInfoManger.mInstance.getPersonalInfo();
    assertEquals(phone, user.getUsername());
    assertEquals(REGION, user.getRegion());
    assertEquals("1", user.isAgent());
    assertEquals(AGENT_REGION, user.getDailidiqu());
    assertEquals("6222000011112222", user.getBankCardNmb());
  }

  @Test
  public void loginNeedsAgreementAndTheRightPassword() {
    LoginActivity login = loginScreen();
    type(login, R.id.mLoginUser, TestSupport.USER);
    type(login, R.id.mLoginPwd, "wrong1");
    click(login, R.id.mLoginBut);
    // Without the agreement only its toast appears, and a count of 1 shows no other toast came
    // before or with it.
    assertEquals("请同意服务条款", ShadowToast.getTextOfLatestToast());
    assertEquals(1, ShadowToast.shownToastCount());

    click(login, R.id.mAgreementLayout);
    click(login, R.id.mLoginBut);
    waitForToast("账号或密码错误");
    assertFalse(PersonalInfoManger.mInstance.isLogin());
    // With answering(200, ERROR_PAGE) around the same click, the screen must show 数据异常 instead of
    // a login result.
    answering(200, ERROR_PAGE, () -> click(login, R.id.mLoginBut));
    waitForToast("数据异常");

    type(login, R.id.mLoginPwd, TestSupport.PASSWORD);
    click(login, R.id.mLoginBut);
    TestSupport.waitNext(login, MainActivity.class);
    assertTrue(PersonalInfoManger.mInstance.isLogin());
    assertEquals(TestSupport.USER, PersonalInfoManger.mInstance.getPersonalInfo().getUsername());
    // A successful login stores the user with a non-empty token.
    assertFalse(PersonalInfoManger.mInstance.getPersonalInfo().getToken().isEmpty());
  }

  @Test
  public void logoutReturnsToLoginAlsoOnNextStart() throws Exception {
    MainActivity main = TestSupport.login(TestSupport.USER, TestSupport.PASSWORD);
    ((EasyNavigationBar) main.findViewById(R.id.mEasyNavigationBar)).selectTab(3);
    // The logout button exists only after the tab at index 3 has built its views, so the test
    // waits for it.
    waitFor("mine tab", () -> main.findViewById(R.id.mMineOutLoginBut) != null);
    click(main, R.id.mMineOutLoginBut);
    next(main, LoginActivity.class);
    assertTrue(main.isFinishing());
    assertFalse(PersonalInfoManger.mInstance.isLogin());

    // The privacy_policy entry goes into the getFile store, separate from the get store that holds
    // the user, before the app is launched again.
    ACache.getFile(RuntimeEnvironment.getApplication()).put("privacy_policy", "privacy_policy");
    Activity splash = AppStartTest.launch();
    waitFor("routing", splash::isFinishing);
    assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void resetPasswordWithSmsCode() throws Exception {
    String phone = newPhone();
    // Registering with old001 first gives the reset an existing account to change.
    EditInfoActivity edit = openEditInfo(phone, "old001", true);
    fillShop(edit, false);
    click(edit, R.id.mSubmitBut);
    TestSupport.waitNext(edit, RegisterSuccessActivity.class);

    LoginActivity login = loginScreen();
    click(login, R.id.mLoginForgetPwd);
    ForgetPasswordActivity forget = next(login, ForgetPasswordActivity.class);
    type(forget, R.id.mForgetPhone, phone);
    String code = sendSms(forget, R.id.mForgetSendSms, phone);
    type(forget, R.id.mForgetPwd, "new002");
    type(forget, R.id.mForgetPwd2, "new002");
    // The code typed is the one read back for this phone, so the reset goes through.
    type(forget, R.id.mForgetSms, code);
    click(forget, R.id.mForgetBut);
    waitForToast("密码重置成功");
    assertTrue(forget.isFinishing());

    // After the reset the old password must be refused and the new one accepted.
    assertLoginRefused(phone, "old001");
    TestSupport.login(phone, "new002");
    assertEquals(phone, PersonalInfoManger.mInstance.getPersonalInfo().getUsername());
  }

  /** Both password forms check in the same order; returns once every field passes. */
  private static void passwordFormChecks(Activity a, int pwd, int pwd2, int phone, int sms, int submit, String number) {
    // Messages follow the order of the form's checks: each submit meets one empty or wrong field,
    // and the next step fixes only that field.
    String[] messages = {"请输入密码", "请再次输入密码", "两次密码不一致", "请输入手机号", "请输入验证码"};
    for (int i = 0; i < messages.length; i++) {
      click(a, submit);
      assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
      switch (i) {
        case 0: type(a, pwd, "abc123"); break;
        // abc124 makes the two passwords differ, so the next submit gives 两次密码不一致 before the
        // matching value is typed.
        case 1: type(a, pwd2, "abc124"); break;
        case 2: type(a, pwd2, "abc123"); break;
        case 3: type(a, phone, number); break;
        default: type(a, sms, "000000");
      }
    }
    // The final submit has every field filled; the caller checks what follows.
    click(a, submit);
  }

  @Test
  public void registerFormChecksAndBadPhoneRefused() {
    RegisterActivity reg = openRegister();
    // A five-digit number is refused, and the send button is left disabled.
    type(reg, R.id.mRegisterPhone, "12345");
    click(reg, R.id.mRegisterSendSms);
    waitForToast("请输入正确的手机号");
    assertFalse(reg.findViewById(R.id.mRegisterSendSms).isEnabled());
    // Clearing the phone lets passwordFormChecks meet 请输入手机号 at its place in the order.
    type(reg, R.id.mRegisterPhone, "");

    String phone = newPhone();
    passwordFormChecks(reg, R.id.mRegisterPwd, R.id.mRegisterPwd2, R.id.mRegisterPhone, R.id.mRegisterSms,
        R.id.mRegisterBut, phone);
    // Registration moves on to the shop form with phone, password and code as extras; the code
    // 000000 is not checked at this step.
    Intent intent = shadowOf(reg).getNextStartedActivity();
    assertEquals(EditInfoActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals(phone, intent.getStringExtra("mUserName"));
    assertEquals("abc123", intent.getStringExtra("mPwd"));
    assertEquals("000000", intent.getStringExtra("mSms"));

    RegisterActivity again = openRegister();
    type(again, R.id.mRegisterPhone, newPhone());
    // Same answering case as on the login screen, here while a code is sent.
    answering(200, ERROR_PAGE, () -> click(again, R.id.mRegisterSendSms));
    waitForToast("数据异常");
  }

  @Test
  public void forgetFormChecksAndUnknownPhoneRefused() {
    LoginActivity login = loginScreen();
    click(login, R.id.mLoginForgetPwd);
    ForgetPasswordActivity forget = next(login, ForgetPasswordActivity.class);
    passwordFormChecks(forget, R.id.mForgetPwd, R.id.mForgetPwd2, R.id.mForgetPhone, R.id.mForgetSms,
        R.id.mForgetBut, newPhone());
    // A number that was never registered is refused with 该手机号未注册, and the screen stays open.
    waitForToast("该手机号未注册");
    assertFalse(forget.isFinishing());
  }

  @Test
  public void shopFormChecksInOrderAndWrongSmsCodeRefused() throws Exception {
    String phone = newPhone();
    // A wrong code is used, so every field passes the form's checks and only the final submit
    // fails.
    EditInfoActivity edit = openEditInfo(phone, "pass01", false);
    fillShop(edit, true);
    click(edit, R.id.mSubmitBut);
    waitForToast("验证码错误");
    // No screen follows the refused submit, and the number cannot log in because it was never
    // registered.
    assertNull(shadowOf(edit).getNextStartedActivity());
    assertLoginRefused(phone, "pass01");
  }
}
