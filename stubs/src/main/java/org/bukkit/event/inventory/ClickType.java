// Stand-in for Paper's org.bukkit.event.inventory.ClickType: the mouse button and shift state of a click.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, RIGHT, SHIFT_LEFT, SHIFT_RIGHT;

    public boolean isShiftClick() { return this == SHIFT_LEFT || this == SHIFT_RIGHT; }
    public boolean isLeftClick() { return this == LEFT || this == SHIFT_LEFT; }
    public boolean isRightClick() { return this == RIGHT || this == SHIFT_RIGHT; }
}
