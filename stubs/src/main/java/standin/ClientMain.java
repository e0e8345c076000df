// Stand-in of the host: a client that joins a server on this machine. Settings: -Dport (default
// 25565), -Dname (default Player). Console: "/command" runs a command, a line ending in Tab asks
// for completions.
package standin;

import java.net.InetAddress;
import java.net.Socket;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ClientMain {
    private ClientMain() {
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("port", 25565);
        String name = System.getProperty("name", "Player");
        Host.loadMods();
        Link link = new Link(new Socket(InetAddress.getLoopbackAddress(), port));
        Link.toServer = link;
        link.send(Link.HELLO, name, new byte[0]);
        Minecraft minecraft = Minecraft.getInstance();
        // The player gets the offline-mode profile of its name with no sign-in, unlike the real
        // client, which in online mode joins with an authenticated profile.
        Player player = new Player(new Level(true), Host.offlineProfile(name));
        Host.TASKS.add(() -> {
            minecraft.level = player.level();
            minecraft.player = player;
            Host.LOGGER.info("Joined the server on port {} as {}", port, name);
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        });
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    Link.Frame frame = link.read();
                    switch (frame.kind()) {
                        case Link.PAYLOAD -> Host.TASKS.add(() -> PayloadRegistrar.handle(frame.text(), frame.data(), Host.context(player)));
                        case Link.DISCONNECT -> {
                            System.out.println("Disconnected: " + frame.text());
                            System.exit(0);
                        }
                        default -> System.out.println(frame.text());
                    }
                }
            } catch (Exception e) {
                System.out.println("Connection lost");
                System.exit(0);
            }
        }, "Connection");
        reader.setDaemon(true);
        reader.start();
        Host.readConsole(line -> {
            if (line.endsWith("\t")) {
                // Completion answers come back as a plain text line, not as the game's suggestion
                // list.
                link.send(Link.COMPLETE, line.substring(line.startsWith("/") ? 1 : 0, line.length() - 1), new byte[0]);
            } else if (line.startsWith("/")) {
                link.send(Link.COMMAND, line.substring(1), new byte[0]);
            }
        });
        Host.tickLoop(() -> {
            if (minecraft.player != null) {
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(minecraft.player));
            }
        });
    }
}
