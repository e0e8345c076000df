/*
 * Builds the operator-only /watchdoganticheat command tree and implements its executors. The
 * executors edit the mod and texture-pack whitelists and blacklists, plus the Discord webhook
 * settings, through WACServerConfig. Every executor returns 1 except the clientmodpack branch,
 * which returns 0 when no player ran it. Tab completion merges the current config lists with the
 * caller's mods or packs as known to ModCheckerHandler, with duplicates dropped. Entries are plain
 * strings, and the specificmod and specificpack branches build them as id:hash.
 */
package dev.gartetec.modernwatchdog.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import dev.gartetec.modernwatchdog.config.WACServerConfig;
import dev.gartetec.modernwatchdog.handler.ModCheckerHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class WACCommands {
    private WACCommands() {}

    /**
     * The lambda runs on every completion request, so suggestions reflect the config and the
     * player's reported mods at the moment of typing.
     */
    private static final SuggestionProvider<CommandSourceStack> MOD_SUGGESTIONS = (ctx, builder) ->
            SharedSuggestionProvider.suggest(getModSuggestions(ctx.getSource()), builder);

    /**
     * Same as MOD_SUGGESTIONS, but draws on the texture-pack lists and the player's reported
     * packs.
     */
    private static final SuggestionProvider<CommandSourceStack> TEXTURE_PACK_SUGGESTIONS = (ctx, builder) ->
            SharedSuggestionProvider.suggest(getTexturePackSuggestions(ctx.getSource()), builder);

    /**
     * Called through the RegisterCommandsEvent listener. The requires check on the root node gates
     * every subcommand, so no branch needs its own permission check.
     */
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // word() arguments take a single space-free token, while greedyString() takes the rest of
        // the input. Under whitelist add, a first word of clientmodpack or specificmod is matched
        // to those literal branches before the greedy modEntry argument gets it.
        dispatcher.register(
                Commands.literal("watchdoganticheat")
                        .requires(source -> source.hasPermission(2)) // Requires permission level 2 (OP)
                        .then(Commands.literal("whitelist")
                                .then(Commands.literal("add")
                                        .then(Commands.literal("clientmodpack")
                                                .executes(ctx -> whitelistClientModPack(ctx.getSource())))
                                        .then(Commands.literal("specificmod")
                                                .then(Commands.argument("modId", StringArgumentType.word())
                                                        .then(Commands.argument("hash", StringArgumentType.word())
                                                                .executes(ctx -> whitelistSpecificMod(ctx.getSource(), StringArgumentType.getString(ctx, "modId"), StringArgumentType.getString(ctx, "hash"))))))
                                        .then(Commands.argument("modEntry", StringArgumentType.greedyString())
                                                .suggests(MOD_SUGGESTIONS)
                                                .executes(ctx -> whitelistModEntry(ctx.getSource(), StringArgumentType.getString(ctx, "modEntry")))))
                                .then(Commands.literal("remove")
                                        .then(Commands.argument("modEntry", StringArgumentType.greedyString())
                                                .suggests(MOD_SUGGESTIONS)
                                                .executes(ctx -> removeWhitelistMod(ctx.getSource(), StringArgumentType.getString(ctx, "modEntry"))))))
                        .then(Commands.literal("blacklist")
                                .then(Commands.literal("add")
                                        .then(Commands.argument("modEntry", StringArgumentType.greedyString())
                                                .suggests(MOD_SUGGESTIONS)
                                                .executes(ctx -> blacklistModEntry(ctx.getSource(), StringArgumentType.getString(ctx, "modEntry")))))
                                .then(Commands.literal("remove")
                                        .then(Commands.argument("modEntry", StringArgumentType.greedyString())
                                                .suggests(MOD_SUGGESTIONS)
                                                .executes(ctx -> removeBlacklistMod(ctx.getSource(), StringArgumentType.getString(ctx, "modEntry"))))))
                        .then(Commands.literal("whitelisttexturepack")
                                .then(Commands.literal("add")
                                        .then(Commands.literal("specificpack")
                                                .then(Commands.argument("packId", StringArgumentType.word())
                                                        .then(Commands.argument("hash", StringArgumentType.word())
                                                                .executes(ctx -> whitelistSpecificTexturePack(ctx.getSource(), StringArgumentType.getString(ctx, "packId"), StringArgumentType.getString(ctx, "hash"))))))
                                        .then(Commands.argument("packEntry", StringArgumentType.greedyString())
                                                .suggests(TEXTURE_PACK_SUGGESTIONS)
                                                .executes(ctx -> whitelistTexturePackEntry(ctx.getSource(), StringArgumentType.getString(ctx, "packEntry")))))
                                .then(Commands.literal("remove")
                                        .then(Commands.argument("packEntry", StringArgumentType.greedyString())
                                                .suggests(TEXTURE_PACK_SUGGESTIONS)
                                                .executes(ctx -> removeWhitelistTexturePack(ctx.getSource(), StringArgumentType.getString(ctx, "packEntry"))))))
                        .then(Commands.literal("blacklisttexturepack")
                                .then(Commands.literal("add")
                                        .then(Commands.argument("packEntry", StringArgumentType.greedyString())
                                                .suggests(TEXTURE_PACK_SUGGESTIONS)
                                                .executes(ctx -> blacklistTexturePackEntry(ctx.getSource(), StringArgumentType.getString(ctx, "packEntry")))))
                                .then(Commands.literal("remove")
                                        .then(Commands.argument("packEntry", StringArgumentType.greedyString())
                                                .suggests(TEXTURE_PACK_SUGGESTIONS)
                                                .executes(ctx -> removeBlacklistTexturePack(ctx.getSource(), StringArgumentType.getString(ctx, "packEntry"))))))
                        .then(Commands.literal("webhook")
                                .then(Commands.argument("url", StringArgumentType.greedyString())
                                        .executes(ctx -> setWebhook(ctx.getSource(), StringArgumentType.getString(ctx, "url")))))
        );
    }

    /**
     * Whitelists every mod the calling player has reported, so the command only works from a
     * player source.
     */
    private static int whitelistClientModPack(CommandSourceStack source) {
        // getPlayer() yields null for the console or a command block, which the check below turns
        // into a failure with result 0.
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }
        List<String> playerMods = ModCheckerHandler.getPlayerMods(player);
        List<String> whitelisted = WACServerConfig.getWhitelistedMods();
        // The count is taken before any entry is added, against the same whitelist list the loop
        // checks. Example: player mods [a:1, b:2, c:3] with b:2 already listed gives added = 2,
        // and the loop adds a:1 and c:3.
        int added = countNewEntries(playerMods, whitelisted);
        for (String mod : playerMods) {
            if (!whitelisted.contains(mod)) {
                WACServerConfig.addToWhitelistedMods(mod);
            }
        }
        // Passing true also relays the feedback to other operators and the server log.
        source.sendSuccess(() -> Component.literal("Added " + added + " mods to the whitelist from your client mod pack."), true);
        return 1;
    }

    /**
     * Counts candidates absent from existing using a linear contains per candidate, so it costs
     * candidates × existing comparisons. Duplicate candidates are each counted.
     */
    private static int countNewEntries(List<String> candidates, List<String> existing) {
        int count = 0;
        for (String c : candidates) {
            if (!existing.contains(c)) count++;
        }
        return count;
    }

    /**
     * Joins the two single-word arguments as modId:hash. For example, modId foo and hash ab12
     * produce the entry foo:ab12.
     */
    private static int whitelistSpecificMod(CommandSourceStack source, String modId, String hash) {
        String entry = modId + ":" + hash;
        WACServerConfig.addToWhitelistedMods(entry);
        source.sendSuccess(() -> Component.literal("Added " + entry + " to the mod whitelist."), true);
        return 1;
    }

    /**
     * Stores the greedy argument exactly as typed, with no format check, so it may be a bare id or
     * an id:hash pair.
     */
    private static int whitelistModEntry(CommandSourceStack source, String modEntry) {
        WACServerConfig.addToWhitelistedMods(modEntry);
        source.sendSuccess(() -> Component.literal("Added " + modEntry + " to the mod whitelist."), true);
        return 1;
    }

    /**
     * The result and message are the same whether or not the entry was present in the whitelist.
     */
    private static int removeWhitelistMod(CommandSourceStack source, String modEntry) {
        WACServerConfig.removeFromWhitelistedMods(modEntry);
        source.sendSuccess(() -> Component.literal("Removed " + modEntry + " from the mod whitelist."), true);
        return 1;
    }

    /**
     * Like whitelistModEntry, this stores the typed text verbatim, but in the mod blacklist.
     */
    private static int blacklistModEntry(CommandSourceStack source, String modEntry) {
        WACServerConfig.addToBlacklistedMods(modEntry);
        source.sendSuccess(() -> Component.literal("Added " + modEntry + " to the mod blacklist."), true);
        return 1;
    }

    /**
     * The result and message do not depend on whether the blacklist held the entry.
     */
    private static int removeBlacklistMod(CommandSourceStack source, String modEntry) {
        WACServerConfig.removeFromBlacklistedMods(modEntry);
        source.sendSuccess(() -> Component.literal("Removed " + modEntry + " from the mod blacklist."), true);
        return 1;
    }

    /**
     * Builds packId:hash, the same id:hash shape the client uses for each pack in its TEXTUREPACKS
     * payload.
     */
    private static int whitelistSpecificTexturePack(CommandSourceStack source, String packId, String hash) {
        String entry = packId + ":" + hash;
        WACServerConfig.addToWhitelistedTexturePacks(entry);
        source.sendSuccess(() -> Component.literal("Added " + entry + " to the texture pack whitelist."), true);
        return 1;
    }

    /**
     * Stores the typed texture-pack entry verbatim in the whitelist.
     */
    private static int whitelistTexturePackEntry(CommandSourceStack source, String packEntry) {
        WACServerConfig.addToWhitelistedTexturePacks(packEntry);
        source.sendSuccess(() -> Component.literal("Added " + packEntry + " to the texture pack whitelist."), true);
        return 1;
    }

    /**
     * The result and message do not depend on whether the entry was whitelisted.
     */
    private static int removeWhitelistTexturePack(CommandSourceStack source, String packEntry) {
        WACServerConfig.removeFromWhitelistedTexturePacks(packEntry);
        source.sendSuccess(() -> Component.literal("Removed " + packEntry + " from the texture pack whitelist."), true);
        return 1;
    }

    /**
     * Stores the typed texture-pack entry verbatim in the blacklist.
     */
    private static int blacklistTexturePackEntry(CommandSourceStack source, String packEntry) {
        WACServerConfig.addToBlacklistedTexturePacks(packEntry);
        source.sendSuccess(() -> Component.literal("Added " + packEntry + " to the texture pack blacklist."), true);
        return 1;
    }

    /**
     * The result and message do not depend on whether the entry was blacklisted.
     */
    private static int removeBlacklistTexturePack(CommandSourceStack source, String packEntry) {
        WACServerConfig.removeFromBlacklistedTexturePacks(packEntry);
        source.sendSuccess(() -> Component.literal("Removed " + packEntry + " from the texture pack blacklist."), true);
        return 1;
    }

    /**
     * Stores the URL and then enables the webhook, calling save() after each set so both values
     * persist to the server TOML file. The URL is taken as typed through the greedy argument, and
     * the feedback message does not echo it.
     */
    private static int setWebhook(CommandSourceStack source, String url) {
        WACServerConfig.DISCORD_WEBHOOK_LINK.set(url);
        WACServerConfig.DISCORD_WEBHOOK_LINK.save();
        WACServerConfig.ENABLE_DISCORD_WEBHOOK.set(true);
        WACServerConfig.ENABLE_DISCORD_WEBHOOK.save();
        source.sendSuccess(() -> Component.literal("Discord webhook URL has been set."), true);
        return 1;
    }

    /**
     * Concatenates the whitelist, the blacklist, and, for a player caller, that player's reported
     * mods. distinct() keeps the first occurrence of each entry. Example: whitelist [a:1],
     * blacklist [b:2] and player mods [a:1, c:3] give [a:1, b:2, c:3].
     */
    private static List<String> getModSuggestions(CommandSourceStack source) {
        List<String> suggestions = new ArrayList<>();
        suggestions.addAll(WACServerConfig.getWhitelistedMods());
        suggestions.addAll(WACServerConfig.getBlacklistedMods());
        if (source.getPlayer() != null) {
            suggestions.addAll(ModCheckerHandler.getPlayerMods(source.getPlayer()));
        }
        return suggestions.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Works like getModSuggestions but over the texture-pack lists. A non-player source gets only
     * the configured entries.
     */
    private static List<String> getTexturePackSuggestions(CommandSourceStack source) {
        List<String> suggestions = new ArrayList<>();
        suggestions.addAll(WACServerConfig.getWhitelistedTexturePacks());
        suggestions.addAll(WACServerConfig.getBlacklistedTexturePacks());
        if (source.getPlayer() != null) {
            suggestions.addAll(ModCheckerHandler.getPlayerTexturePacks(source.getPlayer()));
        }
        return suggestions.stream().distinct().collect(Collectors.toList());
    }
}
