// Stand-in of the host (NeoForge loader): a registered config, loaded by the server at start.
package net.neoforged.fml.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.neoforge.common.ModConfigSpec;

public record ModConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
    /** Every config registered by a mod in this process. */
    public static final List<ModConfig> REGISTERED = new CopyOnWriteArrayList<>();

    public enum Type {
        SERVER
    }
}
