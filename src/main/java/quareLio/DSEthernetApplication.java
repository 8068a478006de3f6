/*
 * A TCP command server for the unit. main wires a router to GPIO and drive mediators and then
 * serves connections one after another. Each request is a length-prefixed UTF-8 command name
 * followed by length-prefixed data. Answer turns it into a CommandPacket, routes it and serializes
 * the result back. A failing connection is logged and the next one is accepted, and Stop ends the
 * loop by closing the listening socket.
 */
package quareLio;

import ATADevices.GPIO.GPIOMediator;

import Common.AtolaLogger;
import Common.Helper;

import Communication.BinaryDataFormatter;
import Communication.CommandPacket;
import Communication.DataPacket;

import DiskSenseCore.DrivesMediator;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class DSEthernetApplication {
    private static final int PORT = 7000;

    /**
     * One formatter decodes base data and serializes every answer.
     */
    private final BinaryDataFormatter __Formatter = new BinaryDataFormatter();
    /**
     * Set by Serve and read by Stop; until Serve runs, Stop does nothing.
     */
    private ServerSocket __ServerSocket;

    public static void main(String[] args) throws IOException {
        DSEthernetApplication application = new DSEthernetApplication();
        DSEthernetRouter router = new DSEthernetRouter(application, new GPIOMediator(), new DrivesMediator());
        application.Serve(router);
    }

    public static String GetVersion() {
        // Read relative to the working folder, where firmware updates extract their Version file;
        // "" if it is missing.
        return Helper.ReadText("Version");
    }

    public void Stop() {
        try {
            if (__ServerSocket != null)
                __ServerSocket.close();
        } catch (IOException ex) {
            AtolaLogger.WriteError(ex);
        }
    }

    /** Answers commands on TCP port 7000, one connection at a time, until stopped. */
    private void Serve(DSEthernetRouter router) throws IOException {
        __ServerSocket = new ServerSocket(PORT);
        AtolaLogger.WriteInfo("Serving on port " + PORT);
        // Closing the socket from Stop makes accept throw; the catch logs it and this check then
        // ends the loop.
        while (!__ServerSocket.isClosed()) {
            try (Socket connection = __ServerSocket.accept()) {
                DataInputStream input = new DataInputStream(connection.getInputStream());
                // The loop ends only by an exception, such as EOFException when the client closes,
                // which also closes the connection.
                while (true) {
                    // readInt takes four big-endian bytes; a negative length throws, and a huge
                    // one can throw OutOfMemoryError, which the catch below also takes so the
                    // server keeps running.
                    byte[] name = new byte[input.readInt()];
                    input.readFully(name);
                    byte[] data = new byte[input.readInt()];
                    input.readFully(data);
                    // Exactly one answer is written per request, in request order.
                    connection.getOutputStream().write(__Formatter.Serialize(Answer(router, new String(name, StandardCharsets.UTF_8), data)));
                }
            } catch (Exception | OutOfMemoryError ex) {
                AtolaLogger.WriteWarning("Connection ended: " + ex);
            }
        }
    }

    private CommandPacket Answer(DSEthernetRouter router, String commandName, byte[] data) {
        CommandPacket request;
        if (router.IsCommandOverriden(commandName)) {
            // Overridden commands get their whole data parsed by the router; others keep only the
            // indices and exception flag, with no arguments.
            request = router.QuickCommandDeserialize(commandName, data);
        } else {
            DataPacket baseData = __Formatter.DeserializeBaseData(data);
            request = new CommandPacket(commandName, baseData.ControllerIndex(), baseData.ChannelIndex(), baseData.DeviceIndex(), baseData.IsException(), new Object[0]);
        }
        Object result = router.Route(request);
        if (result instanceof CommandPacket)
            return (CommandPacket) result;
        // A null route result means no handler, answered as an exception packet, e.g. "NOPE" gives
        // "Unknown command: NOPE".
        if (result == null)
            return new CommandPacket(commandName, request.ControllerIndex(), request.ChannelIndex(), request.DeviceIndex(), true, new Object[] { "Unknown command: " + commandName });
        // Any other value is wrapped as the answer to the request.
        return new CommandPacket(request, result);
    }
}
