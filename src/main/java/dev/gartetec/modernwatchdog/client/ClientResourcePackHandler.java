package dev.gartetec.modernwatchdog.client;

import dev.gartetec.modernwatchdog.network.packet.FetchModListPacket;
import dev.gartetec.modernwatchdog.util.HashUtil;
import dev.gartetec.modernwatchdog.util.ModReference;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.repository.PackRepository;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side resource pack handler.
 * Monitors resource pack changes and sends updated information to the server.
 */
@EventBusSubscriber(modid = "modernwatchdog")
public final class ClientResourcePackHandler {

    private ClientResourcePackHandler() {}

    private static Set<String> lastKnownPackIds = new HashSet<>();
    private static int tickCounter = 0;
    /**
     * Volatile because the game thread reads this flag and the background hashing task clears it.
     */
    private static volatile boolean hashInProgress = false; // Prevent multiple concurrent hashing operations

    /**
     * Sends the texture pack list, with a hash per pack, to the server.
     * Does nothing while a previous hashing run is still in progress.
     */
    public static void sendTexturePackListToServer() {
        // Prevent multiple concurrent hashing operations
        if (hashInProgress) {
            return;
        }

        // Set before the task starts and cleared in its finally block, so a failed hash run still
        // allows later sends.
        hashInProgress = true;

        // Run hashing in background thread to avoid blocking the game thread
        CompletableFuture.runAsync(() -> {
            try {
                List<String> packEntries = new ArrayList<>();

                File packsDir = new File("resourcepacks");
                if (packsDir.exists() && packsDir.isDirectory()) {
                    // Keeps .zip and .jar archives and plain folders. listFiles returns null on an
                    // I/O error, which is why the result is checked below.
                    File[] packFiles = packsDir.listFiles((dir, name) ->
                            name.endsWith(".zip") || name.endsWith(".jar") || new File(dir, name).isDirectory());

                    if (packFiles != null) {
                        for (File packFile : packFiles) {
                            // Extract the pack ID/name
                            String packId = getPackId(packFile);

                            // Compute the hash
                            String hash = HashUtil.getShortSha256Hash(packFile);

                            // One entry per pack as "id:hash". For example, "MyPack.zip" becomes
                            // "MyPack:" followed by its short hash.
                            packEntries.add(packId + ":" + hash);
                        }
                    }
                }

                // With an empty or missing folder, this still sends the bare "TEXTUREPACKS:"
                // prefix with nothing after it.
                var payload = "TEXTUREPACKS:" + String.join(",", packEntries);
                PacketDistributor.sendToServer(new FetchModListPacket(payload));
            } catch (Exception e) {
                ModReference.LOGGER.error("Failed to build texture pack list for server", e);
            } finally {
                hashInProgress = false;
            }
        });
    }

    /**
     * Periodically check for resource pack changes.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!event.getEntity().level().isClientSide) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        // Only monitor the local player
        if (mc.player == null) return;
        if (event.getEntity() != mc.player) return;

        // Throttle: Only check ONCE every 15 seconds (300 ticks)
        tickCounter++;
        // At 20 ticks per second, 300 ticks is 15 seconds. Only the local player's ticks are
        // counted.
        if (tickCounter < 300) return;
        tickCounter = 0;

        // Check if resource packs have changed
        PackRepository packRepo = mc.getResourcePackRepository();
        if (packRepo == null) return;

        // Change detection uses the selected pack ids, but the list sent to the server is built
        // from the resourcepacks folder.
        Set<String> currentPackIds = new HashSet<>(packRepo.getSelectedIds());

        // Compare with last known state
        if (!lastKnownPackIds.isEmpty() && !lastKnownPackIds.equals(currentPackIds)) {
            ModReference.LOGGER.debug("Resource packs changed, sending updated list to server");
            sendTexturePackListToServer();
        }

        lastKnownPackIds = currentPackIds;
    }

    /**
     * Called when the player joins a server.
     * Resets the tracked state; nothing is sent from here.
     */
    public static void onJoinServer() {
        lastKnownPackIds.clear();
        tickCounter = 0;
        // A task still running from an earlier session will clear the flag again when it finishes.
        hashInProgress = false; // Reset hash lock on server join
    }

    /**
     * Resets the tracked state when the client logs in to a server.
     */
    @SubscribeEvent
    public static void onClientLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        onJoinServer();
    }

    /**
     * Extract a pack ID from a file name.
     */
    private static String getPackId(File packFile) {
        // For example, "pack.zip" becomes "pack". Folder names are returned unchanged.
        String name = packFile.getName();
        // Remove .zip or .jar extension
        if (name.endsWith(".zip")) {
            name = name.substring(0, name.length() - 4);
        } else if (name.endsWith(".jar")) {
            name = name.substring(0, name.length() - 4);
        }
        return name;
    }
}
