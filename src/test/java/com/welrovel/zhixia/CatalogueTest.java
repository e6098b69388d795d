/*
 * Robolectric tests for browsing goods: the parts tab's categories, a sub-category's list with its
 * sorting and its end, paging in the home list, search with its history, and the product page.
 * Screens are read through texts, which sees only rows currently laid out, so the fixed
 * w360dp-h760dp screen decides how many rows each check can see. settle advances the main looper
 * by 100 ms of virtual time after taps, and activities the app starts are reached through
 * TestSupport.next.
 */
package com.welrovel.zhixia;

import static com.welrovel.zhixia.TestSupport.ERROR_PAGE;
import static com.welrovel.zhixia.TestSupport.PASSWORD;
import static com.welrovel.zhixia.TestSupport.USER;
import static com.welrovel.zhixia.TestSupport.answering;
import static com.welrovel.zhixia.TestSupport.click;
import static com.welrovel.zhixia.TestSupport.login;
import static com.welrovel.zhixia.TestSupport.next;
import static com.welrovel.zhixia.TestSupport.text;
import static com.welrovel.zhixia.TestSupport.type;
import static com.welrovel.zhixia.TestSupport.waitFor;
import static com.welrovel.zhixia.TestSupport.waitForToast;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.welrovel.zhixia.views.MainActivity;
import com.welrovel.zhixia.views.activitys.PartsDetailActivity;
import com.welrovel.zhixia.views.activitys.PartsListActivity;
import com.welrovel.zhixia.views.activitys.PartsSearchActivity;
import com.welrovel.zhixia.views.fragment.HomeFragment;
import com.welrovel.zhixia.views.fragment.PartsClassifyFragment;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The catalogue: parts tab, parts list, search, product page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogueTest {

  static void settle() {
    // Runs every main-looper task due within the next 100 ms of the paused clock, such as delayed
    // posts and layout.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  /** Logs in as the user; the location request the home tab makes on the way is left unanswered. */
  static MainActivity home() {
    MainActivity main = login(USER, PASSWORD);
    // Each call pops one recorded start. The empty loop drains them all, so later checks of
    // started activities see only new ones.
    while (shadowOf(main).getNextStartedActivity() != null) {}
    return main;
  }

  static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
    for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
    // Same search as AddressCouponTest.fragment, but the failure message puts "no " before the
    // type name.
    throw new AssertionError("no " + type.getSimpleName());
  }

  static void tab(MainActivity main, int i) {
    // The bar's second child holds the tab buttons, so tab i is clicked directly rather than
    // through selectTab, and the looper then settles.
    ViewGroup bar = main.findViewById(R.id.mEasyNavigationBar);
    ((ViewGroup) bar.getChildAt(1)).getChildAt(i).performClick();
    settle();
  }

  static String shown(Activity a, int id) {
    return text(a.getWindow().getDecorView(), id);
  }

  /** The texts of the given view in each shown row of a list, top to bottom. */
  static List<String> texts(RecyclerView list, int id) {
    settle();
    List<String> r = new ArrayList<>();
    // Only attached children are read, so off-screen rows are missing. Rows without the view, such
    // as the list's footer, are skipped.
    for (int i = 0; i < list.getChildCount(); i++) {
      TextView t = list.getChildAt(i).findViewById(id);
      if (t != null) r.add(t.getText().toString());
    }
    return r;
  }

  private static void tapRow(RecyclerView list, int id, String name) {
    // The name must be in a shown row: otherwise indexOf gives -1 and getChildAt returns null.
    list.getChildAt(texts(list, id).indexOf(name)).performClick();
    settle();
  }

  private static <T extends View> T view(Fragment f, int id) {
    // requireView throws if the fragment has no view yet.
    return f.requireView().findViewById(id);
  }

  private static void waitTitles(Activity list, List<String> expected) {
    waitFor("list " + expected, () -> {
      RecyclerView rv = list.findViewById(R.id.mRecyclerView);
      // Titles must match in both order and count, and the list must be attached, so an old list
      // that has not yet been replaced does not pass.
      return rv != null && rv.isAttachedToWindow() && expected.equals(texts(rv, R.id.mItemTitle));
    });
  }

  private static PartsListActivity openSubCategory(MainActivity main, String category, String sub) {
    tab(main, 1);
    PartsClassifyFragment parts = fragment(main, PartsClassifyFragment.class);
    // Waits for all four categories before tapping, since the rows arrive from the backend.
    waitFor("categories", () -> texts(view(parts, R.id.mClassifyNameRecyclerView), R.id.mPartsClassifyName).size() == 4);
    tapRow(view(parts, R.id.mClassifyNameRecyclerView), R.id.mPartsClassifyName, category);
    tapRow(view(parts, R.id.mClassifyListRecyclerView), R.id.mPartsClassifyListName, sub);
    return next(main, PartsListActivity.class);
  }

  @Test
  public void partsTabShowsCategoriesAndASubCategoryOpensItsParts() {
    MainActivity main = home();
    tab(main, 1);
    PartsClassifyFragment parts = fragment(main, PartsClassifyFragment.class);
    RecyclerView names = view(parts, R.id.mClassifyNameRecyclerView);
    waitFor("categories", () -> texts(names, R.id.mPartsClassifyName).size() == 4);
    assertEquals(asList("易损件", "汽保工具", "灯泡喇叭", "雨刷火花塞"), texts(names, R.id.mPartsClassifyName));
    // The first category's marker line is visible, because it is selected by default with its
    // sub-categories beside it.
    assertEquals(View.VISIBLE, names.getChildAt(0).findViewById(R.id.mPartsClassifyLine).getVisibility());
    assertEquals(asList("三滤", "刹车片", "皮带"), texts(view(parts, R.id.mClassifyListRecyclerView), R.id.mPartsClassifyListName));

    view(parts, R.id.mEditCarType).performClick();
    next(main, PartsSearchActivity.class);

    // Opening a sub-category a second time works because openSubCategory reselects tab 1 itself.
    PartsListActivity list = openSubCategory(main, "汽保工具", "机油");
    assertEquals("汽保工具", shown(list, R.id.mCommonTitle));
    waitTitles(list, asList("全合成机油 4L", "半合成机油 4L"));
    View first = ((RecyclerView) list.findViewById(R.id.mRecyclerView)).getChildAt(0);
    assertEquals("编号：JY-4001", text(first, R.id.mItemNo));
    assertEquals("价格: ¥298.00", text(first, R.id.mItemPrice));
  }

  /** Waits until the list shows the three filters, the numbers in the given column (price or sales) in that order. */
  private static void waitSorted(Activity list, int column, boolean ascending) {
    waitFor("list sorted", () -> {
      RecyclerView rv = list.findViewById(R.id.mRecyclerView);
      // All three filters must be shown. They are compared as sets because each sort reorders
      // them.
      if (rv == null || !rv.isAttachedToWindow() || !new HashSet<>(texts(rv, R.id.mItemTitle)).equals(new HashSet<>(asList("空气滤清器", "空调滤清器", "机油滤清器")))) return false;
      List<Double> values = new ArrayList<>();
      // Keeps only digits and dots, so "价格: ¥298.00" gives 298.0. The column's values are then
      // compared with a sorted copy, so equal values pass in any order.
      for (String t : texts(rv, column)) values.add(Double.parseDouble(t.replaceAll("[^0-9.]", "")));
      List<Double> sorted = new ArrayList<>(values);
      sorted.sort(ascending ? Comparator.naturalOrder() : Comparator.reverseOrder());
      return values.equals(sorted);
    });
  }

  @Test
  public void partsListSortsByPriceAndSalesAndEndsWhenNoMore() {
    MainActivity main = home();
    PartsListActivity list = openSubCategory(main, "易损件", "三滤");
    // The default order is by price, highest first. Tapping price switches it to lowest first, and
    // tapping sales sorts highest first and checks its box.
    waitSorted(list, R.id.mItemPrice, false);
    click(list, R.id.mTvPriceFilter);
    waitSorted(list, R.id.mItemPrice, true);
    click(list, R.id.mTvSalesFilter);
    waitSorted(list, R.id.mItemNmb, false);
    assertTrue(((CheckBox) list.findViewById(R.id.mTvSalesFilter)).isChecked());
    click(list, R.id.mTvDefaultFilter);
    waitSorted(list, R.id.mItemPrice, false);
    RecyclerView rv = list.findViewById(R.id.mRecyclerView);
    // Position 3 follows the three filters; the footer there shows that no more data exists.
    rv.scrollToPosition(3);
    settle();
    assertEquals("没有更多数据", ((TextView) rv.findViewHolderForAdapterPosition(3).itemView).getText().toString());
  }

  @Test
  public void homeListLoadsTheNextPageWhileTheStandInHasMore() {
    MainActivity main = home();
    RecyclerView rv = view(fragment(main, HomeFragment.class), R.id.mRecyclerView);
    // Position 0 holds no goods and the last position is the footer, so ten goods give 12 rows.
    waitFor("first page", () -> rv.getAdapter().getItemCount() == 1 + 10 + 1);
    // Position 11 is the footer after the first ten goods.
    TestSupport.retryAfterFailedLoad(rv, 11);
    // The second page adds two goods, making 14 rows, and the footer moves to position 13.
    waitFor("second page", () -> rv.getAdapter().getItemCount() == 1 + 12 + 1);
    rv.scrollToPosition(13);
    waitFor("end of list", () -> {
      RecyclerView.ViewHolder last = rv.findViewHolderForAdapterPosition(13);
      return last != null && "没有更多数据".equals(((TextView) last.itemView).getText().toString());
    });
    List<String> shown = texts(rv, R.id.mItemTitle);
    // The two goods of the second page end the list.
    assertEquals(asList("空调滤清器", "机油滤清器"), shown.subList(shown.size() - 2, shown.size()));
  }

  private static PartsSearchActivity openSearch(MainActivity main) {
    fragment(main, HomeFragment.class).requireView().findViewById(R.id.mSearchLayout).performClick();
    return next(main, PartsSearchActivity.class);
  }

  private static List<String> history(Activity search) {
    ViewGroup tags = search.findViewById(R.id.mSearchHistoryTagFlowLayout);
    List<String> r = new ArrayList<>();
    for (int i = 0; i < tags.getChildCount(); i++) r.add(((TextView) tags.getChildAt(i)).getText().toString());
    return r;
  }

  private static String search(PartsSearchActivity search, String term) {
    type(search, R.id.mSearchEdit, term);
    click(search, R.id.mSearchBut);
    // Consumes the started intent and returns its mGoodsName extra, the term handed to the list
    // screen.
    return shadowOf(search).getNextStartedActivity().getStringExtra("mGoodsName");
  }

  @Test
  public void searchRefusesEmptyTermsAndKeepsFiveNewestTerms() {
    MainActivity main = home();
    PartsSearchActivity search = openSearch(main);
    // An empty term is refused, and nothing is started.
    click(search, R.id.mSearchBut);
    waitForToast("请输入搜索内容");
    assertNull(shadowOf(search).getNextStartedActivity());

    type(search, R.id.mSearchEdit, "滤清器");
    click(search, R.id.mSearchBut);
    PartsListActivity list = next(search, PartsListActivity.class);
    waitTitles(list, asList("空气滤清器", "空调滤清器", "机油滤清器"));
    assertEquals(asList("滤清器"), history(search));

    // History keeps the five newest terms, newest first. Traced: after 滤清器, 机油, 灯泡, 喇叭 and 雨刷, the
    // sixth term 轮胎 pushes out 滤清器. The repeated 灯泡 is not added again and keeps its place.
    for (String t : new String[] {"机油", "灯泡", "喇叭", "雨刷", "轮胎", "灯泡"}) assertEquals(t, search(search, t));
    assertEquals(asList("轮胎", "雨刷", "喇叭", "灯泡", "机油"), history(search));

    ((ViewGroup) search.findViewById(R.id.mSearchHistoryTagFlowLayout)).getChildAt(1).performClick();
    // Tag 1 is 雨刷. Searching from a tag leaves the history order unchanged.
    waitTitles(next(search, PartsListActivity.class), asList("无骨雨刷"));
    assertEquals(asList("轮胎", "雨刷", "喇叭", "灯泡", "机油"), history(search));

    click(search, R.id.mSearchHistoryCancelBut);
    assertEquals(asList(), history(search));
    // A freshly opened search screen also shows no history, so clearing it is stored and not only
    // shown.
    assertEquals(asList(), history(openSearch(main)));
  }

  @Test
  public void searchWithoutMatchesShowsTheEmptyStateWhichReloads() {
    MainActivity main = home();
    PartsSearchActivity search = openSearch(main);
    type(search, R.id.mSearchEdit, "刹车盘");
    click(search, R.id.mSearchBut);
    PartsListActivity list = next(search, PartsListActivity.class);
    waitFor("empty state", () -> label(list, "暂无数据") != null);
    // Tapping the empty state reloads: the label goes, and a progress bar shows until the empty
    // state returns.
    label(list, "暂无数据").performClick();
    assertNull(label(list, "暂无数据"));
    assertTrue(find(list.getWindow().getDecorView(), v -> v instanceof ProgressBar) != null);
    waitFor("empty state again", () -> label(list, "暂无数据") != null);

    type(search, R.id.mSearchEdit, "滤清器");
    click(search, R.id.mSearchBut);
    // A one-element array lets the lambda hand back the screen it opened.
    PartsListActivity[] broken = {null};
    // A list opened while the backend answers status 200 with ERROR_PAGE must also end in the
    // empty state.
    answering(200, ERROR_PAGE, () -> broken[0] = next(search, PartsListActivity.class));
    waitFor("empty state of a broken answer", () -> label(broken[0], "暂无数据") != null);
  }

  private static View find(View v, Predicate<View> what) {
    // Searches depth-first, parents before children. isShown is false under any hidden ancestor,
    // so hidden subtrees never match.
    if (v.isShown() && what.test(v)) return v;
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      View r = find(((ViewGroup) v).getChildAt(i), what);
      if (r != null) return r;
    }
    return null;
  }

  private static View label(Activity a, String label) {
    return find(a.getWindow().getDecorView(), v -> v instanceof TextView && label.equals(((TextView) v).getText().toString()));
  }

  @Test
  public void productPageShowsThePartsPicturesPriceAndIntro() {
    MainActivity main = home();
    RecyclerView rv = view(fragment(main, HomeFragment.class), R.id.mRecyclerView);
    // More than two rows means at least one goods row besides the first row and the footer.
    waitFor("home list", () -> rv.getAdapter().getItemCount() > 2);
    rv.scrollToPosition(1);
    settle();
    View row = rv.findViewHolderForAdapterPosition(1).itemView;
    // The list's sales text minus its 销量 prefix must reappear as the page's 已售 count.
    String sold = text(row, R.id.mItemNmb).replace("销量", "");
    row.performClick();
    PartsDetailActivity detail = next(main, PartsDetailActivity.class);
    assertEquals("205/55R16 轮胎", shown(detail, R.id.mCommonTitle));
    waitFor("product", () -> shown(detail, R.id.mTvDesc).equals("205/55R16 轮胎"));
    assertEquals("产品编号:LT-5001", shown(detail, R.id.mTvNo));
    assertEquals("¥420.00", shown(detail, R.id.mTvPrice));
    assertEquals("已售" + sold + "件", shown(detail, R.id.mTvPriceSalesVolume));
    // The banner's first child is its ViewPager, which holds the three pictures.
    ViewPager pictures = (ViewPager) ((ViewGroup) detail.findViewById(R.id.mBanner)).getChildAt(0);
    assertEquals(3, pictures.getAdapter().getCount());
    WebView intro = (WebView) ((ViewGroup) detail.findViewById(R.id.mWebViewLayout)).getChildAt(0);
    // The intro is read from the HTML last passed to loadDataWithBaseURL.
    assertEquals("<p>静音舒适，湿地抓地力强。</p>", shadowOf(intro).getLastLoadDataWithBaseURL().data);

    // Opening the same row while the backend answers with ERROR_PAGE must toast 数据异常.
    row.performClick();
    answering(200, ERROR_PAGE, () -> next(main, PartsDetailActivity.class));
    waitForToast("数据异常");
  }
}
