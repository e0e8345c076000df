/*
 * Bootstraps the mod when the loader constructs it. It registers a server-scoped TOML config,
 * initializes the config values, and then attaches command registration and the server and player
 * handlers to the game event bus.
 */
package dev.gartetec.modernwatchdog;

import com.mojang.logging.LogUtils;

import dev.gartetec.modernwatchdog.command.WACCommands;
import dev.gartetec.modernwatchdog.config.WACServerConfig;
import dev.gartetec.modernwatchdog.handler.ModCheckerHandler;
import dev.gartetec.modernwatchdog.handler.ServerEventHandler;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod("modernwatchdog")
public final class ModernWatchdogMod {
    public static final String MOD_ID = "modernwatchdog";
    public static final Logger LOGGER = LogUtils.getLogger();

    public ModernWatchdogMod(IEventBus modEventBus) {
        LOGGER.info("Loading Modern WatchDog AntiCheat Mod!");

        // Register the server config
        ModLoadingContext.get().getActiveContainer().registerConfig(ModConfig.Type.SERVER, WACServerConfig.SPEC, "modernwatchdog-server.toml");

        // Initialize config values
        WACServerConfig.init();

        // Register event listeners
        NeoForge.EVENT_BUS.addListener(WACCommands::register);
        // These listeners go on NeoForge.EVENT_BUS, the game bus, because they handle gameplay and
        // server events rather than mod lifecycle events.
        NeoForge.EVENT_BUS.addListener(ServerEventHandler::onPlayerJoin);
        NeoForge.EVENT_BUS.addListener(ServerEventHandler::onServerTick);
        NeoForge.EVENT_BUS.addListener(ServerEventHandler::onServerStarting);
        NeoForge.EVENT_BUS.addListener(ModCheckerHandler::onPlayerTick);
    }
}
