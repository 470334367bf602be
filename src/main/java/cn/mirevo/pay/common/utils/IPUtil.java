/*
 * Returns this host's address as resolved from its hostname, falling back to the loopback address
 * when the name cannot be resolved.
 */
package cn.mirevo.pay.common.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPUtil {

    private IPUtil() {
        throw new UnsupportedOperationException();
    }

    /**
     * 本机ip
     */
    public static String getServerIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
