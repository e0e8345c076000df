package dev.gartetec.modernwatchdog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the mod, run as its users run them: the stand-in server and clients started by the
 * README's command, with the built jar in their mods/, driven through their consoles.
 */
class JobsTest {
    private static final String KICKED = "Disconnected: You have been kicked for using unauthorized mods or resource packs.";

    @TempDir
    Path dir;

    private final int port = Program.freePort();

    /**
     * Declared only because the field initializer's freePort throws IOException, which a
     * constructor must then declare.
     */
    JobsTest() throws Exception {
    }

    @Test
    void loadWritesConfigAndDatabaseAndRegistersListeners() throws Exception {
        try (Program server = Program.server(dir.resolve("server"), port)) {
            // The reads below rely on the config and database being on disk once this line is
            // printed.
            server.await("Modern WatchDog AntiCheat | Server Starting", 5);
            String config = Files.readString(dir.resolve("server/world/serverconfig/modernwatchdog-server.toml"));
            assertTrue(config.contains("[general]") && config.contains("[webhook]") && config.contains("[messages]"), config);
            assertTrue(config.contains("whitelistOnlyMode = true"), config);

            Path db = dir.resolve("server/config/modernwatchdog/modernwatchdog_data.db");
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db)) {
                // Lists only the mod's own tables: sqlite's internal ones are left out, and names
                // are sorted so the list compares in order.
                List<String> tables = column(connection, "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%' ORDER BY name");
                assertEquals(List.of("blacklist_keywords", "blacklisted_mods", "blacklisted_texture_packs",
                    "whitelisted_mods", "whitelisted_texture_packs"), tables);
                assertEquals(List.of("cheat", "dupe", "xray"), column(connection, "SELECT keyword FROM blacklist_keywords ORDER BY keyword"));
            }
        }
    }

    @Test
    void modCheckKicksAnUnlistedModNotifiesOperatorsAndLetsWhitelistedPlayersStay() throws Exception {
        try (Program server = Program.server(dir.resolve("server"), port)) {
            // Bob is made operator before he joins, so his check is bypassed and he gets the flag
            // notice.
            server.send("op Bob");
            // The two jars differ in one byte ('onf' against 'one'), so the same id gets two
            // hashes.
            Program.modJar(dir.resolve("bob/mods"), "extramod", "onf");
            Program.modJar(dir.resolve("alice/mods"), "extramod", "one");
            String entry;
            try (Program bob = Program.client(dir.resolve("bob"), port, "Bob");
                 Program alice = Program.client(dir.resolve("alice"), port, "Alice")) {
                String kick = alice.awaitExit(30);
                assertTrue(kick.contains(KICKED), kick);
                entry = entry(kick, "extramod");
                // Only extramod is flagged, because the built modernwatchdog jar, which every mods
                // folder holds, is also on the server.
                assertEquals(List.of("extramod"), flaggedIds(kick), "the mod's own jar is on the server too");

                assertTrue(bob.await("was flagged for mod", 5).contains("Alice ("));
                // Bob's bypass line carries his own extramod entry, hashed from the 'onf' jar.
                String bobEntry = entry(server.await("Operator Bob bypassed mod check.", 5), "extramod");
                assertNotEquals(entry, bobEntry, "one changed byte gives another hash");
                // The report files record the kick: player_cheating.txt begins with the player,
                // and all_loaded_mods.txt holds the entry.
                String cheaters = Files.readString(dir.resolve("server/config/modernwatchdog/player_cheating.txt"));
                assertTrue(cheaters.startsWith("Alice ("), cheaters);
                assertTrue(Files.readString(dir.resolve("server/config/modernwatchdog/all_loaded_mods.txt")).contains(entry));
            }

            // The console may add a whitelist entry; only the clientmodpack form needs a player.
            server.send("watchdoganticheat whitelist add " + entry);
            try (Program alice = Program.client(dir.resolve("alice"), port, "Alice")) {
                // Gives the check time to run; had it kicked Alice, the send or await below would
                // fail.
                Thread.sleep(8000);
                alice.send("/watchdoganticheat");
                // A non-operator is told the command is unknown, which shows Alice is still
                // connected.
                alice.await("Unknown or incomplete command", 10);
            }
        }
    }

    @Test
    void modCheckRulesFlagKeywordsAndUnlistedIdsOnly() throws Exception {
        // The expected result traces the rules. Sharedmod is on the server with other bytes and
        // passes by its id. Listedmod passes by its whitelisted id whatever its hash. Cheatmod is
        // whitelisted but holds the keyword 'cheat', so it is flagged, and othermod is on no list,
        // so it is flagged too.
        Program.modJar(dir.resolve("server/mods"), "sharedmod", "server build");
        Program.modJar(dir.resolve("client/mods"), "sharedmod", "client build");
        Program.modJar(dir.resolve("client/mods"), "listedmod", "any build");
        Program.modJar(dir.resolve("client/mods"), "cheatmod", "keyword");
        Program.modJar(dir.resolve("client/mods"), "othermod", "unlisted");
        try (Program server = Program.server(dir.resolve("server"), port)) {
            server.send("watchdoganticheat whitelist add listedmod:0000");
            server.send("watchdoganticheat whitelist add cheatmod:0000");
            server.await("Added cheatmod:0000 to the mod whitelist.", 10);
            try (Program client = Program.client(dir.resolve("client"), port, "Carol")) {
                String kick = client.awaitExit(30);
                assertEquals(List.of("cheatmod", "othermod"), flaggedIds(kick), kick);
            }
        }
    }

    @Test
    void texturePackCheckRunsAgainWhenTheSelectedPacksChange() throws Exception {
        try (Program server = Program.server(dir.resolve("server"), port);
             Program client = Program.client(dir.resolve("client"), port, "Dave")) {
            // The first look at the selected packs is 15 s after the join; the change must come after it.
            Thread.sleep(22000);
            // A folder counts as a pack and is hashed by its files, here one pack.mcmeta.
            Files.createDirectories(dir.resolve("client/resourcepacks/folderpack"));
            Files.writeString(dir.resolve("client/resourcepacks/folderpack/pack.mcmeta"), "{}");
            String kick = client.awaitExit(30);
            assertTrue(kick.contains(KICKED + "\n\nFlagged texture packs:"), kick);
            entry(kick, "folderpack");
            assertTrue(Files.readString(dir.resolve("server/config/modernwatchdog/player_cheating.txt")).startsWith("Dave ("));
        }
    }

    @Test
    void commandsNeedAnOperatorAndChangeTheListsAndWebhook() throws Exception {
        try (Program server = Program.server(dir.resolve("server"), port)) {
            // From the console the clientmodpack form is refused, since it takes the calling
            // player's mods.
            server.send("watchdoganticheat whitelist add clientmodpack");
            server.await("This command must be run by a player.", 10);
            server.send("op Frank");
            Program.modJar(dir.resolve("frank/mods"), "extramod", "one");
            try (Program eve = Program.client(dir.resolve("eve"), port, "Eve");
                 Program frank = Program.client(dir.resolve("frank"), port, "Frank")) {
                // Eve is no operator, so the command is hidden from her and reported as unknown.
                eve.send("/watchdoganticheat blacklist add extramod:1");
                eve.await("Unknown or incomplete command", 10);

                // Frank's mod list is on the server once his bypass is logged, and the whitelist
                // calls below use it.
                server.await("Operator Frank bypassed mod check", 20);
                frank.send("/watchdoganticheat whitelist add clientmodpack");
                // The two mods are extramod and the built modernwatchdog jar in Frank's mods
                // folder.
                frank.await("Added 2 mods to the whitelist from your client mod pack.", 10);
                frank.send("/watchdoganticheat whitelist remove " + entry(server.output(), "extramod"));
                frank.await("Removed extramod:", 10);
                // The specificpack form takes a name and a hash and stores them as 'name:hash'.
                frank.send("/watchdoganticheat whitelisttexturepack add specificpack mypack abc");
                frank.await("Added mypack:abc to the texture pack whitelist.", 10);
                frank.send("/watchdoganticheat webhook http://localhost:" + port + "/hook");
                frank.await("Discord webhook URL has been set.", 10);
                server.await("[Frank: Discord webhook URL has been set.]", 5);
            }
            String config = Files.readString(dir.resolve("server/world/serverconfig/modernwatchdog-server.toml"));
            assertTrue(config.contains("enableDiscordWebhook = true"), config);
            assertTrue(config.contains("discordWebhookLink = \"http://localhost:" + port + "/hook\""), config);
        }
    }

    @Test
    void tabCompletionOffersListEntriesAndTheCallersOwnPacks() throws Exception {
        Files.createDirectories(dir.resolve("gina/resourcepacks"));
        // This is not a real zip: a file pack is hashed by its bytes alone, so its content doesn't
        // matter.
        Files.writeString(dir.resolve("gina/resourcepacks/mypack.zip"), "not really a zip");
        try (Program server = Program.server(dir.resolve("server"), port)) {
            server.send("op Gina");
            server.send("watchdoganticheat whitelisttexturepack add coolpack:abc");
            try (Program gina = Program.client(dir.resolve("gina"), port, "Gina")) {
                server.await("Operator Gina bypassed texture pack check", 20);
                gina.send("/watchdoganticheat whitelisttexturepack remove \t");
                String suggestions = gina.await("Suggestions: ", 10);
                // The whitelisted entry comes first, then Gina's own pack with its computed hash.
                assertTrue(suggestions.matches("Suggestions: coolpack:abc, mypack:[0-9a-f]{16}"), suggestions);
                gina.send("/watchdoganticheat whitelist add mod\t");
                // Completions of 'mod' come from the caller's mods, where the built jar's id
                // begins that way.
                assertTrue(gina.await("Suggestions: modernwatchdog:", 10).matches("Suggestions: modernwatchdog:[0-9a-f]{16}"));
            }
        }
    }

    @Test
    void webhookPostsTheRedModAndOrangeTexturePackEmbeds() throws Exception {
        int webhookPort = Program.freePort();
        // Alice brings an unlisted mod and Carol an unlisted pack, so each kick posts one embed.
        Program.modJar(dir.resolve("alice/mods"), "extramod", "one");
        Files.createDirectories(dir.resolve("carol/resourcepacks"));
        Files.writeString(dir.resolve("carol/resourcepacks/xraypack.zip"), "see-through");
        try (Program webhook = Program.webhook(dir.resolve("webhook"), webhookPort);
             Program server = Program.server(dir.resolve("server"), port)) {
            server.send("watchdoganticheat webhook http://localhost:" + webhookPort + "/");
            server.await("Discord webhook URL has been set.", 10);
            try (Program alice = Program.client(dir.resolve("alice"), port, "Alice");
                 Program carol = Program.client(dir.resolve("carol"), port, "Carol")) {
                String mod = webhook.await("Mod Violation Detected", 30);
                // 16711680 is 0xFF0000, red; 16753920 below is 0xFFA500, orange. Each embed
                // carries the command that would whitelist the entry.
                assertTrue(mod.contains("\"color\":16711680") && mod.contains("/watchdoganticheat whitelist add extramod:"), mod);
                String pack = webhook.await("Texture Pack Violation Detected", 30);
                assertTrue(pack.contains("\"color\":16753920") && pack.contains("/watchdoganticheat whitelisttexturepack add xraypack:"), pack);
            }
        }
    }

    @Test
    void editedConfigTakesEffectAtTheNextStart() throws Exception {
        Path config = dir.resolve("server/world/serverconfig/modernwatchdog-server.toml");
        try (Program server = Program.server(dir.resolve("server"), port)) {
            // The server is stopped from its console and allowed to exit, so the config file is
            // complete before it is edited.
            server.send("stop");
            server.awaitExit(20);
        }
        // Switches whitelist-only mode off and shortens the kick message; both take effect only
        // when the next server reads the file.
        Files.writeString(config, Files.readString(config)
            .replace("whitelistOnlyMode = true", "whitelistOnlyMode = false")
            .replace("You have been kicked for using unauthorized mods or resource packs.", "Go away."));
        // With whitelist-only mode off, the unlisted extramod passes, and only dupetool is
        // flagged, because it matches the keyword 'dupe'.
        Program.modJar(dir.resolve("client/mods"), "extramod", "not listed");
        Program.modJar(dir.resolve("client/mods"), "dupetool", "keyword");
        try (Program server = Program.server(dir.resolve("server"), port);
             Program client = Program.client(dir.resolve("client"), port, "Hank")) {
            String kick = client.awaitExit(30);
            assertTrue(kick.contains("Disconnected: Go away.\n\nFlagged mods:"), kick);
            assertEquals(List.of("dupetool"), flaggedIds(kick), kick);
        }
    }

    /** The "id:hash" entry of the id in the text, with its 16 character hash. */
    private static String entry(String text, String id) {
        // The id goes into the pattern unquoted, so it must hold no regex characters; for example,
        // extramod matches 'extramod:0123456789abcdef'.
        Matcher matcher = Pattern.compile(id + ":[0-9a-f]{16}").matcher(text);
        assertTrue(matcher.find(), "no " + id + " entry in " + text);
        return matcher.group();
    }

    /** The ids of the entries listed in a kick message. */
    private static List<String> flaggedIds(String kick) {
        List<String> ids = new ArrayList<>();
        // Searches from the first 'Flagged' on, taking each line that is only an id and a 16-hex
        // hash; with no 'Flagged' in the text, indexOf gives -1 and substring throws.
        Matcher matcher = Pattern.compile("(?m)^(\\w+):[0-9a-f]{16}$").matcher(kick.substring(kick.indexOf("Flagged")));
        while (matcher.find()) {
            ids.add(matcher.group(1));
        }
        ids.sort(null);
        return ids;
    }

    private static List<String> column(Connection connection, String sql) throws Exception {
        List<String> values = new ArrayList<>();
        try (ResultSet rows = connection.createStatement().executeQuery(sql)) {
            while (rows.next()) {
                values.add(rows.getString(1));
            }
        }
        return values;
    }
}
