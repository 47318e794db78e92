// Stand-in for the Paper API: the sounds that EconomyX and its settings name.
package org.bukkit;

public enum Sound {
    BLOCK_CHEST_OPEN,
    BLOCK_ENDER_CHEST_OPEN,
    BLOCK_NOTE_BLOCK_CHIME,
    BLOCK_NOTE_BLOCK_PLING,
    ENTITY_ENDERMAN_TELEPORT,
    ENTITY_EXPERIENCE_ORB_PICKUP,
    ENTITY_PLAYER_LEVELUP,
    ENTITY_VILLAGER_NO,
    UI_BUTTON_CLICK
}
