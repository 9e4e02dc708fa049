/*
 * Shows search results held as untyped Maps, putting the "TITLE" and "AUTHOR" values into two text
 * views per row. Each ViewHolder makes its whole row clickable. onBindViewHolder tags the row with
 * its position, and onClick forwards that position as ViewName.ITEM. The list can be replaced
 * (setData), extended (addData) or emptied (clearData), each followed by a full redraw. The result
 * fragment uses getItemCount to work out the next page range, so these calls decide where paging
 * resumes.
 */
package com.dr.culturalglory.activity.search.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dr.culturalglory.R;
import com.dr.culturalglory.util.CommonUtil;

import java.util.List;
import java.util.Map;

/**
 * 检索结果适配器
 */
public class SearchLocalResultAdapter extends RecyclerView.Adapter<SearchLocalResultAdapter.ViewHolder>
        implements View.OnClickListener {
    /**
     * Null until setOnItemClickListener is called, and taps are ignored until then.
     */
    private OnRecyclerViewItemClickListener mOnItemClickListener = null;
    Context context;
    List<Map> list;

    public SearchLocalResultAdapter(Context context, List<Map> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * 设置数据
     *
     * @param list list
     */
    public void setData(List<Map> list) {
        // Null is ignored, so the adapter keeps its current list object.
        if (list != null) {
            this.list = list;
            this.notifyDataSetChanged();
        }
    }


    /**
     * 添加数据
     *
     * @param list list
     */
    public void addData(List<Map> list) {
        if (list != null) {
            // Appends into the current list object in place, so that list must be modifiable.
            // Example: after setData(a) then addData(b), b's items end up inside a itself.
            this.list.addAll(list);
            this.notifyDataSetChanged();
        }
    }

    /**
     * 获取数据
     *
     * @param i int
     */
    public Map getData(int i) {
        if (list != null) {
            // No bounds check is made, so an out-of-range index throws.
            return this.list.get(i);
        }
        return null;
    }

    /**
     * 清空数据
     */
    public void clearData() {
        // Empties the list object itself, which also empties it for any caller still holding the
        // same reference.
        this.list.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public SearchLocalResultAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 将自定义的布局文件转化成View
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);
        return new SearchLocalResultAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SearchLocalResultAdapter.ViewHolder holder, int position) {
        // 记录位置，点击时取用
        holder.itemView.setTag(position);
        Map map = list.get(position);
        // A null entry is skipped, and the holder keeps whatever text it last showed.
        if (map != null) {
            holder.titleView.setText(CommonUtil.removeNull(map.get("TITLE")));
            holder.authorView.setText(CommonUtil.removeNull(map.get("AUTHOR")));
        }
    }

    @Override
    public int getItemCount() {
        // Assumes a non-null list from the constructor, since setData never assigns null.
        return list.size();
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // The tag is the position set at bind time. There is only one kind of tap, so the view id
        // is not checked.
        int position = (int) v.getTag();
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onClick(v, ViewName.ITEM, position);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * 标题
         */
        AppCompatTextView titleView;
        /**
         * 作者
         */
        AppCompatTextView authorView;

        public ViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.text_list_title);
            authorView = view.findViewById(R.id.text_list_author);
            // The row itself gets the listener, so a tap anywhere on it reports ITEM.
            view.setOnClickListener(SearchLocalResultAdapter.this);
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
        void onClick(View view, SearchLocalResultAdapter.ViewName viewName, int position);
    }

    public enum ViewName {
        /**
         * 条目
         */
        ITEM
    }
}
