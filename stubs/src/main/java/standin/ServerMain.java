// Stand-in of the host: a dedicated server. Settings: -Dport (default 25565).
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ServerMain {
    private static final MinecraftServer SERVER = new MinecraftServer();
    private static final Level LEVEL = new Level(false);
    private static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();

    private ServerMain() {
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("port", 25565);
        Host.loadMods();
        // Only SERVER configs are loaded; NeoForge also loads COMMON configs, which stay unloaded
        // here.
        for (ModConfig config : ModConfig.REGISTERED) {
            if (config.type() == ModConfig.Type.SERVER) {
                config.spec().load(Path.of("world", "serverconfig", config.fileName()));
            }
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(DISPATCHER));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(SERVER));
        // Binds to loopback only, whereas a real dedicated server with no server-ip set listens on
        // all addresses.
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = listener.accept();
                    new Thread(() -> serve(socket), "Connection").start();
                } catch (IOException e) {
                    Host.LOGGER.error("Accept failed", e);
                }
            }
        }, "Acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
        CommandSourceStack console = new CommandSourceStack("Server", 4, null, text -> System.out.println(text.getString()));
        Host.readConsole(line -> Host.TASKS.add(() -> console(line.trim(), console)));
        Host.LOGGER.info("Done: listening on port {}; type op <name>, stop or a command", port);
        Host.tickLoop(() -> {
            for (ServerPlayer player : SERVER.getPlayerList().getPlayers()) {
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            }
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());
        });
    }

    private static void console(String line, CommandSourceStack console) {
        if (line.equals("stop")) {
            Host.LOGGER.info("Stopping the server");
            System.exit(0);
        } else if (line.startsWith("op ")) {
            String name = line.substring(3).trim();
            SERVER.getPlayerList().op(name);
            Host.LOGGER.info("Made {} a server operator", name);
        } else if (!line.isEmpty()) {
            run(line, console);
        }
    }

    private static void run(String line, CommandSourceStack source) {
        try {
            DISPATCHER.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }

    /** One player's connection: the join, then each frame on the tick thread, then the leave. */
    private static void serve(Socket socket) {
        try {
            Link link = new Link(socket);
            // The first frame's text is taken as the name with no online-mode check, so every
            // player gets an offline UUID.
            ServerPlayer player = new ServerPlayer(SERVER, LEVEL, Host.offlineProfile(link.read().text()));
            player.connection = new ServerGamePacketListenerImpl(player, link);
            String name = player.getGameProfile().getName();
            Host.TASKS.add(() -> {
                SERVER.getPlayerList().getPlayers().add(player);
                Host.LOGGER.info("{} joined the game", name);
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            });
            try {
                while (true) {
                    Link.Frame frame = link.read();
                    Host.TASKS.add(() -> receive(player, frame));
                }
            } finally {
                Host.TASKS.add(() -> {
                    // No PlayerLoggedOutEvent is posted on leave, unlike NeoForge.
                    SERVER.getPlayerList().getPlayers().remove(player);
                    Host.LOGGER.info("{} left the game", name);
                });
            }
        } catch (IOException e) {
            Host.LOGGER.debug("Connection closed", e);
        }
    }

    private static void receive(ServerPlayer player, Link.Frame frame) {
        // Permission is either 4 or 0, not the operator level a real server reads for the profile.
        CommandSourceStack source = new CommandSourceStack(player.getGameProfile().getName(),
            player.hasPermissions(4) ? 4 : 0, player, player::sendSystemMessage);
        switch (frame.kind()) {
            case Link.PAYLOAD -> PayloadRegistrar.handle(frame.text(), frame.data(), Host.context(player));
            case Link.COMMAND -> run(frame.text(), source);
            case Link.COMPLETE -> {
                try {
                    // Suggestions reach the player as a chat message rather than the game's
                    // command suggestion packet.
                    player.sendSystemMessage(Component.literal("Suggestions: " + String.join(", ", DISPATCHER.complete(frame.text(), source))));
                } catch (CommandSyntaxException e) {
                    source.sendFailure(Component.literal(e.getMessage()));
                }
            }
            default -> Host.LOGGER.warn("Unexpected frame {} from {}", frame.kind(), player.getGameProfile().getName());
        }
    }
}
