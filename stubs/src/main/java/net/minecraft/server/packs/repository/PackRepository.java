// Stand-in of the host (Minecraft): "vanilla" and every entry of resourcepacks/ count as selected.
package net.minecraft.server.packs.repository;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PackRepository {
    public Collection<String> getSelectedIds() {
        List<String> ids = new ArrayList<>(List.of("vanilla"));
        String[] names = new File("resourcepacks").list();
        if (names != null) {
            for (String name : names) {
                ids.add("file/" + name);
            }
        }
        return ids;
    }
}
