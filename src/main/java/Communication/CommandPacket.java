/*
 * Extends the indexed packet header with a command name and a parameter array, which is stored as
 * passed in without copying. Replies are built from a request.
 */
package Communication;

public class CommandPacket extends DataPacket {
    private final String __CommandName;
    private final Object[] __Parameters;

    public CommandPacket(String commandName, int controllerIndex, int channelIndex, int deviceIndex, boolean isException, Object[] parameters) {
        super(controllerIndex, channelIndex, deviceIndex, isException);
        __CommandName = commandName;
        __Parameters = parameters;
    }

    /** The reply to a request: its name and indices, with the given parameters. */
    public CommandPacket(CommandPacket request, Object... parameters) {
        // Copies the request's name and indices but always clears the exception flag; with no
        // parameters the varargs array is empty, so Serialize writes a count of zero.
        this(request.CommandName(), request.ControllerIndex(), request.ChannelIndex(), request.DeviceIndex(), false, parameters);
    }

    public String CommandName() {
        return __CommandName;
    }

    public Object[] Parameters() {
        return __Parameters;
    }
}
