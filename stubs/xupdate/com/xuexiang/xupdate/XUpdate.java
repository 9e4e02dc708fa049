/*
 * Stand-in for the XUpdate library (not served by any registry here): the entry point
 * XUpdate.newBuild(context) that starts an update-check builder.
 */
package com.xuexiang.xupdate;

import android.content.Context;

public final class XUpdate {

    private XUpdate() {
    }

    public static UpdateManager.Builder newBuild(Context context) {
        return new UpdateManager.Builder(context);
    }
}
