/*
 * Builds the plugin's managers in dependency order, loads their saved data, links them with
 * callbacks, starts their timed tasks, and then registers the event listeners and a single command
 * executor. Shutdown mirrors this: the managers that hold offers, listings or sessions stop first,
 * and the wallet, claim and stats files are flushed last. Claim protection for block breaks and
 * places, and the cleanup of teleport requests on quit, run here because the plugin class is
 * itself a listener.
 */
package com.evlevo.economyx;

import com.evlevo.economyx.antilag.ItemCleanupManager;
import com.evlevo.economyx.auction.AuctionGuiFactory;
import com.evlevo.economyx.auction.AuctionManager;
import com.evlevo.economyx.auction.AuctionMenuListener;
import com.evlevo.economyx.claim.ClaimGuiFactory;
import com.evlevo.economyx.claim.ClaimHighlightManager;
import com.evlevo.economyx.claim.ClaimManager;
import com.evlevo.economyx.claim.ClaimMenuListener;
import com.evlevo.economyx.combat.CombatListener;
import com.evlevo.economyx.combat.CombatManager;
import com.evlevo.economyx.config.PluginConfigManager;
import com.evlevo.economyx.flip.CoinFlipManager;
import com.evlevo.economyx.flip.FlipListener;
import com.evlevo.economyx.shop.ShopGuiFactory;
import com.evlevo.economyx.shop.ShopManager;
import com.evlevo.economyx.shop.ShopMenuListener;
import com.evlevo.economyx.stats.PlayerStatsDisplayManager;
import com.evlevo.economyx.stats.PlayerStatsListener;
import com.evlevo.economyx.stats.PlayerStatsManager;
import com.evlevo.economyx.stats.StatsService;
import com.evlevo.economyx.teleport.TpaManager;
import com.evlevo.economyx.trade.TradeListener;
import com.evlevo.economyx.trade.TradeManager;
import com.evlevo.economyx.ui.StatsMenuListener;
import com.evlevo.economyx.util.EffectSounds;
import com.evlevo.economyx.wallet.WalletManager;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Creates the managers, hands each the parts it needs, registers the listeners and commands, and
 * shuts everything down in order so that held items and money go back and data files are written.
 * It also guards claims against building and drops teleport requests of players who leave.
 */
public final class EconomyX extends JavaPlugin implements Listener {

    private PluginConfigManager configs;
    /**
     * These are fields rather than locals because onDisable or the event handlers below use them.
     * The shop manager and the stats service stay local to onEnable.
     */
    private WalletManager walletManager;
    private PlayerStatsManager playerStatsManager;
    private ClaimHighlightManager highlightManager;
    private ClaimManager claimManager;
    private AuctionManager auctionManager;
    private TpaManager tpaManager;
    private TradeManager tradeManager;
    private CoinFlipManager coinFlipManager;
    private CombatManager combatManager;
    private ItemCleanupManager itemCleanupManager;
    private PlayerStatsDisplayManager statsDisplayManager;

    @Override
    public void onEnable() {
        // Settings are loaded before any manager is built, because almost every constructor below
        // receives configs.
        configs = new PluginConfigManager(this);
        configs.load();

        // Construction follows dependencies by reference: the wallet comes before claims, and
        // claims come before the stats service and the auction, which take both.
        walletManager = new WalletManager(this, configs);
        playerStatsManager = new PlayerStatsManager(this);
        highlightManager = new ClaimHighlightManager(this, configs);
        claimManager = new ClaimManager(this, configs, walletManager, highlightManager);
        // Only listeners and the command executor use StatsService and ShopManager, so they need
        // no field.
        StatsService statsService = new StatsService(walletManager, claimManager, playerStatsManager);
        EffectSounds sounds = new EffectSounds(configs);
        auctionManager = new AuctionManager(this, configs, walletManager, claimManager, sounds);
        ShopManager shopManager = new ShopManager(configs, walletManager);
        tpaManager = new TpaManager(this, configs, sounds);
        tradeManager = new TradeManager(this, walletManager, sounds);
        coinFlipManager = new CoinFlipManager(this, configs, walletManager, sounds);
        combatManager = new CombatManager(this, configs, walletManager);
        itemCleanupManager = new ItemCleanupManager(this, configs);
        statsDisplayManager = new PlayerStatsDisplayManager(this, configs, statsService);

        // Saved data is read once every manager exists, and before the menus, callbacks and timers
        // that read it.
        walletManager.load();
        playerStatsManager.load();
        claimManager.load();
        auctionManager.load();
        shopManager.load();

        // The menu factories are initialised statically here, before any listener or command can
        // open a menu.
        AuctionGuiFactory.init(this);
        ClaimGuiFactory.init(this);
        ShopGuiFactory.init(this);

        // These callbacks link managers after construction. Wallet changes refresh the stats
        // display, and claims ask the auction whether a claim is listed, which blocks unclaiming
        // listed land. The claim manager is built before the auction, so it cannot take the
        // auction in its constructor.
        walletManager.setBalanceChangeListener(statsDisplayManager::refresh);
        claimManager.setListedClaimChecker(auctionManager::isClaimListed);

        // Timed tasks start only after loading and wiring, so their first run already sees the
        // loaded data.
        auctionManager.start();
        combatManager.start();
        itemCleanupManager.start();
        statsDisplayManager.start();

        // Trades and flips are registered before combat, so a combat logger's held offers are back
        // in their inventory before the combat-log penalty drops it.
        for (Listener listener : new Listener[] {
                this,
                new PlayerStatsListener(playerStatsManager),
                statsDisplayManager,
                new StatsMenuListener(statsService),
                new AuctionMenuListener(auctionManager, claimManager, sounds),
                new ClaimMenuListener(claimManager, auctionManager),
                highlightManager,
                new FlipListener(coinFlipManager),
                new TradeListener(this, tradeManager),
                new ShopMenuListener(shopManager, walletManager, sounds),
                new CombatListener(combatManager)
        }) {
            // Listeners are registered in array order, and that order is what the comment above
            // relies on.
            Bukkit.getPluginManager().registerEvents(listener, this);
        }

        // One executor handles every command declared in the plugin description, looked up by each
        // declared name.
        EconomyXCommands commands = new EconomyXCommands(configs, walletManager, statsService, sounds, auctionManager,
                claimManager, shopManager, tpaManager, tradeManager, coinFlipManager);
        for (String name : getDescription().getCommands().keySet()) {
            getCommand(name).setExecutor(commands);
        }
    }

    @Override
    public void onDisable() {
        // Managers that may hand back items or money shut down before the flushes at the end.
        tradeManager.shutdown();
        coinFlipManager.shutdown();
        claimManager.shutdown();
        auctionManager.shutdown();
        tpaManager.shutdown();
        combatManager.shutdown();
        itemCleanupManager.shutdown();
        statsDisplayManager.shutdown();
        highlightManager.clearAll();
        // Closes each open playtime session, so time played up to the stop is kept.
        for (Player player : Bukkit.getOnlinePlayers()) {
            playerStatsManager.handleQuit(player);
        }
        // The flushes come last, so anything the shutdown steps above changed is part of what gets
        // written, including money returned by trades, flips and listings and the closed playtime
        // sessions.
        walletManager.flushSave();
        claimManager.flushSave();
        playerStatsManager.flushSave();
    }

    /**
     * With ignoreCancelled, a break another listener already cancelled is skipped, so no claim
     * message is sent for it.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        protectClaim(event, event.getPlayer(), event.getBlock().getLocation());
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        protectClaim(event, event.getPlayer(), event.getBlockPlaced().getLocation());
    }

    /**
     * PlayerQuitEvent cannot be cancelled, so this handler has no ignoreCancelled flag.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        tpaManager.handleQuit(event.getPlayer().getUniqueId());
    }

    /**
     * When claims are disabled, every block change is allowed. Otherwise canBuild decides from the
     * player's id, the block location and op status, and a refusal cancels the event and tells the
     * player. For example, Bob breaking 2 63 2 inside Alice's claim is refused until Alice trusts
     * him.
     */
    private void protectClaim(Cancellable event, Player player, Location location) {
        if (configs.isClaimsEnabled() && !claimManager.canBuild(player.getUniqueId(), location, player.isOp())) {
            event.setCancelled(true);
            player.sendMessage("You cannot build in this claim.");
        }
    }
}
