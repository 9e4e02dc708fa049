/*
 * Shows the map entries for the current list in item_borrow_now rows. Each text is a fixed label
 * followed by the entry's value, with a missing value shown as empty. setData, addData and
 * clearData change the backing list and then redraw everything. Only the button in each row
 * reports taps: it carries the row position in its tag and forwards it to the registered listener
 * as ViewName.ITEM.
 */
package com.dr.culturalglory.activity.borrow.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dr.culturalglory.R;
import com.dr.culturalglory.util.CommonUtil;

import java.util.List;
import java.util.Map;

public class BorrowNowAdapter extends RecyclerView.Adapter<BorrowNowAdapter.ViewHolder> implements View.OnClickListener {
    Context context;
    /**
     * Must be non-null for getItemCount, addData and clearData. setData replaces it only with a
     * non-null list, and keeps the caller's list itself rather than a copy.
     */
    List<Map> list;

    public BorrowNowAdapter(Context context, List<Map> list) {
        this.context = context;
        this.list = list;
    }

    public void setData(List<Map> list) {
        if (list != null) {
            this.list = list;
            notifyDataSetChanged();
        }
    }

    public void addData(List<Map> list) {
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
    public Map getData(int position) {
        if (this.list != null) {
            return this.list.get(position);
        }
        return null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the constructor's context rather than the parent's context.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_borrow_now, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The tag goes on the button, not the row, so only button taps reach onClick.
        holder.borrowButton.setTag(position);
        Map borrowNow = list.get(position);
        // A null entry skips every setText call, so the row keeps whatever text the recycled
        // holder already had.
        if (borrowNow != null) {
            holder.titleView.setText(CommonUtil.removeNull(borrowNow.get("TITLE")));
            holder.classnoView.setText("索书号:"+CommonUtil.removeNull(borrowNow.get("classno")));
            holder.beginView.setText("借阅时间:"+CommonUtil.removeNull(borrowNow.get("HLDJ")));
            holder.endView.setText("应还时间:"+CommonUtil.removeNull(borrowNow.get("HLDL")));
            // removeNull turns a missing HLDN into "", which is shown as 0. For example, an entry
            // with no HLDN shows the label followed by 0.
            String number=CommonUtil.removeNull(borrowNow.get("HLDN"));
            holder.numberView.setText("续借次数:"+("".equals(number)?"0":number));
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        AppCompatTextView titleView;
        AppCompatTextView classnoView;
        AppCompatTextView beginView;
        AppCompatTextView endView;
        AppCompatTextView numberView;
        AppCompatButton borrowButton;

        public ViewHolder(View itemView) {
            super(itemView);
            titleView = (AppCompatTextView) itemView.findViewById(R.id.text_borrow_title);
            classnoView = (AppCompatTextView) itemView.findViewById(R.id.text_borrow_classno);
            beginView = (AppCompatTextView) itemView.findViewById(R.id.text_borrow_begin);
            endView = (AppCompatTextView) itemView.findViewById(R.id.text_borrow_end);
            numberView = (AppCompatTextView) itemView.findViewById(R.id.text_borrow_number);
            borrowButton = (AppCompatButton) itemView.findViewById(R.id.button_borrow);
            // Each holder registers the adapter itself as its button's listener, so one onClick
            // serves every row.
            borrowButton.setOnClickListener(BorrowNowAdapter.this);
        }
    }


    @Override
    public void onClick(View v) {
        // Unboxes the Integer position that was set on the button in onBindViewHolder.
        int pos = (int) v.getTag();
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onClick(v, BorrowNowAdapter.ViewName.ITEM, pos);
        }

    }

    /**
     * Stays null until setOnItemClickListener is called. Taps made before then do nothing.
     */
    private OnRecyclerViewItemClickListener mOnItemClickListener = null;

    /*
     * define interface
     */
    public static interface OnRecyclerViewItemClickListener {
        void onClick(View view, BorrowNowAdapter.ViewName viewName, int position);
    }

    public static enum ViewName {
        ITEM
    }

    public void setOnItemClickListener(BorrowNowAdapter.OnRecyclerViewItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }
}
