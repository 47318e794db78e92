/*
 * Shows each online player a private sidebar with their playtime, balance, claimed land and
 * first-join date, read through StatsService. A player gets their own scoreboard on the first
 * update, holding one dummy objective and four teams whose prefixes carry the visible text.
 * trackedPlayers records who already has such a scoreboard, and cachedLines holds the last text
 * written. A repeating timer started by start() refreshes everyone without force, so only changed
 * lines are redrawn, while joins and explicit refresh calls always redraw. Quitting or shutdown
 * puts the player back on the main scoreboard and drops both entries.
 */
package com.evlevo.economyx.stats;

import com.evlevo.economyx.config.PluginConfigManager;
import com.evlevo.economyx.wallet.WalletManager;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class PlayerStatsDisplayManager implements Listener {

    /**
     * Also the prefix of every team name built by teamName, so each line's team can be looked up
     * again by name.
     */
    private static final String OBJECTIVE_NAME = "economyx_stats";

    private final JavaPlugin plugin;
    private final PluginConfigManager configs;
    private final StatsService statsService;
    /**
     * Players who were already given a private scoreboard; for anyone missing here, update creates
     * and assigns a fresh one.
     */
    private final Set<UUID> trackedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Last formatted values per player, which update compares against to skip redraws when nothing
     * changed; removed on quit.
     */
    private final Map<UUID, CachedLines> cachedLines = new ConcurrentHashMap<>();
    /**
     * Built once in start from the config and reused by every update, so a changed title appears
     * only after start runs again.
     */
    private Component cachedTitle;
    /**
     * Stays null when start returned early because the display is disabled, and is reset to null
     * by shutdown.
     */
    private BukkitTask refreshTask;

    public PlayerStatsDisplayManager(JavaPlugin plugin, PluginConfigManager configs, StatsService statsService) {
        this.plugin = plugin;
        this.configs = configs;
        this.statsService = statsService;
    }

    public void start() {
        if (!isEnabled()) {
            return;
        }

        this.cachedTitle = buildTitle();
        // The same value is used as both the delay and the period, so with the default of 60 ticks
        // the first refresh comes 60 ticks after start.
        int interval = configs.stats().getInt("display.update-interval-ticks", 60);
        this.refreshTask = Bukkit.getScheduler().runTaskTimer(plugin, this::refreshAllOnline, interval, interval);
    }

    public void shutdown() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }

        // Every online player is switched back to the main scoreboard and forgotten, so a later
        // start begins from fresh scoreboards.
        for (Player player : Bukkit.getOnlinePlayers()) {
            clear(player);
        }
    }

    public void refresh(UUID playerId) {
        if (!isEnabled()) {
            return;
        }
        Player player = Bukkit.getPlayer(playerId);
        if (player != null) {
            update(player, true);
        }
    }

    public void refresh(Set<UUID> playerIds) {
        if (!isEnabled()) {
            return;
        }
        for (UUID playerId : playerIds) {
            refresh(playerId);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!isEnabled()) {
            return;
        }
        // Deferred with runTask to a later tick, so the sidebar is built only after every handler
        // of this join event has returned.
        Bukkit.getScheduler().runTask(plugin, () -> update(event.getPlayer(), true));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Not gated on isEnabled, so tracking state is cleaned up even after the display has been
        // switched off.
        clear(event.getPlayer());
    }

    private void refreshAllOnline() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            update(player, false);
        }
    }

    private void update(Player player, boolean force) {
        UUID playerId = player.getUniqueId();
        Scoreboard scoreboard;
        // A tracked player keeps whatever scoreboard they currently have; an untracked one gets a
        // new scoreboard, set before it is marked as tracked.
        if (trackedPlayers.contains(playerId)) {
            scoreboard = player.getScoreboard();
        } else {
            scoreboard = Bukkit.getScoreboardManager().getNewScoreboard();
            player.setScoreboard(scoreboard);
            trackedPlayers.add(playerId);
        }

        Objective objective = scoreboard.getObjective(OBJECTIVE_NAME);
        // A missing objective means the scoreboard is new to this code, and only then are the line
        // teams registered.
        if (objective == null) {
            objective = scoreboard.registerNewObjective(OBJECTIVE_NAME, Criteria.DUMMY, cachedTitle);
            // Hides the score numbers; the scores only set the order of the lines.
            objective.numberFormat(NumberFormat.blank());
            setupLines(scoreboard, objective);
        } else {
            objective.displayName(cachedTitle);
        }
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);

        updateLines(scoreboard, player, force);
    }

    /**
     * Registers the four lines for one scoreboard; scores 4 down to 1 put playtime at the top and
     * joined at the bottom, since the sidebar lists higher scores first.
     */
    private void setupLines(Scoreboard scoreboard, Objective objective) {
        // Invisible color-code entries keep each sidebar line unique; the visible text lives in the team prefix
        addLine(scoreboard, objective, "playtime", "§0§1", 4);
        addLine(scoreboard, objective, "balance", "§0§2", 3);
        addLine(scoreboard, objective, "land", "§0§3", 2);
        addLine(scoreboard, objective, "joined", "§0§4", 1);
    }

    private void addLine(Scoreboard scoreboard, Objective objective, String id, String entry, int score) {
        // Bukkit rejects a team name already in use on the same scoreboard, which is why
        // setupLines runs only for a newly registered objective.
        Team team = scoreboard.registerNewTeam(teamName(id));
        team.addEntry(entry);
        objective.getScore(entry).setScore(score);
    }

    private void updateLines(Scoreboard scoreboard, Player player, boolean force) {
        // The profile is rebuilt on every call, including the untouched timer ticks, because the
        // comparison below needs the current formatted text.
        PlayerProfile profile = statsService.getProfile(player.getUniqueId());
        String symbol = configs.currencySymbol();

        String playtime = statsService.formatPlaytime(profile.playtimeSeconds());
        String balance = symbol + WalletManager.formatBalanceShort(profile.balance());
        String land = statsService.formatClaimedBlocks(profile.claimedLandBlocks());
        String joined = statsService.formatJoinDate(profile.firstJoinMillis());

        CachedLines previous = cachedLines.get(player.getUniqueId());
        // With force false and all four strings equal to the previous ones, for example playtime
        // still at 12m within the same minute, nothing is redrawn.
        if (!force && previous != null
                && previous.playtime().equals(playtime)
                && previous.balance().equals(balance)
                && previous.land().equals(land)
                && previous.joined().equals(joined)) {
            return;
        }
        // The cache is updated before the teams are written, so the next unforced tick compares
        // against these values.
        cachedLines.put(player.getUniqueId(), new CachedLines(playtime, balance, land, joined));

        setLine(scoreboard, "playtime", "Playtime", playtime, NamedTextColor.YELLOW);
        setLine(scoreboard, "balance", "Balance", balance, NamedTextColor.GREEN);
        setLine(scoreboard, "land", "Land", land, NamedTextColor.DARK_GREEN);
        setLine(scoreboard, "joined", "Joined", joined, NamedTextColor.LIGHT_PURPLE);
    }

    private void setLine(Scoreboard scoreboard, String id, String label, String value, NamedTextColor valueColor) {
        Team team = scoreboard.getTeam(teamName(id));
        // A team can only be missing if setupLines never ran on this scoreboard; the line is then
        // skipped rather than failing.
        if (team == null) {
            return;
        }
        team.prefix(Component.text()
                .append(Component.text(label + ": ", NamedTextColor.GRAY))
                .append(Component.text(value, valueColor))
                .build());
        // The suffix is cleared so the whole visible line comes from the prefix.
        team.suffix(Component.empty());
    }

    private void clear(Player player) {
        UUID playerId = player.getUniqueId();
        trackedPlayers.remove(playerId);
        cachedLines.remove(playerId);
        player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
    }

    private Component buildTitle() {
        String title = configs.stats().getString("display.title", "Your Stats");
        return Component.text(title, NamedTextColor.GOLD, TextDecoration.BOLD);
    }

    private String teamName(String id) {
        // For example the id balance gives economyx_stats_balance.
        return OBJECTIVE_NAME + "_" + id;
    }

    private boolean isEnabled() {
        // Both the global stats switch and display.enabled must be on, with display.enabled
        // defaulting to true when it is absent.
        return configs.isStatsEnabled() && configs.stats().getBoolean("display.enabled", true);
    }

    private record CachedLines(String playtime, String balance, String land, String joined) {
    }
}
