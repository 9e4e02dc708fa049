/*
 * Shows Notice items in a RecyclerView, one row per item with a title, a publication time
 * formatted as "yyyy-MM-dd HH:mm" and a thumbnail image. setData, addData and clearData change the
 * single held list and then redraw every row. Each time a row view is created, onCreateViewHolder
 * reads the screen metrics into fields and derives the image width from them. The ViewHolder
 * constructor then uses that width to size the image box. Clicks work through the view tag:
 * onBindViewHolder stores the position, and onClick forwards it to the registered
 * OnRecyclerViewItemClickListener.
 */
package com.dr.culturalglory.activity.notice.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dr.culturalglory.R;
import com.dr.culturalglory.model.Notice;
import com.dr.culturalglory.util.CommonUtil;
import com.dr.culturalglory.util.DownLoadUtil;

import java.util.Date;
import java.util.List;

public class NoticeAdapter extends RecyclerView.Adapter<NoticeAdapter.ViewHolder> implements View.OnClickListener {

    Context context;
    /**
     * The list is held by reference, so addData and clearData change the list object that was
     * passed in.
     */
    List<Notice> list;

    /**
     * These fields are recomputed each time a row view is created. Only width is read afterwards,
     * by the ViewHolder constructor.
     */
    int sysWidth;
    int sysHeight;
    int width;

    public NoticeAdapter(Context context, List<Notice> list){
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
                .inflate(R.layout.item_notice, parent, false);

        // The width has to be computed before new ViewHolder below, because that constructor reads
        // it. If the order were swapped, the first holder would be sized with the int field's
        // default of 0.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        sysWidth = metrics.widthPixels;
        sysHeight = metrics.heightPixels;

        // Integer division leaves a third of the screen width minus 20 pixels. For example, a
        // 1080-pixel screen gives 1060 / 3 = 353.
        width = (sysWidth - 20) / 3;

        // 创建一个ViewHolder
        return new ViewHolder(view);
    }

    // 绑定View，一般在这里为View添加数据，可以在这里对Item的View的数据进行初始化
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The stored position is what onClick reads back, and rebinding a recycled row replaces
        // it.
        holder.itemView.setTag(position);
        Notice notice = list.get(position);
        if(notice!=null){
            holder.titleView.setText(notice.getName());
            holder.timeView.setText(CommonUtil.formatDate(new Date(notice.getPubDate()), "yyyy-MM-dd HH:mm"));
            // The image is fetched only for a non-empty logo, using IMAGE_PREFIX followed by the
            // logo value. Without one the empty image shows, also in a reused row.
            if(notice.getLogo()!=null&&!notice.getLogo().equals("")){
                // The URL is the IMAGE_PREFIX string resource with the logo value appended
                // directly.
                DownLoadUtil.downLoadNewsImage(context.getResources().getString(R.string.IMAGE_PREFIX)+notice.getLogo(), holder.imgView);
            }else{
                DownLoadUtil.downLoadImage(context, null, R.drawable.ic_empty, R.drawable.ic_empty, holder.imgView);
            }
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
        ImageView imgView;

        public ViewHolder(View view){
            super(view);
            titleView = (AppCompatTextView) view.findViewById(R.id.text_notice_title);
            timeView = (AppCompatTextView) view.findViewById(R.id.text_notice_time);
            imgView = (ImageView) view.findViewById(R.id.notice_img);

            ViewGroup.LayoutParams layoutParams = imgView.getLayoutParams();
            layoutParams.width = width;
            // The division happens before the multiplication, so a width of 353 gives 353 / 3 =
            // 117, then 117 * 2 = 234. That makes a box of about 3:2.
            layoutParams.height = (width/3)*2;
            imgView.setLayoutParams(layoutParams);

            // Every row shares the adapter as its click listener.
            view.setOnClickListener(NoticeAdapter.this);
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
        // The tag is the Integer set in onBindViewHolder.
        int position = (int) view.getTag();
        // With no listener registered, the click is dropped.
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onClick(view, ViewName.ITEM, position);
        }
    }

}
