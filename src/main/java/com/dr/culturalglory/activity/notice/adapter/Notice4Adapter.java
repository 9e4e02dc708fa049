/*
 * Shows a list of Notice items in a RecyclerView, one row per item with its title and its
 * publication time formatted as "yyyy-MM-dd HH:mm". The adapter holds one list: setData swaps it,
 * addData appends to it and clearData empties it, and each of these ends with notifyDataSetChanged
 * so every row is redrawn. For clicks, onBindViewHolder stores each row's position in the row
 * view's tag. Every row view uses the adapter itself as its click listener, and onClick reads that
 * tag back and passes it to the registered OnRecyclerViewItemClickListener as ViewName.ITEM.
 */
package com.dr.culturalglory.activity.notice.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dr.culturalglory.R;
import com.dr.culturalglory.model.Notice;
import com.dr.culturalglory.util.CommonUtil;

import java.util.Date;
import java.util.List;

public class Notice4Adapter extends RecyclerView.Adapter<Notice4Adapter.ViewHolder> implements View.OnClickListener {

    Context context;
    /**
     * The list is held by reference, so addData and clearData change the very list object passed
     * to the constructor or to setData.
     */
    List<Notice> list;

    public Notice4Adapter(Context context, List<Notice> list){
        this.context = context;
        this.list = list;
    }

    // 设置数据
    public void setData(List<Notice> list) {
        // A null argument is ignored and the current rows stay on screen.
        if(list!=null){
            this.list = list;
            notifyDataSetChanged();
        }
    }

    // 添加数据
    public void addData(List<Notice> list) {
        if(list!=null){
            this.list.addAll(list);
            notifyDataSetChanged();
        }
    }

    // 获取数据
    public Notice getData(int index){
        if(list!=null){
            // The index must be within the list's range, or List.get throws
            // IndexOutOfBoundsException.
            return list.get(index);
        }else{
            return null;
        }
    }

    // 清空数据
    public void clearData(){
        list.clear();
        notifyDataSetChanged();
    }



    // 创建新View
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 创建一个View
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notice4, parent, false);
        // 创建一个ViewHolder
        return new ViewHolder(view);
    }

    // 绑定View，一般在这里为View添加数据，可以在这里对Item的View的数据进行初始化
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Each bind overwrites the tag, so a recycled row view always reports the position it was
        // last bound to.
        holder.itemView.setTag(position);
        Notice notice = list.get(position);
        if(notice!=null){
            holder.titleView.setText(notice.getName());
            // getPubDate is passed to Date(long), so it is read as milliseconds since the epoch.
            holder.timeView.setText(CommonUtil.formatDate(new Date(notice.getPubDate()), "yyyy-MM-dd HH:mm"));
        }
    }

    // 获取数据的数量
    public int getItemCount() {
        return list.size();
    }


    //自定义的ViewHolder，持有每个Item的的所有界面元素
    class ViewHolder extends RecyclerView.ViewHolder {
        AppCompatTextView titleView;
        AppCompatTextView timeView;

        public ViewHolder(View view){
            super(view);
            titleView = (AppCompatTextView) view.findViewById(R.id.text_notice_title);
            timeView = (AppCompatTextView) view.findViewById(R.id.text_notice_time);
            // All rows share one listener, the adapter, which tells rows apart only by their tag.
            view.setOnClickListener(Notice4Adapter.this);
        }
    }

    /**
     * 为RecycleView增加Item的点击事件
     */
    private OnRecyclerViewItemClickListener mOnItemClickListener = null;
    public enum ViewName {
        ITEM
    }
    // 定义接口
    public interface OnRecyclerViewItemClickListener {
        void onClick(View view, ViewName viewName, int position);
    }
    // 暴露给外部的方法
    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener){
        this.mOnItemClickListener = listener;
    }
    @Override
    public void onClick(View view) {
        // The tag is the Integer set in onBindViewHolder, unboxed here.
        int position = (int) view.getTag();
        // With no listener registered, the click is dropped.
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onClick(view, ViewName.ITEM, position);
        }
    }

}
