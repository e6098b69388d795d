/*
 * Launches the app the way the launcher does and checks the privacy consent shown on first start.
 * launch resolves the manifest's launcher activity and sets it up, and privacyDialog polls for the
 * consent dialog while it shows. Agreeing stores the "privacy_policy" key in ACache and moves to
 * LoginActivity, while refusing finishes the splash with nothing started or stored. Once the key
 * is stored, the splash skips the dialog and routes by login state.
 */
package com.welrovel.zhixia;

import static com.welrovel.zhixia.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import com.welrovel.zhixia.customViews.dialog.PrivacyPolicyDialog;
import com.welrovel.zhixia.utils.ACache;
import com.welrovel.zhixia.views.MainActivity;
import com.welrovel.zhixia.views.activitys.LoginActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** First start: the app starts from the manifest's launcher, as Android starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

  /** The launcher activity that the manifest names, started by the launcher's intent. */
  static Activity launch() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // getLaunchIntentForPackage resolves the activity with the MAIN/LAUNCHER filter; with none it
    // returns null and the next line throws.
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // asSubclass throws ClassCastException if the named class is not an Activity.
    Class<? extends Activity> type =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    // setup drives create, start and resume and makes the window visible, so the splash runs its
    // start-up logic.
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  static Dialog privacyDialog() {
    // Returns null unless the latest dialog is a PrivacyPolicyDialog that is showing, so waitFor
    // can poll it.
    Dialog d = ShadowDialog.getLatestDialog();
    return d instanceof PrivacyPolicyDialog && d.isShowing() ? d : null;
  }

  /** Also what start.sh runs: a screenshot of the first screen, the consent dialog over the splash. */
  @Test
  public void firstStartAsksConsentAndAgreeingOpensLogin() throws Exception {
    assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
    Activity splash = launch();
    waitFor("consent dialog", () -> privacyDialog() != null);
    Dialog dialog = privacyDialog();
    Bitmap shot = TestSupport.screenshot(splash, dialog, "target/screenshots/start.png");
    assertTrue(shot.getWidth() > 0);

    dialog.findViewById(R.id.yes).performClick();
    // Agreeing stores the key with its own name as the value.
    assertEquals("privacy_policy", ACache.getFile(splash).getAsString("privacy_policy"));
    TestSupport.next(splash, LoginActivity.class);
    assertTrue(splash.isFinishing());
  }

  @Test
  public void disagreeingLeavesTheApp() throws Exception {
    Activity splash = launch();
    waitFor("consent dialog", () -> privacyDialog() != null);
    privacyDialog().findViewById(R.id.no).performClick();
    assertTrue(splash.isFinishing());
    // Refusing starts no activity and stores no consent.
    assertNull(shadowOf(splash).getNextStartedActivity());
    assertNull(ACache.getFile(splash).getAsString("privacy_policy"));
  }

  @Test
  public void laterStartsRouteByLoginStateWithoutDialog() throws Exception {
    // Storing the key beforehand makes this launch behave as it does after an earlier consent.
    ACache.getFile(RuntimeEnvironment.getApplication()).put("privacy_policy", "privacy_policy");
    Activity splash = launch();
    waitFor("routing", splash::isFinishing);
    assertNull(privacyDialog());
    assertEquals(LoginActivity.class.getName(),
        shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

    // After a login, the same launch routes to MainActivity instead.
    TestSupport.login(TestSupport.USER, TestSupport.PASSWORD);
    Activity again = launch();
    waitFor("routing", again::isFinishing);
    assertNull(privacyDialog());
    assertEquals(MainActivity.class.getName(),
        shadowOf(again).getNextStartedActivity().getComponent().getClassName());
  }
}
