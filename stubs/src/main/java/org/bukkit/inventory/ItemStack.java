// Stand-in for Paper's org.bukkit.inventory.ItemStack: a material, an amount and item meta; turns into bytes and back.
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
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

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

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    private ItemMeta freshMeta() {
        return type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
    }

    /** A copy of the meta, as in Bukkit; air has none. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta != null ? meta.clone() : freshMeta();
    }

    public boolean setItemMeta(ItemMeta newMeta) {
        this.meta = newMeta == null ? null : newMeta.clone();
        // This stub accepts any meta and always returns true, unlike Bukkit, which returns false
        // when the meta cannot apply to the material.
        return true;
    }

    /** Same material and same meta; the amount may differ. */
    public boolean isSimilar(ItemStack other) {
        if (other == null || other.type != type) return false;
        ItemMeta mine = meta != null ? meta : freshMeta();
        ItemMeta theirs = other.meta != null ? other.meta : other.freshMeta();
        return mine.equals(theirs);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && other.amount == amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + "}";
    }

    // The byte form: material, amount, then the meta's name, lore, glint and skull owner.
    public byte[] serializeAsBytes() {
        // Any other meta, such as enchantments, is lost here, unlike Paper, whose byte form keeps
        // the item's full data.
        if (type.isAir() || amount <= 0) throw new IllegalArgumentException("An empty stack (" + type + " x" + amount + ") has no byte form");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            MiniMessage mm = MiniMessage.miniMessage();
            ItemMeta m = getItemMeta();
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeUTF(m.hasDisplayName() ? mm.serialize(m.displayName()) : "");
            List<Component> lore = m.hasLore() ? m.lore() : List.of();
            out.writeInt(lore.size());
            for (Component line : lore) out.writeUTF(mm.serialize(line));
            out.writeByte(m.getEnchantmentGlintOverride() == null ? -1 : m.getEnchantmentGlintOverride() ? 1 : 0);
            UUID owner = m instanceof SkullMeta skull && skull.getOwningPlayer() != null ? skull.getOwningPlayer().getUniqueId() : null;
            out.writeUTF(owner == null ? "" : owner.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * This method reads only the layout written above, so bytes produced by Paper, which use
     * another format, will not parse here.
     */
    public static ItemStack deserializeBytes(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            MiniMessage mm = MiniMessage.miniMessage();
            ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            ItemMeta m = item.getItemMeta();
            String name = in.readUTF();
            if (!name.isEmpty()) m.displayName(mm.deserialize(name));
            int lines = in.readInt();
            if (lines > 0) {
                List<Component> lore = new ArrayList<>();
                for (int i = 0; i < lines; i++) lore.add(mm.deserialize(in.readUTF()));
                m.lore(lore);
            }
            byte glint = in.readByte();
            if (glint >= 0) m.setEnchantmentGlintOverride(glint == 1);
            String owner = in.readUTF();
            if (!owner.isEmpty() && m instanceof SkullMeta skull) skull.setOwningPlayer(Bukkit.getOfflinePlayer(UUID.fromString(owner)));
            item.setItemMeta(m);
            return item;
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a serialized ItemStack", e);
        }
    }
}
