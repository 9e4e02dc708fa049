/*
 * Shows a list of YuyueLog records in a RecyclerView, one item_preorder row each with three text
 * fields, and reports row taps to a registered listener. The adapter keeps the caller's list
 * object itself, so setData swaps which list it reads, while clearData and addData change that
 * list in place; each is followed by a full refresh. Every row view shares the adapter as its
 * click listener. onBindViewHolder stores the row position as the view's tag, and onClick reads it
 * back to call the listener set through setOnItemClickListener.
 */
package com.dr.culturalglory.activity.preorder.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dr.culturalglory.R;
import com.dr.culturalglory.model.YuyueLog;
import com.dr.culturalglory.util.CommonUtil;

import java.util.List;

public class PreorderAdapter extends RecyclerView.Adapter<PreorderAdapter.ViewHolder>
        implements View.OnClickListener {

    List<YuyueLog> list;
    Context context;

    public PreorderAdapter(Context context, List<YuyueLog> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * A null argument is ignored, and the current list and display stay as they were.
     */
    public void setData(List<YuyueLog> list) {
        if (list != null) {
            this.list = list;
            notifyDataSetChanged();
        }
    }

    public void clearData() {
        list.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends into the list the adapter already holds, which is the same object passed to the
     * constructor or setData.
     */
    public void addData(List<YuyueLog> list) {
        if (list != null) {
            this.list.addAll(list);
            notifyDataSetChanged();
        }

    }

    /**
     * Returns null only when no list is held; an out-of-range position still throws from List.get.
     */
    public YuyueLog getData(int position) {
        return list != null ? list.get(position) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_preorder, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        YuyueLog item = list.get(position);
        // Holders are reused across rows, so the tag is rewritten on every bind; onClick relies on
        // it being the row's current position.
        holder.itemView.setTag(position);
        // The title view is filled from getBookidNo and the num view from getCollectionName, both
        // passed through CommonUtil.removeNull.
        holder.titleView.setText(CommonUtil.removeNull(item.getBookidNo()));
        holder.numView.setText(CommonUtil.removeNull(item.getCollectionName()));
        holder.timeView.setText(CommonUtil.timeToString(item.getCreateTime()));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        AppCompatTextView titleView;
        AppCompatTextView numView;
        AppCompatTextView timeView;

        public ViewHolder(View itemView) {
            super(itemView);
            titleView = (AppCompatTextView) itemView.findViewById(R.id.text_preorder_title);
            numView = (AppCompatTextView) itemView.findViewById(R.id.text_preorder_num);
            timeView = (AppCompatTextView) itemView.findViewById(R.id.text_preorder_time);
            // Registered once per holder rather than on each bind, since the handler reads the
            // position from the tag at click time.
            itemView.setOnClickListener(PreorderAdapter.this);
        }
    }

    /**
     * Stays null until setOnItemClickListener is called, and taps before then are dropped.
     */
    private OnRecyclerViewItemClickListener mOnItemClickListener = null;

    //define interface
    public static interface OnRecyclerViewItemClickListener {
        void onClick(View view, ViewName viewName, int position);
    }

    public static enum ViewName {
        ITEM
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        //注意这里使用getTag方法获取position
        int position = (int) v.getTag();
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onClick(v, ViewName.ITEM, position);
        }
    }
}
