/*
 * Holds the home page URL, which stays about:blank until setLocation is called; navigation reads
 * it when opening the home tab.
 */
package com.seldanix.h5runtime;

/*
    Holder for current home page location.
 */

public class HomepageLocation {
    private static String TAG = "HomepageLocation";
    private String mUrl = "about:blank";

    public void setLocation(String new_url) {
        mUrl = new_url;
    }

    public String getLocation() {
        return mUrl;
    }
}
