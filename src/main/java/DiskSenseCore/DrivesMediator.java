package DiskSenseCore;

import ATADevices.ATAController;

/**
 * The unit's controllers. The controller board stands in as DS_CONTROLLER, its name:
 * unset, the unit has no board and runs emulated.
 */
public class DrivesMediator {
    /**
     * Read once at construction; later changes to the environment are not seen.
     */
    private final String __ControllerName = System.getenv("DS_CONTROLLER");

    public boolean IsEmulated() {
        return __ControllerName == null;
    }

    public ATAController[] GetControllers() {
        // Always exactly one controller, named by the board or marked emulated.
        return new ATAController[] { new ATAController(IsEmulated() ? "Emulated controller" : __ControllerName) };
    }
}
