/*
 * Detects and punishes cheating players on a Bukkit server: it builds each online player's data,
 * wires up every check, tracker and packet listener in a fixed order at start-up, and sends Bukkit
 * events into the checks. Checks report through flag, which raises a per-player violation count,
 * feeds the statistics and consensus trackers, alerts staff, and calls punish once the configured
 * maximum is reached. Punishments and bans are written to data.yml, and the ban list menu later
 * reads that file to offer unbans. Staff tools share the same class: inventory menus recognised by
 * their titles, vanish, spectator inventory saving and a ban hammer item marked with a persistent
 * data key. Player data lives in a concurrent map because packet checks can call in from network
 * threads, while the punishment and alert path itself runs on the main thread.
 */
package com.alpha.alphaac;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

import unnamed.AimAssistCheck;
import unnamed.AlphaAcCommand;
import unnamed.AlphaCommand;
import unnamed.AlertManager;
import unnamed.AutoArmorCheck;
import unnamed.AutoEatCheck;
import unnamed.AutoJumpCheck;
import unnamed.AutoShiftCheck;
import unnamed.AutoSoupCheck;
import unnamed.AutoToolCheck;
import unnamed.AutoTotemCheck;
import unnamed.BanListMenu;
import unnamed.BaritonePatternCheck;
import unnamed.BedLeaveCheck;
import unnamed.BedrockCheck;
import unnamed.BehaviorBaselineManager;
import unnamed.BlockCache;
import unnamed.Check;
import unnamed.CheckAnalyzer;
import unnamed.ChestStealerCheck;
import unnamed.ClientChecker;
import unnamed.CombatChecks;
import unnamed.CombatChecks2;
import unnamed.EntityLimiter;
import unnamed.FlagConsensus;
import unnamed.FastBowCheck;
import unnamed.FastEatCheck;
import unnamed.GhostHandCheck;
import unnamed.InvalidPitchCheck;
import unnamed.InvalidYawCheck;
import unnamed.MaceDamageCheck;
import unnamed.RateLimitCheck;
import unnamed.ReducedDebugCheck;
import unnamed.ReplayRecorder;
import unnamed.XrayCheck;
import unnamed.MovementListener;
import unnamed.MovementPredictor;
import unnamed.MovementSimulator;
import unnamed.NoClipCheck;
import unnamed.ActivityMonitor;
import unnamed.PacketCheckListener;
import unnamed.PacketEventsLifecycle;
import unnamed.PacketTimingChecks;
import unnamed.PingLatencyTracker;
import unnamed.PathingCheck;
import unnamed.ScaffoldCheck;
import unnamed.StatisticalChecks;
import unnamed.StatisticalDetector;
import unnamed.PlayerData;
import unnamed.StatsReporter;
import unnamed.TpsTracker;
import unnamed.TrustManager;

/**
 * The plug-in: keeps each online player's data, owns every check and tracker, and turns a check's
 * flag into a violation, a staff alert and, when set, a cancelled event.
 */
public final class Main extends JavaPlugin implements Listener {

    /**
     * Set in both onLoad and onEnable so getPrefix, which is static, can read the config at any
     * point after loading.
     */
    private static Main instance;

    // Switches read from config.yml (loadSettings)
    public boolean checksEnabled = true;
    /**
     * When true, flag cancels the event it receives if that event is Cancellable.
     */
    public boolean cancelEvents = true;
    public boolean statisticsEnabled = true;

    /**
     * Keyed by UUID; entries are added only for online players by getPlayerData and removed in
     * onQuit.
     */
    private final Map<UUID, PlayerData> players = new ConcurrentHashMap<>();
    // Staff who switched their alerts off
    private final Set<UUID> alertsOff = ConcurrentHashMap.newKeySet();
    public final Map<UUID, Long> alertCooldowns = new ConcurrentHashMap<>();

    /**
     * Public so other components can reach it through the plug-in; it is started right after
     * creation in onEnable.
     */
    public TpsTracker tpsMonitor;
    private StatsReporter statsReporter;

    @Override
    public void onLoad() {
        instance = this;
        // The packet library is loaded in onLoad, before any plug-in is enabled, and initialised
        // later in onEnable.
        PacketEventsLifecycle.loadPacketEvents(this);
    }

    @Override
    public void onEnable() {
        instance = this;
        // Initialises the packet library that onLoad loaded; enablePackets then registers the
        // packet listener against it, so this call comes first.
        PacketEventsLifecycle.initPacketEvents();
        saveDefaultConfig();
        loadSettings();
        getServer().getPluginManager().registerEvents(this, this);
        // Covers players who are already online when the plug-in is enabled, such as after a
        // reload, since no join event fires for them.
        for (Player online : Bukkit.getOnlinePlayers()) getPlayerData(online);

        // The order below matters: trackers must exist before flag can reach recordConsensus,
        // movementListener must exist before enableCombat builds CombatChecks2, and the alert
        // manager and client checker must exist before combat and packet handling use them.
        tpsMonitor = new TpsTracker(this);
        tpsMonitor.scheduleTick();
        statsReporter = new StatsReporter(this);
        enableTrackers();
        enableMovement();
        enableChecks();
        enableCombat();
        enableCommandsAndMenus();
        enablePackets();
    }

    @Override
    public void onDisable() {
        PacketEventsLifecycle.terminatePacketEvents();
        // trustManager is still null if enabling failed before enableTrackers, so the trust save
        // is guarded.
        if (trustManager != null) trustManager.saveTrust();
        players.clear();
    }

    @Override
    public void reloadConfig() {
        // After the base class rereads config.yml, loadSettings copies the new values into the
        // cached switches and the limiter fields.
        super.reloadConfig();
        loadSettings();
    }

    private void loadSettings() {
        checksEnabled = getConfig().getBoolean("enabled", true);
        cancelEvents = getConfig().getBoolean("cancel-on-flag", true);
        statisticsEnabled = getConfig().getBoolean("statistics", true);
        // On the first call from onEnable the limiter does not exist yet, so this returns early;
        // enableChecks applies the limiter settings again once it has created the limiter.
        loadLimiterSettings();
    }

    // ---- players ----

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Creates the data on join so later handlers on the same join event, such as markBedrock
        // and startTracking, find it.
        getPlayerData(event.getPlayer());
    }

    // MONITOR: the other quit handlers still read the player's data
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        players.remove(event.getPlayer().getUniqueId());
    }

    /** The player's data; created for an online player who has none yet. */
    public PlayerData getPlayerData(Player player) {
        // Null in, null out; an offline player with no entry also gets null, so callers must
        // handle a null result.
        if (player == null) return null;
        PlayerData data = players.get(player.getUniqueId());
        // The plain get is the fast path; computeIfAbsent is used only when the entry is missing,
        // so two threads racing on the same player still end up sharing one instance.
        if (data == null && player.isOnline()) {
            data = players.computeIfAbsent(player.getUniqueId(), k -> {
                PlayerData created = new PlayerData(player);
                // Exempt and bypass are both taken from the bypass permission once, when the data
                // is created; a permission change later does not update them.
                created.exempt = created.bypass = isExempt(player);
                return created;
            });
        }
        return data;
    }

    /**
     * Staff access is a single permission check; the ban hammer also accepts a separate permission
     * (see onBanHammerHit).
     */
    public static boolean hasAccess(Player player) {
        return player.hasPermission("alphaac.staff");
    }

    public static boolean isExempt(Player player) {
        return player.hasPermission("alphaac.bypass");
    }

    /**
     * The prefix is read from config every time, so a reload changes it at once; the & codes are
     * turned into colour codes.
     */
    public static String getPrefix() {
        return ChatColor.translateAlternateColorCodes('&', instance.getConfig().getString("prefix", "&8[&bAlphaAC&8]"));
    }

    // ---- checks ----

    public boolean isCheckEnabled(String category, String check) {
        // Keys are lower-cased and missing keys count as enabled, e.g. category "Movement" and
        // check "NoClip" read checks.movement.noclip and default to true.
        return getConfig().getBoolean("checks." + category.toLowerCase() + "." + check.toLowerCase(), true);
    }

    /**
     * A check failed: raises the player's violation level, alerts staff who have alerts on and,
     * with cancel-on-flag set, cancels the event. Checks on network threads hand the rest to the
     * main thread.
     */
    public void flag(Player player, String check, String detail, Event event) {
        // A global disable or a null player drops the flag entirely: no cancel, no violation, no
        // alert.
        if (!checksEnabled || player == null) return;
        // The cancel happens before the thread hand-off because the caller still holds the event
        // now; the deferred call passes null, so it does not cancel anything again.
        if (cancelEvents && event instanceof Cancellable) ((Cancellable) event).setCancelled(true);
        if (!Bukkit.isPrimaryThread()) {
            // The same method runs again on the main thread, where the rest of the work (data,
            // alerts, kicks and bans) is done.
            Bukkit.getScheduler().runTask(this, () -> flag(player, check, detail, null));
            return;
        }
        PlayerData data = getPlayerData(player);
        if (data == null) return;
        // The count the alert shows and the punishment threshold checks is taken after this
        // increment, so the first flag shows VL 1.
        data.violations++;
        if (statsReporter != null) statsReporter.recordFlag(check);
        recordConsensus(player, data, check, detail);
        // The detail is shown in brackets only when it is non-null and non-empty.
        String alert = getPrefix() + " §8» §f" + player.getName() + " §7failed §b" + check
                + (detail == null || detail.isEmpty() ? "" : " §8(§7" + detail + "§8)") + " §7VL: §c" + data.violations;
        for (Player staff : Bukkit.getOnlinePlayers()) {
            // Alerts need the alerts permission and must not have been switched off by that staff
            // member; the sound is checked separately in playAlertSound.
            if (staff.hasPermission("alphaac.alerts") && !alertsOff.contains(staff.getUniqueId())) {
                staff.sendMessage(alert);
                playAlertSound(staff);
            }
        }
        // With the default of 50, the 50th flag triggers punish, which resets the count to 0, so
        // the player can reach the threshold again.
        if (data.violations >= getConfig().getInt("punishment.max-violations", 50)) punish(player, data, check);
    }

    // Checks that test the events handed to them (handle), the listener checks and the anti-lag limiter
    private final List<Check> checks = new ArrayList<>();
    public AlertManager alertManager;
    private ClientChecker clientChecker;
    public EntityLimiter entityLimiter;
    public ReducedDebugCheck reducedDebugCheck;

    private void enableChecks() {
        alertManager = new AlertManager();
        clientChecker = new ClientChecker(this);
        // Cleared first so enabling again does not register every check twice.
        checks.clear();
        Collections.addAll(checks, new AimAssistCheck(), new AutoArmorCheck(), new AutoEatCheck(), new AutoJumpCheck(),
                new AutoShiftCheck(), new AutoSoupCheck(), new AutoToolCheck(), new AutoTotemCheck(this),
                new BaritonePatternCheck(), new BedLeaveCheck(), new BedrockCheck(), new ChestStealerCheck(this),
                new FastBowCheck(), new GhostHandCheck(), new InvalidPitchCheck(), new InvalidYawCheck(), new MaceDamageCheck());
        // The limiter is created before loadLimiterSettings so its fields are filled from config
        // before it is registered as a listener.
        entityLimiter = new EntityLimiter(this);
        loadLimiterSettings();
        reducedDebugCheck = new ReducedDebugCheck(this);
        // These checks listen for their own events, while the checks in the list above are driven
        // through runChecks.
        for (Listener listener : new Listener[] {new XrayCheck(this), new RateLimitCheck(this), new FastEatCheck(this),
                reducedDebugCheck, entityLimiter}) {
            getServer().getPluginManager().registerEvents(listener, this);
        }
        // Each brand payload the client sends is decoded by readBrand and given to the client
        // checker.
        getServer().getMessenger().registerIncomingPluginChannel(this, "minecraft:brand",
                (channel, player, message) -> clientChecker.detectBrand(player, readBrand(message)));
    }

    /**
     * Each limiter switch defaults to true and the limits default to 120, 50 and 10 when
     * config.yml lacks the key.
     */
    private void loadLimiterSettings() {
        if (entityLimiter == null) return;
        FileConfiguration config = getConfig();
        entityLimiter.redstoneEnabled = config.getBoolean("entity-limiter.redstone", true);
        entityLimiter.spawnEnabled = config.getBoolean("entity-limiter.spawn", true);
        entityLimiter.explodeEnabled = config.getBoolean("entity-limiter.explode", true);
        entityLimiter.hopperEnabled = config.getBoolean("entity-limiter.hopper", true);
        entityLimiter.adaptiveLimits = config.getBoolean("entity-limiter.adaptive-limits", true);
        entityLimiter.clearExplosionChunk = config.getBoolean("entity-limiter.clear-explosion-chunk", true);
        entityLimiter.redstoneLimit = config.getInt("entity-limiter.redstone-limit", 120);
        entityLimiter.spawnLimit = config.getInt("entity-limiter.spawn-limit", 50);
        entityLimiter.explodeLimit = config.getInt("entity-limiter.explode-limit", 10);
    }

    public ClientChecker getClientChecker() {
        return clientChecker;
    }

    // The brand payload: a VarInt length, then the UTF-8 text
    private static String readBrand(byte[] message) {
        // length collects 7 bits per byte, lowest group first, shift tracks the bit position and i
        // ends on the first byte of the text.
        int length = 0, shift = 0, i = 0;
        byte b;
        do {
            // A set high bit means another length byte follows, e.g. bytes 0xAC 0x02 give 0x2C +
            // (2 << 7) = 44 + 256 = 300 and leave i at 2, while a single byte 5 gives length 5
            // with i at 1.
            b = message[i++];
            length |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0 && i < message.length);
        // The length is clamped to the bytes actually left after the prefix, so a declared length
        // longer than the message reads only what is there.
        return new String(message, i, Math.min(length, message.length - i), StandardCharsets.UTF_8);
    }

    // floodgate gives the Bedrock players it lets in a UUID whose upper half is zero
    @EventHandler
    public void markBedrock(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Both conditions are needed: the plug-in must be enabled and the UUID's upper 64 bits
        // must be zero.
        if (getServer().getPluginManager().isPluginEnabled("floodgate") && player.getUniqueId().getMostSignificantBits() == 0) {
            getPlayerData(player).bedrockPlayer = true;
        }
    }

    private void runChecks(Object who, Event event) {
        // Some handlers pass the event's entity, damager or clicker, which need not be a player;
        // anything else is ignored here.
        if (!checksEnabled || !(who instanceof Player)) return;
        Player player = (Player) who;
        PlayerData data = getPlayerData(player);
        if (data == null) return;
        for (Check check : checks) {
            // The enabled flag is looked up in config for each check on every event, so changes
            // after a reload apply right away.
            if (isCheckEnabled(check.getCategory(), check.getName())) check.handle(player, data, event);
        }
    }

    @EventHandler
    public void checkMove(PlayerMoveEvent event) { runChecks(event.getPlayer(), event); }

    @EventHandler
    public void checkClick(InventoryClickEvent event) { runChecks(event.getWhoClicked(), event); }

    @EventHandler
    public void checkConsume(PlayerItemConsumeEvent event) { runChecks(event.getPlayer(), event); }

    @EventHandler
    public void checkHeld(PlayerItemHeldEvent event) { runChecks(event.getPlayer(), event); }

    @EventHandler
    public void checkSneak(PlayerToggleSneakEvent event) { runChecks(event.getPlayer(), event); }

    @EventHandler
    public void checkBedLeave(PlayerBedLeaveEvent event) { runChecks(event.getPlayer(), event); }

    /**
     * Resurrect and bow events pass the entity itself, which runChecks filters down to players.
     */
    @EventHandler
    public void checkResurrect(EntityResurrectEvent event) { runChecks(event.getEntity(), event); }

    @EventHandler
    public void checkShoot(EntityShootBowEvent event) { runChecks(event.getEntity(), event); }

    @EventHandler
    public void checkInteract(PlayerInteractEvent event) { runChecks(event.getPlayer(), event); }

    /**
     * The damager is checked here, so the attacking player is tested, not the one being hit.
     */
    @EventHandler
    public void checkDamage(EntityDamageByEntityEvent event) { runChecks(event.getDamager(), event); }

    public void logError(Throwable error, String context) {
        // Only the throwable's toString is logged, not its stack trace.
        getLogger().warning(context + ": " + error);
    }

    // ---- movement ----

    public MovementSimulator movementSimulator;
    public MovementPredictor movementPredictor;
    public MovementListener movementListener;
    private final CheckAnalyzer checkFilter = new CheckAnalyzer();
    private StatisticalDetector statisticalDetector;

    private void enableMovement() {
        movementSimulator = new MovementSimulator(this);
        movementPredictor = new MovementPredictor(this);
        statisticalDetector = new StatisticalDetector(this);
        movementListener = new MovementListener(this);
        // The movement listener is registered before the three movement checks that follow.
        getServer().getPluginManager().registerEvents(movementListener, this);
        getServer().getPluginManager().registerEvents(new NoClipCheck(this), this);
        getServer().getPluginManager().registerEvents(new PathingCheck(this), this);
        getServer().getPluginManager().registerEvents(new ScaffoldCheck(this), this);
        // The block cache drops entries past its soft TTL (5 s) every 100 ticks
        getServer().getScheduler().runTaskTimerAsynchronously(this, BlockCache.getInstance()::evictExpired, 100L, 100L);
    }

    public CheckAnalyzer getCheckFilter() {
        return checkFilter;
    }

    public StatisticalDetector getStatisticalDetector() {
        return statisticalDetector;
    }

    // ---- packets ----

    public PingLatencyTracker pingTracker;
    public ActivityMonitor activityMonitor;
    public PacketTimingChecks timingAnalyzer;

    private void enablePackets() {
        pingTracker = new PingLatencyTracker(this);
        activityMonitor = new ActivityMonitor();
        timingAnalyzer = new PacketTimingChecks(this);
        PacketCheckListener packetListener = new PacketCheckListener();
        packetListener.setPlugin(this);
        // The packet listener is given the plug-in before run registers it.
        packetListener.run();
    }

    // ---- commands and menus ----

    private static final String PANEL_TITLE = "§8AlphaAC Panel", REPORTS_TITLE = "§8Reports",
            ALERTS_TITLE = "§8Alert Settings", OFFLINE_TITLE = "§8Offline: ";
    // Main's own data file (data.yml): bans.<uuid>.{name,time,checks,type,punishments}
    public FileConfiguration dataConfig;
    /**
     * Set in enableCommandsAndMenus; saveData writes dataConfig back to this file.
     */
    private File dataFile;
    private BanListMenu banListMenu;
    // Last known state of each player who quit, keyed by lower-case name
    public final Map<String, InspectRecord> offlineRecords = new ConcurrentHashMap<>();
    // Staff who switched the alert sound off
    private final Set<UUID> alertSoundOff = ConcurrentHashMap.newKeySet();
    private final Set<UUID> vanished = ConcurrentHashMap.newKeySet();
    // Spectating staff's inventory, armour and off-hand, kept until they stop spectating
    private final Map<UUID, ItemStack[][]> savedInventories = new ConcurrentHashMap<>();

    /** What a player left behind when quitting, shown by the offline inspect view. */
    public static final class InspectRecord {
        public final String name, clientBrand;
        public final int violations, punishments, ping;
        public final long lastSeen;

        public InspectRecord(String name, String clientBrand, int violations, int punishments, int ping, long lastSeen) {
            this.name = name;
            this.clientBrand = clientBrand;
            this.violations = violations;
            this.punishments = punishments;
            this.ping = ping;
            this.lastSeen = lastSeen;
        }
    }

    private void enableCommandsAndMenus() {
        dataFile = new File(getDataFolder(), "data.yml");
        // A missing data.yml loads as an empty configuration, and the file is created on the first
        // saveData.
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
        banListMenu = new BanListMenu(this);
        AlphaCommand alpha = new AlphaCommand(this);
        getCommand("alpha").setExecutor(alpha);
        getCommand("alpha").setTabCompleter(alpha);
        AlphaAcCommand alphaAc = new AlphaAcCommand(this);
        getCommand("alphaac").setExecutor(alphaAc);
        getCommand("alphaac").setTabCompleter(alphaAc);
    }

    public void saveData() {
        try {
            // A failed save is only logged, so the in-memory data and the file can differ until
            // the next successful save.
            dataConfig.save(dataFile);
        } catch (IOException e) {
            logError(e, "Could not save data.yml");
        }
    }

    /**
     * Lore lines are taken from the varargs in order; materials without item meta come back
     * without a name or lore.
     */
    public static ItemStack createItem(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(Arrays.asList(lore));
            item.setItemMeta(meta);
        }
        return item;
    }

    public static String getBanListTitle() {
        return "§8Ban List";
    }

    public void openControlPanel(Player player) {
        // The slots set here (11, 13, 15, 22) are the same raw slot numbers onMenuClick checks for
        // this title.
        Inventory inv = Bukkit.createInventory(null, 27, PANEL_TITLE);
        inv.setItem(11, createItem(Material.BARRIER, "§cBan List", "§7Banned and punished players"));
        inv.setItem(13, createItem(Material.PAPER, "§eReports", "§7Flagged players online"));
        inv.setItem(15, createItem(Material.BELL, "§bAlert Settings", "§7Alerts and alert sound"));
        inv.setItem(22, createItem(Material.TNT, "§6Clear Lag", "§7Remove dropped items, primed TNT and falling blocks"));
        player.openInventory(inv);
    }

    /** The online players the plug-in has flagged, with their violation level. */
    public void openReports(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, REPORTS_TITLE);
        int slot = 0;
        for (Player online : Bukkit.getOnlinePlayers()) {
            PlayerData data = players.get(online.getUniqueId());
            // Players without data or with no violations are skipped, and the 54-slot inventory
            // caps the list, so any player past the 54th is left out.
            if (data == null || data.violations <= 0 || slot >= 54) continue;
            inv.setItem(slot++, createItem(Material.PLAYER_HEAD, "§e" + online.getName(), "§7VL: §c" + data.violations));
        }
        player.openInventory(inv);
    }

    public void openAlerts(Player player) {
        // Both settings are on unless the player's UUID is in the matching off set.
        boolean alerts = !alertsOff.contains(player.getUniqueId()), sound = !alertSoundOff.contains(player.getUniqueId());
        Inventory inv = Bukkit.createInventory(null, 27, ALERTS_TITLE);
        inv.setItem(11, createItem(alerts ? Material.LIME_DYE : Material.GRAY_DYE, "§bAlerts: " + (alerts ? "§aON" : "§cOFF"), "§7Click to switch"));
        inv.setItem(15, createItem(sound ? Material.LIME_DYE : Material.GRAY_DYE, "§bAlert sound: " + (sound ? "§aON" : "§cOFF"), "§7Click to switch"));
        player.openInventory(inv);
    }

    public void toggleAlerts(Player player) {
        // If add succeeds the player was not in the set, so alerts are now off; otherwise remove
        // takes them out, remove returns true, and off becomes false.
        boolean off = alertsOff.add(player.getUniqueId()) || !alertsOff.remove(player.getUniqueId());
        player.sendMessage(getPrefix() + " §8» §7Alerts " + (off ? "§cdisabled" : "§aenabled") + "§7.");
    }

    private void playAlertSound(Player staff) {
        // Played at volume 0.5 and pitch 1.2 for staff who have not muted alerts.
        if (!alertSoundOff.contains(staff.getUniqueId())) staff.playSound(staff.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.2f);
    }

    public static void openOfflineInspect(Player viewer, String typedName, InspectRecord record) {
        // The typed name is put into the title, and onMenuClick matches this view by the title
        // prefix alone.
        Inventory inv = Bukkit.createInventory(null, 27, OFFLINE_TITLE + typedName);
        inv.setItem(13, createItem(Material.PLAYER_HEAD, "§e" + record.name, "§7Client: §b" + record.clientBrand,
                "§7VL: §e" + record.violations, "§7Ping: §b" + record.ping + "ms", "§7Punishments: §c" + record.punishments,
                "§7Last seen: §e" + new Date(record.lastSeen)));
        viewer.openInventory(inv);
    }

    @EventHandler
    public void onMenuClick(InventoryClickEvent event) {
        String title = event.getView().getTitle();
        // Menus are known only by their title; clicks anywhere else, or by non-players, are left
        // alone.
        if (!(event.getWhoClicked() instanceof Player) || !(title.equals(PANEL_TITLE) || title.equals(REPORTS_TITLE)
                || title.equals(ALERTS_TITLE) || title.equals(getBanListTitle()) || title.startsWith(OFFLINE_TITLE))) return;
        // Every click in these menus is cancelled so items cannot be taken out, including in the
        // reports and offline views, which have no further actions.
        event.setCancelled(true);
        Player player = (Player) event.getWhoClicked();
        // Raw slots refer to the top inventory here, so they match the slots the menus were filled
        // with.
        int slot = event.getRawSlot();
        if (title.equals(PANEL_TITLE)) {
            if (slot == 11) banListMenu.openBanList(player);
            else if (slot == 13) openReports(player);
            else if (slot == 15) openAlerts(player);
            else if (slot == 22) entityLimiter.clearLaggyEntities();
        } else if (title.equals(ALERTS_TITLE) && (slot == 11 || slot == 15)) {
            // After either toggle the menu is rebuilt so the dye colour and label show the new
            // state; the sound toggle removes the UUID if present and adds it otherwise.
            if (slot == 11) toggleAlerts(player);
            else if (!alertSoundOff.remove(player.getUniqueId())) alertSoundOff.add(player.getUniqueId());
            openAlerts(player);
        } else if (title.equals(getBanListTitle())) {
            // Slot 49 acts as a back button to the control panel.
            if (slot == 49) {
                openControlPanel(player);
                return;
            }
            ItemStack item = event.getCurrentItem();
            ItemMeta meta = item == null ? null : item.getItemMeta();
            // Only items carrying the unban_target key start an unban; its value is the entry's
            // key under bans in data.yml.
            String key = meta == null ? null : meta.getPersistentDataContainer().get(new NamespacedKey(this, "unban_target"), PersistentDataType.STRING);
            if (key == null) return;
            // The name is read before unban deletes the entry; the key itself is shown if no name
            // was stored.
            String name = dataConfig.getString("bans." + key + ".name", key);
            // After the unban the ban list is reopened, so the removed entry disappears from the
            // menu.
            unban(key);
            player.sendMessage(getPrefix() + " §8» §a" + name + " §7was unbanned.");
            banListMenu.openBanList(player);
        }
    }

    @EventHandler
    public void hideVanished(PlayerJoinEvent event) {
        // Each vanished staff member who is still online is hidden from the newcomer; those who
        // have left are skipped.
        for (UUID id : vanished) {
            Player staff = Bukkit.getPlayer(id);
            if (staff != null) event.getPlayer().hidePlayer(this, staff);
        }
    }

    // LOWEST: runs before onQuit drops the player's data
    @EventHandler(priority = EventPriority.LOWEST)
    public void recordOffline(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        PlayerData data = players.get(player.getUniqueId());
        // Keyed by lower-case name so lookups by a typed name ignore case; a player with no data
        // is stored with client "Vanilla" and zeros.
        offlineRecords.put(player.getName().toLowerCase(), new InspectRecord(player.getName(),
                data == null ? "Vanilla" : data.clientBrand, data == null ? 0 : data.violations,
                data == null ? 0 : data.punishments, data == null ? 0 : data.getPing(), System.currentTimeMillis()));
        // Vanish ends when the player quits, so it does not carry over to a later session.
        vanished.remove(player.getUniqueId());
    }

    /** Hides the player from every other player, also from those who join later. */
    public void vanish(Player player) {
        // The UUID is stored so hideVanished also hides the player from anyone who joins later.
        vanished.add(player.getUniqueId());
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (!online.equals(player)) online.hidePlayer(this, player);
        }
    }

    public void unvanish(Player player) {
        // Removed from the set first, so players joining afterwards see this player again.
        vanished.remove(player.getUniqueId());
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (!online.equals(player)) online.showPlayer(this, player);
        }
    }

    public void saveInventory(Player player) {
        PlayerInventory inv = player.getInventory();
        // The off-hand item is wrapped in a one-element array so all three parts fit one
        // ItemStack[][]; restoreInventory reads the indices 0, 1 and 2 in the same order.
        savedInventories.put(player.getUniqueId(), new ItemStack[][] {inv.getContents(), inv.getArmorContents(), {inv.getItemInOffHand()}});
    }

    /** Empties the spectator's items and gives back what saveInventory kept. */
    public void restoreInventory(Player player) {
        ItemStack[][] saved = savedInventories.remove(player.getUniqueId());
        if (saved == null) return;
        PlayerInventory inv = player.getInventory();
        // The inventory is cleared before the saved contents are put back, so items picked up
        // while spectating do not remain.
        inv.clear();
        inv.setContents(saved[0]);
        inv.setArmorContents(saved[1]);
        // Nothing happens when nothing was saved, and remove means a second restore does nothing.
        inv.setItemInOffHand(saved[2][0]);
    }

    /** The spectator's view of a target: the ban hammer in the first hotbar slot. */
    public void setSpectatorTarget(Player viewer, Player target) {
        // The hammer is put in the first hotbar slot, replacing whatever was there.
        viewer.getInventory().setItem(0, banHammer());
    }

    /** Leaves the view of the current target: the spectator's ban hammer is taken back. */
    public void leaveSpectatorView(Player viewer) {
        PlayerInventory inv = viewer.getInventory();
        // Every one of the first 36 slots is scanned, so any ban hammer there is removed, not only
        // the one in slot 0.
        for (int i = 0; i < 36; i++) {
            if (isBanHammer(inv.getItem(i))) inv.setItem(i, null);
        }
    }

    // ---- punishment ----

    private ItemStack banHammer() {
        // The item is a mace named and described as the ban hammer.
        ItemStack item = createItem(Material.MACE, "§c§lBan Hammer", "§7Hit a player to ban them");
        ItemMeta meta = item.getItemMeta();
        // The persistent key, not the name or material, is what isBanHammer looks for, so a
        // renamed mace is not taken for one.
        meta.getPersistentDataContainer().set(new NamespacedKey(this, "ban_hammer"), PersistentDataType.STRING, "ban");
        item.setItemMeta(meta);
        return item;
    }

    private boolean isBanHammer(ItemStack item) {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        // Any non-null value under the ban_hammer key counts; empty slots and items without meta
        // do not.
        return meta != null && meta.getPersistentDataContainer().get(new NamespacedKey(this, "ban_hammer"), PersistentDataType.STRING) != null;
    }

    public void giveBanHammer(Player player) {
        // addItem puts the hammer in the first free slot.
        player.getInventory().addItem(banHammer());
    }

    // Not ignoreCancelled: a check cancelling the staff member's hit does not stop the ban
    @EventHandler
    public void onBanHammerHit(EntityDamageByEntityEvent event) {
        // Both the attacker and the target must be players.
        if (!(event.getDamager() instanceof Player) || !(event.getEntity() instanceof Player)) return;
        Player staff = (Player) event.getDamager(), target = (Player) event.getEntity();
        // The hammer must be in the main hand, and the holder needs either staff access or the ban
        // hammer permission.
        if (!isBanHammer(staff.getInventory().getItemInMainHand()) || (!hasAccess(staff) && !staff.hasPermission("alphaac.banhammer"))) return;
        // The hit itself is cancelled so the target takes no damage before being banned.
        event.setCancelled(true);
        PlayerData data = getPlayerData(target);
        // The target's punishment count is raised first and stored with the ban; a target with no
        // data is recorded with a count of 1.
        ban(target, "Ban Hammer", staff.getName(), data == null ? 1 : ++data.punishments);
        staff.sendMessage(getPrefix() + " §8» §c" + target.getName() + " §7was banned.");
    }

    /** Violation level reached punishment.max-violations: KICK kicks, BAN bans and kicks, COMMAND runs the console command. */
    private void punish(Player player, PlayerData data, String check) {
        // The type is upper-cased, so "ban" and "BAN" behave the same; any value other than BAN or
        // COMMAND is treated as KICK.
        String type = getConfig().getString("punishment.type", "KICK").toUpperCase();
        data.punishments++;
        // The violation count restarts at 0 after each punishment, while the punishment count
        // keeps growing.
        data.violations = 0;
        // BAN goes through ban, which records the punishment and kicks on its own, so the rest is
        // skipped.
        if (type.equals("BAN")) {
            ban(player, check, getName(), data.punishments);
            return;
        }
        // The punishment is recorded before the player is kicked or the command runs.
        recordPunishment(player, type.equals("COMMAND") ? "COMMAND" : "KICK", check, data.punishments);
        if (type.equals("COMMAND")) {
            // Every %player% in the configured command is replaced by the player's name before the
            // console runs it.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), getConfig().getString("punishment.command", "kick %player%").replace("%player%", player.getName()));
        } else {
            player.kickPlayer(punishmentReason());
        }
    }

    private String punishmentReason() {
        return ChatColor.translateAlternateColorCodes('&', getConfig().getString("punishment.reason", "Unfair advantage"));
    }

    private void ban(Player target, String checks, String source, int punishments) {
        // The ban is by name, with a null expiry, so it does not expire on its own.
        Bukkit.getBanList(BanList.Type.NAME).addBan(target.getName(), punishmentReason(), (Date) null, source);
        recordPunishment(target, "BAN", checks, punishments);
        // The kick uses the same configured reason as the ban entry.
        target.kickPlayer(punishmentReason());
    }

    private void recordPunishment(Player player, String type, String checks, int punishments) {
        // Entries are keyed by UUID, so a new punishment for the same player overwrites the
        // earlier entry instead of adding one.
        String path = "bans." + player.getUniqueId();
        dataConfig.set(path + ".name", player.getName());
        dataConfig.set(path + ".time", System.currentTimeMillis());
        dataConfig.set(path + ".checks", checks);
        dataConfig.set(path + ".type", type);
        dataConfig.set(path + ".punishments", punishments);
        saveData();
    }

    /** Lifts the ban of a ban list entry and removes the entry. */
    private void unban(String key) {
        String name = dataConfig.getString("bans." + key + ".name");
        // The name ban is lifted only when a name was stored; the data.yml entry is removed either
        // way.
        if (name != null) Bukkit.getBanList(BanList.Type.NAME).pardon(name);
        // Setting the section to null deletes it from data.yml once saveData runs.
        dataConfig.set("bans." + key, null);
        saveData();
    }

    // ---- combat ----

    public CombatChecks2 attackProcessor;
    private CombatChecks combatChecks;

    // After enableMovement (CombatChecks2 takes the MovementListener) and enableChecks (alertManager, clientChecker)
    private void enableCombat() {
        // CombatChecks2 listens for its own events, while CombatChecks is called directly from
        // checkCombat.
        attackProcessor = new CombatChecks2(this, movementListener);
        getServer().getPluginManager().registerEvents(attackProcessor, this);
        combatChecks = new CombatChecks(this);
    }

    // CombatChecks' rotation, timing and criticals checks on every hit a player lands
    @EventHandler
    public void checkCombat(EntityDamageByEntityEvent event) {
        // Only hits made by a player are checked, and the global switch turns both checks off.
        if (!checksEnabled || !(event.getDamager() instanceof Player)) return;
        Player player = (Player) event.getDamager();
        PlayerData data = getPlayerData(player);
        if (data == null) return;
        // Both checks receive the entity that was hit; unlike runChecks, the per-check config
        // switches are not read here.
        combatChecks.checkCombat(player, data, event.getEntity());
        combatChecks.checkKillAura(player, data, event.getEntity());
    }

    // ---- trackers ----

    public BehaviorBaselineManager baselineManager;
    public TrustManager trustManager;
    public ReplayRecorder replayRecorder;
    private FlagConsensus flagConsensus;
    private StatisticalChecks statisticalChecks;

    /**
     * Run first in onEnable, so the trackers exist before any flag reaches recordConsensus.
     */
    private void enableTrackers() {
        baselineManager = new BehaviorBaselineManager(this);
        trustManager = new TrustManager(this);
        replayRecorder = new ReplayRecorder(this);
        flagConsensus = new FlagConsensus();
        statisticalChecks = new StatisticalChecks(this);
        // Players already online get the same set-up a join gives.
        for (Player online : Bukkit.getOnlinePlayers()) startTracking(online);
    }

    /** A baseline session, and the saved trust level on the player's data. */
    private void startTracking(Player player) {
        // Trust is loaded before it is copied onto the player's data, so the data starts with the
        // stored level.
        baselineManager.onPlayerJoin(player);
        trustManager.initTrust(player);
        PlayerData data = getPlayerData(player);
        // This relies on the player already having data, which onJoin or onEnable creates
        // beforehand.
        data.trustLevel = trustManager.getTrust(player);
    }

    @EventHandler
    public void trackJoin(PlayerJoinEvent event) {
        startTracking(event.getPlayer());
    }

    @EventHandler
    public void trackQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        baselineManager.onPlayerQuit(event.getPlayer());
        // The consensus tracker and client checker drop their per-player state on quit, alongside
        // the baseline session.
        flagConsensus.removePlayer(id);
        clientChecker.removeInfo(event.getPlayer());
    }

    @EventHandler
    public void trackSwing(PlayerAnimationEvent event) {
        // Each arm swing counts as a click for the statistical checks.
        statisticalChecks.recordClick(event.getPlayer());
    }

    @EventHandler
    public void trackRotation(PlayerMoveEvent event) {
        // Moves with no destination are skipped; otherwise the destination's yaw and pitch are
        // recorded.
        if (event.getTo() != null) statisticalChecks.recordRotation(event.getPlayer(), event.getTo().getYaw(), event.getTo().getPitch());
    }

    /** Once the player's checks agree on a flag, a replay of the player is recorded. */
    private void recordConsensus(Player player, PlayerData data, String check, String detail) {
        // Flags raised before enableTrackers has run are not counted towards consensus.
        if (flagConsensus == null) return;
        FlagConsensus.ConsensusResult consensus = flagConsensus.recordFlag(player, check, data.violations, detail);
        // The consensus reason becomes the reason stored with the recording.
        if (consensus.flagged) replayRecorder.startRecording(player, consensus.reason);
    }
}
