package com.evlevo.economyx.claim;

import org.bukkit.Location;

/**
 * The two corners a player has picked with /claim pos1 and /claim pos2. Either may be null until
 * it is set.
 */
public class ClaimSelection {

    private Location pos1;
    private Location pos2;

    public Location getPos1() {
        return pos1;
    }

    public void setPos1(Location pos1) {
        this.pos1 = pos1;
    }

    public Location getPos2() {
        return pos2;
    }

    public void setPos2(Location pos2) {
        this.pos2 = pos2;
    }

    public boolean isComplete() {
        return pos1 != null && pos2 != null;
    }

    public void clear() {
        pos1 = null;
        pos2 = null;
    }
}
