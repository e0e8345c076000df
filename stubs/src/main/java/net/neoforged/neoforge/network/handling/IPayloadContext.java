// Stand-in of the host (NeoForge): where a received payload came from.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** Runs the task on the receiving side's tick thread. */
    void enqueueWork(Runnable task);

    /** The sending player on the server, the local player on the client. */
    Player player();
}
