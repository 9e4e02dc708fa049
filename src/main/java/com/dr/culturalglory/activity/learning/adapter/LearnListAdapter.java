/*
 * Backs a RecyclerView of map rows, each showing the LDNAME value as a title and the DATEMODIFY
 * value as a formatted time. Callers replace or append rows with setData and addData, which both
 * ignore null and redraw every row. Every row click goes to the adapter itself, which reads the
 * row index back from the view tag and passes it, with ViewName.ITEM, to the listener set through
 * setOnItemClickListener.
 */
package com.dr.culturalglory.activity.learning.adapter;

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

public class LearnListAdapter extends RecyclerView.Adapter<LearnListAdapter.ViewHolder> implements View.OnClickListener{

    Context context;
    List<Map> list;
    private OnRecyclerViewItemClickListener mOnItemClickListener = null;


    class ViewHolder extends RecyclerView.ViewHolder {
        AppCompatTextView titleView;
        AppCompatTextView timeView;

        public ViewHolder(View itemView) {
            super(itemView);

            titleView = (AppCompatTextView) itemView.findViewById(R.id.text_list_title);
            timeView = (AppCompatTextView) itemView.findViewById(R.id.text_list_time);
            itemView.setOnClickListener(LearnListAdapter.this);
        }
    }

    public LearnListAdapter(Context context, List<Map> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * The list reference is kept, not copied, so later addData and clearData calls change the
     * caller's own list object.
     */
    public void setData(List<Map> list){
        if(list!=null){
            this.list=list;
            notifyDataSetChanged();
        }
    }

    public void addData(List<Map> list){
        if(list!=null){
            this.list.addAll(list);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null only when no list is held; an index outside 0..size-1 throws from List.get.
     */
    public Map getData(int position){
        if(list!=null){
            return list.get(position);
        }
        return null;
    }

    @Override
    public LearnListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //实例化视图
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_learn_list, parent, false);
        //实例化ViewHolder
        return new LearnListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LearnListAdapter.ViewHolder holder, int position) {
        // onClick reads the position back from this tag. It is rewritten on every bind, so a
        // recycled view reports the row it now shows.
        holder.itemView.setTag(position);

        Map map=list.get(position);
        if(map!=null){
            holder.titleView.setText(CommonUtil.removeNull(map.get("LDNAME")));
            // DATEMODIFY must hold a Double: the cast and unboxing throw on any other type or a
            // missing key. The value is truncated to a long before formatting, e.g. 1.5E12 becomes
            // 1500000000000.
            double time=(Double)map.get("DATEMODIFY");
            holder.timeView.setText(CommonUtil.timeToString((long) time));
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void clearData() {
        list.clear();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public void onClick(View v) {

        final int position = (Integer) v.getTag();
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onClick(v, LearnListAdapter.ViewName.ITEM, position);
        }
    }

    public enum ViewName {
        ITEM
    }

    public interface OnRecyclerViewItemClickListener {
        void onClick(View v, LearnListAdapter.ViewName viewName, int position);
    }
}
