// Stand-in for the Paper API: only the materials that EconomyX's code, its settings files and the
// stand-in world use, each with its air, solid, item and stack-size facts.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

public enum Material {
    AIR(Kind.AIR, 64),
    STONE(Kind.BLOCK, 64),
    DIRT(Kind.BLOCK, 64),
    GRASS_BLOCK(Kind.BLOCK, 64),
    BEDROCK(Kind.BLOCK, 64),
    OAK_LOG(Kind.BLOCK, 64),
    GLOWSTONE(Kind.BLOCK, 64),
    DIAMOND_BLOCK(Kind.BLOCK, 64),
    GOLD_BLOCK(Kind.BLOCK, 64),
    HONEY_BLOCK(Kind.BLOCK, 64),
    MAGMA_BLOCK(Kind.BLOCK, 64),
    CACTUS(Kind.BLOCK, 64),
    CHEST(Kind.BLOCK, 64),
    BARRIER(Kind.BLOCK, 64),
    CAMPFIRE(Kind.BLOCK, 64),
    SOUL_CAMPFIRE(Kind.BLOCK, 64),
    OAK_DOOR(Kind.BLOCK, 64),
    OAK_SIGN(Kind.BLOCK, 16),
    PLAYER_HEAD(Kind.BLOCK, 64),
    WHITE_WOOL(Kind.BLOCK, 64),
    RED_WOOL(Kind.BLOCK, 64),
    BLUE_WOOL(Kind.BLOCK, 64),
    GRAY_WOOL(Kind.BLOCK, 64),
    LIME_WOOL(Kind.BLOCK, 64),
    YELLOW_WOOL(Kind.BLOCK, 64),
    BLACK_STAINED_GLASS_PANE(Kind.BLOCK, 64),
    GRAY_STAINED_GLASS_PANE(Kind.BLOCK, 64),
    LIME_STAINED_GLASS_PANE(Kind.BLOCK, 64),
    WHITE_STAINED_GLASS_PANE(Kind.BLOCK, 64),
    YELLOW_STAINED_GLASS_PANE(Kind.BLOCK, 64),
    SHORT_GRASS(Kind.ITEM, 64),
    TALL_GRASS(Kind.ITEM, 64),
    FERN(Kind.ITEM, 64),
    LARGE_FERN(Kind.ITEM, 64),
    DEAD_BUSH(Kind.ITEM, 64),
    SEAGRASS(Kind.ITEM, 64),
    KELP(Kind.ITEM, 64),
    DANDELION(Kind.ITEM, 64),
    POPPY(Kind.ITEM, 64),
    SUNFLOWER(Kind.ITEM, 64),
    WITHER_ROSE(Kind.ITEM, 64),
    TALL_SEAGRASS(Kind.NOT_ITEM, 64),
    KELP_PLANT(Kind.NOT_ITEM, 64),
    SWEET_BERRY_BUSH(Kind.NOT_ITEM, 64),
    WATER(Kind.NOT_ITEM, 64),
    LAVA(Kind.NOT_ITEM, 64),
    BUBBLE_COLUMN(Kind.NOT_ITEM, 64),
    FIRE(Kind.NOT_ITEM, 64),
    SOUL_FIRE(Kind.NOT_ITEM, 64),
    POWDER_SNOW(Kind.NOT_ITEM, 64),
    ARROW(Kind.ITEM, 64),
    SPECTRAL_ARROW(Kind.ITEM, 64),
    BOOK(Kind.ITEM, 64),
    WRITABLE_BOOK(Kind.ITEM, 1),
    CLOCK(Kind.ITEM, 64),
    MAP(Kind.ITEM, 64),
    PAPER(Kind.ITEM, 64),
    NETHER_STAR(Kind.ITEM, 64),
    DIAMOND(Kind.ITEM, 64),
    EMERALD(Kind.ITEM, 64),
    GOLD_INGOT(Kind.ITEM, 64),
    GOLD_NUGGET(Kind.ITEM, 64),
    IRON_INGOT(Kind.ITEM, 64),
    IRON_NUGGET(Kind.ITEM, 64),
    BREAD(Kind.ITEM, 64),
    COOKED_BEEF(Kind.ITEM, 64),
    ENDER_PEARL(Kind.ITEM, 16);

    /** BLOCK is a solid block, ITEM any other item, NOT_ITEM what exists only in the world. */
    private enum Kind { AIR, BLOCK, ITEM, NOT_ITEM }

    private final Kind kind;
    private final int maxStackSize;

    Material(Kind kind, int maxStackSize) {
        this.kind = kind;
        this.maxStackSize = maxStackSize;
    }

    public boolean isAir() {
        return kind == Kind.AIR;
    }

    public boolean isSolid() {
        return kind == Kind.BLOCK;
    }

    public boolean isItem() {
        return kind == Kind.BLOCK || kind == Kind.ITEM;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public BlockData createBlockData() {
        return new BlockData(this);
    }

    /** Ignores case, a "minecraft:" prefix and spaces; null when no material has that name. */
    public static Material matchMaterial(String name) {
        // Bukkit drops "minecraft:" only in lower case and removes every non-word character after
        // upper-casing; this strips the prefix in any case and keeps other characters, so "stone!"
        // gives null here but STONE in Bukkit.
        String normalized = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("\\s+", "_");
        try {
            return valueOf(normalized);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
