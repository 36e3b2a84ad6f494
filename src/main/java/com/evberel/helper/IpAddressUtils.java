package com.evberel.helper;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Utility class for getting the IP address.
 */
public class IpAddressUtils {
    /**
     * @return Returns the current IP address of the first interface that is not
     * the loopback interface, otherwise 127.0.0.1. If more than one
     * interface exists, the IP address of the first interface is used.
     */
    public static String getDeviceIPAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        // Check if IP address is supported
                        String sAddr = addr.getHostAddress();
                        // Upper-casing changes only IPv6 hex digits and zone names, e.g.
                        // "fe80::1%wlan0" becomes "FE80::1%WLAN0".
                        sAddr = sAddr.toUpperCase(Locale.ENGLISH);
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                        if (isIPv4) {
                            return sAddr;
                        } else {
                            // strip the IPv6 zone index
                            int index = sAddr.indexOf('%');
                            // For example, "FE80::1%WLAN0" yields "FE80::1".
                            return (index < 0) ? sAddr : sAddr.substring(0, index);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "127.0.0.1";
    }
}
