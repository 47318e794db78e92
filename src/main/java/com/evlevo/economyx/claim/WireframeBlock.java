/*
 * Block position of a wireframe, with a corner flag, convertible to a Location in any world.
 */
package com.evlevo.economyx.claim;

import org.bukkit.Location;
import org.bukkit.World;

public record WireframeBlock(
        int x,
        int y,
        int z,
        boolean corner
) {

    public Location toLocation(World world) {
        return new Location(world, x, y, z);
    }
}
