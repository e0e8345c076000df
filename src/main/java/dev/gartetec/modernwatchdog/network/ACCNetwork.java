/*
 * Registers the mod's one network payload when NeoForge fires payload handler registration on the
 * mod event bus. The fetch-mod-list packet is registered for both directions, client to server and
 * server to client, with its codec and its shared handler.
 */
package dev.gartetec.modernwatchdog.network;

import dev.gartetec.modernwatchdog.network.packet.FetchModListPacket;
import dev.gartetec.modernwatchdog.util.ModReference;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = ModReference.MODID, bus = EventBusSubscriber.Bus.MOD)
public final class ACCNetwork {

    /**
     * Version string handed to the registrar; changing it changes the protocol version this
     * payload is registered under.
     */
    public static final String NETWORK_PROTOCOL_VERSION = "1";

    private ACCNetwork() {
    }

    @SubscribeEvent
    public static void register(final RegisterPayloadHandlersEvent event) {
        // Register under the protocol version constant
        final PayloadRegistrar payloadRegistrar = event.registrar(NETWORK_PROTOCOL_VERSION);

        // Register the fetch_mod_list packet payload
        payloadRegistrar.playBidirectional(
            FetchModListPacket.TYPE,
            FetchModListPacket.STREAM_CODEC,
            FetchModListPacket::handle
        );
    }
}
