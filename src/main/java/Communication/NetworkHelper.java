/*
 * Reads network and boot-device facts for the unit: sysfs entries under /sys/class/net, interface
 * addresses from the Java network API, the host name through shell commands, and a stored value on
 * the raw boot device.
 */
package Communication;

import Common.AtolaLogger;
import Common.Helper;
import Common.ShellHelper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;

public final class NetworkHelper {
    private static final String NET_CLASS_PATH = "/sys/class/net/";
    private static final long MAIN_IP_OFFSET = 0x6400;

    /** The first eth* device with a carrier, "" when there is none. */
    public static String FindUsedEthernetDevice() {
        String[] devices = new File(NET_CLASS_PATH).list();
        // Sorting fixes the search order, so with eth0 and eth1 both up, eth0 wins.
        Arrays.sort(devices);
        for (String device : devices) {
            if (device.startsWith("eth") && Helper.ReadText(NET_CLASS_PATH + device + "/carrier").equals("1"))
                return device;
        }
        return "";
    }

    public static String GetIP(String eth) {
        try {
            // getByName yields null for an unknown name; the resulting exception is caught below,
            // logged and turned into "", which is also the result for an interface with only IPv6
            // addresses.
            for (InetAddress address : Collections.list(NetworkInterface.getByName(eth).getInetAddresses())) {
                if (address instanceof Inet4Address)
                    return address.getHostAddress();
            }
        } catch (Exception ex) {
            AtolaLogger.WriteError(ex);
        }
        return "";
    }

    public static String GetMACAddress(String eth) {
        // A null interface name falls back to the first eth* device with a carrier.
        return Helper.ReadText(NET_CLASS_PATH + (eth == null ? FindUsedEthernetDevice() : eth) + "/address");
    }

    public static String GetHostName() {
        // The output is trimmed because the command's output ends with a newline.
        return ShellHelper.Run("hostname").trim();
    }

    public static void SetHostName(String name) {
        ShellHelper.Run("hostname", name);
    }

    /** True when the main stored entry on the boot device holds an address. */
    public static boolean StaticIPIsSet() {
        // Reads four bytes, big-endian, at MAIN_IP_OFFSET from the raw boot device. Any nonzero
        // value counts as set, and open or read errors, including a device too short to reach that
        // offset, give false.
        try (RandomAccessFile file = new RandomAccessFile("/dev/" + Helper.FindBootDevice(), "r")) {
            file.seek(MAIN_IP_OFFSET);
            return file.readInt() != 0;
        } catch (IOException ex) {
            AtolaLogger.WriteError(ex);
            return false;
        }
    }
}
