/*
 * Stand-in for the XRecyclerView library (not served by any registry here): the refresh header
 * object that XRecyclerView.getDefaultRefreshHeaderView() returns. It only keeps the
 * "show last refresh time" switch (no header row is drawn by the stand-in).
 */
package com.jcodecraeer.xrecyclerview;

public class ArrowRefreshHeader {

    private boolean refreshTimeVisible;

    public void setRefreshTimeVisible(boolean show) {
        this.refreshTimeVisible = show;
    }
}
