// Stand-in for the Paper API: a human with an inventory, an ender chest, a cursor and an open view.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends Entity implements InventoryHolder {

    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory enderChest;
    private InventoryView openView;
    private ItemStack cursor;

    protected HumanEntity(UUID uniqueId, String name, Location location) {
        super(uniqueId, location);
        this.name = name;
        this.enderChest = new Inventory(null, 27, Component.text("Ender Chest"));
    }

    public String getName() {
        return name;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Inventory getEnderChest() {
        return enderChest;
    }

    /** The open menu's view, or null when none is open. */
    public InventoryView getOpenInventory() {
        return openView;
    }

    /** Replacing an open view fires InventoryCloseEvent for it first, as Paper does. */
    public InventoryView openInventory(Inventory top) {
        closeView();
        // No InventoryOpenEvent is fired and nothing can cancel the opening, unlike Paper, so the
        // new view always opens.
        openView = new InventoryView(top, inventory, this);
        Bukkit.getServer().print("[" + name + "] * opened \"" + plain(openView.title()) + "\"");
        return openView;
    }

    public void closeInventory() {
        closeView();
    }

    private void closeView() {
        InventoryView closing = openView;
        if (closing == null) {
            return;
        }
        // Cleared before the event fires, so a close handler sees getOpenInventory as null; in
        // Paper the closing view is still open during the event.
        openView = null;
        Bukkit.getServer().print("[" + name + "] * closed \"" + plain(closing.title()) + "\"");
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(closing));
    }

    public ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(Material.AIR) : cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        this.cursor = item == null || item.getType().isAir() ? null : item;
    }

    protected static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }
}
