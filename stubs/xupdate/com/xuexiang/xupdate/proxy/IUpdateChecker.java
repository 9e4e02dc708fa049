/*
 * Stand-in for the XUpdate library (not served by any registry here): the app's hook for the
 * fetched version document. processCheckResult gets the body of the update URL on the main
 * thread, with the Context given to XUpdate.newBuild; it is not called when the fetch fails.
 */
package com.xuexiang.xupdate.proxy;

import android.content.Context;

public interface IUpdateChecker {
    void processCheckResult(String result, Context context);
}
