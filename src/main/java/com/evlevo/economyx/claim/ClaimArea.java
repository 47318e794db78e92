/*
 * Models an immutable box of block coordinates in a named world, with inclusive bounds, an owner
 * and an optional name. The factory methods sort two corner locations into min and max order and
 * assign a new random id. Containment and overlap tests compare inclusive bounds and, for
 * locations and other claims, require the same world name. The outline helpers build block lists
 * for display: either the twelve edges of the box or the four edges of its footprint. Shared
 * blocks are merged by coordinate key, and corners are flagged.
 */
package com.evlevo.economyx.claim;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;

/**
 * Bounds are inclusive. create guarantees min <= max on every axis, but the record constructor and
 * withExpansion accept values as given.
 */
public record ClaimArea(
        UUID id,
        String world,
        int minX,
        int minY,
        int minZ,
        int maxX,
        int maxY,
        int maxZ,
        UUID owner,
        String name
) {
    public static ClaimArea create(String world, Location pos1, Location pos2, UUID owner) {
        // Delegates with an empty name, which displayName shows as "Unnamed Claim".
        return create(world, pos1, pos2, owner, "");
    }

    public static ClaimArea create(String world, Location pos1, Location pos2, UUID owner, String name) {
        int minX = Math.min(pos1.getBlockX(), pos2.getBlockX());
        int minY = Math.min(pos1.getBlockY(), pos2.getBlockY());
        int minZ = Math.min(pos1.getBlockZ(), pos2.getBlockZ());
        int maxX = Math.max(pos1.getBlockX(), pos2.getBlockX());
        int maxY = Math.max(pos1.getBlockY(), pos2.getBlockY());
        int maxZ = Math.max(pos1.getBlockZ(), pos2.getBlockZ());
        // Each call draws a new random id, so two claims built from the same corners still differ.
        return new ClaimArea(UUID.randomUUID(), world, minX, minY, minZ, maxX, maxY, maxZ, owner, name);
    }

    public boolean contains(int x, int y, int z) {
        return x >= minX && x <= maxX
                && y >= minY && y <= maxY
                && z >= minZ && z <= maxZ;
    }

    public boolean contains(Location location) {
        // Worlds are compared by name only, then the block coordinates are tested against the
        // inclusive bounds.
        if (!world.equals(location.getWorld().getName())) return false;
        return contains(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public boolean overlaps(ClaimArea other) {
        if (!world.equals(other.world)) return false;
        // Because the bounds are inclusive, touching boxes overlap. A claim ending at x=10
        // overlaps one starting at x=10, but not one starting at x=11.
        return minX <= other.maxX && maxX >= other.minX
                && minY <= other.maxY && maxY >= other.minY
                && minZ <= other.maxZ && maxZ >= other.minZ;
    }

    public long volume() {
        // The cast to long comes before multiplying, so large boxes don't overflow int. The +1
        // counts both inclusive ends: x 0..9, y 64..64, z 0..9 gives 100 blocks.
        return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
    }

    /**
     * Moves every face outward by the buffer, or inward if it is negative. Id, world, owner and
     * name are kept.
     */
    public ClaimArea withExpansion(int buffer) {
        return new ClaimArea(
                id,
                world,
                minX - buffer,
                minY - buffer,
                minZ - buffer,
                maxX + buffer,
                maxY + buffer,
                maxZ + buffer,
                owner,
                name
        );
    }

    /**
     * Corner keys are collected first so that edge traces can flag corners. Blocks shared by
     * several edges are stored once. For a 3x3x3 box, this gives 8 corners plus 12 middle edge
     * blocks, 20 in all. The list order is the eight corners first, then edges in trace order.
     */
    public List<WireframeBlock> getWireframeBlocks() {
        Set<String> cornerKeys = new HashSet<>();
        int[][] cornerCoords = {
                {minX, minY, minZ}, {maxX, minY, minZ},
                {minX, minY, maxZ}, {maxX, minY, maxZ},
                {minX, maxY, minZ}, {maxX, maxY, minZ},
                {minX, maxY, maxZ}, {maxX, maxY, maxZ}
        };
        for (int[] corner : cornerCoords) {
            cornerKeys.add(blockKey(corner[0], corner[1], corner[2]));
        }

        // The insertion-ordered map gives a stable output order and merges duplicate keys.
        LinkedHashMap<String, WireframeBlock> blocks = new LinkedHashMap<>();
        for (int[] corner : cornerCoords) {
            putWireframe(blocks, corner[0], corner[1], corner[2], true);
        }

        traceX(blocks, cornerKeys, minY, minZ, minX, maxX);
        traceX(blocks, cornerKeys, minY, maxZ, minX, maxX);
        traceX(blocks, cornerKeys, maxY, minZ, minX, maxX);
        traceX(blocks, cornerKeys, maxY, maxZ, minX, maxX);

        traceZ(blocks, cornerKeys, minY, minX, minZ, maxZ);
        traceZ(blocks, cornerKeys, minY, maxX, minZ, maxZ);
        traceZ(blocks, cornerKeys, maxY, minX, minZ, maxZ);
        traceZ(blocks, cornerKeys, maxY, maxX, minZ, maxZ);

        traceY(blocks, cornerKeys, minX, minZ, minY, maxY);
        traceY(blocks, cornerKeys, minX, maxZ, minY, maxY);
        traceY(blocks, cornerKeys, maxX, minZ, minY, maxY);
        traceY(blocks, cornerKeys, maxX, maxZ, minY, maxY);

        return new ArrayList<>(blocks.values());
    }

    /**
     * Works in X and Z only, so no Y values are produced. For a 3x3 footprint, this gives 8
     * columns, 4 of them corners.
     */
    public List<PerimeterBlock> getGroundPerimeter() {
        Set<String> cornerKeys = new HashSet<>();
        cornerKeys.add(columnKey(minX, minZ));
        cornerKeys.add(columnKey(maxX, minZ));
        cornerKeys.add(columnKey(minX, maxZ));
        cornerKeys.add(columnKey(maxX, maxZ));

        LinkedHashMap<String, PerimeterBlock> blocks = new LinkedHashMap<>();

        putPerimeterCorner(blocks, minX, minZ);
        putPerimeterCorner(blocks, maxX, minZ);
        putPerimeterCorner(blocks, minX, maxZ);
        putPerimeterCorner(blocks, maxX, maxZ);

        // Trace the two X edges (north and south).
        tracePerimeterX(blocks, cornerKeys, minZ, minX, maxX);
        tracePerimeterX(blocks, cornerKeys, maxZ, minX, maxX);

        // Trace the two Z edges (east and west).
        tracePerimeterZ(blocks, cornerKeys, minX, minZ, maxZ);
        tracePerimeterZ(blocks, cornerKeys, maxX, minZ, maxZ);

        return new ArrayList<>(blocks.values());
    }

    /**
     * True for the four footprint corners, using the same inclusive min and max values as the
     * perimeter.
     */
    public boolean isGroundCorner(int x, int z) {
        return (x == minX || x == maxX) && (z == minZ || z == maxZ);
    }

    private static void tracePerimeterX(Map<String, PerimeterBlock> blocks, Set<String> cornerKeys,
                                        int z, int xStart, int xEnd) {
        for (int x = xStart; x <= xEnd; x++) {
            putPerimeter(blocks, x, z, cornerKeys.contains(columnKey(x, z)));
        }
    }

    private static void tracePerimeterZ(Map<String, PerimeterBlock> blocks, Set<String> cornerKeys,
                                        int x, int zStart, int zEnd) {
        for (int z = zStart; z <= zEnd; z++) {
            putPerimeter(blocks, x, z, cornerKeys.contains(columnKey(x, z)));
        }
    }

    private static void putPerimeterCorner(Map<String, PerimeterBlock> blocks, int x, int z) {
        blocks.put(columnKey(x, z), new PerimeterBlock(x, z, true));
    }

    /**
     * putIfAbsent keeps the first entry for a column. A corner is then written again so that a
     * column already stored as non-corner ends up flagged as a corner.
     */
    private static void putPerimeter(Map<String, PerimeterBlock> blocks, int x, int z, boolean corner) {
        String key = columnKey(x, z);
        blocks.putIfAbsent(key, new PerimeterBlock(x, z, corner));
        if (corner) {
            blocks.put(key, new PerimeterBlock(x, z, true));
        }
    }

    /**
     * The colon keeps keys unambiguous: column (1, 23) gives "1:23" and (12, 3) gives "12:3".
     */
    private static String columnKey(int x, int z) {
        return x + ":" + z;
    }

    private static void traceX(Map<String, WireframeBlock> blocks, Set<String> cornerKeys,
                               int y, int z, int xStart, int xEnd) {
        for (int x = xStart; x <= xEnd; x++) {
            putWireframe(blocks, x, y, z, cornerKeys.contains(blockKey(x, y, z)));
        }
    }

    private static void traceZ(Map<String, WireframeBlock> blocks, Set<String> cornerKeys,
                               int y, int x, int zStart, int zEnd) {
        for (int z = zStart; z <= zEnd; z++) {
            putWireframe(blocks, x, y, z, cornerKeys.contains(blockKey(x, y, z)));
        }
    }

    private static void traceY(Map<String, WireframeBlock> blocks, Set<String> cornerKeys,
                               int x, int z, int yStart, int yEnd) {
        for (int y = yStart; y <= yEnd; y++) {
            putWireframe(blocks, x, y, z, cornerKeys.contains(blockKey(x, y, z)));
        }
    }

    /**
     * Same merge rule as putPerimeter: the first entry wins unless the new one is a corner, which
     * always ends up flagged.
     */
    private static void putWireframe(Map<String, WireframeBlock> blocks, int x, int y, int z, boolean corner) {
        blocks.putIfAbsent(blockKey(x, y, z), new WireframeBlock(x, y, z, corner));
        if (corner) {
            blocks.put(blockKey(x, y, z), new WireframeBlock(x, y, z, true));
        }
    }

    private static String blockKey(int x, int y, int z) {
        return x + ":" + y + ":" + z;
    }

    /**
     * For example: "world (0, 64, 0) to (9, 70, 9)".
     */
    public String formatBounds() {
        return world + " (" + minX + ", " + minY + ", " + minZ + ") to (" + maxX + ", " + maxY + ", " + maxZ + ")";
    }

    /** The claim's name, or a fallback when it has none. */
    public String displayName() {
        if (name == null || name.isBlank()) {
            return "Unnamed Claim";
        }
        return name;
    }

    /** Full label: {@code Name - world (min) to (max)}. */
    public String formatLabel() {
        return displayName() + " - " + formatBounds();
    }
}
