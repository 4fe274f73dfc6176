/*
 * Reads network details through java.net: an interface's hardware address, or the first address of
 * a chosen family; both give null rather than throw when the lookup fails.
 */
package app.garvatia;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class Utils {
    // The interface's hardware address as "aa:bb:…", or null.
    public static String getMACAddress(String interfaceName) {
        try {
            NetworkInterface intf = NetworkInterface.getByName(interfaceName);
            byte[] mac = intf == null ? null : intf.getHardwareAddress();
            if (mac == null || mac.length == 0) return null;
            StringBuilder buf = new StringBuilder();
            // Each byte becomes two lowercase hex digits, unsigned, with a colon before every byte
            // but the first; bytes 0x0A and 0xFF give "0a:ff".
            for (byte b : mac) buf.append(buf.length() > 0 ? ":" : "").append(String.format("%02x", b));
            return buf.toString();
        } catch (Exception e) {
            return null;
        }
    }

    // The first non-loopback address of that family, or null.
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    // With useIPv4 false, any address that is not an Inet4Address counts.
                    if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) == useIPv4) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
