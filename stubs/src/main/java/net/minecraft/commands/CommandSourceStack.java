// Stand-in of the host (Minecraft): who runs a command, with what permission, and where replies go.
package net.minecraft.commands;

import com.mojang.logging.LogUtils;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

public class CommandSourceStack {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final String textName;
    private final int permissionLevel;
    private final ServerPlayer player;
    private final Consumer<Component> output;

    public CommandSourceStack(String textName, int permissionLevel, ServerPlayer player, Consumer<Component> output) {
        this.textName = textName;
        this.permissionLevel = permissionLevel;
        this.player = player;
        this.output = output;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /** The player running the command, or null for the console. */
    public ServerPlayer getPlayer() {
        return player;
    }

    /** Replies to the source; with {@code broadcastToAdmins} a player's command is logged on the server console too. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        Component text = message.get();
        output.accept(text);
        if (broadcastToAdmins && player != null) {
            LOGGER.info("[{}: {}]", textName, text.getString());
        }
    }

    public void sendFailure(Component message) {
        output.accept(message);
    }
}
