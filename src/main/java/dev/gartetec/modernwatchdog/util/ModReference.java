/*
 * Holds the mod's identity constants and shared logger, plus a helper that reports a file's size
 * in bytes as text.
 */
package dev.gartetec.modernwatchdog.util;

import com.mojang.logging.LogUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;

public final class ModReference {

    public static final String MODID = "modernwatchdog";
    public static final String MODNAME = "Modern WatchDog AntiCheat";
    public static final String VERSION = "1.0.0";
    public static final String ANTICHEATNAME = "ModernWatchDogAC";

    public static final Logger LOGGER = LogUtils.getLogger();

    private ModReference() {
    }

    public static String getFileSizeBytes(File file) {
        try {
            Path path = file.toPath();
            return String.valueOf(Files.size(path));
        } catch (Exception e) {
            // Any failure, such as a missing or unreadable file, returns "0", the same text an
            // empty file gives.
            return "0";
        }
    }
}
