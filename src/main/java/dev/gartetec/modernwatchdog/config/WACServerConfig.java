package dev.gartetec.modernwatchdog.config;

import dev.gartetec.modernwatchdog.util.ModReference;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Server configuration for Modern WatchDog
 */
public final class WACServerConfig {
    /**
     * The builder is used only inside the static block. SPEC and every value below are fixed once
     * the class loads.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue ENABLE_ANTI_CHEAT;
    public static final ModConfigSpec.BooleanValue ENABLE_DISCORD_WEBHOOK;
    public static final ModConfigSpec.BooleanValue ENABLE_MOD_WHITELIST;
    public static final ModConfigSpec.BooleanValue WHITELIST_ONLY_MODE;
    public static final ModConfigSpec.ConfigValue<String> DISCORD_WEBHOOK_LINK;
    public static final ModConfigSpec.ConfigValue<String> KICK_MESSAGE;
    
    // Plain text log files
    private static final File playerCheatingFile;
    private static final File allLoadedModsFile;

    static {
        // Each push must be matched by a pop. Every define in between gets a key under that
        // section, for example general.enableAntiCheat. An unmatched push would nest the later
        // sections inside it.
        BUILDER.push("general");
        
        ENABLE_ANTI_CHEAT = BUILDER
            .comment("Enable the anti-cheat system")
            .define("enableAntiCheat", true);
        
        ENABLE_DISCORD_WEBHOOK = BUILDER
            .comment("Enable Discord webhook notifications")
            .define("enableDiscordWebhook", false);
        
        ENABLE_MOD_WHITELIST = BUILDER
            .comment("Enable mod whitelist system")
            .define("enableModWhitelist", true);
        
        WHITELIST_ONLY_MODE = BUILDER
            .comment("If true, only whitelisted mods are allowed. If false, blacklist is used.")
            .define("whitelistOnlyMode", true);
        
        BUILDER.pop();
        
        BUILDER.push("webhook");
        
        DISCORD_WEBHOOK_LINK = BUILDER
            .comment("Discord webhook URL for notifications")
            .define("discordWebhookLink", "");
        
        BUILDER.pop();
        
        BUILDER.push("messages");
        
        KICK_MESSAGE = BUILDER
            .comment("Kick message for players with unauthorized mods/resource packs")
            .define("kickMessage", "You have been kicked for using unauthorized mods or resource packs.");
        
        BUILDER.pop();

        // Must run after the last define and pop; anything defined afterwards would not be part of
        // SPEC.
        SPEC = BUILDER.build();
        
        String configDir = "config/modernwatchdog";
        // This is the folder WACDatabase.init creates. The appends below create files but not
        // folders, so they fail until it exists.
        playerCheatingFile = new File(configDir, "player_cheating.txt");
        allLoadedModsFile = new File(configDir, "all_loaded_mods.txt");
    }

    /**
     * Initialize the database and ensure default keywords exist
     */
    public static void init() {
        // Initialize database
        WACDatabase.init();
        
        // Ensure default blacklist keywords exist
        ensureDefaultKeywords();
    }
    
    /**
     * Ensures default blacklist keywords exist in the database
     */
    private static void ensureDefaultKeywords() {
        // With no database no defaults are added, and the keyword list stays empty for this run.
        if (!WACDatabase.isAvailable()) {
            ModReference.LOGGER.warn("Database unavailable, skipping default keyword initialization");
            return;
        }
        
        List<String> existing = WACDatabase.getAllKeywords();
        // Defaults are added only when the table is empty, so removing some keywords sticks, but
        // removing all three brings them back on the next start. A failed read also returns empty;
        // re-adding then changes nothing because duplicates are ignored.
        if (existing.isEmpty()) {
            WACDatabase.addKeyword("dupe");
            WACDatabase.addKeyword("cheat");
            WACDatabase.addKeyword("xray");
            ModReference.LOGGER.info("Added default blacklist keywords: dupe, cheat, xray");
        }
    }
    
    // Whitelist management using the database
    
    /**
     * Adds a mod entry to whitelisted mods
     * @param entry mod entry to add
     */
    public static void addToWhitelistedMods(String entry) {
        WACDatabase.addWhitelistedMod(entry);
    }
    
    /**
     * Removes a mod entry from whitelisted mods
     * @param entry mod entry to remove
     */
    public static void removeFromWhitelistedMods(String entry) {
        WACDatabase.removeWhitelistedMod(entry);
    }
    
    /**
     * Adds a mod entry to blacklisted mods
     * @param entry mod entry to add
     */
    public static void addToBlacklistedMods(String entry) {
        WACDatabase.addBlacklistedMod(entry);
    }
    
    /**
     * Removes a mod entry from blacklisted mods
     * @param entry mod entry to remove
     */
    public static void removeFromBlacklistedMods(String entry) {
        WACDatabase.removeBlacklistedMod(entry);
    }
    
    /**
     * Adds a texture pack entry to whitelisted texture packs
     * @param entry entry to add
     */
    public static void addToWhitelistedTexturePacks(String entry) {
        WACDatabase.addWhitelistedTexturePack(entry);
    }
    
    /**
     * Removes a texture pack entry from whitelisted texture packs
     * @param entry entry to remove
     */
    public static void removeFromWhitelistedTexturePacks(String entry) {
        WACDatabase.removeWhitelistedTexturePack(entry);
    }
    
    /**
     * Adds a texture pack entry to blacklisted texture packs
     * @param entry entry to add
     */
    public static void addToBlacklistedTexturePacks(String entry) {
        WACDatabase.addBlacklistedTexturePack(entry);
    }
    
    /**
     * Removes a texture pack entry from blacklisted texture packs
     * @param entry entry to remove
     */
    public static void removeFromBlacklistedTexturePacks(String entry) {
        WACDatabase.removeBlacklistedTexturePack(entry);
    }
    
    /**
     * Gets all whitelisted mod entries
     * @return list of whitelisted mod entries
     */
    public static List<String> getWhitelistedMods() {
        return WACDatabase.getAllWhitelistedMods();
    }
    
    /**
     * Gets all blacklisted mod entries
     * @return list of blacklisted mod entries
     */
    public static List<String> getBlacklistedMods() {
        return WACDatabase.getAllBlacklistedMods();
    }
    
    /**
     * Gets all whitelisted texture pack entries
     * @return list of whitelisted texture pack entries
     */
    public static List<String> getWhitelistedTexturePacks() {
        return WACDatabase.getAllWhitelistedTexturePacks();
    }
    
    /**
     * Gets all blacklisted texture pack entries
     * @return list of blacklisted texture pack entries
     */
    public static List<String> getBlacklistedTexturePacks() {
        return WACDatabase.getAllBlacklistedTexturePacks();
    }
    
    /**
     * Gets all blacklist keywords
     * @return list of blacklist keywords
     */
    public static List<String> getBlacklistKeywords() {
        return WACDatabase.getAllKeywords();
    }
    
    /**
     * Checks if a modId is whitelisted (matches any entry starting with "modId:")
     * @param modId the mod ID to check
     * @return true if whitelisted
     */
    public static boolean isModWhitelisted(String modId) {
        // This is a prefix match on the ID plus a colon, while isModBlacklisted below needs the
        // exact full entry, so the two checks take different kinds of argument.
        return WACDatabase.isModIdWhitelisted(modId);
    }
    
    /**
     * Checks if a mod entry is blacklisted
     * @param entry mod entry to check
     * @return true if blacklisted
     */
    public static boolean isModBlacklisted(String entry) {
        return WACDatabase.isBlacklistedMod(entry);
    }
    
    /**
     * Checks if a texture pack is whitelisted (matches any entry starting with "packId:")
     * @param packId the pack ID to check
     * @return true if whitelisted
     */
    public static boolean isTexturePackWhitelisted(String packId) {
        return WACDatabase.isTexturePackIdWhitelisted(packId);
    }
    
    /**
     * Checks if a texture pack is blacklisted
     * @param entry texture pack entry to check
     * @return true if blacklisted
     */
    public static boolean isTexturePackBlacklisted(String entry) {
        return WACDatabase.isBlacklistedTexturePack(entry);
    }
    
    // Plain text file methods
    
    /**
     * Adds a player name to the cheater log file
     * @param playerName name of the player
     */
    public static void addToCheaterList(String playerName) {
        try {
            // CREATE with APPEND makes the file on first use and adds one line per call, so a
            // player reported twice appears twice. The line ending follows the platform. An
            // IOException, for example a missing folder, is only logged.
            Files.writeString(playerCheatingFile.toPath(), playerName + System.lineSeparator(),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            ModReference.LOGGER.error("Failed to write to cheater list", e);
        }
    }
    
    /**
     * Adds mod list to the all loaded mods file
     * @param modList formatted mod list string
     */
    public static void addEntireListToModFile(String modList) {
        try {
            Files.writeString(allLoadedModsFile.toPath(), modList + System.lineSeparator(),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            ModReference.LOGGER.error("Failed to write to mod list file", e);
        }
    }
    
    /**
     * Gets the file containing all loaded mods
     * @return File object
     */
    public static File getAllLoadedModsFile() {
        // The file is returned whether or not anything has been written to it yet.
        return allLoadedModsFile;
    }
}
