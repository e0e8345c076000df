// Stand-in of the host (Minecraft): the online players and the operators' names.
package net.minecraft.server.players;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public void op(String name) {
        // Kept in memory only; Minecraft also saves operators to ops.json.
        ops.add(name);
    }

    public boolean isOp(String name) {
        return ops.contains(name);
    }
}
