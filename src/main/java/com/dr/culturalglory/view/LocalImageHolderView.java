package com.dr.culturalglory.view;

import android.view.View;
import android.widget.ImageView;

import com.bigkoo.convenientbanner.holder.Holder;
import com.dr.culturalglory.R;

/**
 * Banner page for a bundled drawable: item_localimage's ImageView shows the resource id.
 */
public class LocalImageHolderView extends Holder<Integer> {

    private ImageView imageView;

    public LocalImageHolderView(View itemView) {
        super(itemView);
    }

    @Override
    protected void initView(View itemView) {
        imageView = itemView.findViewById(R.id.img_banner);
    }

    @Override
    public void updateUI(Integer data) {
        // A null page leaves the ImageView empty instead of failing on unboxing.
        if (data != null) {
            imageView.setImageResource(data);
        } else {
            imageView.setImageDrawable(null);
        }
    }
}
