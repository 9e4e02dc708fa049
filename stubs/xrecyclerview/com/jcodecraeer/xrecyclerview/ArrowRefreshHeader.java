/*
 * Stand-in for the XRecyclerView library (not served by any registry here): the refresh header
 * object that XRecyclerView.getDefaultRefreshHeaderView() returns. It accepts the "show last
 * refresh time" switch and draws nothing (no header row is drawn by the stand-in).
 */
package com.jcodecraeer.xrecyclerview;

public class ArrowRefreshHeader {

    public void setRefreshTimeVisible(boolean show) {
    }
}
