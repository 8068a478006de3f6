/*
 * Holds the three indices for a controller, channel and device, plus an exception flag, all fixed
 * at construction. BinaryDataFormatter.DeserializeBaseData fills them from a command's first 13
 * bytes.
 */
package Communication;

public class DataPacket {
    private final int __ControllerIndex;
    private final int __ChannelIndex;
    private final int __DeviceIndex;
    /**
     * Serialized as a single byte, 1 or 0, in the reply data section.
     */
    private final boolean __IsException;

    public DataPacket(int controllerIndex, int channelIndex, int deviceIndex, boolean isException) {
        __ControllerIndex = controllerIndex;
        __ChannelIndex = channelIndex;
        __DeviceIndex = deviceIndex;
        __IsException = isException;
    }

    public int ControllerIndex() {
        return __ControllerIndex;
    }

    public int ChannelIndex() {
        return __ChannelIndex;
    }

    public int DeviceIndex() {
        return __DeviceIndex;
    }

    public boolean IsException() {
        return __IsException;
    }
}
