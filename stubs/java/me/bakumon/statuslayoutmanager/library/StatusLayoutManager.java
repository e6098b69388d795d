// Stand-in for StatusLayoutManager: only the members this app calls; swaps the content view in its parent for a loading or empty view.
package me.bakumon.statuslayoutmanager.library;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Unlike the library's manager, the loading and empty views are built in code rather than taken
 * from its layouts. A tap anywhere on the empty text, not on a separate button, calls
 * onEmptyChildClick. The content view must already have a parent before the first show call.
 */
public class StatusLayoutManager {
    private final View mContentView;
    private final OnStatusChildClickListener mListener;
    private View mCurrentView, mLoadingView, mEmptyView;

    private StatusLayoutManager(Builder builder) {
        mContentView = builder.contentView;
        mListener = builder.listener;
        mCurrentView = mContentView;
    }

    public void showLoadingLayout() {
        if (mLoadingView == null) {
            FrameLayout loading = new FrameLayout(mContentView.getContext());
            loading.addView(new ProgressBar(mContentView.getContext()), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            mLoadingView = loading;
        }
        replace(mLoadingView);
    }

    public void showEmptyLayout() {
        if (mEmptyView == null) {
            Context context = mContentView.getContext();
            TextView empty = new TextView(context);
            empty.setText("暂无数据");
            empty.setGravity(Gravity.CENTER);
            empty.setOnClickListener(v -> {
                if (mListener != null) mListener.onEmptyChildClick(v);
            });
            mEmptyView = empty;
        }
        replace(mEmptyView);
    }

    public void showSuccessLayout() {
        replace(mContentView);
    }

    private void replace(View view) {
        if (view == mCurrentView) return;
        ViewGroup parent = (ViewGroup) mCurrentView.getParent();
        int index = parent.indexOfChild(mCurrentView);
        parent.removeViewAt(index);
        parent.addView(view, index, mContentView.getLayoutParams());
        mCurrentView = view;
    }

    public static class Builder {
        private final View contentView;
        private OnStatusChildClickListener listener;

        public Builder(View contentView) {
            this.contentView = contentView;
        }

        public Builder setOnStatusChildClickListener(OnStatusChildClickListener listener) {
            this.listener = listener;
            return this;
        }

        public StatusLayoutManager build() {
            return new StatusLayoutManager(this);
        }
    }
}
