/*
 * Dispatches each command by its lower-cased registered name. The feature toggle is checked first,
 * then the op-only eco and economyx commands, which a console may also run, then the player-only
 * commands in a switch. Arguments are checked here before any manager is called: player names must
 * be online and amounts must parse with the right sign. Most sub-commands then print the message
 * string the manager returns. Returning false, for a wrong argument shape or an unknown name,
 * makes the host show usage; every other path returns true, including input rejected with a
 * message.
 */
package com.evlevo.economyx;

import com.evlevo.economyx.auction.AuctionGuiFactory;
import com.evlevo.economyx.auction.AuctionManager;
import com.evlevo.economyx.auction.ListingDurationParser;
import com.evlevo.economyx.claim.ClaimGuiFactory;
import com.evlevo.economyx.claim.ClaimManager;
import com.evlevo.economyx.config.PluginConfigManager;
import com.evlevo.economyx.flip.CoinFlipManager;
import com.evlevo.economyx.shop.ShopGuiFactory;
import com.evlevo.economyx.shop.ShopManager;
import com.evlevo.economyx.stats.StatsService;
import com.evlevo.economyx.teleport.TpaManager;
import com.evlevo.economyx.teleport.TpaType;
import com.evlevo.economyx.trade.TradeManager;
import com.evlevo.economyx.ui.MenuGuiFactory;
import com.evlevo.economyx.util.EffectSounds;
import com.evlevo.economyx.wallet.WalletManager;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Runs every command named in plugin.yml. A false result makes the host show the command's usage.
 */
public final class EconomyXCommands implements CommandExecutor {

    /**
     * Every collaborator is passed in once at startup. The executor keeps no state of its own
     * between commands.
     */
    private final PluginConfigManager configs;
    private final WalletManager walletManager;
    private final StatsService statsService;
    private final EffectSounds sounds;
    private final AuctionManager auctionManager;
    private final ClaimManager claimManager;
    private final ShopManager shopManager;
    private final TpaManager tpaManager;
    private final TradeManager tradeManager;
    private final CoinFlipManager coinFlipManager;

    public EconomyXCommands(PluginConfigManager configs, WalletManager walletManager, StatsService statsService,
                            EffectSounds sounds, AuctionManager auctionManager, ClaimManager claimManager,
                            ShopManager shopManager, TpaManager tpaManager, TradeManager tradeManager,
                            CoinFlipManager coinFlipManager) {
        this.configs = configs;
        this.walletManager = walletManager;
        this.statsService = statsService;
        this.sounds = sounds;
        this.auctionManager = auctionManager;
        this.claimManager = claimManager;
        this.shopManager = shopManager;
        this.tpaManager = tpaManager;
        this.tradeManager = tradeManager;
        this.coinFlipManager = coinFlipManager;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
                             @NotNull String[] args) {
        // The registered name is used, not the typed label, so an alias runs the same branch as
        // its command.
        String name = command.getName().toLowerCase();
        // The toggle check runs before the op and player checks, so a disabled feature gives the
        // same answer to everyone.
        if (!isEnabled(name)) {
            sender.sendMessage("This feature is disabled.");
            return true;
        }
        // These are the only commands a console can run, and both need op. economyx routes to
        // reload, eco to balance editing.
        if (name.equals("economyx") || name.equals("eco")) {
            if (!sender.isOp()) {
                sender.sendMessage("You do not have permission to use this command.");
                return true;
            }
            return name.equals("eco") ? eco(sender, args) : reload(sender, args);
        }
        // The pattern binding gives the player-only branches a typed Player without a separate
        // cast.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }

        switch (name) {
            case "balance" -> player.sendMessage("Balance: " + money(walletManager.getBalance(player.getUniqueId())));
            case "pay" -> {
                return pay(player, args);
            }
            case "stats" -> player.openInventory(MenuGuiFactory.createStatsMenu(statsService,
                    statsService.getProfile(player.getUniqueId())));
            case "leaderboard" -> player.openInventory(MenuGuiFactory.createLeaderboardMainMenu());
            case "gtl" -> {
                return gtl(player, args);
            }
            case "claim" -> {
                return claim(player, args);
            }
            // tpa asks to go to the target and tpahere asks the target to come to the requester.
            // An argument of cancel, in any case, is always taken as the cancel action, never as a
            // player name.
            case "tpa", "tpahere" -> {
                if (args.length != 1) {
                    return false;
                }
                if (args[0].equalsIgnoreCase("cancel")) {
                    tpaManager.cancel(player);
                } else {
                    Player target = findPlayer(player, args[0]);
                    if (target != null) {
                        tpaManager.requestTeleport(player, target, name.equals("tpa") ? TpaType.TO_TARGET : TpaType.TO_REQUESTER);
                    }
                }
            }
            case "tpaccept" -> tpaManager.accept(player);
            case "tpadeny" -> tpaManager.deny(player);
            // flip and trade share the same argument check. An offline target ends the command
            // after findPlayer has already told the sender.
            case "flip", "trade" -> {
                if (args.length != 1) {
                    return false;
                }
                Player target = findPlayer(player, args[0]);
                if (target == null) {
                    return true;
                }
                if (name.equals("flip")) {
                    coinFlipManager.requestFlip(player, target);
                } else {
                    tradeManager.requestTrade(player, target);
                }
            }
            case "shop" -> player.openInventory(ShopGuiFactory.createCategoryMenu(shopManager, walletManager, player));
            // The player's own ender chest inventory opens directly, with no menu holder in
            // between.
            case "enderchest" -> {
                player.openInventory(player.getEnderChest());
                sounds.playEnderChestOpen(player);
            }
            // A declared command with no branch here returns false, so the host prints its usage.
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Trades have no settings file, so they are always on, and so is the reload command.
     */
    private boolean isEnabled(String name) {
        return switch (name) {
            case "balance", "pay", "eco" -> configs.isWalletEnabled();
            case "stats", "leaderboard" -> configs.isStatsEnabled();
            case "gtl" -> configs.isAuctionEnabled();
            case "claim" -> configs.isClaimsEnabled();
            case "tpa", "tpahere", "tpaccept", "tpadeny" -> configs.isTpaEnabled();
            case "flip" -> configs.isFlipEnabled();
            case "shop" -> configs.isShopEnabled();
            case "enderchest" -> configs.isEnderChestEnabled();
            default -> true;
        };
    }

    /**
     * The name and the amount are both checked before either failure returns, so a bad name and a
     * bad amount produce two messages. A false result from transfer is reported as not enough
     * money. For example, /pay Bob 0 never reaches transfer, because parseAmount answers "Amount
     * must be greater than zero."
     */
    private boolean pay(Player player, String[] args) {
        if (args.length != 2) {
            return false;
        }
        Player target = findPlayer(player, args[0]);
        BigDecimal amount = parseAmount(player, args[1], false);
        if (target == null || amount == null) {
            return true;
        }
        if (!walletManager.transfer(player.getUniqueId(), target.getUniqueId(), amount)) {
            player.sendMessage("You need " + money(amount) + " to pay that.");
            return true;
        }
        player.sendMessage("You paid " + target.getName() + " " + money(amount) + ".");
        target.sendMessage(player.getName() + " paid you " + money(amount) + ".");
        sounds.playPaySender(player);
        sounds.playPayReceiver(target);
        return true;
    }

    /**
     * The form is /eco <give|take|set> <player> <amount>. Player and amount are checked before the
     * sub-command word, so false is returned for an unknown word only when both are valid.
     */
    private boolean eco(CommandSender sender, String[] args) {
        if (args.length != 3) {
            return false;
        }
        Player target = findPlayer(sender, args[1]);
        // Only set may take zero, to empty a wallet.
        BigDecimal amount = parseAmount(sender, args[2], args[0].equalsIgnoreCase("set"));
        if (target == null || amount == null) {
            return true;
        }
        UUID targetId = target.getUniqueId();
        switch (args[0].toLowerCase()) {
            case "give" -> walletManager.addBalance(targetId, amount);
            case "take" -> walletManager.removeBalance(targetId, amount);
            case "set" -> walletManager.setBalance(targetId, amount);
            default -> {
                return false;
            }
        }
        // The balance is read back from the wallet instead of echoing the amount, so give and take
        // report the resulting total. For example, give 100 to an empty wallet reports 100.00.
        sender.sendMessage(target.getName() + "'s balance is now " + money(walletManager.getBalance(targetId)) + ".");
        return true;
    }

    /**
     * Only /economyx reload is accepted. The shop is loaded again after the settings, so it reads
     * the freshly reloaded values.
     */
    private boolean reload(CommandSender sender, String[] args) {
        if (args.length != 1 || !args[0].equalsIgnoreCase("reload")) {
            return false;
        }
        configs.reload();
        shopManager.load();
        sender.sendMessage("EconomyX settings reloaded.");
        return true;
    }

    /**
     * With no arguments, the main menu opens with its sound. add takes a price, a duration and an
     * optional material. buy and cancel take a listing id.
     */
    private boolean gtl(Player player, String[] args) {
        if (args.length == 0) {
            player.openInventory(AuctionGuiFactory.createMainMenu(auctionManager, player));
            sounds.playGtlOpen(player);
            return true;
        }
        String result;
        String action = args[0].toLowerCase();
        // add accepts three or four arguments. /gtl add 50 2h lists the held stack, and a fourth
        // word names the material the held item must match, so /gtl add 5 1h DIAMOND is refused
        // while holding stone.
        if (action.equals("add") && (args.length == 3 || args.length == 4)) {
            BigDecimal price = parseAmount(player, args[1], false);
            if (price == null) {
                return true;
            }
            long durationMillis;
            // Bad or out-of-range durations are signalled by exception, and its message is shown
            // as is. For example, 29d gives "Maximum listing duration is 28d."
            try {
                durationMillis = ListingDurationParser.parseToMillis(args[2]);
            } catch (IllegalArgumentException exception) {
                player.sendMessage(exception.getMessage());
                return true;
            }
            result = auctionManager.listItemFromHand(player, price, args.length == 4 ? args[3] : null, durationMillis);
        } else if ((action.equals("buy") || action.equals("cancel")) && args.length == 2) {
            // A null id means no listing matched, and the text the player typed is echoed back.
            UUID listingId = auctionManager.resolveListingId(args[1]);
            if (listingId == null) {
                player.sendMessage("No listing found with ID " + args[1] + ".");
                return true;
            }
            result = action.equals("buy")
                    ? auctionManager.buyListing(player, listingId)
                    : auctionManager.cancelListing(player, listingId);
        } else {
            return false;
        }
        // The same result text is shown and handed to the sound helper, whatever the outcome.
        player.sendMessage(result);
        sounds.playGtlActionResult(player, result);
        return true;
    }

    private boolean claim(Player player, String[] args) {
        if (args.length == 0) {
            return false;
        }
        // Claim names may hold spaces, so everything after the sub-command is the name.
        String rest = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        String result;
        switch (args[0].toLowerCase()) {
            // Each branch leaves the manager's reply in result, which is printed once below. list
            // returns early because it opens a menu instead.
            case "pos1" -> result = claimManager.setPos1(player);
            case "pos2" -> result = claimManager.setPos2(player);
            case "create" -> result = claimManager.create(player, rest);
            case "cancel" -> result = claimManager.cancel(player);
            case "unclaim" -> result = claimManager.unclaim(player);
            case "info" -> result = claimManager.info(player.getLocation());
            // trust takes exactly one online player name, and the claim is the one the owner
            // stands in.
            case "trust" -> {
                if (args.length != 2) {
                    return false;
                }
                Player target = findPlayer(player, args[1]);
                if (target == null) {
                    return true;
                }
                result = claimManager.trustPlayer(player, target.getUniqueId());
            }
            case "list" -> {
                player.openInventory(ClaimGuiFactory.createListMenu(claimManager, player, 0));
                return true;
            }
            // /claim tp accept confirms a pending teleport, and any other text is taken as a claim
            // name to request. So /claim tp Home followed by /claim tp accept charges and starts
            // the warmup.
            case "tp" -> result = rest.equalsIgnoreCase("accept")
                    ? claimManager.acceptListTeleport(player)
                    : claimManager.requestListTeleportByName(player, rest);
            default -> {
                return false;
            }
        }
        player.sendMessage(result);
        return true;
    }

    /**
     * Player arguments name online players; the sender is told when nobody online has that name.
     */
    private static Player findPlayer(CommandSender sender, String name) {
        // Only a full online name matches, not a prefix, and the sender is told when none does.
        Player target = Bukkit.getPlayerExact(name);
        if (target == null) {
            sender.sendMessage("Player " + name + " is not online.");
        }
        return target;
    }

    /**
     * Null, after telling the sender, for text that is not a number, or not above zero (below zero
     * where zeroAllowed).
     */
    private static BigDecimal parseAmount(CommandSender sender, String raw, boolean zeroAllowed) {
        // Unreadable text surfaces as NumberFormatException, and signum then separates zero and
        // negatives. For example, "0" is returned when zero is allowed (eco set), but gives
        // "Amount must be greater than zero." otherwise.
        try {
            BigDecimal amount = WalletManager.parseAmount(raw);
            if (amount.signum() > 0 || (zeroAllowed && amount.signum() == 0)) {
                return amount;
            }
            sender.sendMessage(zeroAllowed ? "Amount cannot be negative." : "Amount must be greater than zero.");
        } catch (NumberFormatException exception) {
            sender.sendMessage("Invalid amount: " + raw);
        }
        return null;
    }

    /**
     * Every amount shown by these commands goes through here: the configured symbol followed by
     * the wallet's formatting, as in $50.00.
     */
    private String money(BigDecimal amount) {
        return configs.currencySymbol() + walletManager.formatBalance(amount);
    }
}
