// Stand-in for the Paper API: a stack of one material with an amount and optional meta. The bytes
// of serializeAsBytes are this stand-in's own format: type, amount, then name, lore and persistent
// string data when present.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    /** An amount of 0 leaves the stack empty, and the slot holding it reads as empty. */
    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy to edit and set back; null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        if (meta != null) {
            return meta.clone();
        }
        // Only player heads get their own meta class here, while Bukkit gives many other materials
        // their own meta type too, such as books and leather armour.
        return type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : itemMeta.clone();
        // This always reports success, whereas Bukkit returns false when the meta cannot be
        // applied to the item's material.
        return true;
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** Same material and meta, whatever the amounts. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(metaOrNull(), other.metaOrNull());
    }

    private ItemMeta metaOrNull() {
        return hasItemMeta() ? meta : null;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack that && isSimilar(that) && amount == that.amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, metaOrNull());
    }

    @Override
    public String toString() {
        // This is shorter than Bukkit's text, which wraps the type and amount in ItemStack{...}
        // and appends any meta.
        return type + " x" + amount;
    }

    public byte[] serializeAsBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(type.name());
            out.writeInt(amount);
            // A player head's owning player is not written, so a head read back shows no owner,
            // unlike Paper's bytes, which keep it.
            ItemMeta written = hasItemMeta() ? meta : new ItemMeta();
            out.writeUTF(written.hasDisplayName() ? json(written.displayName()) : "");
            List<Component> lore = written.lore() == null ? List.of() : written.lore();
            out.writeInt(written.lore() == null ? -1 : lore.size());
            for (Component line : lore) {
                out.writeUTF(json(line));
            }
            PersistentDataContainer data = written.getPersistentDataContainer();
            out.writeInt(data.getKeys().size());
            for (NamespacedKey key : data.getKeys()) {
                out.writeUTF(key.toString());
                out.writeUTF(data.get(key, PersistentDataType.STRING));
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return bytes.toByteArray();
    }

    /** Throws IllegalArgumentException for bytes that serializeAsBytes did not write. */
    public static ItemStack deserializeBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            ItemMeta meta = item.getItemMeta();
            String name = in.readUTF();
            if (!name.isEmpty()) {
                meta.displayName(GsonComponentSerializer.gson().deserialize(name));
            }
            int loreSize = in.readInt();
            if (loreSize >= 0) {
                List<Component> lore = new ArrayList<>();
                for (int line = 0; line < loreSize; line++) {
                    lore.add(GsonComponentSerializer.gson().deserialize(in.readUTF()));
                }
                meta.lore(lore);
            }
            int dataSize = in.readInt();
            for (int entry = 0; entry < dataSize; entry++) {
                NamespacedKey key = NamespacedKey.fromString(in.readUTF());
                meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, in.readUTF());
            }
            item.setItemMeta(meta);
            return item;
        } catch (IOException | RuntimeException exception) {
            throw new IllegalArgumentException("Not item data: " + exception.getMessage(), exception);
        }
    }

    private static String json(Component component) {
        return GsonComponentSerializer.gson().serialize(component);
    }
}
