// Stand-in for the phone-link bridge SDK that the link service hands over as a dex (another app's
// code, not available): the version of the SDK.
package org.chromium.content.browser.service_public;

public class ServiceSdkGlobal {
    public static String SERVICE_VERCODE = "100";
    public static String SERVICE_VERNAME = "1.0.0";
}
