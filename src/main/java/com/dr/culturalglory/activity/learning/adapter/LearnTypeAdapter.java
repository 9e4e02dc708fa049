/*
 * Backs a RecyclerView of type rows whose label is read from the FNAME_L2 entry of each map.
 * setSelectedPosition stores one index and rebinds every row, so the old selected row goes back to
 * the type_bottom background and type_no_check style while the new one gets white and type_check.
 * Taps go through the adapter's own onClick, which reads the position from the view tag and
 * forwards it to the listener. The adapter never changes the selection on a tap, so a listener
 * that wants the tapped row highlighted must call setSelectedPosition.
 */
package com.dr.culturalglory.activity.learning.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dr.culturalglory.R;

import java.util.List;
import java.util.Map;

/**
 * Adapter for the type list. At most one row, the one given to setSelectedPosition, is drawn as
 * selected.
 */
public class LearnTypeAdapter extends RecyclerView.Adapter<LearnTypeAdapter.ViewHolder> implements View.OnClickListener {

    Context context;
    List<Map> list;
    /**
     * NO_POSITION (-1) matches no row, since positions start at 0, so nothing is highlighted until
     * setSelectedPosition is called.
     */
    int selectedPosition=RecyclerView.NO_POSITION;


    class ViewHolder extends RecyclerView.ViewHolder {
        AppCompatTextView nameView;


        public ViewHolder(View itemView) {
            super(itemView);

            nameView = (AppCompatTextView) itemView.findViewById(R.id.type_name);
            itemView.setOnClickListener(LearnTypeAdapter.this);

        }
    }

    private OnRecyclerViewItemClickListener mOnItemClickListener = null;

    public LearnTypeAdapter(Context context, List<Map> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Null is ignored and the previous rows stay. A new list replaces the reference without being
     * copied.
     */
    public void setData(List<Map> list){
        if(list!=null){
            this.list=list;
            notifyDataSetChanged();
        }
    }

    public Map getData(int position){
        if(list!=null){
            return list.get(position);
        }
        return null;
    }

    /**
     * Any int is accepted. A value that matches no current row leaves every row drawn as
     * unselected.
     */
    public void setSelectedPosition(int position){
        selectedPosition=position;
        notifyDataSetChanged();
    }


    @Override
    public LearnTypeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //实例化视图
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_learn_type, parent, false);
        //实例化ViewHolder
        return new LearnTypeAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LearnTypeAdapter.ViewHolder holder, int position) {
        // Rewritten on each bind, so a recycled view always reports the row it now shows.
        holder.itemView.setTag(position);

        Map map=list.get(position);
        if(map!=null){
            // FNAME_L2 must be present, since toString on a missing value throws.
            holder.nameView.setText(map.get("FNAME_L2").toString());
            // Both branches set the background and the style because holders are recycled. A view
            // drawn white for row 2 would keep that look on another row unless it is reset here.
            if(selectedPosition==position){
                holder.itemView.setBackgroundResource(R.color.white);
                holder.nameView.setTextAppearance(context,R.style.type_check);
            }else{
                holder.itemView.setBackgroundResource(R.color.type_bottom);
                holder.nameView.setTextAppearance(context,R.style.type_no_check);
            }

        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }


    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public void onClick(View v) {

        final int position = (Integer) v.getTag();
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onClick(v, LearnTypeAdapter.ViewName.ITEM, position);
        }
    }

    public enum ViewName {
        ITEM
    }

    public interface OnRecyclerViewItemClickListener {
        void onClick(View v, LearnTypeAdapter.ViewName viewName, int position);
    }
}
