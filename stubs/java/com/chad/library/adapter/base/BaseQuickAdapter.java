// Stand-in for BaseRecyclerViewAdapterHelper 2.x's BaseQuickAdapter: only the members this app calls.
package com.chad.library.adapter.base;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
    private static final int HEADER_VIEW = 0x111, LOADING_VIEW = 0x222;
    private static final int LOAD_DEFAULT = 0, LOAD_LOADING = 1, LOAD_FAIL = 2, LOAD_END = 3;

    protected Context mContext;
    private final int mLayoutResId;
    private List<T> mData;
    private LinearLayout mHeaderLayout;
    private OnItemClickListener mOnItemClickListener;
    OnItemChildClickListener mOnItemChildClickListener;
    private RequestLoadMoreListener mLoadMoreListener;
    private RecyclerView mRecyclerView;
    private int mLoadState = LOAD_DEFAULT;

    public BaseQuickAdapter(int layoutResId) {
        this(layoutResId, null);
    }

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        mLayoutResId = layoutResId;
        mData = data == null ? new ArrayList<T>() : data;
    }

    protected abstract void convert(K helper, T item);

    public List<T> getData() {
        return mData;
    }

    public void setNewData(List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
        mLoadState = LOAD_DEFAULT;
        notifyDataSetChanged();
    }

    /**
     * Redraws the whole list, where the library notifies an inserted range after the current rows.
     */
    public void addData(Collection<? extends T> newData) {
        mData.addAll(newData);
        notifyDataSetChanged();
    }

    /**
     * Also redraws everything, where the library notifies only the removed position.
     */
    public void remove(int position) {
        mData.remove(position);
        notifyDataSetChanged();
    }

    // All headers sit in one vertical row placed before the data; returns the header's index in it.
    public int addHeaderView(View header) {
        if (mHeaderLayout == null) {
            mHeaderLayout = new LinearLayout(header.getContext());
            mHeaderLayout.setOrientation(LinearLayout.VERTICAL);
            mHeaderLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        mHeaderLayout.addView(header);
        notifyDataSetChanged();
        return mHeaderLayout.getChildCount() - 1;
    }

    int getHeaderLayoutCount() {
        return mHeaderLayout == null || mHeaderLayout.getChildCount() == 0 ? 0 : 1;
    }

    private int getLoadMoreViewCount() {
        // The library can also switch load-more off or hide the row after the end; this stub has
        // no such switch, so once a listener is set every non-empty list ends in a load-more row.
        return mLoadMoreListener == null || mData.isEmpty() ? 0 : 1;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    public void setOnItemChildClickListener(OnItemChildClickListener listener) {
        mOnItemChildClickListener = listener;
    }

    // The load-more row at the end of the list asks the listener for the next page when it is bound.
    public void setOnLoadMoreListener(RequestLoadMoreListener listener, RecyclerView recyclerView) {
        mLoadMoreListener = listener;
        mRecyclerView = recyclerView;
        mLoadState = LOAD_DEFAULT;
    }

    public void loadMoreComplete() {
        setLoadState(LOAD_DEFAULT);
    }

    public void loadMoreEnd() {
        setLoadState(LOAD_END);
    }

    public void loadMoreFail() {
        setLoadState(LOAD_FAIL);
    }

    private void setLoadState(int state) {
        mLoadState = state;
        if (getLoadMoreViewCount() > 0) notifyItemChanged(getItemCount() - 1);
    }

    @Override
    public int getItemCount() {
        return getHeaderLayoutCount() + mData.size() + getLoadMoreViewCount();
    }

    @Override
    public int getItemViewType(int position) {
        int header = getHeaderLayoutCount();
        if (position < header) return HEADER_VIEW;
        return position - header < mData.size() ? 0 : LOADING_VIEW;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return getItemViewType(position) == 0 ? 1 : manager.getSpanCount();
                }
            });
        }
    }

    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View view;
        if (viewType == HEADER_VIEW) {
            view = mHeaderLayout;
            if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        } else if (viewType == LOADING_VIEW) {
            // The load-more row is a bare TextView with fixed texts, not the library's inflated
            // load-more layout.
            TextView text = new TextView(mContext);
            text.setGravity(Gravity.CENTER);
            int pad = (int) (12 * mContext.getResources().getDisplayMetrics().density);
            text.setPadding(0, pad, 0, pad);
            text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            text.setOnClickListener(v -> {
                if (mLoadState == LOAD_FAIL) setLoadState(LOAD_DEFAULT);
            });
            view = text;
        } else {
            view = LayoutInflater.from(mContext).inflate(mLayoutResId, parent, false);
        }
        final K holder = createBaseViewHolder(view);
        holder.adapter = this;
        if (viewType == 0) view.setOnClickListener(v -> {
            if (mOnItemClickListener != null)
                mOnItemClickListener.onItemClick(this, v, holder.getLayoutPosition() - getHeaderLayoutCount());
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        int type = holder.getItemViewType();
        if (type == 0) {
            convert(holder, mData.get(position - getHeaderLayoutCount()));
        } else if (type == LOADING_VIEW) {
            ((TextView) holder.itemView).setText(mLoadState == LOAD_FAIL ? "加载失败，请点我重试" : mLoadState == LOAD_END ? "没有更多数据" : "正在加载中...");
            if (mLoadState == LOAD_DEFAULT) {
                mLoadState = LOAD_LOADING;
                mRecyclerView.post(() -> mLoadMoreListener.onLoadMoreRequested());
            }
        }
    }

    // Builds the adapter's K (the second type argument of a subclass) through its (View) constructor.
    @SuppressWarnings("unchecked")
    protected K createBaseViewHolder(View view) {
        for (Class<?> c = getClass(); c != BaseQuickAdapter.class; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == BaseQuickAdapter.class) {
                Type k = ((ParameterizedType) type).getActualTypeArguments()[1];
                if (k instanceof Class && k != BaseViewHolder.class) {
                    try {
                        return (K) ((Class<?>) k).getConstructor(View.class).newInstance(view);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
                break;
            }
        }
        return (K) new BaseViewHolder(view);
    }

    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface OnItemChildClickListener {
        void onItemChildClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }
}
