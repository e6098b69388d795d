package com.welrovel.zhixia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.github.kittinunf.fuel.core.FuelManager;
import com.squareup.otto.Bus;
import com.sun.net.httpserver.HttpServer;
import com.welrovel.zhixia.backend.BackendStub;
import com.welrovel.zhixia.utils.BusProvider;
import com.welrovel.zhixia.views.MainActivity;
import com.welrovel.zhixia.views.activitys.LoginActivity;
import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Shared steps of the app's tests: the in-process backend stand-in, waiting, logging in, screenshots. */
public final class TestSupport {
  public static final String USER = "13800000000";
  public static final String AGENT = "13900000000";
  public static final String PASSWORD = "123456";
  /** What a broken server in front of the shop answers with status 200. */
  public static final String ERROR_PAGE = "<html><body>502 Bad Gateway</body></html>";
  private static BackendStub backend;
  private static Application app;

  private TestSupport() {}

  /** Starts the backend stand-in once, where the app's settings (pom.xml) point. */
  public static synchronized BackendStub backend() {
    if (backend == null) {
      backend = BackendStub.start(Uri.parse(System.getProperty("zhixia.api")).getPort());
    }
    if (app != RuntimeEnvironment.getApplication()) {
      app = RuntimeEnvironment.getApplication();
      freshBus();
    }
    return backend;
  }

  /** Screens of earlier tests are never destroyed: a test's new app starts with nobody on the app's bus. */
  private static void freshBus() {
    try {
      Field handlers = Bus.class.getDeclaredField("handlersByType");
      handlers.setAccessible(true);
      ((Map<?, ?>) handlers.get(BusProvider.getDataBusInstance())).clear();
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Runs the main looper (virtual time moves on) until the condition holds; HTTP answers arrive meanwhile. */
  public static void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "; last toast: " + ShadowToast.getTextOfLatestToast());
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Runs the step while the app's shop address answers every call with this status and body, as a broken server
   * would, until that server has answered at least once.
   */
  public static void answering(int status, String body, Runnable step) {
    AtomicInteger answers = new AtomicInteger();
    HttpServer server;
    try {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    server.createContext("/", ex -> {
      byte[] out = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
      ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
      ex.getResponseBody().write(out);
      ex.close();
      answers.incrementAndGet();
    });
    server.start();
    FuelManager fuel = FuelManager.Companion.getInstance();
    String base = fuel.getBasePath();
    fuel.setBasePath("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    try {
      step.run();
      waitFor("an answer of the broken server", () -> answers.get() > 0);
    } finally {
      fuel.setBasePath(base);
      server.stop(0);
    }
  }

  /** Shows the list's load-more row at this position while the server fails, then taps its retry as a user would. */
  public static void retryAfterFailedLoad(RecyclerView list, int position) {
    answering(500, "", () -> list.scrollToPosition(position));
    waitFor("failed load", () -> {
      RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
      return row != null && "加载失败，请点我重试".equals(((TextView) row.itemView).getText().toString());
    });
    list.findViewHolderForAdapterPosition(position).itemView.performClick();
  }

  public static void waitForToast(String text) {
    waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
  }

  /** The next activity the given one started, as Android would create it. */
  public static <T extends Activity> T next(Activity from, Class<T> type) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    if (intent == null) fail("no activity started from " + from);
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /** Waits for the activity to start one of the given type, then creates it. */
  public static <T extends Activity> T waitNext(Activity from, Class<T> type) {
    Intent[] seen = new Intent[1];
    waitFor("start of " + type.getSimpleName(), () -> (seen[0] = shadowOf(from).getNextStartedActivity()) != null);
    assertEquals(type.getName(), seen[0].getComponent().getClassName());
    return Robolectric.buildActivity(type, seen[0]).setup().get();
  }

  public static void type(Activity activity, int id, String text) {
    ((EditText) activity.findViewById(id)).setText(text);
  }

  public static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  public static void click(Activity activity, int id) {
    activity.findViewById(id).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Clicks the view that builds the activity's region picker into its field, then turns the wheels and confirms. */
  public static void pickRegion(Activity activity, int view, String field, int o1, int o2, int o3) throws Exception {
    click(activity, view);
    Field f = activity.getClass().getDeclaredField(field);
    f.setAccessible(true);
    waitFor("region picker", () -> {
      try {
        return f.get(activity) != null;
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
    });
    ((OptionsPickerView<?>) f.get(activity)).select(o1, o2, o3);
  }

  /** Logs in through the login screen as a user would and returns the main screen it opens. */
  public static MainActivity login(String user, String password) {
    backend();
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    type(login, R.id.mLoginUser, user);
    type(login, R.id.mLoginPwd, password);
    click(login, R.id.mAgreementLayout);
    click(login, R.id.mLoginBut);
    return waitNext(login, MainActivity.class);
  }

  /** Draws the activity and, dimmed behind it, the dialog shown over it into a PNG. */
  public static Bitmap screenshot(Activity activity, Dialog dialog, String path) throws Exception {
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    root.draw(canvas);
    if (dialog != null && dialog.isShowing()) {
      canvas.drawColor(Color.argb(120, 0, 0, 0));
      View top = dialog.getWindow().getDecorView();
      canvas.save();
      canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
      top.draw(canvas);
      canvas.restore();
    }
    File out = new File(path);
    out.getParentFile().mkdirs();
    try (OutputStream os = new FileOutputStream(out)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
    }
    return bitmap;
  }
}
