/*
 * Reads a command's fields in order from one byte array through a shared cursor, and writes
 * replies as length-prefixed sections. DeserializeBaseData must come first: it resets the cursor
 * and consumes the 13-byte header, after which the Take methods read the command's own fields in
 * sequence.
 */
package Communication;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** A cursor over one command's bytes (big-endian), and the serializer of replies. */
public class BinaryDataFormatter {
    /**
     * Offset of the next unread byte; every Take call advances it, and only DeserializeBaseData
     * resets it to zero.
     */
    private int __Cursor;

    public DataPacket DeserializeBaseData(byte[] byteData) {
        __Cursor = 0;
        // Arguments evaluate left to right, so bytes 0-3, 4-7 and 8-11 become controller, channel
        // and device, and byte 12 becomes the exception flag, with any nonzero value read as true.
        return new DataPacket(TakeIntegerBytes(byteData), TakeIntegerBytes(byteData), TakeIntegerBytes(byteData), Take(byteData, 1).get() != 0);
    }

    public int DeserializationCursor() {
        return __Cursor;
    }

    public int TakeIntegerBytes(byte[] byteData) {
        return Take(byteData, 4).getInt();
    }

    public long TakeLongBytes(byte[] byteData) {
        return Take(byteData, 8).getLong();
    }

    public String TakeString(byte[] byteData) {
        return new String(TakeByteArray(byteData), StandardCharsets.UTF_8);
    }

    public byte[] TakeByteArray(byte[] byteData) {
        // A four-byte count comes first, then that many bytes; a zero count yields an empty array
        // after consuming only the count.
        byte[] bytes = new byte[TakeIntegerBytes(byteData)];
        Take(byteData, bytes.length).get(bytes);
        return bytes;
    }

    private ByteBuffer Take(byte[] byteData, int length) {
        // Wrapping positions the buffer at the cursor in big-endian order by default; a range past
        // the array end throws before the cursor moves.
        ByteBuffer buffer = ByteBuffer.wrap(byteData, __Cursor, length);
        __Cursor += length;
        return buffer;
    }

    /** The whole reply frame: command name, then the command data with each parameter as a string. */
    public byte[] Serialize(CommandPacket packet) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        PutInteger(data, packet.ControllerIndex());
        PutInteger(data, packet.ChannelIndex());
        PutInteger(data, packet.DeviceIndex());
        data.write(packet.IsException() ? 1 : 0);
        PutInteger(data, packet.Parameters().length);
        // Each parameter is sent as its String.valueOf text, so null goes out as "null", prefixed
        // by its UTF-8 byte length.
        for (Object parameter : packet.Parameters())
            PutBytes(data, String.valueOf(parameter).getBytes(StandardCharsets.UTF_8));

        // Example: command "Ping" with no parameters gives a 17-byte data section and a frame of
        // 4+4+4+17 = 29 bytes.
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        PutBytes(frame, packet.CommandName().getBytes(StandardCharsets.UTF_8));
        PutBytes(frame, data.toByteArray());
        return frame.toByteArray();
    }

    private static void PutInteger(ByteArrayOutputStream output, int value) {
        output.writeBytes(ByteBuffer.allocate(4).putInt(value).array());
    }

    private static void PutBytes(ByteArrayOutputStream output, byte[] bytes) {
        PutInteger(output, bytes.length);
        output.writeBytes(bytes);
    }
}
