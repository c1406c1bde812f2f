// Stand-in for the Bukkit server API (org.bukkit.inventory.meta): an item's display name, lore and persistent data, for building and running the plug-in without a Minecraft server.
package org.bukkit.inventory.meta;

import org.bukkit.persistence.PersistentDataContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A plain class that code can construct directly here, unlike Bukkit, where ItemMeta is an
 * interface whose instances come from the server's item factory.
 */
public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private PersistentDataContainer data = new PersistentDataContainer();

    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override public ItemMeta clone() {
        try {
            ItemMeta c = (ItemMeta) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            c.data = data.copy();
            return c;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    @Override public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Objects.equals(((ItemMeta) o).displayName, displayName)
                && Objects.equals(((ItemMeta) o).lore, lore) && ((ItemMeta) o).data.equals(data);
    }
    @Override public int hashCode() { return Objects.hash(displayName, lore, data); }
    @Override public String toString() { return "meta{name=" + displayName + ", lore=" + lore + "}"; }
}
