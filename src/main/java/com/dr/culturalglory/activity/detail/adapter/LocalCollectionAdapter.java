/*
 * Feeds a RecyclerView with rows built from a list of maps, showing each map's "bookname" and
 * "index" values plus a fixed arrow image in the item_collection layout. Each row's title
 * container carries its adapter position as a tag. The adapter itself is the click listener for
 * that container, and it forwards taps to a registered OnRecyclerViewItemClickListener tagged
 * ViewName.PRE. setData swaps in a new list and redraws every row.
 */
package com.dr.culturalglory.activity.detail.adapter;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dr.culturalglory.R;
import com.dr.culturalglory.util.CommonUtil;

import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

public class LocalCollectionAdapter extends RecyclerView.Adapter<LocalCollectionAdapter.ViewHolder> implements View.OnClickListener {

    Context context;
    List<Map> list;

    private int opened = -1;

    /**
     * A null argument is ignored, so the current list stays and no refresh is triggered.
     */
    public void setData(List<Map> list) {
        if (list != null) {
            this.list = list;
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null when no list is held; otherwise index must lie within the list or List.get
     * throws.
     */
    public Map getData(int index) {
        if (list != null) {
            return list.get(index);
        } else {
            return null;
        }
    }

    public void clearData() {
        list.clear();
        this.notifyDataSetChanged();
    }

    public enum ViewName {
        TITLE,
        PRE
    }

    public interface OnRecyclerViewItemClickListener {
        void onClick(View view, ViewName viewName, int position);
    }

    private OnRecyclerViewItemClickListener mOnItemClickListener = null;

    public LocalCollectionAdapter(Context context, List<Map> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_collection, parent, false);
        return new ViewHolder(itemLayout);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // The tag is reset on every bind because holders are recycled, so onClick always reads the
        // position of the row currently shown.
        holder.titleLine.setTag(position);

        Map map = list.get(position);
        if (map != null) {
            holder.titleView.setText(CommonUtil.removeNull(map.get("bookname")));
            holder.indexView.setText(CommonUtil.removeNull(map.get("index")));
            holder.imageView.setImageResource(R.drawable.img_go);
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

        // The tag is the Integer set in onBindViewHolder; this listener is attached just to msg_rl
        // views, which always carry that tag.
        int position = (Integer) v.getTag();

        if (mOnItemClickListener != null) {

            // msg_rl is the one view wired to this listener, so it is the one case handled.
            switch (v.getId()) {
                case R.id.msg_rl:
                    mOnItemClickListener.onClick(v, ViewName.PRE, position);
                    break;
            }
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        AppCompatTextView titleView;
        AppCompatTextView indexView;
        ConstraintLayout titleLine;
        GifImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.text_item_title);
            indexView = itemView.findViewById(R.id.text_item_index);
            titleLine = itemView.findViewById(R.id.msg_rl);
            imageView = itemView.findViewById(R.id.img_updown);

            // The enclosing adapter serves as the single listener for every row, telling rows
            // apart by the position tag.
            titleLine.setOnClickListener(LocalCollectionAdapter.this);
        }
    }
}
