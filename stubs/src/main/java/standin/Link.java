// Stand-in of the host: one loopback TCP connection between the client and the server, in frames
// of a kind, a text and bytes.
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class Link {
    public static final int HELLO = 0;
    public static final int PAYLOAD = 1;
    public static final int MESSAGE = 2;
    public static final int COMMAND = 3;
    public static final int COMPLETE = 4;
    public static final int DISCONNECT = 5;

    /** The client's connection to its server. */
    public static volatile Link toServer;

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    public Link(Socket socket) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(socket.getInputStream());
        this.out = new DataOutputStream(socket.getOutputStream());
    }

    /**
     * Frames are a kind byte, writeUTF text and length-prefixed bytes, with no compression or
     * encryption, unlike the game's protocol.
     */
    public synchronized void send(int kind, String text, byte[] data) {
        try {
            out.writeByte(kind);
            out.writeUTF(text);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    public void sendPayload(CustomPacketPayload payload) {
        send(PAYLOAD, payload.type().id().toString(), PayloadRegistrar.encode(payload));
    }

    public Frame read() throws IOException {
        int kind = in.readByte();
        String text = in.readUTF();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new Frame(kind, text, data);
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    public record Frame(int kind, String text, byte[] data) {
    }
}
