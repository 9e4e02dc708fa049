/*
 * Shows a list of overdue items, each a raw Map, as RecyclerView rows. Each row shows
 * "TITLE:MESSAGE" and MONEY divided by 100 as a two-decimal amount. A tap on a row goes to one
 * listener the adapter holds, with the row position read from the view tag that was stored when
 * the row was bound.
 */
package com.dr.culturalglory.activity.money.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dr.culturalglory.R;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

public class OverdueListAdapter extends RecyclerView.Adapter<OverdueListAdapter.ViewHolder> implements View.OnClickListener {

    Context context;
    /**
     * Each map needs a "MONEY" value that is a Double, because the cast would fail otherwise and a
     * missing value cannot be unboxed. A missing "TITLE" or "MESSAGE" shows as "null" in the text.
     */
    List<Map> list;
    DecimalFormat decimalFormat=new DecimalFormat("0.00");

    public OverdueListAdapter(Context context, List<Map> list) {
        this.context = context;
        this.list = list;
    }

    public void setData(List<Map> list){
        if (list==null) return;
        this.list=list;
        this.notifyDataSetChanged();
    }

    public Map getData(int position){
        if (list!=null) return list.get(position);
        return null;
    }




    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_overdue,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The tag is updated on every bind, so a reused row reports its current position when
        // clicked.
        holder.itemView.setTag(position);
        Map map=list.get(position);
        holder.title.setText(map.get("TITLE")+":"+map.get("MESSAGE"));
        // For example, a MONEY of 250.0 becomes 2.5 and shows as "￥2.50".
        Double m=(Double)map.get("MONEY")/100;
        holder.money.setText("￥"+decimalFormat.format(m));
    }


    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder{

        AppCompatTextView title;//名称
        AppCompatTextView money;//款项

        public ViewHolder(View itemView) {
            super(itemView);
            title=itemView.findViewById(R.id.text_title);
            money=itemView.findViewById(R.id.text_money);
            // All rows share the adapter as their click listener, and the tag tells them apart.
            itemView.setOnClickListener(OverdueListAdapter.this);
        }
    }

    private OnRecyclerViewItemClickListener mOnItemClickListener = null;

    //define interface

    public enum ViewName {
        ITEM,
    }

    public interface OnRecyclerViewItemClickListener {

        void onClick(View view, ViewName viewName, int position);
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }


    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        // With no listener set, clicks are ignored.
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onClick(v, ViewName.ITEM, position);
        }
    }

}
