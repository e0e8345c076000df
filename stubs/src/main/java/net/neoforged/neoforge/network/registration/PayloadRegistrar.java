// Stand-in of the host (NeoForge): the payload types of this process, with their codecs and handlers.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PayloadRegistrar {
    private static final Map<String, Registration<?>> REGISTERED = new ConcurrentHashMap<>();
    /** The stand-in checks no protocol version. */
    public PayloadRegistrar(String version) {
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super ByteBuf, T> codec, BiConsumer<T, IPayloadContext> handler) {
        REGISTERED.put(type.id().toString(), new Registration<>(codec, handler));
        return this;
    }

    /** The bytes of a payload, written by its registered codec. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> byte[] encode(T payload) {
        Registration<T> registration = (Registration<T>) registration(payload.type().id().toString());
        ByteBuf buffer = Unpooled.buffer();
        registration.codec().encode(buffer, payload);
        return ByteBufUtil.getBytes(buffer);
    }

    /** Decodes a received payload with this side's registration and calls its handler. */
    public static <T extends CustomPacketPayload> void handle(String id, byte[] data, IPayloadContext context) {
        @SuppressWarnings("unchecked")
        Registration<T> registration = (Registration<T>) registration(id);
        registration.handler().accept(registration.codec().decode(Unpooled.wrappedBuffer(data)), context);
    }

    private static Registration<?> registration(String id) {
        Registration<?> registration = REGISTERED.get(id);
        if (registration == null) {
            throw new IllegalStateException("Unknown payload type " + id);
        }
        return registration;
    }

    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super ByteBuf, T> codec,
            BiConsumer<T, IPayloadContext> handler) {
    }
}
