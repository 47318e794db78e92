/*
 * Draws client-only block outlines for each viewer with sendBlockChange, so the world itself is
 * never changed: a claim's ground perimeter in glowstone with diamond corners, and plus-shaped
 * markers at selection positions. Each drawn set is kept per player, together with the block data
 * captured before drawing, in one of two maps. Timed highlights are cleared by a scheduled task
 * after a configured number of seconds, while selection previews last until they are cleared.
 * Clearing resends the captured data so the client view is restored. As a listener it cancels
 * breaks of highlighted positions and drops a player's highlights when they quit.
 */
package com.evlevo.economyx.claim;

import com.evlevo.economyx.config.PluginConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.Nullable;

public class ClaimHighlightManager implements Listener {

    /**
     * One fake block: its position, the real block data to send back on restore, and whether it is
     * drawn as a corner (diamond) or an edge (glowstone).
     */
    private record HighlightBlock(Location location, BlockData originalData, boolean corner) {
    }

    /**
     * blocks keeps the draw order used for restoring; byPosition indexes the same entries by
     * locationKey for the break and refresh lookups.
     */
    private record HighlightSet(List<HighlightBlock> blocks, Map<String, HighlightBlock> byPosition) {
        static HighlightSet from(List<HighlightBlock> blocks, Map<String, HighlightBlock> byPosition) {
            // The index is copied into an immutable map, while the block list is stored as given.
            return new HighlightSet(blocks, Map.copyOf(byPosition));
        }
    }

    private final JavaPlugin plugin;
    private final PluginConfigManager configs;
    /**
     * Timed highlights and selection previews are tracked separately, so either can be cleared or
     * replaced without touching the other; a player may have both at once.
     */
    private final Map<UUID, HighlightSet> timedHighlights = new HashMap<>();
    private final Map<UUID, HighlightSet> selectionHighlights = new HashMap<>();
    /**
     * Holds the pending expiry task for each timed highlight so that a newer highlight or a manual
     * clear can cancel it.
     */
    private final Map<UUID, BukkitTask> expiryTasks = new HashMap<>();

    public ClaimHighlightManager(JavaPlugin plugin, PluginConfigManager configs) {
        this.plugin = plugin;
        this.configs = configs;
    }

    public void showSelectionPreview(Player viewer, ClaimArea area, @Nullable Location pos1, @Nullable Location pos2) {
        // The previous preview is restored first, so each call replaces the preview rather than
        // adding to it.
        clearSelectionPreview(viewer);

        List<HighlightBlock> blocks = new ArrayList<>();
        Map<String, HighlightBlock> byPosition = new HashMap<>();

        // The wireframe needs both positions, so with only pos1 set just its marker is drawn.
        // Markers go after the wireframe, so a marker centre landing on an edge block upgrades
        // that block to a corner.
        if (pos2 != null) {
            renderWireframe(viewer, List.of(area), blocks, byPosition);
        }

        if (pos1 != null) {
            renderPositionMarker(viewer, pos1, blocks, byPosition);
        }
        if (pos2 != null) {
            renderPositionMarker(viewer, pos2, blocks, byPosition);
        }

        if (!blocks.isEmpty()) {
            selectionHighlights.put(viewer.getUniqueId(), HighlightSet.from(blocks, byPosition));
        }
    }

    public void showSelectionPreview(Player viewer, ClaimArea area) {
        // The area's opposite corners stand for the two positions, so the wireframe and both
        // markers are drawn.
        World world = Bukkit.getWorld(area.world());
        showSelectionPreview(viewer, area, new Location(world, area.minX(), area.minY(), area.minZ()),
                new Location(world, area.maxX(), area.maxY(), area.maxZ()));
    }

    public void clearSelectionPreview(Player player) {
        HighlightSet highlights = selectionHighlights.remove(player.getUniqueId());
        restoreBlocks(player, highlights);
    }

    public void showClaims(Player viewer, List<ClaimArea> claims) {
        // Clearing first also cancels the earlier expiry task; otherwise that older timer could
        // fire and remove this newer highlight.
        clearTimedHighlight(viewer);

        List<HighlightBlock> blocks = new ArrayList<>();
        Map<String, HighlightBlock> byPosition = new HashMap<>();
        renderWireframe(viewer, claims, blocks, byPosition);

        // If nothing was drawn, for example because every claim's world is unloaded, no entry and
        // no timer are created.
        if (blocks.isEmpty()) {
            return;
        }

        timedHighlights.put(viewer.getUniqueId(), HighlightSet.from(blocks, byPosition));

        int durationSeconds = configs.claims().getInt("highlight-duration-seconds", 60);
        // Seconds become ticks at 20 per second, so the default of 60 gives a 1200-tick delay.
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The player is looked up again when the timer fires; if they are offline, no packets
            // are sent and the entry is just dropped.
            Player online = Bukkit.getPlayer(viewer.getUniqueId());
            if (online != null) {
                clearTimedHighlight(online);
            } else {
                timedHighlights.remove(viewer.getUniqueId());
            }
            expiryTasks.remove(viewer.getUniqueId());
        }, durationSeconds * 20L);
        expiryTasks.put(viewer.getUniqueId(), task);
    }

    public void clearTimedHighlight(Player player) {
        BukkitTask task = expiryTasks.remove(player.getUniqueId());
        if (task != null) {
            task.cancel();
        }
        HighlightSet highlights = timedHighlights.remove(player.getUniqueId());
        restoreBlocks(player, highlights);
    }

    public void clearHighlight(Player player) {
        clearTimedHighlight(player);
        clearSelectionPreview(player);
    }

    public void clearAll() {
        // Loops over a copy of the keys because clearTimedHighlight and remove change the map
        // during the loop.
        for (UUID playerId : new ArrayList<>(timedHighlights.keySet())) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                clearTimedHighlight(player);
            } else {
                cancelExpiry(playerId);
                timedHighlights.remove(playerId);
            }
        }

        for (UUID playerId : new ArrayList<>(selectionHighlights.keySet())) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                clearSelectionPreview(player);
            } else {
                selectionHighlights.remove(playerId);
            }
        }
    }

    public boolean isHighlighted(Player player, Location location) {
        return isHighlightedIn(player, location, selectionHighlights) || isHighlightedIn(player, location, timedHighlights);
    }

    public void refreshBlock(Player player, Location location) {
        refreshBlockIn(player, location, selectionHighlights);
        refreshBlockIn(player, location, timedHighlights);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        if (!isHighlighted(player, event.getBlock().getLocation())) {
            return;
        }

        // The highlighted position holds a real ground block under the fake one, so the break is
        // cancelled and the highlight material is resent to keep the outline visible.
        event.setCancelled(true);
        refreshBlock(player, event.getBlock().getLocation());
        player.sendMessage("You cannot break highlighted claim blocks.");
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        clearHighlight(event.getPlayer());
    }

    private void renderPositionMarker(Player viewer, Location position, List<HighlightBlock> blocks, Map<String, HighlightBlock> byPosition) {
        World world = position.getWorld();
        if (world == null) {
            return;
        }

        int centerX = position.getBlockX();
        int centerZ = position.getBlockZ();
        // The search starts one block below the given position and is bounded by the world's
        // height range, so the marker sits on the ground below.
        int searchStartY = position.getBlockY() - 1;
        int minY = world.getMinHeight();
        int maxY = world.getMaxHeight() - 1;

        // Draws a plus shape: the centre is a diamond corner and the four direct neighbours are
        // glowstone, each dropped to its own ground level; a column with no ground block is
        // skipped.
        addMarkerBlock(viewer, world, centerX, centerZ, searchStartY, minY, maxY, true, blocks, byPosition);
        addMarkerBlock(viewer, world, centerX + 1, centerZ, searchStartY, minY, maxY, false, blocks, byPosition);
        addMarkerBlock(viewer, world, centerX - 1, centerZ, searchStartY, minY, maxY, false, blocks, byPosition);
        addMarkerBlock(viewer, world, centerX, centerZ + 1, searchStartY, minY, maxY, false, blocks, byPosition);
        addMarkerBlock(viewer, world, centerX, centerZ - 1, searchStartY, minY, maxY, false, blocks, byPosition);
    }

    private void addMarkerBlock(
            Player viewer,
            World world,
            int x,
            int z,
            int searchStartY,
            int minY,
            int maxY,
            boolean corner,
            List<HighlightBlock> blocks,
            Map<String, HighlightBlock> byPosition
    ) {
        Integer solidY = findNearestSolidBlockY(world, x, searchStartY, z, minY, maxY);
        if (solidY == null) {
            return;
        }

        addMarkerBlock(viewer, world, x, solidY, z, corner, blocks, byPosition);
    }

    private void addMarkerBlock(
            Player viewer,
            World world,
            int x,
            int y,
            int z,
            boolean corner,
            List<HighlightBlock> blocks,
            Map<String, HighlightBlock> byPosition
    ) {
        placeHighlightBlock(viewer, new Location(world, x, y, z), corner, blocks, byPosition);
    }

    private void renderWireframe(Player viewer, List<ClaimArea> claims, List<HighlightBlock> blocks, Map<String, HighlightBlock> byPosition) {
        // The cap is applied twice. The draft loop stops after this many distinct positions for
        // one claim, and the placing loops stop once the shared blocks list, which spans every
        // claim in this call, reaches it.
        int maxBlocks = configs.claims().getInt("highlight-max-blocks", 2000);

        for (ClaimArea claim : claims) {
            World world = Bukkit.getWorld(claim.world());
            if (world == null) {
                continue;
            }

            // Positions are gathered first, keyed by locationKey in perimeter order; duplicate
            // columns collapse into one entry, which counts as a corner if any of them was one.
            Map<String, Boolean> perimeterBlocks = new LinkedHashMap<>();
            Map<String, Location> draftLocations = new LinkedHashMap<>();
            Map<String, BlockData> originalDataByKey = new LinkedHashMap<>();
            for (PerimeterBlock perimeterBlock : claim.getGroundPerimeter()) {
                if (perimeterBlocks.size() >= maxBlocks) {
                    viewer.sendMessage("Claim outline is too large to fully highlight.");
                    break;
                }

                // Searches down from the claim's top (capped at the world top) to its bottom, then
                // below the claim; a column with no ground block is left out.
                Integer solidY = findSurfaceGroundY(world, perimeterBlock.x(), perimeterBlock.z(), claim);
                if (solidY == null) {
                    continue;
                }

                Location location = new Location(world, perimeterBlock.x(), solidY, perimeterBlock.z());
                String key = locationKey(location);
                boolean corner = claim.isGroundCorner(perimeterBlock.x(), perimeterBlock.z());
                perimeterBlocks.merge(key, corner, (left, right) -> Boolean.logicalOr(left, right));
                draftLocations.putIfAbsent(key, location);
                // The real block data is read from the server's world here and kept for restoring
                // later.
                originalDataByKey.putIfAbsent(key, location.getBlock().getBlockData());
            }

            // Edges are placed in a first pass and corners in a second, so when the cap is
            // reached, edges already placed take precedence over the corners that remain.
            for (Map.Entry<String, Boolean> entry : perimeterBlocks.entrySet()) {
                if (blocks.size() >= maxBlocks) {
                    break;
                }
                if (Boolean.TRUE.equals(entry.getValue())) {
                    continue;
                }

                String key = entry.getKey();
                Location location = draftLocations.get(key);
                if (location == null) {
                    continue;
                }

                placeHighlightBlock(viewer, location, false, originalDataByKey.get(key), blocks, byPosition);
            }

            for (Map.Entry<String, Boolean> entry : perimeterBlocks.entrySet()) {
                if (blocks.size() >= maxBlocks) {
                    break;
                }
                if (!Boolean.TRUE.equals(entry.getValue())) {
                    continue;
                }

                String key = entry.getKey();
                Location location = draftLocations.get(key);
                if (location == null) {
                    continue;
                }

                placeHighlightBlock(viewer, location, true, originalDataByKey.get(key), blocks, byPosition);
            }
        }
    }

    private void placeHighlightBlock(Player viewer, Location location, boolean corner, List<HighlightBlock> blocks, Map<String, HighlightBlock> byPosition) {
        placeHighlightBlock(viewer, location, corner, location.getBlock().getBlockData(), blocks, byPosition);
    }

    private void placeHighlightBlock(Player viewer, Location location, boolean corner, BlockData originalData, List<HighlightBlock> blocks, Map<String, HighlightBlock> byPosition) {
        String key = locationKey(location);
        HighlightBlock existing = byPosition.get(key);
        // A position already in this set is never added twice; it can only be upgraded from edge
        // to corner, keeping the original data captured first so restoring still sends the real
        // block.
        if (existing != null) {
            if (corner && !existing.corner()) {
                viewer.sendBlockChange(location, Material.DIAMOND_BLOCK.createBlockData());
                HighlightBlock upgraded = new HighlightBlock(location.clone(), existing.originalData(), true);
                blocks.remove(existing);
                blocks.add(upgraded);
                byPosition.put(key, upgraded);
            }
            return;
        }

        Material material = corner ? Material.DIAMOND_BLOCK : Material.GLOWSTONE;
        viewer.sendBlockChange(location, material.createBlockData());
        HighlightBlock block = new HighlightBlock(location.clone(), originalData, corner);
        blocks.add(block);
        byPosition.put(key, block);
    }

    private Integer findSurfaceGroundY(World world, int x, int z, ClaimArea claim) {
        int startY = Math.min(world.getMaxHeight() - 1, claim.maxY());
        return findNearestSolidBlockY(world, x, startY, z, claim.minY(), claim.maxY());
    }

    private Integer findNearestSolidBlockY(World world, int x, int startY, int z, int minY, int maxY) {
        // Example: startY 100 with a range of 64 to 80 starts at 80, scans from 80 down to 64,
        // then continues from 63 down to the world bottom; maxY only bounds the start.
        int start = Math.max(minY, Math.min(startY, maxY));
        for (int y = start; y >= minY; y--) {
            if (isHighlightGroundBlock(world.getBlockAt(x, y, z).getType())) {
                return y;
            }
        }

        // When minY is the world's minimum height, as it is for position markers, this second loop
        // does not run.
        for (int y = minY - 1; y >= world.getMinHeight(); y--) {
            if (isHighlightGroundBlock(world.getBlockAt(x, y, z).getType())) {
                return y;
            }
        }

        return null;
    }

    private boolean isHighlightGroundBlock(Material type) {
        if (type.isAir()) {
            return false;
        }
        if (Tag.FLOWERS.isTagged(type)) {
            return false;
        }
        // These plants are rejected before the isSolid test, so the downward search passes through
        // them to the ground beneath.
        if (type == Material.SHORT_GRASS || type == Material.TALL_GRASS || type == Material.FERN
                || type == Material.LARGE_FERN || type == Material.DEAD_BUSH) {
            return false;
        }
        return type.isSolid();
    }

    private void restoreBlocks(Player player, HighlightSet highlights) {
        if (highlights == null) {
            return;
        }

        // Resends the data captured when the set was drawn, not the block's current state.
        for (HighlightBlock block : highlights.blocks()) {
            player.sendBlockChange(block.location, block.originalData);
        }
    }

    private void cancelExpiry(UUID playerId) {
        BukkitTask task = expiryTasks.remove(playerId);
        if (task != null) {
            task.cancel();
        }
    }

    private boolean isHighlightedIn(Player player, Location location, Map<UUID, HighlightSet> source) {
        HighlightSet highlights = source.get(player.getUniqueId());
        if (highlights == null) {
            return false;
        }
        return highlights.byPosition().containsKey(locationKey(location));
    }

    private void refreshBlockIn(Player player, Location location, Map<UUID, HighlightSet> source) {
        HighlightSet highlights = source.get(player.getUniqueId());
        if (highlights == null) {
            return;
        }

        // Only positions in this set are redrawn, each in its own material; because this runs for
        // both maps, a position present in both is sent twice and ends with the timed set's
        // material.
        HighlightBlock block = highlights.byPosition().get(locationKey(location));
        if (block == null) {
            return;
        }

        Material material = block.corner() ? Material.DIAMOND_BLOCK : Material.GLOWSTONE;
        player.sendBlockChange(block.location, material.createBlockData());
    }

    private static String locationKey(Location location) {
        // Block coordinates are floored: a location at x 10.7, y 64, z -3.2 in a world named
        // "world" gives world:10:64:-4. The location must have a world set.
        return location.getWorld().getName()
                + ':' + location.getBlockX()
                + ':' + location.getBlockY()
                + ':' + location.getBlockZ();
    }
}
