package com.dr.culturalglory.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bigkoo.convenientbanner.holder.Holder;
import com.dr.culturalglory.R;
import com.dr.culturalglory.util.DownLoadUtil;

/**
 * Banner page for a network image: the full image URL is loaded into item_localimage's ImageView.
 */
public class NetImageHolderView extends Holder<String> {

    private ImageView imageView;

    /** context is unused; MainActivity calls this signature. */
    public NetImageHolderView(View itemView, Context context) {
        super(itemView);
    }

    @Override
    protected void initView(View itemView) {
        imageView = itemView.findViewById(R.id.img_banner);
    }

    @Override
    public void updateUI(String url) {
        DownLoadUtil.downLoadNewsImage(url, imageView);
    }
}
