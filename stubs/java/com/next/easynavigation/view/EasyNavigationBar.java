// Stand-in for EasyNavigationBar: only the members this app calls; fragments above a bottom row of tabs.
package com.next.easynavigation.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.next.easynavigation.constant.Anim;

import java.util.List;

/**
 * Unlike the library's bar, this one ignores the XML attributes it is given. Tab text colors, icon
 * size and padding are fixed values here instead of settable ones, and ZoomIn is the only
 * animation. There is no center button or message badge. Fragments are shown and hidden in the
 * content frame with commitNow. The titles, both icon arrays and the fragment list must line up by
 * index.
 */
public class EasyNavigationBar extends LinearLayout {
    private final FrameLayout mContent;
    private final LinearLayout mTabs;
    private String[] mTitles;
    private int[] mNormalIcons, mSelectIcons;
    private List<Fragment> mFragments;
    private FragmentManager mFragmentManager;
    private OnTabClickListener mListener;
    private Anim mAnim;

    public EasyNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mContent = new FrameLayout(context);
        mContent.setId(View.generateViewId());
        addView(mContent, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        mTabs = new LinearLayout(context);
        mTabs.setBackgroundColor(0xFFFFFFFF);
        addView(mTabs, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public EasyNavigationBar titleItems(String[] titles) {
        mTitles = titles;
        return this;
    }

    public EasyNavigationBar normalIconItems(int[] icons) {
        mNormalIcons = icons;
        return this;
    }

    public EasyNavigationBar selectIconItems(int[] icons) {
        mSelectIcons = icons;
        return this;
    }

    public EasyNavigationBar fragmentList(List<Fragment> fragments) {
        mFragments = fragments;
        return this;
    }

    public EasyNavigationBar fragmentManager(FragmentManager manager) {
        mFragmentManager = manager;
        return this;
    }

    public EasyNavigationBar onTabClickListener(OnTabClickListener listener) {
        mListener = listener;
        return this;
    }

    public EasyNavigationBar anim(Anim anim) {
        mAnim = anim;
        return this;
    }

    // Adds every fragment to the content container (they stay added, hidden when not current) and shows tab 0.
    public EasyNavigationBar build() {
        float dp = getResources().getDisplayMetrics().density;
        for (int i = 0; i < mTitles.length; i++) {
            final int position = i;
            LinearLayout tab = new LinearLayout(getContext());
            tab.setOrientation(VERTICAL);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, (int) (5 * dp), 0, (int) (5 * dp));
            tab.addView(new ImageView(getContext()), (int) (24 * dp), (int) (24 * dp));
            TextView title = new TextView(getContext());
            title.setText(mTitles[i]);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tab.addView(title);
            tab.setOnClickListener(v -> {
                if (mListener == null || !mListener.onTabClickEvent(v, position)) selectTab(position);
            });
            mTabs.addView(tab, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        for (Fragment fragment : mFragments) transaction.add(mContent.getId(), fragment);
        show(transaction, 0);
        return this;
    }

    // A tab change also tells each fragment whether it is now the one the user sees (setUserVisibleHint).
    public void selectTab(int position) {
        show(mFragmentManager.beginTransaction(), position);
        for (int i = 0; i < mFragments.size(); i++) mFragments.get(i).setUserVisibleHint(i == position);
    }

    private void show(FragmentTransaction transaction, int position) {
        for (int i = 0; i < mFragments.size(); i++) {
            if (i == position) transaction.show(mFragments.get(i));
            else transaction.hide(mFragments.get(i));
        }
        transaction.commitNow();
        for (int i = 0; i < mTabs.getChildCount(); i++) {
            ViewGroup tab = (ViewGroup) mTabs.getChildAt(i);
            ImageView icon = (ImageView) tab.getChildAt(0);
            icon.setImageResource(i == position ? mSelectIcons[i] : mNormalIcons[i]);
            ((TextView) tab.getChildAt(1)).setTextColor(i == position ? 0xFF333333 : 0xFF999999);
            if (i == position && mAnim == Anim.ZoomIn) {
                icon.setScaleX(0.8f);
                icon.setScaleY(0.8f);
                icon.animate().scaleX(1f).scaleY(1f).setDuration(200);
            }
        }
    }

    public interface OnTabClickListener {
        boolean onTabClickEvent(View view, int position);
    }
}
