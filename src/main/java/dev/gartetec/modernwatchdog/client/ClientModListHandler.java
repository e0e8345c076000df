package dev.gartetec.modernwatchdog.client;

import dev.gartetec.modernwatchdog.handler.ModCheckerHandler;
import dev.gartetec.modernwatchdog.network.packet.FetchModListPacket;

import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side mod list handler.
 * Answers the server's request with the mods in the client's mods folder.
 */
public final class ClientModListHandler {

    private ClientModListHandler() {}

    /**
     * Sends the server one "modId:hash" entry per jar in the mods folder, joined by commas, read as
     * the server reads its own jars. With no mods folder, or an empty one, the list is empty.
     */
    public static void sendModListToServer() {
        PacketDistributor.sendToServer(new FetchModListPacket(String.join(",", ModCheckerHandler.getModEntries())));
    }
}
