/*
 * Plays short feedback sounds to a player for payments, trades, shop actions and other events.
 * Each named play method passes a config key and a built-in default to play. play looks the key up
 * in the sounds config, lets a blank value or NONE silence it, and falls back to the default when
 * the key is absent or the name is unrecognised. Volume and pitch are shared settings read from
 * the same section on every call.
 */
package com.evlevo.economyx.util;

import com.evlevo.economyx.config.PluginConfigManager;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

public final class EffectSounds {

    /**
     * Keys looked up in the sounds config section; each one is passed by exactly one of the play
     * methods below.
     */
    public static final String PAY_SENDER = "pay-sender";
    public static final String PAY_RECEIVER = "pay-receiver";
    public static final String TRADE_START = "trade-start";
    public static final String TRADE_COMPLETE = "trade-complete";
    public static final String SHOP_BUY = "shop-buy";
    public static final String SHOP_SELL = "shop-sell";
    public static final String TPA_REQUEST = "tpa-request";
    public static final String TPA_ACCEPT = "tpa-accept";
    public static final String TPA_DENY = "tpa-deny";
    public static final String ENDERCHEST_OPEN = "enderchest-open";
    public static final String FLIP_START = "flip-start";
    public static final String FLIP_WIN = "flip-win";
    public static final String FLIP_LOSE = "flip-lose";
    public static final String GTL_OPEN = "gtl-open";
    public static final String GTL_LIST = "gtl-list";
    public static final String GTL_BUY = "gtl-buy";
    public static final String GTL_CANCEL = "gtl-cancel";
    public static final String GTL_SOLD = "gtl-sold";

    private final PluginConfigManager configs;

    public EffectSounds(PluginConfigManager configs) {
        this.configs = configs;
    }

    public boolean isEnabled() {
        return configs.isSoundsEnabled();
    }

    /**
     * Nothing plays when sounds are disabled globally or the player is null, so callers can pass a
     * possibly offline or absent player without checking.
     */
    public void play(Player player, String key, Sound fallback) {
        if (!isEnabled() || player == null) {
            return;
        }
        // An absent key uses the fallback's enum name, which is never blank, so only an explicitly
        // configured value can silence a sound below.
        String configured = configs.sounds().getString(key);
        if (configured == null) {
            configured = fallback.name();
        }
        if (configured.isBlank() || configured.equalsIgnoreCase("NONE")) {
            return;
        }
        // An unrecognised configured name plays the fallback rather than nothing, so a typo such
        // as "BLOCK_CHEST_OPN" still gives the default sound.
        Sound sound = parseSound(configured, fallback);
        if (sound == null) {
            return;
        }
        // Defaults of 0.8 volume and 1.0 pitch apply when the settings are unset; they are
        // narrowed to float because playSound takes floats.
        float volume = (float) configs.sounds().getDouble("volume", 0.8D);
        float pitch = (float) configs.sounds().getDouble("pitch", 1.0D);
        player.playSound(player.getLocation(), sound, volume, pitch);
    }

    public void playPaySender(Player player) {
        play(player, PAY_SENDER, Sound.ENTITY_EXPERIENCE_ORB_PICKUP);
    }

    public void playPayReceiver(Player player) {
        play(player, PAY_RECEIVER, Sound.ENTITY_EXPERIENCE_ORB_PICKUP);
    }

    public void playTradeStart(Player player) {
        play(player, TRADE_START, Sound.BLOCK_CHEST_OPEN);
    }

    public void playTradeComplete(Player player) {
        play(player, TRADE_COMPLETE, Sound.ENTITY_PLAYER_LEVELUP);
    }

    public void playShopBuy(Player player) {
        play(player, SHOP_BUY, Sound.ENTITY_EXPERIENCE_ORB_PICKUP);
    }

    public void playShopSell(Player player) {
        play(player, SHOP_SELL, Sound.BLOCK_NOTE_BLOCK_PLING);
    }

    public void playTpaRequest(Player player) {
        play(player, TPA_REQUEST, Sound.BLOCK_NOTE_BLOCK_CHIME);
    }

    public void playTpaAccept(Player player) {
        play(player, TPA_ACCEPT, Sound.ENTITY_ENDERMAN_TELEPORT);
    }

    public void playTpaDeny(Player player) {
        play(player, TPA_DENY, Sound.ENTITY_VILLAGER_NO);
    }

    public void playEnderChestOpen(Player player) {
        play(player, ENDERCHEST_OPEN, Sound.BLOCK_ENDER_CHEST_OPEN);
    }

    public void playFlipStart(Player player) {
        play(player, FLIP_START, Sound.UI_BUTTON_CLICK);
    }

    public void playFlipWin(Player player) {
        play(player, FLIP_WIN, Sound.ENTITY_PLAYER_LEVELUP);
    }

    public void playFlipLose(Player player) {
        play(player, FLIP_LOSE, Sound.ENTITY_VILLAGER_NO);
    }

    public void playGtlOpen(Player player) {
        play(player, GTL_OPEN, Sound.BLOCK_CHEST_OPEN);
    }

    public void playGtlList(Player player) {
        play(player, GTL_LIST, Sound.BLOCK_NOTE_BLOCK_PLING);
    }

    public void playGtlBuy(Player player) {
        play(player, GTL_BUY, Sound.ENTITY_EXPERIENCE_ORB_PICKUP);
    }

    public void playGtlCancel(Player player) {
        play(player, GTL_CANCEL, Sound.UI_BUTTON_CLICK);
    }

    public void playGtlSold(Player player) {
        play(player, GTL_SOLD, Sound.ENTITY_PLAYER_LEVELUP);
    }

    /**
     * Picks a sound from the prefix of a listing result message, e.g. "Purchased 2 items" plays
     * the buy sound; any other text plays nothing, and a null result throws.
     */
    public void playGtlActionResult(Player player, String result) {
        if (result.startsWith("Listed ")) {
            playGtlList(player);
        } else if (result.startsWith("Purchased ")) {
            playGtlBuy(player);
        } else if (result.startsWith("Removed listing ")) {
            playGtlCancel(player);
        }
    }

    /**
     * Trims and upper-cases before the enum lookup, so " block_chest_open " resolves to
     * BLOCK_CHEST_OPEN.
     */
    private static Sound parseSound(String name, Sound fallback) {
        try {
            return Sound.valueOf(name.trim().toUpperCase());
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }
}
