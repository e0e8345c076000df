/*
 * Decides whether a connected player's client runs disallowed mods or texture packs, and acts on
 * the result. A per-player tick counter holds back a request packet until the player has been
 * online for 100 ticks. The client's comma-separated reply is parsed, stored and checked against
 * the server's own "modId:hash" jar list, blacklist keywords, and the whitelist or blacklist. A
 * flagged non-operator is added to the cheater list, reported by webhook and to operators, then
 * kicked, at most once per session through notifiedPlayers. All per-player state is keyed by UUID
 * and cleared by resetPlayer.
 */
package dev.gartetec.modernwatchdog.handler;

import dev.gartetec.modernwatchdog.config.WACServerConfig;
import dev.gartetec.modernwatchdog.network.packet.FetchModListPacket;
import dev.gartetec.modernwatchdog.util.HashUtil;
import dev.gartetec.modernwatchdog.util.ModReference;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ModCheckerHandler {

    /**
     * Players whose mod list reply has arrived; once a player is here, onPlayerTick stops sending
     * requests.
     */
    private static final Set<UUID> checkedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Last parsed mod list per player, read by getPlayerMods.
     */
    private static final Map<UUID, List<String>> playerModLists = new ConcurrentHashMap<>();
    private static final Map<UUID, List<String>> playerTexturePackLists = new ConcurrentHashMap<>();
    /**
     * Ticks counted per player before the first request; counting stops once the value reaches
     * CHECK_DELAY_TICKS.
     */
    private static final Map<UUID, Integer> playerTicksSinceJoin = new ConcurrentHashMap<>();
    private static final int CHECK_DELAY_TICKS = 100;
    /**
     * Filled by getServerMods on first use and reused after that, so jars added to the mods folder
     * later are not seen.
     */
    private static Set<String> serverMods = null;

    // Track which players have already been notified/kicked to prevent spam
    private static final Set<UUID> notifiedPlayers = ConcurrentHashMap.newKeySet();

    private ModCheckerHandler() {
    }

    /**
     * The first call scans the mods folder and later calls return the cached set; duplicate
     * entries collapse in the set.
     */
    private static Set<String> getServerMods() {
        if (serverMods != null)
            return serverMods;

        Set<String> mods = new HashSet<>(getModEntries());

        serverMods = mods;
        ModReference.LOGGER.info("Loaded {} server mods for comparison", mods.size());
        return mods;
    }

    /**
     * Lists one "modId:hash" entry per jar in the mods folder. The server compares its own list
     * with each client's, and the client sends its list the same way.
     * @return the entries, empty when there is no mods folder
     */
    public static List<String> getModEntries() {
        List<String> mods = new ArrayList<>();

        // Resolved against the process working directory.
        File modsDir = new File("mods");
        if (modsDir.exists() && modsDir.isDirectory()) {
            // listFiles returns null on an I/O error, and the next check then treats the folder
            // like an empty one.
            File[] modFiles = modsDir.listFiles((dir, name) -> name.endsWith(".jar"));
            if (modFiles != null) {
                for (File modFile : modFiles) {
                    String modId = getModIdFromFile(modFile);
                    // Entries take the form "modId:hash", which checkPlayerMods splits on ':'.
                    String hash = HashUtil.getShortSha256Hash(modFile);

                    mods.add(modId + ":" + hash);
                }
            }
        }

        return mods;
    }

    /**
     * Looks for neoforge.mods.toml first, then mods.toml, and takes the first line starting with
     * modId= or modId =. For modId = "foo" the split gives ' "foo"', which is trimmed and unquoted
     * to foo. If the jar can't be read or has no such line, the id comes from the file name.
     */
    private static String getModIdFromFile(File modFile) {
        try (JarFile jar = new JarFile(modFile)) {
            var targetEntry = jar.getJarEntry("META-INF/neoforge.mods.toml");
            if (targetEntry == null) {
                targetEntry = jar.getJarEntry("META-INF/mods.toml");
            }

            if (targetEntry != null) {
                try (InputStream is = jar.getInputStream(targetEntry)) {
                    String content = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                    for (String line : content.split("\n")) {
                        line = line.trim();
                        if (line.startsWith("modId=") || line.startsWith("modId =")) {
                            return line.split("=")[1].trim().replace("\"", "");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An unreadable jar is logged at debug level only and still gets a name-based id
            // below.
            ModReference.LOGGER.debug("Could not read mod file: {}", modFile.getName());
        }

        // The fallback drops ".jar" and everything from the first '#', so "example#2.jar" becomes
        // "example".
        String name = modFile.getName();
        if (name.endsWith(".jar")) {
            name = name.substring(0, name.length() - 4);
        }

        int hashIdx = name.indexOf('#');
        if (hashIdx != -1) {
            name = name.substring(0, hashIdx);
        }

        return name;
    }

    /**
     * Runs on every tick for every player. It returns early on the client side, before the server
     * config is loaded, when the anti-cheat is disabled, and once the player has been checked.
     */
    public static void onPlayerTick(final PlayerTickEvent.Post event) {
        if (event.getEntity() == null)
            return;

        final Player player = event.getEntity();
        if (player.level().isClientSide)
            return;

        if (!(player instanceof final ServerPlayer serverPlayer))
            return;

        if (!WACServerConfig.SPEC.isLoaded())
            return;

        if (!WACServerConfig.ENABLE_ANTI_CHEAT.get())
            return;

        final UUID uuid = player.getUUID();

        if (checkedPlayers.contains(uuid))
            return;

        // The counter starts at 0 and reaches 100 after 100 ticks, so the first request goes out
        // on the 101st tick processed for this player. checkedPlayers is only filled when a reply
        // arrives, so a request goes out again on each later tick until then.
        final int ticksSinceJoin = playerTicksSinceJoin.getOrDefault(uuid, 0);
        if (ticksSinceJoin < CHECK_DELAY_TICKS) {
            playerTicksSinceJoin.put(uuid, ticksSinceJoin + 1);
            return;
        }

        requestClientModList(serverPlayer);
    }

    public static void requestClientModList(final ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new FetchModListPacket("REQUEST"));
    }

    /**
     * Splits the reply on commas, trims each entry and drops blanks, so "a:1, b:2,,c:3" becomes
     * [a:1, b:2, c:3]. The player is marked checked even when the list is empty, and an empty list
     * flags nothing.
     */
    public static void receiveClientModList(final Player player, final String modListData) {
        if (!(player instanceof final ServerPlayer serverPlayer))
            return;

        final UUID uuid = player.getUUID();

        final List<String> mods = new ArrayList<>();
        if (modListData != null && !modListData.isEmpty()) {
            final String[] entries = modListData.split(",");
            for (String entry : entries) {
                entry = entry.trim();
                if (!entry.isEmpty()) {
                    mods.add(entry);
                }
            }
        }

        playerModLists.put(uuid, mods);
        checkedPlayers.add(uuid);

        checkPlayerMods(serverPlayer, mods);
    }

    /**
     * Parses the same way as receiveClientModList but does not mark the player checked, so a
     * texture pack reply does not end the request loop.
     */
    public static void receiveClientTexturePackList(final Player player, final String packListData) {
        if (!(player instanceof final ServerPlayer serverPlayer))
            return;

        final UUID uuid = player.getUUID();

        final List<String> packs = new ArrayList<>();
        if (packListData != null && !packListData.isEmpty()) {
            final String[] entries = packListData.split(",");
            for (String entry : entries) {
                entry = entry.trim();
                if (!entry.isEmpty()) {
                    packs.add(entry);
                }
            }
        }

        playerTexturePackLists.put(uuid, packs);

        checkPlayerTexturePacks(serverPlayer, packs);
    }

    /**
     * An entry is allowed if it exactly equals a server entry, or if its id before the first ':'
     * matches any server mod id, so a hash mismatch alone never flags a mod. Otherwise it is
     * flagged in three cases: its id contains a blacklist keyword (case-insensitive), its id is
     * not whitelisted in whitelist-only mode, or its full entry is blacklisted outside that mode.
     * Example: the server has jei:def and the client sends jei:abc and xray:123 with keyword XRay;
     * jei passes on its id and xray:123 is flagged.
     */
    public static void checkPlayerMods(final ServerPlayer player, final List<String> clientMods) {
        if (clientMods == null || clientMods.isEmpty()) {
            return;
        }

        final boolean whitelistOnly = WACServerConfig.WHITELIST_ONLY_MODE.get();
        final List<String> keywords = WACServerConfig.getBlacklistKeywords();
        final Set<String> serverModSet = getServerMods();

        final List<String> flaggedMods = new ArrayList<>();

        for (String clientMod : clientMods) {
            final String[] parts = clientMod.split(":");
            final String modId = parts.length > 0 ? parts[0] : clientMod;

            // Check if this mod is in the server's mods list
            if (serverModSet.contains(clientMod)) {
                continue; // Server has this exact mod, allow it
            }

            // Check if client's mod ID matches any server mod ID (handles hash mismatch)
            boolean isOnServer = false;
            // A linear scan that splits every server entry again for each client entry without an
            // exact match.
            for (String serverMod : serverModSet) {
                String[] serverParts = serverMod.split(":");
                String serverModId = serverParts.length > 0 ? serverParts[0] : serverMod;
                if (serverModId.equals(modId)) {
                    isOnServer = true;
                    break;
                }
            }

            if (isOnServer) {
                continue; // Server has a mod with the same ID, allow
            }

            // Check blacklist keywords
            boolean keywordFlagged = false;
            for (String keyword : keywords) {
                if (modId.toLowerCase().contains(keyword.toLowerCase())) {
                    keywordFlagged = true;
                    break;
                }
            }

            if (keywordFlagged) {
                flaggedMods.add(clientMod);
                continue;
            }

            // If whitelist only mode, only allow whitelisted mods
            if (whitelistOnly) {
                if (!WACServerConfig.isModWhitelisted(modId)) {
                    flaggedMods.add(clientMod);
                }
            } else {
                // Check if specifically blacklisted
                if (WACServerConfig.isModBlacklisted(clientMod)) {
                    flaggedMods.add(clientMod);
                }
            }
        }

        if (!flaggedMods.isEmpty()) {
            final UUID playerUuid = player.getUUID();

            // Check if player is OP/admin (level 2+)
            if (player.hasPermissions(2)) {
                if (!notifiedPlayers.contains(playerUuid)) {
                    notifiedPlayers.add(playerUuid);
                    ModReference.LOGGER.info("Operator {} bypassed mod check. Flagged mods: [{}]",
                            player.getGameProfile().getName(), String.join(", ", flaggedMods));
                }
                return;
            }

            // Check if we already notified/kicked this player
            if (notifiedPlayers.contains(playerUuid)) {
                return;
            }
            notifiedPlayers.add(playerUuid);

            final String ign = player.getGameProfile().getName();
            // The same "name (uuid)" label is used for the cheater list, the webhook and the
            // operator message.
            final String playerInfo = ign + " (" + playerUuid + ")";

            // Add to cheater list
            WACServerConfig.addToCheaterList(playerInfo);

            // Add flagged mods to the mods file
            WACServerConfig.addEntireListToModFile(String.join(",", flaggedMods));

            // Send Discord webhook
            DiscordWebhookHandler.sendModViolation(playerInfo, flaggedMods);

            // Notify operators in-game
            ServerEventHandler.notifyOperators(playerInfo, flaggedMods, "mod");

            // Kick the player (only once)
            final String kickMsg = WACServerConfig.KICK_MESSAGE.get() + "\n\nFlagged mods:\n" + String.join("\n", flaggedMods);
            // The webhook POST above is synchronous, so the kick happens only after it returns or
            // fails.
            ServerEventHandler.kickPlayer(player, kickMsg);
        }
    }

    /**
     * Follows checkPlayerMods without the server comparison. A pack is flagged by a keyword in its
     * id, by whitelist-only mode on its id, or by the blacklist on its full entry. Unlike the mod
     * path, flagged packs are not written to the mods file.
     */
    public static void checkPlayerTexturePacks(final ServerPlayer player, final List<String> clientPacks) {
        if (clientPacks == null || clientPacks.isEmpty()) {
            return;
        }

        final boolean whitelistOnly = WACServerConfig.WHITELIST_ONLY_MODE.get();
        final List<String> keywords = WACServerConfig.getBlacklistKeywords();

        final List<String> flaggedPacks = new ArrayList<>();

        for (String pack : clientPacks) {
            final String[] parts = pack.split(":");
            final String packId = parts.length > 0 ? parts[0] : pack;

            boolean keywordFlagged = false;
            for (String keyword : keywords) {
                if (packId.toLowerCase().contains(keyword.toLowerCase())) {
                    keywordFlagged = true;
                    break;
                }
            }

            if (keywordFlagged) {
                flaggedPacks.add(pack);
                continue;
            }

            if (whitelistOnly) {
                if (!WACServerConfig.isTexturePackWhitelisted(packId)) {
                    flaggedPacks.add(pack);
                }
            } else {
                if (WACServerConfig.isTexturePackBlacklisted(pack)) {
                    flaggedPacks.add(pack);
                }
            }
        }

        if (!flaggedPacks.isEmpty()) {
            final UUID playerUuid = player.getUUID();

            // Check if player is OP/admin (level 2+)
            if (player.hasPermissions(2)) {
                if (!notifiedPlayers.contains(playerUuid)) {
                    notifiedPlayers.add(playerUuid);
                    ModReference.LOGGER.info("Operator {} bypassed texture pack check. Flagged packs: [{}]",
                            player.getGameProfile().getName(), String.join(", ", flaggedPacks));
                }
                return;
            }

            // Check if we already notified/kicked this player
            if (notifiedPlayers.contains(playerUuid)) {
                return;
            }
            notifiedPlayers.add(playerUuid);

            final String ign = player.getGameProfile().getName();
            final String playerInfo = ign + " (" + playerUuid + ")";

            WACServerConfig.addToCheaterList(playerInfo);

            DiscordWebhookHandler.sendTexturePackViolation(playerInfo, flaggedPacks);

            ServerEventHandler.notifyOperators(playerInfo, flaggedPacks, "texture pack");

            final String kickMsg = WACServerConfig.KICK_MESSAGE.get() + "\n\nFlagged texture packs:\n"
                    + String.join("\n", flaggedPacks);
            ServerEventHandler.kickPlayer(player, kickMsg);
        }
    }

    /**
     * Empty before any reply has arrived and after a reset.
     */
    public static List<String> getPlayerMods(final Player player) {
        return playerModLists.getOrDefault(player.getUUID(), Collections.emptyList());
    }

    public static List<String> getPlayerTexturePacks(final Player player) {
        return playerTexturePackLists.getOrDefault(player.getUUID(), Collections.emptyList());
    }

    /**
     * Clears every per-player record, so the next login goes through the delay, request and check
     * again; the cached server mod set is left as it is.
     */
    public static void resetPlayer(final UUID uuid) {
        checkedPlayers.remove(uuid);
        playerModLists.remove(uuid);
        playerTexturePackLists.remove(uuid);
        playerTicksSinceJoin.remove(uuid);
        notifiedPlayers.remove(uuid);
    }
}
