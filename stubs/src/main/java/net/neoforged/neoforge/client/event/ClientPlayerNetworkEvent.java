// Stand-in of the host (NeoForge): the client's connection events.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /** Posted on the client when it has logged in to a server. */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }
}
