// Stand-in of the host (Minecraft): a player on the server with its connection.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, Level level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    /** Operators have level 4, other players 0. */
    public boolean hasPermissions(int level) {
        return (server.getPlayerList().isOp(getGameProfile().getName()) ? 4 : 0) >= level;
    }

    public void sendSystemMessage(Component message) {
        connection.sendMessage(message);
    }
}
