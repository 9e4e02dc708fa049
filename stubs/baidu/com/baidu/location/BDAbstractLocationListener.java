/*
 * Stand-in for the Baidu location SDK (not served by any registry here): the listener that
 * LocationClient calls on the main thread with each location result.
 */
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
