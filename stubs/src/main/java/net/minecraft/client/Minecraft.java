// Stand-in of the host (Minecraft): the client's state once it has joined a server.
package net.minecraft.client;

import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    private final PackRepository resourcePackRepository = new PackRepository();
    public Level level;
    public Player player;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }
}
