/*
 * Stand-in for the ConvenientBanner library (not served by any registry here): one banner page.
 * The constructor calls initView(itemView) at once, before a subclass constructor body runs, so a
 * subclass must not give initializers to fields that initView sets. updateUI(data) shows one
 * element of the list given to ConvenientBanner.setPages.
 */
package com.bigkoo.convenientbanner.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class Holder<T> extends RecyclerView.ViewHolder {

    public Holder(View itemView) {
        super(itemView);
        initView(itemView);
    }

    protected abstract void initView(View itemView);

    public abstract void updateUI(T data);
}
