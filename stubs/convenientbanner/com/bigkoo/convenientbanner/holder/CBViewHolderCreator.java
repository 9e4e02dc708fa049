/*
 * Stand-in for the ConvenientBanner library (not served by any registry here): the factory the
 * banner asks for one page holder. getLayoutId() is inflated by the banner for every page and the
 * inflated view is handed to createHolder(itemView).
 */
package com.bigkoo.convenientbanner.holder;

import android.view.View;

public interface CBViewHolderCreator {
    Holder createHolder(View itemView);

    int getLayoutId();
}
