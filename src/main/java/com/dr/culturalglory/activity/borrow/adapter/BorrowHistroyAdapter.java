/*
 * Binds a list of BorrowHistory records into item_borrow_histroy rows that show the book name, the
 * book index and the formatted operate date. setData swaps in a new list, addData appends to the
 * current one and clearData empties it, and each change is followed by a full
 * notifyDataSetChanged. A tap on a row is reported to the single registered listener as
 * ViewName.ITEM, together with the row's position.
 */
package com.dr.culturalglory.activity.borrow.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dr.culturalglory.R;
import com.dr.culturalglory.model.BorrowHistory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BorrowHistroyAdapter extends RecyclerView.Adapter<BorrowHistroyAdapter.ViewHolder> implements View.OnClickListener {
    Context context;
    /**
     * getItemCount, addData and clearData need this list to be non-null. setData ignores null, so
     * a non-null list stays non-null.
     */
    List<BorrowHistory> list;

    public BorrowHistroyAdapter(Context context, List<BorrowHistory> list) {
        this.context = context;
        this.list = list;
    }

    public void setData(List<BorrowHistory> list) {
        if (list != null) {
            this.list = list;
            notifyDataSetChanged();
        }
    }

    public void addData(List<BorrowHistory> list) {
        if (list != null) {
            this.list.addAll(list);
            notifyDataSetChanged();
        }
    }

    public void clearData() {
        this.list.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns null only while the list is null. A position out of range throws from List.get.
     */
    public BorrowHistory getData(int position) {
        if (this.list != null) {
            return this.list.get(position);
        }
        return null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_borrow_histroy, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BorrowHistory borrowHistory = list.get(position);
        // The tag stores the position that onClick reads back. It is rewritten on every bind, so
        // it follows recycling.
        holder.itemView.setTag(position);
        holder.titleView.setText(borrowHistory.getSzBookName());
        Log.d("borrowHistory", borrowHistory.toString());
        // A new formatter is made on every bind, and it uses the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dtOperateDateFormat="";
        // The value is taken as milliseconds since the epoch by Date(long). A null value leaves
        // the date text empty.
        if(borrowHistory.getDtOperateDate()!=null){
            dtOperateDateFormat=format.format(new Date(borrowHistory.getDtOperateDate()));
        }
        holder.bookIndexView.setText(borrowHistory.getSzBookIndex());
        holder.operateView.setText(dtOperateDateFormat);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        AppCompatTextView titleView;
        AppCompatTextView bookIndexView;
        AppCompatTextView operateView;

        public ViewHolder(View itemView) {
            super(itemView);
            titleView = (AppCompatTextView) itemView.findViewById(R.id.text_borrow_title);
            bookIndexView = (AppCompatTextView) itemView.findViewById(R.id.text_borrow_end);
            operateView = (AppCompatTextView) itemView.findViewById(R.id.text_borrow_operate);
            // The whole row is clickable, and its clicks go to the adapter's onClick.
            itemView.setOnClickListener(BorrowHistroyAdapter.this);
        }
    }


    @Override
    public void onClick(View v) {
        // Unboxes the Integer position that was stored by onBindViewHolder.
        int pos = (int) v.getTag();
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onClick(v, ViewName.ITEM, pos);
        }

    }

    /**
     * Stays null until setOnItemClickListener is called. Taps made before then are dropped.
     */
    private OnRecyclerViewItemClickListener mOnItemClickListener = null;

    /*
     * define interface
     */
    public static interface OnRecyclerViewItemClickListener {
        void onClick(View view, ViewName viewName, int position);
    }

    public static enum ViewName {
        ITEM
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }
}
