/*
 * Shows news Notice records in a RecyclerView with a title, a formatted publish time and a
 * thumbnail, and passes row clicks on with their position. When a row view is created, the adapter
 * first works out a thumbnail width from the screen width, and the new ViewHolder then sizes its
 * image from it. Binding tags each row with its position and either fetches the thumbnail through
 * DownLoadUtil or shows the empty image. onClick reads the tag back for the registered listener.
 * setData, addData and clearData change the held list and refresh all rows.
 */
package com.dr.culturalglory.activity.list.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dr.culturalglory.R;
import com.dr.culturalglory.model.MyConstant;
import com.dr.culturalglory.model.Notice;
import com.dr.culturalglory.util.CommonUtil;
import com.dr.culturalglory.util.DownLoadUtil;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class NewsMoreAdapter extends RecyclerView.Adapter<NewsMoreAdapter.ViewHolder> implements View.OnClickListener {

    List<Notice> list;
    Context context;

    public NewsMoreAdapter(Context context, List<Notice> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * A null argument is ignored; otherwise the caller's list itself becomes the data, and later
     * addData or clearData calls change it.
     */
    public void setData(List<Notice> list) {
        if (list != null) {
            this.list = list;
            this.notifyDataSetChanged();
        }
    }

    /**
     * Appends into the held list, so it must be mutable.
     */
    public void addData(List<Notice> list) {
        if (list != null) {
            this.list.addAll(list);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Returns null only when no list is held; a position out of range throws from List.get.
     */
    public Notice getData(int position) {
        if (list != null) {
            return list.get(position);
        }
        return null;
    }

    /**
     * Empties the held list in place, so any outside holder of the same list sees it emptied too.
     */
    public void clearData() {
        this.list.clear();
        this.notifyDataSetChanged();
    }

    /**
     * The thumbnail width in pixels must be set before a ViewHolder is built, because the
     * constructor reads it when sizing the image.
     */
    int width;
    int sysWidth, sysHeight;

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_news_list, viewGroup, false);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        sysWidth = displayMetrics.widthPixels;
        sysHeight = displayMetrics.heightPixels;
        // The screen width less 20 px is split across three thumbnails: a 1080 px screen gives
        // (1080 - 20) / 3 = 353.
        width = (sysWidth - 20) / 3;

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {

        // onClick reads this position back. It is rewritten on each bind, so a recycled row
        // reports its current position.
        viewHolder.itemView.setTag(i);

        Notice notice = list.get(i);

        viewHolder.title.setText(notice.getName());
        // The publish date is turned into display text by CommonUtil.timeToString, not shown raw.
        viewHolder.author.setText(CommonUtil.timeToString(notice.getPubDate()));

        // A null or empty logo starts no download and shows the empty image, also in a reused row.
        // Otherwise the full URL is the image prefix plus the logo.
        if (notice.getLogo() != null && !notice.getLogo().equals("")) {
            String url = MyConstant.IMAGE_PREFIX + notice.getLogo();
            DownLoadUtil.downLoadNewsImage(url, viewHolder.imageView);
        } else {
            DownLoadUtil.downLoadImage(context, null, R.drawable.ic_empty, R.drawable.ic_empty, viewHolder.imageView);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        AppCompatTextView title, author;
        GifImageView imageView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.text_list_title);
            author = itemView.findViewById(R.id.text_list_author);
            imageView = itemView.findViewById(R.id.image);

            ViewGroup.LayoutParams para = imageView.getLayoutParams();
            para.width = width;
            // Integer division runs before the multiply, so a width of 353 gives 353 / 3 * 2 = 117
            // * 2 = 234 px of height, roughly a 3:2 shape.
            para.height = width / 3 * 2;
            imageView.setLayoutParams(para);

            // The adapter is the single click listener for every row.
            itemView.setOnClickListener(NewsMoreAdapter.this);
        }
    }

    private OnRecyclerViewItemClickListener mOnItemClickListener = null;

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // The tag is the position set at the row's last bind in onBindViewHolder.
        int position = (int) v.getTag();
        if (mOnItemClickListener != null) {
            //注意这里使用getTag方法获取数据
            mOnItemClickListener.onClick(v, ViewName.ITEM, position);
        }
    }

    //自定义的adapter的点击事件接口
    public interface OnRecyclerViewItemClickListener {
        /**
         * Receives the clicked row view, the part that was hit (ITEM is the only value) and the
         * row's position.
         */
        void onClick(View view, NewsMoreAdapter.ViewName viewName, int position);
    }

    public enum ViewName {
        ITEM,
    }
}
