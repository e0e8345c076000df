package dev.gartetec.modernwatchdog.network.packet;

import dev.gartetec.modernwatchdog.client.ClientModListHandler;
import dev.gartetec.modernwatchdog.client.ClientResourcePackHandler;
import dev.gartetec.modernwatchdog.handler.ModCheckerHandler;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Bidirectional "fetch_mod_list" packet carrying a single UTF-8 string:
 * either a "REQUEST" marker, a "TEXTUREPACKS:"-prefixed texture pack list,
 * or a mod list.
 */
public record FetchModListPacket(String modListData) implements CustomPacketPayload {

    public static final Type<FetchModListPacket> TYPE =
        new Type<>(ResourceLocation.parse("modernwatchdog:fetch_mod_list"));

    public static final StreamCodec<ByteBuf, FetchModListPacket> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.STRING_UTF8,
        FetchModListPacket::modListData,
        FetchModListPacket::new
    );

    @Override
    public Type<FetchModListPacket> type() {
        return TYPE;
    }

    public static void handle(final FetchModListPacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (packet.modListData() == null) {
                return;
            }

            String data = packet.modListData();

            if ("REQUEST".equals(data)) {
                // Server requested the mod list - respond with the current client mod list and texture pack list
                ClientModListHandler.sendModListToServer();
                ClientResourcePackHandler.sendTexturePackListToServer();
            } else if (data.startsWith("TEXTUREPACKS:")) {
                // Client is sending the list of loaded texture packs
                String texturePackList = data.substring("TEXTUREPACKS:".length());
                ModCheckerHandler.receiveClientTexturePackList(
                    context.player(),
                    texturePackList
                );
            } else {
                // Client is sending the actual mod list
                ModCheckerHandler.receiveClientModList(context.player(), data);
            }
        });
    }
}
