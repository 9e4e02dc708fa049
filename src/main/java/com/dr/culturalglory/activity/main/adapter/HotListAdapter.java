/*
 * Shows a list of BookCount entries in a RecyclerView, one row per entry with its book name and
 * author, and passes row taps to a listener the caller registers. During binding, each row view
 * gets its adapter position as its tag. The adapter itself is the click listener on every row, so
 * onClick reads that tag back and hands it, with ViewName.ITEM, to the registered listener.
 * setData swaps in a new list and redraws every row.
 */
package com.dr.culturalglory.activity.main.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dr.culturalglory.R;
import com.dr.culturalglory.model.BookCount;

import java.util.List;

public class HotListAdapter extends RecyclerView.Adapter<HotListAdapter.ViewHolder> implements View.OnClickListener {

    //定义接口
    public interface OnRecyclerViewItemClickListener {
        void onClick(View view, ViewName viewName, int position);
    }

    //定义枚举
    public enum ViewName {
        ITEM;
    }

    /**
     * Stays null until setOnItemClickListener is called, and until then taps are silently dropped.
     */
    private HotListAdapter.OnRecyclerViewItemClickListener mOnItemClickListener = null;
    Context context;

    List<BookCount> list;

    public HotListAdapter(Context context, List<BookCount> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * A null argument keeps the current list and triggers no refresh.
     */
    public void setData(List<BookCount> list) {
        if (list != null) {
            this.list = list;
            this.notifyDataSetChanged();
        }
    }

    /**
     * Returns null only when the held list is null; an out-of-range position still throws from
     * list.get.
     */
    public BookCount getData(int position) {
        if (list != null)
            return list.get(position);
        else return null;
    }


    @Override
    public HotListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_hot_list, parent, false);
        return new HotListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HotListAdapter.ViewHolder holder, int position) {
        // onClick reads this tag back. It is set on every bind, so a recycled row always carries
        // its current position rather than the one it was first built for.
        holder.itemView.setTag(position);
        BookCount book = list.get(position);
        holder.title.setText(book.getBookName());
        holder.author.setText(book.getAuthor());
    }

    @Override
    public int getItemCount() {
        // Requires a non-null list, because the constructor stores whatever it is given.
        return list.size();
    }

    public void setOnItemClickListener(HotListAdapter.OnRecyclerViewItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    @Override
    public void onClick(View v) {
        // The cast depends on the Integer tag stored in onBindViewHolder.
        int position = (Integer) v.getTag();
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onClick(v, ViewName.ITEM, position);
        }
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        AppCompatTextView title;
        AppCompatTextView author;

        public ViewHolder(View view) {
            super(view);
            //初始化
            title = (AppCompatTextView) itemView.findViewById(R.id.text_list_title);
            author = (AppCompatTextView) itemView.findViewById(R.id.text_list_author);
            // One adapter instance serves as the click listener for every row.
            view.setOnClickListener(HotListAdapter.this);
        }
    }
}
