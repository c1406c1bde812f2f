// Stand-in for the Bukkit server API (org.bukkit.entity): an online player with name, permissions, movement flags and ping that records every message, sound, kick and opened inventory (public `received`) and prints each as "[name] ...", for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityVelocity;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final String name;
    /** host: everything the player was shown, in order: messages as sent, "sound X", "kicked: reason", "opened ...". */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** host: granted permissions (besides these a player has those whose default is true, and an op those whose default is op). */
    public final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private boolean online = true, op, flying, allowFlight, sneaking, sprinting;
    private int ping;

    public Player(String name, UUID uuid, Location location) { super(EntityType.PLAYER, location); this.name = name; this.uniqueId = uuid; }

    @Override public String getName() { return name; }
    public boolean isOnline() { return online; }
    /** host: set false when the player leaves. */
    public void setOnline(boolean online) { this.online = online; }
    @Override public boolean isValid() { return super.isValid() && online; }

    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    @Override public boolean hasPermission(String perm) {
        String d = Bukkit.getServer() == null ? "op" : Bukkit.getPluginManager().permissionDefaults.getOrDefault(perm, "op");
        return permissions.contains(perm) || d.equals("true") || op && d.equals("op");
    }

    public boolean isFlying() { return flying; }
    public void setFlying(boolean b) { flying = b; }
    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean b) { allowFlight = b; if (!b) flying = false; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean b) { sneaking = b; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean b) { sprinting = b; }
    public int getPing() { return ping; }
    /** host: the latency the server measured. */
    public void setPing(int ping) { this.ping = ping; }
    @Override public void setGameMode(GameMode mode) {
        super.setGameMode(mode);
        if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) setAllowFlight(true);
        else { setAllowFlight(false); }
        if (mode == GameMode.SPECTATOR) setFlying(true);
    }

    @Override public double getHeight() { return isSwimming() || isGliding() ? 0.6 : sneaking ? 1.5 : 1.8; }
    @Override public double getEyeHeight() { return isSwimming() || isGliding() ? 0.4 : sneaking ? 1.27 : 1.62; }

    /** Fires PlayerTeleportEvent (cause PLUGIN); unless cancelled the player is put at the event's destination. */
    @Override public boolean teleport(Location to) {
        PlayerTeleportEvent ev = new PlayerTeleportEvent(this, getLocation(), to.clone(), PlayerTeleportEvent.TeleportCause.PLUGIN);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return false;
        setLocation(ev.getTo());
        Location at = ev.getTo();
        for (Player watcher : Bukkit.getOnlinePlayers())
            if (watcher != this) PacketEvents.send(watcher, new WrapperPlayServerEntityTeleport(getEntityId(), new Vector3d(at.getX(), at.getY(), at.getZ()), at.getYaw(), at.getPitch(), isOnGround()));
        return true;
    }
    /** Fires PlayerVelocityEvent; unless cancelled the event's velocity is applied and sent to the client. */
    @Override public void setVelocity(Vector v) {
        PlayerVelocityEvent ev = new PlayerVelocityEvent(this, v.clone());
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return;
        super.setVelocity(ev.getVelocity());
        PacketEvents.send(this, new WrapperPlayServerEntityVelocity(getEntityId(), new Vector3d(ev.getVelocity().getX(), ev.getVelocity().getY(), ev.getVelocity().getZ())));
    }

    public void hidePlayer(org.bukkit.plugin.Plugin plugin, Player other) { hidden.add(other.getUniqueId()); }
    public void showPlayer(org.bukkit.plugin.Plugin plugin, Player other) { hidden.remove(other.getUniqueId()); }
    public boolean canSee(Player other) { return !hidden.contains(other.getUniqueId()); }

    private void record(String line) {
        received.add(line);
        if (Bukkit.getServer() != null) Bukkit.getServer().print("[" + name + "] " + line);
    }
    @Override public void sendMessage(String message) { record(message); }
    public void playSound(Location location, Sound sound, float volume, float pitch) { record("sound " + sound.name()); }
    /** Records the kick; the player leaves on the next tick (PlayerQuitEvent), as a disconnect does. */
    public void kickPlayer(String reason) {
        record("kicked: " + reason);
        if (Bukkit.getServer() != null) Bukkit.getServer().getScheduler().runTask(null, () -> Bukkit.getServer().quit(this));
    }
    @Override public InventoryView openInventory(Inventory inv) {
        InventoryView view = super.openInventory(inv);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (it == null || it.getType().isAir()) continue;
            String dn = it.hasItemMeta() && it.getItemMeta().hasDisplayName() ? " \"" + it.getItemMeta().getDisplayName() + "\"" : "";
            items.add(i + "=" + it.getType().name() + (it.getAmount() != 1 ? "x" + it.getAmount() : "") + dn);
        }
        record("opened \"" + inv.getTitle() + "\": " + String.join(", ", items));
        return view;
    }
}
