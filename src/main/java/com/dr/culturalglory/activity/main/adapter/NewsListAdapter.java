/*
 * Shows Notice entries as rows with a name, the formatted publish date and an image. The image is
 * sized from the screen width and loaded through DownLoadUtil. Clicks follow a tag-and-forward
 * scheme: each bind stores the row position as the view's tag, and onClick passes that position to
 * the registered listener. onCreateViewHolder recomputes the shared width field before it builds
 * each ViewHolder, and the ViewHolder constructor reads that field to size its image. That order
 * has to be kept, or the image gets a stale or zero width.
 */
package com.dr.culturalglory.activity.main.adapter;

import android.content.Context;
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

public class NewsListAdapter extends RecyclerView.Adapter<NewsListAdapter.ViewHolder> implements View.OnClickListener {

    //定义接口
    public interface OnRecyclerViewItemClickListener {
        void onClick(View view, ViewName viewName, int position);
    }

    //定义枚举
    public enum ViewName {
        ITEM;
    }

    private NewsListAdapter.OnRecyclerViewItemClickListener mOnItemClickListener = null;
    Context context;
    int sysWidth;
    int sysHeight;

    /**
     * Image width in pixels, shared by all holders and recomputed from the display each time a
     * holder is created.
     */
    int width;

    List<Notice> list;

    public NewsListAdapter(Context context, List<Notice> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * A null argument keeps the current list and skips notifyDataSetChanged.
     */
    public void setData(List<Notice> list) {
        if (list != null) {
            this.list = list;
            this.notifyDataSetChanged();
        }
    }

    /**
     * Returns null only when the held list is null; a bad position throws from list.get.
     */
    public Notice getData(int position) {
        if (list != null)
            return list.get(position);
        else return null;
    }


    @Override
    public NewsListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_news_list, parent, false);
        DisplayMetrics metric = context.getResources().getDisplayMetrics();
        sysWidth = metric.widthPixels;
        sysHeight = metric.heightPixels;
        // Divides what remains after 20 px across three columns, using integer division. On a 1080
        // px wide screen: (1080 - 20) / 3 = 1060 / 3 = 353.
        width = (sysWidth - 20) / 3;
        return new NewsListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NewsListAdapter.ViewHolder holder, int position) {
        holder.itemView.setTag(position);
        Notice note = list.get(position);
        holder.title.setText(note.getName());
        // The publish date is turned into display text by CommonUtil.timeToString instead of being
        // shown raw.
        holder.author.setText(CommonUtil.timeToString(note.getPubDate()));
        // A null or empty logo starts no download and shows the empty image, also in a reused row.
        if (note.getLogo() == null || note.getLogo().equals("")) {
            DownLoadUtil.downLoadImage(context, null, R.drawable.ic_empty, R.drawable.ic_empty, holder.imageView);
        } else {
            // The request URL is MyConstant.IMAGE_PREFIX followed directly by the stored logo
            // path, with no separator added.
            DownLoadUtil.downLoadNewsImage(MyConstant.IMAGE_PREFIX + note.getLogo(), holder.imageView);
        }

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    @Override
    public void onClick(View v) {
        // The cast depends on the Integer tag stored in onBindViewHolder for this row.
        int position = (Integer) v.getTag();
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onClick(v, ViewName.ITEM, position);
        }
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        AppCompatTextView title;
        AppCompatTextView author;
        GifImageView imageView;


        public ViewHolder(View view) {
            super(view);
            //初始化
            title = (AppCompatTextView) itemView.findViewById(R.id.text_list_title);
            author = (AppCompatTextView) itemView.findViewById(R.id.text_list_author);
            imageView = (GifImageView) itemView.findViewById(R.id.image);
            ViewGroup.LayoutParams para = imageView.getLayoutParams();
            para.width = width;
            // Integer division runs before the multiply, so the height lands slightly under two
            // thirds of the width. For width 353: 353 / 3 = 117, and 117 * 2 = 234, not 235.
            para.height = width / 3 * 2;
            imageView.setLayoutParams(para);
            // One adapter instance is the click listener for every row.
            view.setOnClickListener(NewsListAdapter.this);
        }
    }
}
