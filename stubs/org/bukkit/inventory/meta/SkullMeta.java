// Stand-in for the Bukkit server API (org.bukkit.inventory.meta): a player head's meta with its owner, for building and running the plug-in without a Minecraft server.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

import java.util.Objects;

public class SkullMeta extends ItemMeta {
    private OfflinePlayer owner;

    public boolean setOwningPlayer(OfflinePlayer owner) { this.owner = owner; return true; }
    @Override public SkullMeta clone() { return (SkullMeta) super.clone(); }
    @Override public boolean equals(Object o) { return super.equals(o) && Objects.equals(((SkullMeta) o).owner, owner); }
    @Override public int hashCode() { return super.hashCode() * 31 + Objects.hashCode(owner); }
}
