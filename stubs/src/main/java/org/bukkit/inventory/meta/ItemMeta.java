// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta: an item's display name, lore and enchantment glint.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Bukkit declares ItemMeta as an interface whose instances come from the item factory; here it is
 * a class with a public no-argument constructor and plain fields.
 */
public class ItemMeta implements Cloneable {

    private Component displayName;
    private List<Component> lore;
    private Boolean glintOverride;

    public Component displayName() { return displayName; }
    public void displayName(Component name) { this.displayName = name; }
    public boolean hasDisplayName() { return displayName != null; }

    /** Paper gives the legacy text here; the stand-in gives the plain text. */
    public String getDisplayName() {
        return displayName == null ? "" : PlainTextComponentSerializer.plainText().serialize(displayName);
    }

    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void lore(List<Component> lines) {
        this.lore = lines == null || lines.isEmpty() ? null : new ArrayList<>(lines);
    }

    public boolean hasLore() { return lore != null; }
    public Boolean getEnchantmentGlintOverride() { return glintOverride; }
    public void setEnchantmentGlintOverride(Boolean glint) { this.glintOverride = glint; }
    public boolean hasEnchantmentGlintOverride() { return glintOverride != null; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta other && other.getClass() == getClass() && Objects.equals(displayName, other.displayName)
                && Objects.equals(lore, other.lore) && Objects.equals(glintOverride, other.glintOverride);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, glintOverride);
    }
}
