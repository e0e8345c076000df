package dev.gartetec.modernwatchdog.config;

import dev.gartetec.modernwatchdog.util.ModReference;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * SQLite database manager for Modern WatchDog
 * Stores whitelists, blacklists, and keywords in a local SQLite database
 */
public final class WACDatabase {
    
    /**
     * All state is static and shared: one connection serves every call. Every public method checks
     * isAvailable first, so before init or after close they do nothing, return false or return an
     * empty list.
     */
    private static Connection connection;
    /**
     * Turns true only after the tables exist, so a connection whose table setup failed is never
     * reported as available.
     */
    private static volatile boolean dbAvailable = false;
    private static final String DB_NAME = "modernwatchdog_data.db";
    
    /**
     * Private constructor to prevent instantiation
     */
    private WACDatabase() {
        // Utility class
    }
    
    /**
     * Initializes the database connection and creates tables if they don't exist
     */
    public static void init() {
        // Neither failure is rethrown. The class just stays disabled, and every lookup then
        // answers false.
        try {
            // Load SQLite JDBC driver explicitly
            Class.forName("org.sqlite.JDBC");
            
            // This is a relative path, resolved against the working directory. WACServerConfig
            // appends its text files into this same folder and relies on it being created here.
            File dbDir = new File("config/modernwatchdog");
            if (!dbDir.exists()) {
                dbDir.mkdirs();
            }
            
            File dbFile = new File(dbDir, DB_NAME);
            // The SQLite driver creates the database file if it is absent.
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
            
            // Tables must exist before dbAvailable is set, since every query below assumes them.
            createTables();
            dbAvailable = true;
            ModReference.LOGGER.info("Modern WatchDog Database initialized at: {}", dbFile.getAbsolutePath());
        } catch (ClassNotFoundException e) {
            ModReference.LOGGER.error("SQLite JDBC driver not found. Database features disabled.", e);
            connection = null;
            dbAvailable = false;
        } catch (SQLException e) {
            ModReference.LOGGER.error("Failed to initialize database. Database features disabled.", e);
            // Closes a connection that opened before the table setup failed, and clears both fields.
            close();
        }
    }
    
    /**
     * Check if database is available
     * @return true if database is ready to use
     */
    public static boolean isAvailable() {
        // Both parts are checked. A failed init and close each leave the field null and the flag
        // false together.
        return dbAvailable && connection != null;
    }
    
    /**
     * Creates all necessary tables in the database
     * @throws SQLException if table creation fails
     */
    private static void createTables() throws SQLException {
        // IF NOT EXISTS lets this run on every start without touching existing rows. UNIQUE on
        // each entry or keyword column is what lets the INSERT OR IGNORE calls drop duplicates.
        // The keyword table names its column keyword, not entry, so getAllEntries cannot read it.
        try (Statement stmt = connection.createStatement()) {
            // Whitelisted mods table
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS whitelisted_mods (" +
                "  id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "  entry TEXT NOT NULL UNIQUE," +
                "  created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
                ")");
            
            // Blacklisted mods table
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS blacklisted_mods (" +
                "  id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "  entry TEXT NOT NULL UNIQUE," +
                "  created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
                ")");
            
            // Whitelisted texture packs table
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS whitelisted_texture_packs (" +
                "  id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "  entry TEXT NOT NULL UNIQUE," +
                "  created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
                ")");
            
            // Blacklisted texture packs table
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS blacklisted_texture_packs (" +
                "  id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "  entry TEXT NOT NULL UNIQUE," +
                "  created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
                ")");
            
            // Blacklist keywords table
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS blacklist_keywords (" +
                "  id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "  keyword TEXT NOT NULL UNIQUE," +
                "  created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
                ")");
        }
    }
    
    // Whitelisted mods operations
    
    /**
     * Adds a mod entry to whitelist
     * @param entry mod entry to add
     */
    public static void addWhitelistedMod(String entry) {
        if (!isAvailable()) {
            return;
        }
        // OR IGNORE skips a row that breaks UNIQUE or NOT NULL. Re-adding an existing entry, or
        // passing null, changes nothing and logs no error. The same holds for every add method
        // below.
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT OR IGNORE INTO whitelisted_mods (entry) VALUES (?)")) {
            ps.setString(1, entry);
            ps.executeUpdate();
        } catch (SQLException e) {
            ModReference.LOGGER.error("Failed to add whitelisted mod: {}", entry, e);
        }
    }
    
    /**
     * Removes a mod entry from whitelist
     * @param entry mod entry to remove
     */
    public static void removeWhitelistedMod(String entry) {
        if (!isAvailable()) {
            return;
        }
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM whitelisted_mods WHERE entry = ?")) {
            ps.setString(1, entry);
            ps.executeUpdate();
        } catch (SQLException e) {
            ModReference.LOGGER.error("Failed to remove whitelisted mod: {}", entry, e);
        }
    }
    
    /**
     * Checks if a mod entry is whitelisted
     * @param entry mod entry to check
     * @return true if whitelisted
     */
    public static boolean isWhitelistedMod(String entry) {
        if (!isAvailable()) {
            return false;
        }
        // COUNT(*) always yields exactly one row, so the answer rests on the count being above
        // zero. = uses SQLite's default binary collation, so the match is exact and
        // case-sensitive.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT COUNT(*) FROM whitelisted_mods WHERE entry = ?")) {
            ps.setString(1, entry);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        } catch (SQLException e) {
            ModReference.LOGGER.error("Failed to check whitelisted mod: {}", entry, e);
            return false;
        }
    }
    
    /**
     * Checks if a modId is whitelisted - matches any entry starting with modId:
     * @param modId the mod ID to check
     * @return true if any entry with this modId is whitelisted
     */
    public static boolean isModIdWhitelisted(String modId) {
        if (!isAvailable()) {
            return false;
        }
        // This is a prefix match on the ID plus a colon. SQLite's LIKE ignores ASCII case by
        // default, so unlike isWhitelistedMod it also matches entries that differ only in case.
        // Example: "my_mod" becomes the pattern "my\_mod:%". That matches "my_mod:1.0" but not
        // "myXmod:1.0", and not "my_mod" without a colon.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT entry FROM whitelisted_mods WHERE entry LIKE ? ESCAPE '\\'")) {
            ps.setString(1, escapeLike(modId) + ":%");
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next(); // Return true if any row found
            }
        } catch (SQLException e) {
            ModReference.LOGGER.error("Failed to check whitelisted modId: {}", modId, e);
            return false;
        }
    }
    
    /**
     * Gets all whitelisted mod entries
     * @return list of all whitelisted mods
     */
    public static List<String> getAllWhitelistedMods() {
        return getAllEntries("whitelisted_mods");
    }
    
    // Blacklisted mods operations
    
    /**
     * Adds a mod entry to blacklist
     * @param entry mod entry to add
     */
    public static void addBlacklistedMod(String entry) {
        if (!isAvailable()) {
            return;
        }
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT OR IGNORE INTO blacklisted_mods (entry) VALUES (?)")) {
            ps.setString(1, entry);
            ps.executeUpdate();
        } catch (SQLException e) {
            ModReference.LOGGER.error("Failed to add blacklisted mod: {}", entry, e);
        }
    }
    
    /**
     * Removes a mod entry from blacklist
     * @param entry mod entry to remove
     */
    public static void removeBlacklistedMod(String entry) {
        if (!isAvailable()) {
            return;
        }
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM blacklisted_mods WHERE entry = ?")) {
            ps.setString(1, entry);
            ps.executeUpdate();
        } catch (SQLException e) {
            ModReference.LOGGER.error("Failed to remove blacklisted mod: {}", entry, e);
        }
    }
    
    /**
     * Checks if a mod entry is blacklisted
     * @param entry mod entry to check
     * @return true if blacklisted
     */
    public static boolean isBlacklistedMod(String entry) {
        if (!isAvailable()) {
            return false;
        }
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT COUNT(*) FROM blacklisted_mods WHERE entry = ?")) {
            ps.setString(1, entry);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        } catch (SQLException e) {
            ModReference.LOGGER.error("Failed to check blacklisted mod: {}", entry, e);
            return false;
        }
    }
    
    /**
     * Gets all blacklisted mod entries
     * @return list of all blacklisted mods
     */
    public static List<String> getAllBlacklistedMods() {
        return getAllEntries("blacklisted_mods");
    }
    
    // Whitelisted texture packs operations
    
    /**
     * Adds a texture pack entry to whitelist
     * @param entry texture pack entry to add
     */
    public static void addWhitelistedTexturePack(String entry) {
        if (!isAvailable()) {
            return;
        }
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT OR IGNORE INTO whitelisted_texture_packs (entry) VALUES (?)")) {
            ps.setString(1, entry);
            ps.executeUpdate();
        } catch (SQLException e) {
            ModReference.LOGGER.error("Failed to add whitelisted texture pack: {}", entry, e);
        }
    }
    
    /**
     * Removes a texture pack entry from whitelist
     * @param entry texture pack entry to remove
     */
    public static void removeWhitelistedTexturePack(String entry) {
        if (!isAvailable()) {
            return;
        }
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM whitelisted_texture_packs WHERE entry = ?")) {
            ps.setString(1, entry);
            ps.executeUpdate();
        } catch (SQLException e) {
            ModReference.LOGGER.error("Failed to remove whitelisted texture pack: {}", entry, e);
        }
    }
    
    /**
     * Checks if a texture pack entry is whitelisted
     * @param entry texture pack entry to check
     * @return true if whitelisted
     */
    public static boolean isWhitelistedTexturePack(String entry) {
        if (!isAvailable()) {
            return false;
        }
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT COUNT(*) FROM whitelisted_texture_packs WHERE entry = ?")) {
            ps.setString(1, entry);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        } catch (SQLException e) {
            ModReference.LOGGER.error("Failed to check whitelisted texture pack: {}", entry, e);
            return false;
        }
    }
    
    /**
     * Checks if a packId is whitelisted - matches any entry starting with packId:
     * @param packId the pack ID to check
     * @return true if any entry with this packId is whitelisted
     */
    public static boolean isTexturePackIdWhitelisted(String packId) {
        if (!isAvailable()) {
            return false;
        }
        // Same prefix rule as isModIdWhitelisted, applied to texture pack entries.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT entry FROM whitelisted_texture_packs WHERE entry LIKE ? ESCAPE '\\'")) {
            ps.setString(1, escapeLike(packId) + ":%");
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next(); // Return true if any row found
            }
        } catch (SQLException e) {
            ModReference.LOGGER.error("Failed to check whitelisted packId: {}", packId, e);
            return false;
        }
    }
    
    /**
     * Gets all whitelisted texture pack entries
     * @return list of all whitelisted texture packs
     */
    public static List<String> getAllWhitelistedTexturePacks() {
        return getAllEntries("whitelisted_texture_packs");
    }
    
    // Blacklisted texture packs operations
    
    /**
     * Adds a texture pack entry to blacklist
     * @param entry texture pack entry to add
     */
    public static void addBlacklistedTexturePack(String entry) {
        if (!isAvailable()) {
            return;
        }
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT OR IGNORE INTO blacklisted_texture_packs (entry) VALUES (?)")) {
            ps.setString(1, entry);
            ps.executeUpdate();
        } catch (SQLException e) {
            ModReference.LOGGER.error("Failed to add blacklisted texture pack: {}", entry, e);
        }
    }
    
    /**
     * Removes a texture pack entry from blacklist
     * @param entry texture pack entry to remove
     */
    public static void removeBlacklistedTexturePack(String entry) {
        if (!isAvailable()) {
            return;
        }
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM blacklisted_texture_packs WHERE entry = ?")) {
            ps.setString(1, entry);
            ps.executeUpdate();
        } catch (SQLException e) {
            ModReference.LOGGER.error("Failed to remove blacklisted texture pack: {}", entry, e);
        }
    }
    
    /**
     * Checks if a texture pack entry is blacklisted
     * @param entry texture pack entry to check
     * @return true if blacklisted
     */
    public static boolean isBlacklistedTexturePack(String entry) {
        if (!isAvailable()) {
            return false;
        }
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT COUNT(*) FROM blacklisted_texture_packs WHERE entry = ?")) {
            ps.setString(1, entry);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        } catch (SQLException e) {
            ModReference.LOGGER.error("Failed to check blacklisted texture pack: {}", entry, e);
            return false;
        }
    }
    
    /**
     * Gets all blacklisted texture pack entries
     * @return list of all blacklisted texture packs
     */
    public static List<String> getAllBlacklistedTexturePacks() {
        return getAllEntries("blacklisted_texture_packs");
    }
    
    // Blacklist keywords operations
    
    /**
     * Adds a keyword to the blacklist
     * @param keyword keyword to add
     */
    public static void addKeyword(String keyword) {
        if (!isAvailable()) {
            return;
        }
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT OR IGNORE INTO blacklist_keywords (keyword) VALUES (?)")) {
            // Keywords are stored lowercased, and removeKeyword lowercases too, so add and remove
            // agree whatever the input case. A null keyword throws NullPointerException here,
            // which the SQLException catch does not take.
            ps.setString(1, keyword.toLowerCase());
            ps.executeUpdate();
        } catch (SQLException e) {
            ModReference.LOGGER.error("Failed to add keyword: {}", keyword, e);
        }
    }
    
    /**
     * Removes a keyword from the blacklist
     * @param keyword keyword to remove
     */
    public static void removeKeyword(String keyword) {
        if (!isAvailable()) {
            return;
        }
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM blacklist_keywords WHERE keyword = ?")) {
            ps.setString(1, keyword.toLowerCase());
            ps.executeUpdate();
        } catch (SQLException e) {
            ModReference.LOGGER.error("Failed to remove keyword: {}", keyword, e);
        }
    }
    
    /**
     * Gets all blacklist keywords
     * @return list of all keywords
     */
    public static List<String> getAllKeywords() {
        if (!isAvailable()) {
            return Collections.emptyList();
        }
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT keyword FROM blacklist_keywords ORDER BY keyword")) {
            // On success a new mutable list is returned. When unavailable or on error an immutable
            // empty list comes back, so callers cannot tell an empty table from a failed read.
            List<String> entries = new ArrayList<>();
            while (rs.next()) {
                entries.add(rs.getString("keyword"));
            }
            return entries;
        } catch (SQLException e) {
            ModReference.LOGGER.error("Failed to get entries from blacklist_keywords", e);
            return Collections.emptyList();
        }
    }
    
    // Generic helper methods
    
    /**
     * Escapes LIKE wildcards so an ID is matched literally
     * @param value the raw ID
     * @return the escaped ID
     */
    private static String escapeLike(String value) {
        // String.valueOf turns null into "null", so a null ID searches for entries starting with
        // "null:".
        String text = String.valueOf(value);
        // The backslash must be doubled first; doing it last would double the backslashes added
        // for % and _. Example: "a%b_c" becomes "a\%b\_c".
        return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
    
    /**
     * Gets all entries from a table
     * @param tableName name of the table to query
     * @return list of all entries
     */
    private static List<String> getAllEntries(String tableName) {
        if (!isAvailable()) {
            return Collections.emptyList();
        }
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT entry FROM " + tableName + " ORDER BY entry")) {
            List<String> entries = new ArrayList<>();
            while (rs.next()) {
                entries.add(rs.getString("entry"));
            }
            return entries;
        } catch (SQLException e) {
            ModReference.LOGGER.error("Failed to get entries from {}", tableName, e);
            return Collections.emptyList();
        }
    }
    
    /**
     * Closes the database connection
     */
    public static void close() {
        try {
            // Skipping an already closed connection makes a repeated close call do nothing.
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            ModReference.LOGGER.error("Failed to close database", e);
        } finally {
            // Cleared in finally so the class ends up disabled even when close throws, and a later
            // init opens a fresh connection.
            connection = null;
            dbAvailable = false;
        }
    }
}
