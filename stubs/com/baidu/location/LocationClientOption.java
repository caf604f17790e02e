// Stand-in for the Baidu location SDK (a vendor's location service, not served): the options of a
// location request.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy, Battery_Saving, Device_Sensors }

    LocationMode mLocationMode = LocationMode.Hight_Accuracy;
    String mCoorType = "gcj02";
    int mScanSpan = 0;
    boolean mIsNeedAddress = false;

    public void setLocationMode(LocationMode mode) {
        mLocationMode = mode;
    }

    public void setCoorType(String coor_type) {
        mCoorType = coor_type;
    }

    /** Below 1000 ms the client reports one fix only. */
    public void setScanSpan(int scan_span_ms) {
        mScanSpan = scan_span_ms;
    }

    public void setIsNeedAddress(boolean need_address) {
        mIsNeedAddress = need_address;
    }
}
