/*
 * Links server events to the checker. Server start stores the MinecraftServer used for operator
 * messages, and login resets the player's check state. Two helpers let ModCheckerHandler kick a
 * player and message operators.
 */
package dev.gartetec.modernwatchdog.handler;

import dev.gartetec.modernwatchdog.util.ModReference;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ServerEventHandler {

    /**
     * Null until onServerStarting runs, and notifyOperators does nothing while it is null.
     */
    private static MinecraftServer server;

    private ServerEventHandler() {
    }

    public static void onServerStarting(final ServerStartingEvent event) {
        server = event.getServer();
        ModReference.LOGGER.info("Modern WatchDog AntiCheat | Server Starting");
    }

    public static void onPlayerJoin(final PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof final ServerPlayer player)) {
            return;
        }

        // Resetting on every login means a rejoining player is delayed, asked for a list and
        // checked again, and can be kicked again.
        ModCheckerHandler.resetPlayer(player.getUUID());
    }

    public static void onServerTick(final ServerTickEvent.Post event) {
    }

    public static void kickPlayer(final ServerPlayer player, final String kickMsg) {
        // The message passed in, including the flagged list, becomes the disconnect reason shown
        // to the player.
        player.connection.disconnect(Component.literal(kickMsg));
    }

    /**
     * Notifies all online operators in-game about a flagged player.
     */
    public static void notifyOperators(final String playerName, final List<String> flaggedItems, final String type) {
        if (server == null) {
            return;
        }

        final Component message = Component.literal(
                "\u00a7c[WatchDog] \u00a7e" + playerName + " \u00a77was flagged for " + type + ": \u00a7f" + String.join(", ", flaggedItems));

        // Operators here are online players with permission level 2 or higher, and each gets the
        // same message.
        for (final ServerPlayer op : server.getPlayerList().getPlayers()) {
            if (op.hasPermissions(2)) {
                op.sendSystemMessage(message);
            }
        }
    }
}
