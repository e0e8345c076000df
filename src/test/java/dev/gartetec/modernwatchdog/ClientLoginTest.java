/*
 * Checks that a client login makes the pack watcher forget what it saw. The test drives the
 * watcher only through posted events: its handler goes on the game bus, the network class on a
 * fresh mod bus, and a player is set on the client. A loopback socket pair stands for the server
 * link, and its far end must receive nothing.
 */
package dev.gartetec.modernwatchdog;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.authlib.GameProfile;

import dev.gartetec.modernwatchdog.client.ClientResourcePackHandler;
import dev.gartetec.modernwatchdog.network.ACCNetwork;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.junit.jupiter.api.Test;

import standin.Link;

/** The client's pack tracking, with its classes registered on the buses as the loader does. */
class ClientLoginTest {

    @Test
    void joiningAServerForgetsThePacksSeenBefore() throws Exception {
        NeoForge.EVENT_BUS.register(ClientResourcePackHandler.class);
        IEventBus modBus = BusBuilder.builder().build();
        modBus.register(ACCNetwork.class);
        // Lets the network class register its payloads, as the loader does at start-up.
        modBus.post(new RegisterPayloadHandlersEvent());
        Player player = new Player(new Level(true), new GameProfile(UUID.randomUUID(), "Ivy"));
        Minecraft.getInstance().level = player.level();
        Minecraft.getInstance().player = player;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Link.toServer = new Link(new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort()));
            // A backlog of one is enough, since only the Link's socket connects.
            Socket accepted = server.accept();
            // After two silent seconds a read throws SocketTimeoutException, which is the outcome
            // the test expects.
            accepted.setSoTimeout(2000);

            tick(player, 300);
            // The nanoTime name gives a folder that no earlier run left behind, so it is new to
            // the watcher.
            Files.createDirectories(Path.of("resourcepacks", "pack" + System.nanoTime()));
            tick(player, 150);
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
            // Without the reset the change would be sent on this 300th tick since the first look.
            tick(player, 150);
            // Any packet sent since the connect would be read here and fail the assertion.
            assertThrows(SocketTimeoutException.class, () -> new Link(accepted).read());
        }
    }

    private static void tick(Player player, int ticks) {
        for (int i = 0; i < ticks; i++) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
    }
}
