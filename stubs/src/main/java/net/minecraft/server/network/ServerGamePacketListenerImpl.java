// Stand-in of the host (Minecraft): the server's end of one player's connection.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import standin.Link;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    private final Link link;

    public ServerGamePacketListenerImpl(ServerPlayer player, Link link) {
        this.player = player;
        this.link = link;
    }

    /** Sends the reason to the client and closes the connection; the server then drops the player. */
    public void disconnect(Component reason) {
        link.send(Link.DISCONNECT, reason.getString(), new byte[0]);
        link.close();
    }

    public void sendMessage(Component message) {
        link.send(Link.MESSAGE, message.getString(), new byte[0]);
    }

    public Link getLink() {
        return link;
    }
}
