/*
 * Stand-in for the Baidu location SDK (not served by any registry here): the options of a
 * LocationClient. openGps decides whether the GPS provider is read; the address flag and the
 * coordinate type are accepted and not used (the stand-in returns the device's own coordinates,
 * not converted).
 */
package com.baidu.location;

public class LocationClientOption {

    private boolean openGps;

    public void setIsNeedAddress(boolean isNeedAddress) {
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public boolean isOpenGps() {
        return openGps;
    }

    public void setCoorType(String coorType) {
    }
}
