/*
 * Reports flagged mods or texture packs to a Discord webhook. Each public method returns silently
 * unless the webhook is enabled and a link is configured. It then builds one JSON payload with a
 * single embed that lists the player and the flagged entries, plus a field of ready-to-run
 * whitelist commands. The payload goes to sendWebhook for a blocking HTTP POST, and failures are
 * only logged, so a bad link or an outage never reaches the caller.
 */
package dev.gartetec.modernwatchdog.handler;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.gartetec.modernwatchdog.config.WACServerConfig;
import dev.gartetec.modernwatchdog.util.ModReference;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class DiscordWebhookHandler {

    /**
     * Static-only holder, so no instances are created.
     */
    private DiscordWebhookHandler() {
    }

    public static void sendModViolation(String playerName, List<String> flaggedMods) {
        if (!WACServerConfig.ENABLE_DISCORD_WEBHOOK.get()) {
            return;
        }

        // A null or empty link both mean there is no destination, so nothing is built or sent.
        String webhookUrl = WACServerConfig.DISCORD_WEBHOOK_LINK.get();
        if (webhookUrl == null || webhookUrl.isEmpty()) {
            return;
        }

        // Build description with flagged mods
        String description = String.join("\n", flaggedMods);

        // Build whitelist command inline
        StringBuilder whitelistCmd = new StringBuilder();
        // One command per flagged entry, each ending in a newline: for ["a:1","b:2"] the value is
        // two lines, "... whitelist add a:1" and "... whitelist add b:2", so entries keep their
        // hash suffix exactly as flagged.
        for (String mod : flaggedMods) {
            whitelistCmd.append("/watchdoganticheat whitelist add ").append(mod).append("\n");
        }

        JsonObject embed = new JsonObject();
        embed.addProperty("title", "\ud83d\udeab Mod Violation Detected");
        // The player line comes first, then the flagged entries one per line.
        embed.addProperty("description", "**Player:** " + playerName + "\n**Flagged Mods:**\n" + description);
        embed.addProperty("color", 0xFF0000); // Red

        JsonArray fields = new JsonArray();

        JsonObject whitelistField = new JsonObject();
        whitelistField.addProperty("name", "Incase you want to whitelist this/these");
        whitelistField.addProperty("value", whitelistCmd.toString());
        whitelistField.addProperty("inline", false);
        fields.add(whitelistField);

        embed.add("fields", fields);

        JsonArray embeds = new JsonArray();
        embeds.add(embed);

        // The top-level webhook body has three parts: username sets the poster name shown, content
        // is the plain message above the embed, and embeds holds the single embed.
        JsonObject payload = new JsonObject();
        payload.addProperty("username", "Modern WatchDog AntiCheat");
        payload.addProperty("content", "A player was flagged for unauthorized mods!");
        payload.add("embeds", embeds);

        sendWebhook(webhookUrl, payload.toString());
    }

    /**
     * Same flow as sendModViolation; only the command, the title and message text, and the orange
     * colour differ.
     */
    public static void sendTexturePackViolation(String playerName, List<String> flaggedPacks) {
        if (!WACServerConfig.ENABLE_DISCORD_WEBHOOK.get()) {
            return;
        }

        String webhookUrl = WACServerConfig.DISCORD_WEBHOOK_LINK.get();
        if (webhookUrl == null || webhookUrl.isEmpty()) {
            return;
        }

        String description = String.join("\n", flaggedPacks);

        StringBuilder whitelistCmd = new StringBuilder();
        for (String pack : flaggedPacks) {
            whitelistCmd.append("/watchdoganticheat whitelisttexturepack add ").append(pack).append("\n");
        }

        JsonObject embed = new JsonObject();
        embed.addProperty("title", "\ud83d\udeab Texture Pack Violation Detected");
        embed.addProperty("description", "**Player:** " + playerName + "\n**Flagged Packs:**\n" + description);
        embed.addProperty("color", 0xFFA500); // Orange

        JsonArray fields = new JsonArray();

        JsonObject whitelistField = new JsonObject();
        whitelistField.addProperty("name", "Incase you want to whitelist this/these");
        whitelistField.addProperty("value", whitelistCmd.toString());
        whitelistField.addProperty("inline", false);
        fields.add(whitelistField);

        embed.add("fields", fields);

        JsonArray embeds = new JsonArray();
        embeds.add(embed);

        JsonObject payload = new JsonObject();
        payload.addProperty("username", "Modern WatchDog AntiCheat");
        payload.addProperty("content", "A player was flagged for unauthorized texture packs!");
        payload.add("embeds", embeds);

        sendWebhook(webhookUrl, payload.toString());
    }

    /**
     * Runs synchronously on the caller's thread: the body is written first, then getResponseCode
     * blocks until the status arrives. Any exception is caught and logged rather than thrown,
     * including a malformed link rejected by URI.create.
     */
    private static void sendWebhook(String webhookUrl, String jsonPayload) {
        try {
            URL url = URI.create(webhookUrl).toURL();
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);

            // Closing the stream completes the request body before the response is read.
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = jsonPayload.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            int responseCode = connection.getResponseCode();

            // A status outside 200..299 is only logged as a warning, with no retry.
            if (responseCode < 200 || responseCode >= 300) {
                ModReference.LOGGER.warn("Webhook returned response code: {}", responseCode);
            }

            connection.disconnect();
        } catch (Exception e) {
            ModReference.LOGGER.error("Failed to send webhook", e);
        }
    }
}
