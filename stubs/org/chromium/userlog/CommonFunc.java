// Stand-in for the helpers of the content shell's user-log module: this machine's own address.
package org.chromium.userlog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class CommonFunc {
    private static final CommonFunc sInstance = new CommonFunc();
    private String mLocalIpAddress = "127.0.0.1";

    public static CommonFunc getInstance() {
        return sInstance;
    }

    /** Looks the address up again: the first IPv4 address of an interface that is up. */
    public synchronized String GetLocalIpAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        mLocalIpAddress = address.getHostAddress();
                        return mLocalIpAddress;
                    }
                }
            }
        } catch (SocketException e) {
            // keeps the address found last time
        }
        return mLocalIpAddress;
    }

    public synchronized String getLocalIpAddress() {
        return mLocalIpAddress;
    }
}
