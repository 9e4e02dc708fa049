/*
 * Binds a list of SearchHistory records to RecyclerView rows, each showing the record's text and a
 * delete icon. Every ViewHolder registers the adapter as the click listener of both child views.
 * onBindViewHolder stores the row position as each view's tag, and onClick reads that tag back and
 * passes it, with a ViewName naming the tapped child, to the single external listener. setData
 * swaps the whole list and redraws.
 */
package com.dr.culturalglory.activity.search.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dr.culturalglory.R;
import com.dr.culturalglory.model.SearchHistory;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

/**
 * 检索历史适配器
 */
public class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.ViewHolder>
        implements View.OnClickListener {
    /**
     * Stays null until setOnItemClickListener is called, and taps are silently ignored until then.
     */
    private OnRecyclerViewItemClickListener mOnItemClickListener = null;
    Context context;
    List<SearchHistory> list;

    public SearchHistoryAdapter(Context context, List<SearchHistory> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * 设置数据
     *
     * @param list list
     */
    public void setData(List<SearchHistory> list) {
        // A null list is ignored and the current rows stay, so setData never leaves the adapter
        // without a list.
        if (list != null) {
            this.list = list;
            this.notifyDataSetChanged();
        }
    }

    /**
     * 获取数据
     *
     * @param i int
     */
    public SearchHistory getData(int i) {
        if (list != null) {
            // No bounds check is made, so a position outside the list throws
            // IndexOutOfBoundsException.
            return this.list.get(i);
        }
        return null;
    }

    @Override
    public SearchHistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 将自定义的布局文件转化成View
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_history, parent, false);
        return new SearchHistoryAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SearchHistoryAdapter.ViewHolder holder, int position) {
        // 记录位置，点击时取用
        holder.itemView.setTag(position);
        // The tags go on the child views because those are the views onClick receives. Every
        // rebind overwrites them, so a recycled holder reports its current position.
        holder.textView.setTag(position);
        holder.deleteSimple.setTag(position);
        SearchHistory searchHistory = list.get(position);
        holder.textView.setText(searchHistory.getText());
    }

    @Override
    public int getItemCount() {
        // Relies on the constructor having been given a non-null list, since setData never
        // replaces it with null.
        return list.size();
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Unboxes the Integer tag written in onBindViewHolder.
        int position = (int) v.getTag();
        if (mOnItemClickListener != null) {
            // The view id tells which child was tapped, and taps on any other view are dropped.
            switch (v.getId()) {
                case R.id.text_search_history:
                    mOnItemClickListener.onClick(v, SearchHistoryAdapter.ViewName.TEXT, position);
                    break;
                case R.id.delete_simple:
                    mOnItemClickListener.onClick(v, SearchHistoryAdapter.ViewName.DELETE, position);
                    break;
                default:
                    break;
            }
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * 标题
         */
        AppCompatTextView textView;
        /**
         * 删除记录
         */
        GifImageView deleteSimple;


        public ViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.text_search_history);
            deleteSimple = view.findViewById(R.id.delete_simple);
            // The adapter itself is the listener for both children, attached once when the holder
            // is created and reused on every rebind.
            textView.setOnClickListener(SearchHistoryAdapter.this);
            deleteSimple.setOnClickListener(SearchHistoryAdapter.this);

        }
    }

    /**
     * 点击事件监听器
     */
    public interface OnRecyclerViewItemClickListener {
        /**
         * 点击事件监听器
         *
         * @param view     View
         * @param viewName ViewName
         * @param position int
         */
        void onClick(View view, SearchHistoryAdapter.ViewName viewName, int position);
    }

    /**
     * Tells the listener which child of the row was tapped.
     */
    public enum ViewName {
        /**
         * 文字
         */
        TEXT,
        /**
         * 删除
         */
        DELETE
    }
}
