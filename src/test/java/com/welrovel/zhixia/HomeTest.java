/*
 * Robolectric tests for the home tab of MainActivity and the region screen it opens, driven
 * through real views at a 360dp-by-760dp screen. Every test starts from CatalogueTest.home() and
 * uses shared helpers to settle the looper, collect row texts and read the next started activity.
 * The banner and category grid must switch to the parts tab with a chosen category. The header
 * entries open search, messages, region and web screens, and the service and QR dialogs act on the
 * device. LegacyMediaStore and the Place geocoder shadow hold state that a test fills or reads
 * back, and Place.address must be set before home() starts locating.
 */
package com.welrovel.zhixia;

import static com.welrovel.zhixia.CatalogueTest.fragment;
import static com.welrovel.zhixia.CatalogueTest.home;
import static com.welrovel.zhixia.CatalogueTest.settle;
import static com.welrovel.zhixia.CatalogueTest.shown;
import static com.welrovel.zhixia.CatalogueTest.tab;
import static com.welrovel.zhixia.CatalogueTest.texts;
import static com.welrovel.zhixia.TestSupport.click;
import static com.welrovel.zhixia.TestSupport.next;
import static com.welrovel.zhixia.TestSupport.text;
import static com.welrovel.zhixia.TestSupport.waitFor;
import static com.welrovel.zhixia.TestSupport.waitForToast;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.welrovel.zhixia.customViews.dialog.BottomSelectServiceDialog;
import com.welrovel.zhixia.customViews.dialog.CommonDialog;
import com.welrovel.zhixia.views.MainActivity;
import com.welrovel.zhixia.views.activitys.H5Activity;
import com.welrovel.zhixia.views.activitys.MessageListActivity;
import com.welrovel.zhixia.views.activitys.PartsSearchActivity;
import com.welrovel.zhixia.views.activitys.SearchCityActivity;
import com.welrovel.zhixia.views.fragment.HomeFragment;
import com.welrovel.zhixia.views.fragment.PartsClassifyFragment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The home tab and the region choice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

  private static View header(MainActivity main) {
    // Banner and category grid live in HomeFragment's header view, not in its main layout, so
    // every lookup below goes through here.
    return fragment(main, HomeFragment.class).getMHeadView();
  }

  private static ViewPager banner(MainActivity main) {
    // The banner widget wraps its ViewPager as its first child; the cast relies on that layout.
    return (ViewPager) ((ViewGroup) header(main).findViewById(R.id.mHeaderBanner)).getChildAt(0);
  }

  /** Turns the banner to slide k and taps it. */
  private static void tapSlide(MainActivity main, int k) {
    ViewPager pager = banner(main);
    // Jumping without smooth scrolling and then settling lets layout finish, so scrollX equals the
    // new page's left edge before the search below.
    pager.setCurrentItem(k, false);
    settle();
    for (int i = 0; i < pager.getChildCount(); i++) {
      // The pager keeps neighbouring pages as children too, so the shown slide is the one whose
      // left edge equals the scroll offset. For example, slide 2 starts at two page widths, which
      // is scrollX once slide 2 is current.
      if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
        pager.getChildAt(i).performClick();
        settle();
        return;
      }
    }
    // Reached only when no child lines up with the scroll offset, meaning the requested slide
    // never came on screen.
    fail("slide " + k + " not shown");
  }

  /** The parts tab, once it shows; its highlighted category followed by the sub-categories on the right. */
  private static List<String> partsTabShows(MainActivity main) {
    Fragment parts = fragment(main, PartsClassifyFragment.class);
    // Fails at once if the tap did not switch to the parts tab.
    assertFalse(parts.isHidden());
    RecyclerView names = parts.requireView().findViewById(R.id.mClassifyNameRecyclerView);
    List<String> r = new ArrayList<>();
    for (int i = 0; i < names.getChildCount(); i++) {
      View row = names.getChildAt(i);
      // The left list marks its selected category only by a visible underline view, so the result
      // starts with the highlighted name and then appends the right-hand sub-category names in row
      // order.
      if (row.findViewById(R.id.mPartsClassifyLine).getVisibility() == View.VISIBLE) r.add(text(row, R.id.mPartsClassifyName));
    }
    r.addAll(texts(parts.requireView().findViewById(R.id.mClassifyListRecyclerView), R.id.mPartsClassifyListName));
    return r;
  }

  @Test
  public void bannerAndCategoryGridOpenThePartsTabOnTheirCategory() {
    MainActivity main = home();
    Fragment parts = fragment(main, PartsClassifyFragment.class);
    // Visiting the parts tab first and waiting for its four categories ensures the list is loaded
    // before banner taps try to select one.
    tab(main, 1);
    waitFor("categories", () -> texts(parts.requireView().findViewById(R.id.mClassifyNameRecyclerView), R.id.mPartsClassifyName).size() == 4);
    tab(main, 0);
    assertEquals(7, banner(main).getAdapter().getCount());

    // Slide 4 has no category behind it, so the parts tab must stay hidden.
    tapSlide(main, 4);
    assertTrue(parts.isHidden());
    tapSlide(main, 0);
    // Slide 0 lands on 雨刷火花塞 with its two sub-categories; slide 1 below lands on 灯泡喇叭.
    assertEquals(asList("雨刷火花塞", "雨刷", "火花塞"), partsTabShows(main));
    tab(main, 0);
    tapSlide(main, 1);
    assertEquals(asList("灯泡喇叭", "灯泡", "喇叭"), partsTabShows(main));

    tab(main, 0);
    RecyclerView grid = header(main).findViewById(R.id.mHeaderClassifyRecyclerView);
    assertEquals(asList("雨刷", "灯泡", "火花塞", "喇叭", "易损件", "轮胎", "机油", "三滤", "皮带", "刹车片"),
        texts(grid, R.id.mItemHomeClassifyName));
    // Child 5 of the grid is 轮胎. Its tab shows 汽保工具 highlighted with 机油 and 轮胎 as sub-categories,
    // so the grid selects the category containing the item, not one named after it.
    grid.getChildAt(5).performClick();
    settle();
    assertEquals(asList("汽保工具", "机油", "轮胎"), partsTabShows(main));
  }

  @Test
  public void homeEntriesOpenTheirScreens() {
    MainActivity main = home();
    View home = fragment(main, HomeFragment.class).requireView();
    home.findViewById(R.id.mSearchLayout).performClick();
    next(main, PartsSearchActivity.class);
    home.findViewById(R.id.mMessageBut).performClick();
    // Only the launch intent is checked; the message list itself is exercised in MineTest.
    assertEquals(MessageListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    home.findViewById(R.id.mRegionLayout).performClick();
    SearchCityActivity city = next(main, SearchCityActivity.class);
    // The region screen opens with the home label's current district as its selection.
    assertEquals(text(home, R.id.mTvRegion), shown(city, R.id.mSelectedLocation));

    // Index i pairs each header link with its expected title and the URL passed as the mH5Url
    // extra.
    int[] links = {R.id.mHeaderBrand, R.id.mHeaderBrandA};
    String[][] pages = {{"公司官网", "http://www.company.example"}, {"查询", "http://query.example"}};
    for (int i = 0; i < 2; i++) {
      header(main).findViewById(links[i]).performClick();
      H5Activity h5 = next(main, H5Activity.class);
      assertEquals(pages[i][0], shown(h5, R.id.mCommonTitle));
      assertEquals(pages[i][1], h5.getIntent().getStringExtra("mH5Url"));
    }
  }

  @Test
  public void serviceButtonOffersTheStandInsPhoneAndWeChatFindsNoWeChat() {
    MainActivity main = home();
    waitFor("service dialog", () -> {
      // Clicks only while the service dialog is not yet the latest one, so retries while home is
      // still loading do not stack several dialogs.
      if (!(ShadowDialog.getLatestDialog() instanceof BottomSelectServiceDialog)) click(main, R.id.mServicePhone);
      return ShadowDialog.getLatestDialog() instanceof BottomSelectServiceDialog;
    });
    Dialog dialog = ShadowDialog.getLatestDialog();
    dialog.findViewById(R.id.mPhone).performClick();
    // Choosing the phone entry closes the dialog and starts an ACTION_DIAL intent, which opens the
    // dialer without placing a call.
    assertFalse(dialog.isShowing());
    Intent dial = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals("tel:400-800-1234", dial.getDataString());

    click(main, R.id.mServicePhone);
    // The second tap shows the same dialog instance again rather than creating a new one.
    assertTrue(dialog.isShowing());
    dialog.findViewById(R.id.mWxService).performClick();
    assertFalse(dialog.isShowing());
    // Without the WeChat app on the device, this choice closes the dialog and starts nothing.
    assertNull(shadowOf(main).getNextStartedActivity());
  }

  /** The device's media store with legacy external storage (the manifest asks for it): rows naming files. */
  public static class LegacyMediaStore extends ContentProvider {
    /**
     * Rows are kept in insertion order. insert() answers with the URI plus the new row count as
     * id, so the first insert gets id 1.
     */
    final List<ContentValues> rows = new ArrayList<>();

    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
    /**
     * Queries return no cursor; the tests only read rows directly.
     */
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  @Test
  public void qrCodeDialogSavesThePictureToTheGallery() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Both storage permissions are granted up front so the save path runs without a permission
    // request.
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    LegacyMediaStore gallery = new LegacyMediaStore();
    // Registering under the media store authority sends the app's gallery inserts to this
    // provider.
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, gallery);
    MainActivity main = home();
    header(main).findViewById(R.id.mHeaderBrandB).performClick();
    settle();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog instanceof CommonDialog && dialog.isShowing());
    dialog.findViewById(R.id.mIvQrCode).performClick();
    waitForToast("保存图片成功");
    // The picture goes into a Paperless folder under external storage; exactly one non-empty .PNG
    // file must be there.
    File[] saved = new File(Environment.getExternalStorageDirectory(), "Paperless").listFiles();
    assertEquals(1, saved.length);
    assertTrue(saved[0].getName().endsWith(".PNG") && saved[0].length() > 0);
    // The gallery row's DATA column must name the file just written, by its absolute path.
    assertEquals(saved[0].getAbsolutePath(), gallery.rows.get(0).getAsString(MediaStore.Images.Media.DATA));

    File store = saved[0].getParentFile();
    // Replaces the folder with a plain file of the same name so the next save cannot write into
    // it; each step of the chain must succeed.
    assertTrue(saved[0].delete() && store.delete() && store.createNewFile());
    dialog.findViewById(R.id.mIvQrCode).performClick();
    waitForToast("保存图片失败");
    // A failed save adds no gallery row.
    assertEquals(1, gallery.rows.size());
  }

  private static SearchCityActivity openRegion(MainActivity main) {
    fragment(main, HomeFragment.class).requireView().findViewById(R.id.mRegionLayout).performClick();
    return next(main, SearchCityActivity.class);
  }

  private static void pick(SearchCityActivity city, int o1, int o2, int o3) throws Exception {
    // The three numbers are wheel indices for the picker's three columns. For example, (0, 1, 1)
    // yields 福田区 in the test below.
    TestSupport.pickRegion(city, R.id.mSelectLocationLayout, "mPickerView", o1, o2, o3);
    settle();
  }

  @Test
  public void regionPickerChoiceShowsOnHomeAndKeepsFiveRecentPlaces() throws Exception {
    MainActivity main = home();
    TextView region = fragment(main, HomeFragment.class).requireView().findViewById(R.id.mTvRegion);
    SearchCityActivity city = openRegion(main);
    // The first choice shows on the region screen, and the home label takes it and becomes
    // visible.
    pick(city, 0, 1, 1);
    assertEquals("福田区", shown(city, R.id.mSelectedLocation));
    assertEquals("福田区", region.getText().toString());
    assertEquals(View.VISIBLE, region.getVisibility());

    // Seven picks in all, with (0, 1, 1) chosen twice. History lists newest first and keeps five.
    // The repeated 福田区 keeps its old slot instead of moving up, so it is the entry dropped when
    // the last pick, 海曙区, arrives.
    int[][] more = {{1, 0, 0}, {1, 1, 1}, {0, 0, 2}, {1, 0, 2}, {0, 1, 1}, {1, 1, 0}};
    for (int[] p : more) pick(city, p[0], p[1], p[2]);
    RecyclerView his = city.findViewById(R.id.mHisRecyclerView);
    settle();
    assertEquals(asList("海曙区", "滨江区", "海珠区", "江北区", "西湖区"), texts(his, R.id.mTvName));
    assertEquals("海曙区", region.getText().toString());

    // Row 3 is 江北区. Choosing from history selects it without reordering the list, as the unchanged
    // list on the reopened screen confirms.
    his.getChildAt(3).performClick();
    assertEquals("江北区", shown(city, R.id.mSelectedLocation));
    assertEquals("江北区", region.getText().toString());

    SearchCityActivity again = openRegion(main);
    // A fresh region screen starts from the saved choice and the saved history.
    assertEquals("江北区", shown(again, R.id.mSelectedLocation));
    settle();
    assertEquals(asList("海曙区", "滨江区", "海珠区", "江北区", "西湖区"),
        texts(again.findViewById(R.id.mHisRecyclerView), R.id.mTvName));

    // Index 2 in the first column yields a region shown under its full name, 澳门特别行政区, on both
    // screens.
    pick(again, 2, 0, 0);
    assertEquals("澳门特别行政区", shown(again, R.id.mSelectedLocation));
    assertEquals("澳门特别行政区", region.getText().toString());
  }

  /** The device's geocoder: the place at any point is the address given. */
  @Implements(Geocoder.class)
  public static class Place {
    /**
     * Static, so the test can set it before the app creates its own Geocoder, and all instances
     * answer with it.
     */
    static Address address;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int max) {
      // Ignores the coordinates and max and always answers with a one-element list; if address is
      // unset, that element is null.
      return asList(address);
    }
  }

  @Test
  @Config(shadows = Place.class)
  public void currentPlaceComesFromTheDevicesLocation() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Location permissions, an enabled GPS provider and a simulated fix let the app obtain a
    // position without any prompt.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    Location here = new Location(LocationManager.GPS_PROVIDER);
    here.setLatitude(30.25);
    here.setLongitude(120.13);
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(lm).simulateLocation(here);
    // The shadowed geocoder turns any position into this address, so 西湖区 is the district the app
    // should display.
    Place.address = new Address(Locale.CHINA);
    Place.address.setAdminArea("浙江省");
    Place.address.setLocality("杭州市");
    Place.address.setSubLocality("西湖区");

    MainActivity main = home();
    TextView region = fragment(main, HomeFragment.class).requireView().findViewById(R.id.mTvRegion);
    waitFor("located district on home", () -> "西湖区".equals(region.getText().toString()));
    SearchCityActivity city = openRegion(main);
    waitFor("current place", () -> "西湖区".equals(shown(city, R.id.mCurrentLocation)));
    // Picking (0, 0, 0), 天河区, replaces the located district on home.
    pick(city, 0, 0, 0);
    assertEquals("天河区", region.getText().toString());

    SearchCityActivity again = openRegion(main);
    waitFor("current place again", () -> "西湖区".equals(shown(again, R.id.mCurrentLocation)));
    // Reopening locates again but leaves the chosen region on home untouched until the
    // current-location entry is tapped.
    assertEquals("天河区", region.getText().toString());
    click(again, R.id.mCurrentLocation);
    assertEquals("西湖区", shown(again, R.id.mSelectedLocation));
    assertEquals("西湖区", region.getText().toString());
  }
}
