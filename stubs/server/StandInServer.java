// Stand-in server program: loads the plug-in named by plugin.yml into the stand-in Bukkit server and turns input lines (join, move, attack, cmd, tick, ...) into the events and packets a real server would produce, for running the plug-in without a Minecraft server.
package server;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.*;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.*;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {
    public final Server server;
    public final JavaPlugin plugin;
    /** The permissions plug-in's grants: player name (lower case) -> permissions, on the player from the login. */
    private final Map<String, Set<String>> grants = new ConcurrentHashMap<>();
    /** System.nanoTime() at which the next tick is due: 50 ms after the last one started. */
    private long nextTick = System.nanoTime();

    /** Starts a server printing to out, loads the plug-in of the classpath's plugin.yml with data folder serverFolder/plugins/name, registers its commands, then onLoad and onEnable. */
    public StandInServer(File serverFolder, PrintStream out) throws IOException, ReflectiveOperationException {
        server = new Server(out);
        PacketEvents.setAPI(new PacketEventsAPI<>());
        File bStats = new File(serverFolder, "plugins/bStats/config.yml");
        if (!bStats.exists()) { bStats.getParentFile().mkdirs(); Files.writeString(bStats.toPath(), "enabled: false\n"); }
        PluginDescriptionFile desc;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("plugin.yml not on the classpath");
            desc = new PluginDescriptionFile(in);
        }
        plugin = (JavaPlugin) Class.forName(desc.getMain()).getDeclaredConstructor().newInstance();
        File dataFolder = new File(serverFolder, "plugins/" + desc.getName());
        dataFolder.mkdirs();
        plugin.initialize(server, desc, dataFolder);
        server.getPluginManager().addPlugin(plugin);
        server.getPluginManager().permissionDefaults.putAll(desc.getPermissionDefaults());
        for (Map.Entry<String, Map<String, Object>> e : desc.getCommands().entrySet()) {
            PluginCommand c = new PluginCommand(e.getKey(), plugin);
            Map<String, Object> p = e.getValue();
            Object aliases = p.get("aliases");
            if (aliases instanceof List<?> l) c.setAliases(l.stream().map(Object::toString).toList());
            else if (aliases != null) c.setAliases(List.of(aliases.toString()));
            if (p.get("usage") != null) c.setUsage(p.get("usage").toString());
            if (p.get("permission") != null) c.setPermission(p.get("permission").toString());
            if (p.get("permission-message") != null) c.setPermissionMessage(p.get("permission-message").toString());
            server.registerCommand(c);
        }
        try {
            plugin.onLoad();
            server.print("[" + desc.getName() + "] Enabling " + desc.getFullName());
            plugin.setEnabled(true);
        } catch (Throwable t) {
            server.logError("Error occurred while enabling " + desc.getFullName(), t);
            plugin.setEnabled(false);
        }
    }

    public World world() { return server.getWorlds().get(0); }
    public Player player(String name) { return server.getPlayer(name); }
    /** An entity of any world by id. */
    public Entity entity(int id) {
        for (World w : server.getWorlds()) for (Entity e : w.getEntities()) if (e.getEntityId() == id) return e;
        return null;
    }

    /** Disables the plug-in (onDisable). */
    public void stop() {
        try { plugin.setEnabled(false); } catch (Throwable t) { server.logError("Error occurred while disabling " + plugin.getName(), t); }
        server.getScheduler().cancelTasks(plugin);
    }

    /** Executes one input line; prints "? line" when it cannot be parsed. */
    public void run(String line) {
        String t = line.trim();
        if (t.isEmpty() || t.startsWith("#")) return;
        PacketEvents.answerDue();
        String[] a = t.split("\\s+");
        try {
            if (!exec(a, line)) server.print("? " + line);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            server.print("? " + line);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable e) {
            server.logError("Error running '" + line + "'", e);
        }
    }

    private Player p(String name) {
        Player p = server.getPlayer(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }
    private static boolean bool(String s) {
        if (!s.equals("true") && !s.equals("false")) throw new IllegalArgumentException(s);
        return s.equals("true");
    }
    private void call(org.bukkit.event.Event e) { server.getPluginManager().callEvent(e); }
    private boolean packet(Player p, String type, Object... args) {
        String[] s = Arrays.stream(args).map(String::valueOf).toArray(String[]::new);
        boolean cancelled = PacketEvents.receive(p, type, s);
        if (cancelled) server.print("[" + p.getName() + "] packet cancelled");
        return cancelled;
    }
    /** A player brought to 0 health: EntityResurrectEvent, cancelled unless a hand (main hand first) holds a totem of undying; when not cancelled the totem is used up and the player lives with 1 health. */
    private void resurrect(Player v) {
        PlayerInventory inv = v.getInventory();
        int slot = inv.getItemInMainHand().getType() == Material.TOTEM_OF_UNDYING ? inv.getHeldItemSlot() : inv.getItemInOffHand().getType() == Material.TOTEM_OF_UNDYING ? PlayerInventory.OFF_HAND : -1;
        EntityResurrectEvent ev = new EntityResurrectEvent(v);
        ev.setCancelled(slot < 0);
        call(ev);
        if (ev.isCancelled()) return;
        if (slot >= 0) inv.setItem(slot, null);
        // Only health is restored here, where vanilla also clears the player's effects and gives
        // regeneration, absorption and fire resistance.
        v.setHealth(1);
        server.print("[" + v.getName() + "] saved by a totem of undying");
    }
    /** On ground when a block under the player's 0.6 wide footprint has a collision top at the feet's height. */
    private static boolean grounded(World w, double x, double y, double z) {
        for (int bx = (int) Math.floor(x - 0.3); bx <= (int) Math.floor(x + 0.3 - 1e-7); bx++)
            for (int bz = (int) Math.floor(z - 0.3); bz <= (int) Math.floor(z + 0.3 - 1e-7); bz++) {
                Block below = w.getBlockAt(bx, (int) Math.floor(y - 0.001), bz);
                if (!below.isPassable() && Math.abs(below.getBoundingBox().getMaxY() - y) < 0.001) return true;
            }
        return false;
    }

    private boolean exec(String[] a, String line) throws InterruptedException {
        String verb = a[0];
        switch (verb) {
            case "join" -> {
                String name = a[1];
                var ban = server.getBanList(org.bukkit.BanList.Type.NAME).getBanEntry(name);
                // A banned name is refused without any login event, where a real server still
                // fires PlayerLoginEvent, disallowed as banned.
                if (ban != null) { server.print("[" + name + "] login refused: banned: " + ban.getReason()); return true; }
                if (server.getPlayer(name) != null) return false;
                Location spawn = world().getSpawnLocation();
                // "bedrock": a player let in through floodgate, whose UUID has a zero upper half
                UUID id = a.length > 2 && a[2].equals("bedrock") ? new UUID(0, name.hashCode())
                        : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
                if (a.length > 2 && a[2].equals("bedrock")) server.getPluginManager().markEnabled("floodgate"); // it lets the player in
                Player p = new Player(name, id, spawn);
                p.setOnGround(grounded(world(), spawn.getX(), spawn.getY(), spawn.getZ()));
                p.setOp(a.length > 2 && a[2].equals("op"));
                p.permissions.addAll(grants.getOrDefault(name.toLowerCase(), Set.of()));
                server.addPlayer(p);
                server.print(name + " joined (entity " + p.getEntityId() + ")");
                // PlayerJoinEvent is the only join event here, where a real server fires
                // AsyncPlayerPreLoginEvent and PlayerLoginEvent first.
                call(new PlayerJoinEvent(p));
                WrapperPlayServerPluginMessage register = new WrapperPlayServerPluginMessage("minecraft:register", String.join("\0", server.getMessenger().getIncomingChannels()).getBytes(StandardCharsets.UTF_8));
                if (!PacketEvents.send(p, register)) server.print("[" + name + "] channels: " + new String(register.getData(), StandardCharsets.UTF_8).replace("\0", ", "));
            }
            case "quit" -> server.quit(p(a[1]));
            case "respawn" -> {
                Player p = p(a[1]);
                PlayerRespawnEvent ev = new PlayerRespawnEvent(p, world().getSpawnLocation());
                call(ev);
                p.setHealth(p.getMaxHealth());
                p.setLocation(ev.getRespawnLocation());
            }
            case "bedleave" -> {
                Player p = p(a[1]);
                PlayerBedLeaveEvent ev = new PlayerBedLeaveEvent(p);
                call(ev);
                if (!ev.isCancelled()) p.setSleeping(false);
            }
            case "brand" -> {
                byte[] text = line.trim().split("\\s+", 3)[2].getBytes(StandardCharsets.UTF_8);
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                for (int v = text.length; ; v >>>= 7) { if ((v & ~0x7F) == 0) { b.write(v); break; } b.write((v & 0x7F) | 0x80); }
                b.writeBytes(text);
                server.getMessenger().dispatchIncomingMessage(p(a[1]), "minecraft:brand", b.toByteArray());
            }
            case "channel" -> {
                Plugin other = server.getPluginManager().getPlugin(a[1]);
                if (other == null) {
                    JavaPlugin o = new JavaPlugin() { };
                    o.initialize(server, new PluginDescriptionFile(a[1], "1.0", "?"), new File(plugin.getDataFolder().getParentFile(), a[1]));
                    server.getPluginManager().addPlugin(o);
                    o.setEnabled(true);
                    other = o;
                }
                server.getMessenger().registerIncomingPluginChannel(other, a[2], (channel, player, message) -> { });
            }
            case "move" -> {
                Player p = p(a[1]);
                Location from = p.getLocation();
                double x = Double.parseDouble(a[2]), y = Double.parseDouble(a[3]), z = Double.parseDouble(a[4]);
                float yaw = a.length > 6 ? Float.parseFloat(a[5]) : from.getYaw(), pitch = a.length > 6 ? Float.parseFloat(a[6]) : from.getPitch();
                boolean onGround = a.length > 7 ? bool(a[7]) : grounded(p.getWorld(), x, y, z);
                Location to = new Location(p.getWorld(), x, y, z, yaw, pitch);
                if (packet(p, "PLAYER_POSITION_AND_ROTATION", x, y, z, yaw, pitch, onGround)) return true;
                p.setOnGround(onGround);
                if (to.equals(from)) { if (onGround) p.setFallDistance(0); return true; } // nothing moved or turned: no PlayerMoveEvent
                // A real server fires PlayerMoveEvent only once the player has moved more than
                // 1/16 block or turned more than 10 degrees since the last one, where here every
                // change fires it.
                PlayerMoveEvent ev = new PlayerMoveEvent(p, from, to.clone());
                call(ev);
                // A cancelled or redirected move only keeps or sets the location on this side,
                // where a real server also teleports the client there.
                if (ev.isCancelled()) { server.print("[" + p.getName() + "] set back to " + xyz(from)); return true; }
                Location dest = ev.getTo();
                if (!dest.equals(to)) server.print("[" + p.getName() + "] set back to " + xyz(dest));
                p.setLocation(dest);
                if (p.getVehicle() != null) p.getVehicle().setLocation(dest);
                PacketWrapper<?> seen = movePacket(p.getEntityId(), from, dest, onGround);
                if (seen != null) for (Player o : server.getOnlinePlayers()) if (o != p) PacketEvents.send(o, seen);
                double dy = dest.getY() - from.getY();
                p.setFallDistance(onGround ? 0 : dy < 0 ? p.getFallDistance() - (float) dy : p.getFallDistance());
            }
            case "sneak" -> {
                Player p = p(a[1]); boolean b = bool(a[2]);
                PlayerToggleSneakEvent ev = new PlayerToggleSneakEvent(p, b);
                call(ev);
                if (!ev.isCancelled()) p.setSneaking(b);
            }
            case "sprint" -> {
                Player p = p(a[1]); boolean b = bool(a[2]);
                PlayerToggleSprintEvent ev = new PlayerToggleSprintEvent(p, b);
                call(ev);
                if (!ev.isCancelled()) p.setSprinting(b);
            }
            case "fly" -> { Player p = p(a[1]); boolean b = bool(a[2]); if (b) p.setAllowFlight(true); p.setFlying(b); }
            case "glide" -> p(a[1]).setGliding(bool(a[2]));
            case "swim" -> p(a[1]).setSwimming(bool(a[2]));
            case "ride" -> { Entity v = entity(Integer.parseInt(a[2])); if (v == null) return false; v.addPassenger(p(a[1])); }
            case "gamemode" -> p(a[1]).setGameMode(GameMode.valueOf(a[2].toUpperCase()));
            case "effect" -> {
                Player p = p(a[1]);
                PotionEffectType type = PotionEffectType.getByName(a[2]);
                if (type == null) return false;
                int seconds = Integer.parseInt(a[4]);
                if (seconds <= 0) p.removePotionEffect(type);
                else p.addPotionEffect(new PotionEffect(type, seconds * 20, Integer.parseInt(a[3])));
            }
            case "ping" -> p(a[1]).setPing(Integer.parseInt(a[2]));
            case "op" -> p(a[1]).setOp(true);
            case "perm" -> {
                grants.computeIfAbsent(a[1].toLowerCase(), k -> ConcurrentHashMap.newKeySet()).add(a[2]);
                Player p = server.getPlayer(a[1]);
                if (p != null) p.permissions.add(a[2]);
            }
            case "attack" -> {
                Player p = p(a[1]);
                Entity victim = server.getPlayer(a[2]);
                if (victim == null) victim = entity(Integer.parseInt(a[2]));
                if (victim == null) return false;
                if (packet(p, "INTERACT_ENTITY", victim.getEntityId(), "ATTACK")) return true;
                // the weapon's damage scaled by the charge, 1.5 times for a critical hit (a charged hit while falling, not sprinting)
                float charge = p.getAttackCooldown();
                boolean crit = charge > 0.9 && p.getFallDistance() > 0 && !p.isOnGround() && !p.isSprinting() && !p.isClimbing() && !p.isInWater() && !p.isInsideVehicle() && !p.hasPotionEffect(PotionEffectType.BLINDNESS);
                EntityDamageByEntityEvent ev = new EntityDamageByEntityEvent(p, victim, EntityDamageEvent.DamageCause.ENTITY_ATTACK, p.weapon()[0] * (0.2 + charge * charge * 0.8) * (crit ? 1.5 : 1));
                call(ev);
                p.resetAttackCooldown();
                p.setBlocking(false);
                if (ev.isCancelled()) { server.print("[" + p.getName() + "] attack cancelled"); return true; }
                if (victim instanceof LivingEntity l) {
                    l.damage(ev.getDamage());
                    if (victim instanceof Player v) {
                        // knockback 0.4 away from the attacker (a random way when they stand at one point), and up when on the ground, from a standing player's motion (0.0784 down)
                        double dx = v.getLocation().getX() - p.getLocation().getX(), dz = v.getLocation().getZ() - p.getLocation().getZ(), turn = Math.random() * 2 * Math.PI;
                        if (Math.hypot(dx, dz) < 1e-4) { dx = Math.cos(turn); dz = Math.sin(turn); }
                        double k = 0.4 / Math.hypot(dx, dz);
                        // The push replaces the victim's motion outright, where vanilla halves the
                        // old motion before adding it and, in the air, keeps the old vertical
                        // speed instead of setting it to 0.
                        v.setVelocity(new org.bukkit.util.Vector(dx * k, v.isOnGround() ? 0.4 - 0.0784 / 2 : 0, dz * k));
                        if (v.getHealth() <= 0) resurrect(v);
                    }
                    server.print("[" + p.getName() + "] hit " + (victim instanceof Player v ? v.getName() : victim.getType() + " " + victim.getEntityId()) + ", health " + l.getHealth());
                    if (victim instanceof Player v && v.getHealth() <= 0) call(new org.bukkit.event.entity.PlayerDeathEvent(v));
                }
            }
            case "spawn" -> {
                Entity e = world().spawnEntity(new Location(world(), Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4])), EntityType.valueOf(a[1].toUpperCase()));
                server.print("spawned " + e.getType() + " id " + e.getEntityId() + (e.isValid() ? "" : " (cancelled)"));
            }
            case "swing" -> {
                Player p = p(a[1]);
                if (!packet(p, "ANIMATION")) { call(new PlayerAnimationEvent(p, PlayerAnimationType.ARM_SWING)); p.setBlocking(false); }
            }
            case "break" -> {
                Player p = p(a[1]);
                Block b = p.getWorld().getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                BlockBreakEvent ev = new BlockBreakEvent(b, p);
                call(ev);
                if (ev.isCancelled()) server.print("[" + p.getName() + "] break cancelled");
                else b.setType(Material.AIR);
            }
            case "place" -> {
                Player p = p(a[1]);
                World w = p.getWorld();
                Block b = w.getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                Material m = Material.valueOf(a[5].toUpperCase());
                Block against = a.length > 8 ? w.getBlockAt(Integer.parseInt(a[6]), Integer.parseInt(a[7]), Integer.parseInt(a[8])) : b.getRelative(BlockFace.DOWN);
                BlockState before = b.getState();
                b.setType(m);
                BlockPlaceEvent ev = new BlockPlaceEvent(b, against, p);
                call(ev);
                // Only the material is put back on cancel, where a real server restores the whole
                // previous block state.
                if (ev.isCancelled()) { b.setType(before.getType()); server.print("[" + p.getName() + "] place cancelled"); }
            }
            case "setblock" -> world().getBlockAt(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])).setType(Material.valueOf(a[4].toUpperCase()));
            case "redstone" -> {
                Block b = world().getBlockAt(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
                int current = Integer.parseInt(a[4]);
                if (current < 0 || current > 15) return false;
                BlockRedstoneEvent ev = new BlockRedstoneEvent(b, current);
                call(ev);
                server.print("current at " + a[1] + " " + a[2] + " " + a[3] + ": " + ev.getNewCurrent());
            }
            case "hopper" -> {
                // the hopper passes one item of its first filled slot to the container under it
                Block b = world().getBlockAt(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
                if (b.getType() != Material.HOPPER || !(b.getRelative(BlockFace.DOWN).getState() instanceof Container below)) return false;
                Inventory from = ((Container) b.getState()).getInventory();
                int slot = 0;
                while (slot < from.getSize() && from.getItem(slot) == null) slot++;
                if (slot == from.getSize()) return false;
                ItemStack one = from.getItem(slot).clone();
                one.setAmount(1);
                InventoryMoveItemEvent ev = new InventoryMoveItemEvent(from, one);
                call(ev);
                if (ev.isCancelled()) { server.print("hopper at " + a[1] + " " + a[2] + " " + a[3] + ": move cancelled"); return true; }
                if (below.getInventory().addItem(ev.getItem()).isEmpty()) { ItemStack s = from.getItem(slot); s.setAmount(s.getAmount() - 1); from.setItem(slot, s.getAmount() > 0 ? s : null); }
            }
            case "use" -> {
                Player p = p(a[1]);
                ItemStack hand = p.getInventory().getItemInMainHand();
                ItemStack item = hand.getType().isAir() ? null : hand;
                if (a.length > 2) {
                    if (!a[2].equals("block")) return false;
                    Block b = p.getWorld().getBlockAt(Integer.parseInt(a[3]), Integer.parseInt(a[4]), Integer.parseInt(a[5]));
                    if (packet(p, "PLAYER_BLOCK_PLACEMENT")) return true;
                    PlayerInteractEvent ev = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, item, b);
                    call(ev);
                    if (!ev.isCancelled() && b.getState() instanceof Container c) p.openInventory(c.getInventory());
                } else if (!packet(p, "USE_ITEM")) {
                    PlayerInteractEvent ev = new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, item, null);
                    call(ev);
                    // a shield in either hand is raised
                    if (!ev.isCancelled() && (hand.getType() == Material.SHIELD || p.getInventory().getItemInOffHand().getType() == Material.SHIELD)) p.setBlocking(true);
                }
            }
            case "eat" -> {
                Player p = p(a[1]);
                PlayerInventory inv = p.getInventory();
                ItemStack hand = inv.getItemInMainHand();
                PlayerItemConsumeEvent ev = new PlayerItemConsumeEvent(p, hand.clone());
                call(ev);
                // Only one item is taken from the main hand, with no food, saturation or effects,
                // and the event fires even for an empty hand, which a real server never does.
                if (!ev.isCancelled() && !hand.getType().isAir()) {
                    hand.setAmount(hand.getAmount() - 1);
                    inv.setItemInMainHand(hand.getAmount() > 0 ? hand : null);
                }
            }
            case "shoot" -> {
                Player p = p(a[1]);
                float force = Float.parseFloat(a[2]);
                Arrow arrow = new Arrow(EntityType.ARROW, p.getEyeLocation());
                arrow.setShooter(p);
                arrow.setVelocity(p.getLocation().getDirection().multiply(force * 3));
                EntityShootBowEvent ev = new EntityShootBowEvent(p, force);
                call(ev);
                if (ev.isCancelled()) { server.print("[" + p.getName() + "] shot cancelled"); return true; }
                p.getWorld().addEntity(arrow);
                ProjectileLaunchEvent launch = new ProjectileLaunchEvent(arrow);
                call(launch);
                if (launch.isCancelled()) arrow.remove();
            }
            case "held" -> {
                Player p = p(a[1]);
                int slot = Integer.parseInt(a[2]);
                if (slot < 0 || slot > 8) return false;
                if (packet(p, "HELD_ITEM_CHANGE", slot)) return true;
                PlayerItemHeldEvent ev = new PlayerItemHeldEvent(p, slot);
                call(ev);
                if (!ev.isCancelled()) { p.getInventory().setHeldItemSlot(slot); p.resetAttackCooldown(); p.setBlocking(false); }
            }
            case "give" -> {
                Player p = p(a[1]);
                ItemStack item = new ItemStack(Material.valueOf(a[2].toUpperCase()), a.length > 3 ? Integer.parseInt(a[3]) : 1);
                if (a.length > 4) p.getInventory().setItem(Integer.parseInt(a[4]), item); else p.getInventory().addItem(item);
            }
            case "click" -> {
                Player p = p(a[1]);
                int raw = Integer.parseInt(a[2]);
                boolean shift = a.length > 3 && a[3].equals("shift");
                InventoryView view = p.getOpenInventory();
                int top = view.getTopInventory().getSize();
                boolean own = view.getType() == InventoryType.CRAFTING;
                ItemStack current = view.getItem(raw);
                if (packet(p, "CLICK_WINDOW")) return true;
                InventoryClickEvent ev = new InventoryClickEvent(view, raw);
                call(ev);
                if (ev.isCancelled()) return true;
                if (shift) {
                    Inventory to = raw < top ? view.getBottomInventory() : own ? null : view.getTopInventory();
                    if (current != null && to != null) view.setItem(raw, to.addItem(current).get(0));
                } else { view.setItem(raw, view.getCursor()); view.setCursor(current); } // pick up, put down or swap with the cursor
            }
            case "packet" -> packet(p(a[1]), a[2].toUpperCase(), (Object[]) Arrays.copyOfRange(a, 3, a.length));
            case "cmd" -> {
                Player p = p(a[1]);
                String rest = line.trim().split("\\s+", 3)[2];
                if (!rest.startsWith("/")) return false;
                server.dispatchCommand(p, rest);
            }
            case "tab" -> {
                Player p = p(a[1]);
                String rest = line.stripLeading().split("\\s+", 3)[2];
                List<String> list = server.tabComplete(p, rest);
                server.print("[" + p.getName() + "] tab: " + (list == null ? "(unknown command)" : String.join(", ", list)));
            }
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n; i++) {
                    // each tick starts 50 ms after the one before started; the clients' answers that fall due while waiting arrive on time
                    for (long due; (due = Math.min(nextTick, PacketEvents.answerDue())) - System.nanoTime() > 0; ) java.util.concurrent.TimeUnit.NANOSECONDS.sleep(due - System.nanoTime());
                    nextTick = System.nanoTime() + 50_000_000L;
                    server.tick();
                }
            }
            default -> server.dispatchCommand(server.getConsoleSender(), line.trim());
        }
        return true;
    }
    /** What watchers of an entity are sent when it goes from a to b: a teleport beyond 8 blocks, else a relative move and/or rotation. */
    private static PacketWrapper<?> movePacket(int id, Location a, Location b, boolean onGround) {
        double dx = b.getX() - a.getX(), dy = b.getY() - a.getY(), dz = b.getZ() - a.getZ();
        boolean turned = a.getYaw() != b.getYaw() || a.getPitch() != b.getPitch();
        if (Math.abs(dx) > 8 || Math.abs(dy) > 8 || Math.abs(dz) > 8) return new WrapperPlayServerEntityTeleport(id, new Vector3d(b.getX(), b.getY(), b.getZ()), b.getYaw(), b.getPitch(), onGround);
        if (dx == 0 && dy == 0 && dz == 0) return turned ? new WrapperPlayServerEntityRotation(id, b.getYaw(), b.getPitch(), onGround) : null;
        return turned ? new WrapperPlayServerEntityRelativeMoveAndRotation(id, dx, dy, dz, b.getYaw(), b.getPitch(), onGround) : new WrapperPlayServerEntityRelativeMove(id, dx, dy, dz, onGround);
    }
    private static String xyz(Location l) { return l.getX() + " " + l.getY() + " " + l.getZ(); }

    /** Reads lines from standard input until it ends, then stops; the server folder is args[0] or "run". */
    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer(new File(args.length > 0 ? args[0] : "run"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) s.run(line);
        s.stop();
        System.exit(0);
    }
}
