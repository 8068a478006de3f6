package ATADevices.GPIO;

import Common.Helper;

public class GPIOMediator {
    /** The reset button's GPIO value file is named by DS_RESET_BUTTON; it reads 1 while pressed. */
    public boolean HardResetButtonPressed() {
        String valueFile = System.getenv("DS_RESET_BUTTON");
        // An unset variable or an unreadable value file counts as not pressed.
        return valueFile != null && Helper.ReadText(valueFile).equals("1");
    }
}
