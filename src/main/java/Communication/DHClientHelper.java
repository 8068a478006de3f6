package Communication;

import Common.ShellHelper;

public final class DHClientHelper {
    /** Asks for an address by DHCP once; returns what dhclient printed. */
    public static String SetDHCPIPOnEth(String eth) {
        // -1 asks for a lease once and exits instead of retrying.
        return ShellHelper.Run("dhclient", "-1", eth);
    }
}
