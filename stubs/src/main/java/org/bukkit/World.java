// Stand-in for the Paper API: a flat world, solid ground up to y 63 and air above, whose changed
// blocks and dropped items are kept in memory.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {

    private static final int GROUND_TOP = 63;

    private final String name;
    private final Map<String, Material> changedBlocks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getMinHeight() {
        return -64;
    }

    /** Exclusive, as in Paper: the highest block is at 319. */
    public int getMaxHeight() {
        return 320;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public Material getType(int x, int y, int z) {
        Material changed = changedBlocks.get(x + ":" + y + ":" + z);
        if (changed != null) {
            return changed;
        }
        if (y < getMinHeight() || y > GROUND_TOP) {
            return Material.AIR;
        }
        if (y == getMinHeight()) {
            return Material.BEDROCK;
        }
        return y == GROUND_TOP ? Material.GRASS_BLOCK : y > GROUND_TOP - 4 ? Material.DIRT : Material.STONE;
    }

    public void setType(int x, int y, int z, Material material) {
        changedBlocks.put(x + ":" + y + ":" + z, material);
    }

    /** The live list of entities other than players, such as dropped items. */
    public List<Entity> getEntities() {
        return entities;
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        Item dropped = new Item(UUID.randomUUID(), location.clone(), item.clone());
        entities.add(dropped);
        return dropped;
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> matching = new ArrayList<>();
        for (Entity entity : List.copyOf(entities)) {
            if (type.isInstance(entity)) {
                matching.add(type.cast(entity));
            }
        }
        return matching;
    }
}
