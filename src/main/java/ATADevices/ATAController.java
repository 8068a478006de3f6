/*
 * Holds a controller's display name, fixed at construction and returned unchanged.
 */
package ATADevices;

public class ATAController {
    private final String __FriendlyName;

    public ATAController(String friendlyName) {
        __FriendlyName = friendlyName;
    }

    public String FriendlyName() {
        return __FriendlyName;
    }
}
