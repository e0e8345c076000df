/*
 * Tests the database calls, each on a new file. Setup closes any open database, deletes the file
 * under config/modernwatchdog in the working folder and opens it again, and teardown closes it.
 * The tests cover exact matching on the four lists, lowercased keywords, matching by id, and
 * behaviour when the database is closed or the file isn't a database.
 */
package dev.gartetec.modernwatchdog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gartetec.modernwatchdog.config.WACDatabase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The storage's public calls, on a new database in the test's working folder. */
class WACDatabaseTest {

    @BeforeEach
    void openNewDatabase() throws Exception {
        // Closed before the delete, so no connection from an earlier test keeps using the deleted
        // file.
        WACDatabase.close();
        Files.deleteIfExists(Path.of("config/modernwatchdog/modernwatchdog_data.db"));
        WACDatabase.init();
    }

    @AfterEach
    void closeDatabase() {
        WACDatabase.close();
    }

    @Test
    void listsAddCheckListAndRemoveExactEntries() {
        WACDatabase.addWhitelistedMod("examplemod:ab12");
        // Adding the same entry twice leaves one row, as the list below shows.
        WACDatabase.addWhitelistedMod("examplemod:ab12");
        WACDatabase.addBlacklistedMod("badmod:ff00");
        WACDatabase.addWhitelistedTexturePack("goodpack:0001");
        WACDatabase.addBlacklistedTexturePack("badpack:0002");

        assertEquals(List.of("examplemod:ab12"), WACDatabase.getAllWhitelistedMods());
        assertTrue(WACDatabase.isWhitelistedMod("examplemod:ab12"));
        // Matching is exact and case-sensitive, and an id without its hash (below) matches
        // nothing.
        assertFalse(WACDatabase.isWhitelistedMod("ExampleMod:ab12"));
        assertTrue(WACDatabase.isBlacklistedMod("badmod:ff00"));
        assertFalse(WACDatabase.isBlacklistedMod("badmod"));
        assertTrue(WACDatabase.isWhitelistedTexturePack("goodpack:0001"));
        assertTrue(WACDatabase.isBlacklistedTexturePack("badpack:0002"));
        assertEquals(List.of("goodpack:0001"), WACDatabase.getAllWhitelistedTexturePacks());
        assertEquals(List.of("badpack:0002"), WACDatabase.getAllBlacklistedTexturePacks());
        assertEquals(List.of("badmod:ff00"), WACDatabase.getAllBlacklistedMods());

        WACDatabase.removeWhitelistedMod("examplemod:ab12");
        WACDatabase.removeBlacklistedMod("badmod:ff00");
        WACDatabase.removeWhitelistedTexturePack("goodpack:0001");
        WACDatabase.removeBlacklistedTexturePack("badpack:0002");
        assertFalse(WACDatabase.isWhitelistedMod("examplemod:ab12"));
        assertFalse(WACDatabase.isBlacklistedMod("badmod:ff00"));
        assertFalse(WACDatabase.isWhitelistedTexturePack("goodpack:0001"));
        assertFalse(WACDatabase.isBlacklistedTexturePack("badpack:0002"));
    }

    @Test
    void keywordsAreStoredLowercased() {
        WACDatabase.addKeyword("Speed");
        WACDatabase.addKeyword("fly");
        // Keywords are stored lowercase and listed alphabetically: 'Speed', added first, still
        // comes after 'fly', and 'SPEED' removes it.
        assertEquals(List.of("fly", "speed"), WACDatabase.getAllKeywords());
        WACDatabase.removeKeyword("SPEED");
        assertEquals(List.of("fly"), WACDatabase.getAllKeywords());
    }

    @Test
    void idPrefixMatchTakesLikeWildcardsLiterally() {
        WACDatabase.addWhitelistedMod("my_mod:1.0");
        WACDatabase.addWhitelistedTexturePack("100%pack:beef");

        // The id must equal the whole part before the colon. '_' and '%' are taken literally, so
        // 'myXmod' and '100_pack' fail, and a shorter prefix such as 'my' fails too.
        assertTrue(WACDatabase.isModIdWhitelisted("my_mod"));
        assertFalse(WACDatabase.isModIdWhitelisted("myXmod"));
        assertFalse(WACDatabase.isModIdWhitelisted("my"));
        assertFalse(WACDatabase.isModIdWhitelisted("%"));
        assertTrue(WACDatabase.isTexturePackIdWhitelisted("100%pack"));
        assertFalse(WACDatabase.isTexturePackIdWhitelisted("100"));
        assertFalse(WACDatabase.isTexturePackIdWhitelisted("100_pack"));
    }

    @Test
    void closedDatabaseAnswersNothingAndKeepsItsDataForTheNextInit() {
        WACDatabase.addWhitelistedMod("keptmod:1");
        // Closing keeps the file; while the database is closed, checks answer false and lists are
        // empty rather than throwing.
        WACDatabase.close();
        assertFalse(WACDatabase.isAvailable());
        assertFalse(WACDatabase.isWhitelistedMod("keptmod:1"));
        assertEquals(List.of(), WACDatabase.getAllWhitelistedMods());

        WACDatabase.init();
        assertTrue(WACDatabase.isAvailable());
        assertEquals(List.of("keptmod:1"), WACDatabase.getAllWhitelistedMods());
    }

    @Test
    void databaseFileThatIsNoDatabaseStaysDisabledAndIsNotKeptOpen() throws Exception {
        WACDatabase.close();
        Path file = Path.of("config/modernwatchdog/modernwatchdog_data.db");
        // Writes 620 bytes of text, so the file exists but does not begin with a SQLite header.
        Files.writeString(file, "this text file is no database\n".repeat(20));
        WACDatabase.init();
        assertFalse(WACDatabase.isAvailable());
        // Lists this process's open descriptors on Linux and checks that none links to the
        // database file, so a failed init must close what it opened.
        try (Stream<Path> open = Files.list(Path.of("/proc/self/fd"))) {
            assertFalse(open.anyMatch(fd -> file.toAbsolutePath().toString().equals(linkTarget(fd))));
        }
    }

    /**
     * Descriptors that can't be read as links, such as one closed during the listing, give an
     * empty string and match no path.
     */
    private static String linkTarget(Path fd) {
        try {
            return Files.readSymbolicLink(fd).toString();
        } catch (Exception e) {
            return "";
        }
    }
}
