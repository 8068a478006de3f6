/*
 * Routes command packets, builds them from raw bytes, and reports which command names it
 * overrides.
 */
package Communication;

public interface IOtherCommandPacketRouter {
    Object Route(CommandPacket commandPacket);

    CommandPacket QuickCommandDeserialize(String commandName, byte[] byteData);

    boolean IsCommandOverriden(String commandName);
}
