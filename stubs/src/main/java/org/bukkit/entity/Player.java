// Stand-in for the Paper API: an online player. What a real client would see is printed through
// the server's output, with the player's name in front.
package org.bukkit.entity;

import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scoreboard.Scoreboard;

public class Player extends HumanEntity implements OfflinePlayer, ProjectileSource, CommandSender {

    private boolean op;
    private boolean online = true;
    private int level;
    private float exp;
    private int totalExperience;
    private Scoreboard scoreboard;
    private final StringBuilder blockChanges = new StringBuilder();
    private int blockChangeCount;

    public Player(UUID uniqueId, String name, Location location) {
        super(uniqueId, name, location);
        this.scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
    }

    private void show(String line) {
        Bukkit.getServer().print("[" + getName() + "] " + line);
    }

    @Override
    public void sendMessage(String message) {
        show(message);
    }

    @Override
    public void sendMessage(Component message) {
        show(plain(message));
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /** Host side: set false when the player quits. */
    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean teleport(Location destination) {
        super.teleport(destination);
        show(String.format(Locale.ROOT, "* teleported to %.1f, %.1f, %.1f", destination.getX(), destination.getY(),
                destination.getZ()));
        return true;
    }

    public void updateInventory() {
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        show("* sound " + sound.name());
    }

    /** Counted here and shown as one summary line by the host (see takeBlockChanges). */
    public void sendBlockChange(Location location, BlockData block) {
        blockChangeCount++;
        if (blockChanges.length() < 120) {
            blockChanges.append(' ').append(block.getMaterial()).append('@').append(location.getBlockX()).append(',')
                    .append(location.getBlockY()).append(',').append(location.getBlockZ());
        }
    }

    /** Host side: the summary of block changes sent since the last call, or null when none. */
    public String takeBlockChanges() {
        if (blockChangeCount == 0) {
            return null;
        }
        String summary = "* " + blockChangeCount + " block change(s) sent:" + blockChanges
                + (blockChanges.length() >= 120 ? " ..." : "");
        blockChanges.setLength(0);
        blockChangeCount = 0;
        return summary;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        if (level != this.level) {
            show("* xp level " + level);
        }
        this.level = level;
    }

    public float getExp() {
        return exp;
    }

    public void setExp(float exp) {
        this.exp = exp;
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    /** Sets the total only; level and bar are left as they are. */
    public void setTotalExperience(int totalExperience) {
        this.totalExperience = totalExperience;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }
}
