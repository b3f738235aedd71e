// Stand-in for Paper's org.bukkit.inventory.meta.SkullMeta: a player head's meta, with the head's owner.
package org.bukkit.inventory.meta;

import java.util.Objects;

import org.bukkit.OfflinePlayer;

/**
 * Bukkit declares SkullMeta as an interface; here it is a concrete class.
 */
public class SkullMeta extends ItemMeta {

    private OfflinePlayer owner;

    public OfflinePlayer getOwningPlayer() { return owner; }

    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owner = owner;
        return true;
    }

    @Override
    public SkullMeta clone() {
        return (SkullMeta) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(ownerId(), ((SkullMeta) o).ownerId());
    }

    private Object ownerId() {
        return owner == null ? null : owner.getUniqueId();
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
