// Stand-in for the Baidu location SDK (a vendor's location service, not served): one location fix.
package com.baidu.location;

import org.json.JSONObject;

public class BDLocation {
    /** Location type when no fix could be found. */
    public static final int TypeServerError = 167;

    private final JSONObject mFix;
    private final boolean mWithAddress;

    BDLocation(JSONObject fix, boolean with_address) {
        mFix = fix;
        mWithAddress = with_address;
    }

    public int getLocType() {
        return mFix.optInt("locType", TypeServerError);
    }

    public String getTime() {
        return mFix.optString("time", "");
    }

    public double getLatitude() {
        return mFix.optDouble("latitude", 4.9E-324);
    }

    public double getLongitude() {
        return mFix.optDouble("longitude", 4.9E-324);
    }

    public String getProvince() {
        return address("province");
    }

    public String getCity() {
        return address("city");
    }

    public String getCityCode() {
        return address("cityCode");
    }

    public String getDistrict() {
        return address("district");
    }

    public String getStreet() {
        return address("street");
    }

    public String getStreetNumber() {
        return address("streetNumber");
    }

    public String getFloor() {
        return address("floor");
    }

    public String getAddrStr() {
        return address("addrStr");
    }

    private String address(String key) {
        return mWithAddress && mFix.has(key) ? mFix.optString(key) : null;
    }
}
