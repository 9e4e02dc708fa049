/*
 * Shows a list of map records as rows with a title, author and publisher in a RecyclerView, and
 * passes row clicks on with their position. Binding stores each row's position as a tag on its
 * view. The adapter is the click listener for every row: it reads that tag back and hands it to
 * the registered listener with ViewName.ITEM. setData replaces the rows, addData appends to them
 * and clearData empties them, and each then refreshes the whole list.
 */
package com.dr.culturalglory.activity.list.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dr.culturalglory.R;
import com.dr.culturalglory.util.CommonUtil;

import java.util.List;
import java.util.Map;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> implements View.OnClickListener {

    /**
     * The caller's list object is held by reference, so addData and clearData change that same
     * list in place.
     */
    List<Map> list;
    Context context;

    public ListAdapter(Context context, List<Map> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * A null argument is ignored and the current rows stay on screen; otherwise the reference is
     * swapped and every row is rebound.
     */
    public void setData(List<Map> list) {
        if (list != null) {
            this.list = list;
            this.notifyDataSetChanged();
        }
    }

    public void addData(List<Map> list) {
        if (list != null) {
            this.list.addAll(list);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Returns null only when no list is held; a position out of range throws from List.get.
     */
    public Map getData(int position) {
        if (list != null) {
            return list.get(position);
        }
        return null;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {

        // onClick reads this tag back. It is rewritten on every bind, so a reused row reports the
        // position it shows now.
        viewHolder.itemView.setTag(i);

        Map map = list.get(i);
        if (map != null) {
            viewHolder.titleView.setText(CommonUtil.removeNull(map.get("TITLE")));
            String author=CommonUtil.removeNull(map.get("AUTHOR"));
            // The suffix is added only when the author text is non-empty, so a row with no author
            // shows a blank line rather than a lone suffix.
            viewHolder.authorView.setText(author.equals("")?"":author+"  著");
            viewHolder.chubanView.setText(CommonUtil.removeNull(map.get("PUBLISH")));
        }

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void clearData() {
        this.list.clear();
        this.notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        AppCompatTextView titleView, authorView, chubanView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.text_list_title);
            authorView = itemView.findViewById(R.id.text_list_author);
            chubanView = itemView.findViewById(R.id.text_list_chuban);
            // One adapter instance listens for all rows and tells them apart only by their tags.
            itemView.setOnClickListener(ListAdapter.this);
        }
    }

    private OnRecyclerViewItemClickListener mOnItemClickListener = null;

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        if (mOnItemClickListener != null) {
            //注意这里使用getTag方法获取数据
            mOnItemClickListener.onClick(v, ViewName.ITEM, position);
        }
    }

    //自定义的adapter的点击事件接口
    public interface OnRecyclerViewItemClickListener {
        void onClick(View view, ListAdapter.ViewName viewName, int position);
    }

    public enum ViewName {
        ITEM,
    }
}
