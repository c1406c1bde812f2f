/*
 * Builds a per-player profile of which Minecraft client a player seems to run and how likely it is
 * modded, from the self-reported brand string plus rotation and attack-timing statistics. The
 * public brand, rotation and attack-timing methods write clients, flags or measurements into a
 * ClientInfo kept in a UUID-keyed map, then call computeVerdict. computeVerdict turns the gathered
 * flags into a label and a confidence and copies the label onto the player's PlayerData when the
 * plugin returns one. Flags only accumulate until the brand method replaces the profile or
 * removeInfo drops it.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public final class ClientChecker {

   private final Main plugin;
   /**
    * A concurrent map, so profiles can be read and replaced from more than one thread; each
    * player's ClientInfo is created lazily by the analysis methods or eagerly by brand detection.
    */
   public final Map<UUID, ClientInfo> profiles = new ConcurrentHashMap<>();

   /**
    * Keywords are matched as substrings of the lowercased brand, and "mixin" sits in both the
    * Forge and Fabric sets, so a brand containing it is recorded as both clients.
    */
   public static final Set<String> forgeKeywords    = new HashSet<>(Arrays.asList("forge", "fml", "mixin", "mixinbootstrap", "tweakermixin", "tweaker"));
   public static final Set<String> fabricKeywords   = new HashSet<>(Arrays.asList("fabric", "fabricloader", "fabric-api", "mixin", "fabric-kotlin"));
   public static final Set<String> lunarKeywords    = new HashSet<>(Arrays.asList("lunar", "lunarclient", "lunar-client", "lunarclient-cn"));
   public static final Set<String> badlionKeywords  = new HashSet<>(Arrays.asList("badlion", "badlionclient", "badlion-client", "badlionclient-mod"));
   public static final Set<String> featherKeywords  = new HashSet<>(Arrays.asList("feather", "featherclient", "feather-client"));
   public static final Set<String> labyModKeywords  = new HashSet<>(Arrays.asList("labymod", "labymodclient", "labymod-client", "laby"));
   public static final Set<String> liquidBounceKeywords = new HashSet<>(Arrays.asList("liquidbounce", "liquid", "lb", "liquidbounce-client"));

   public ClientChecker(Main plugin) {
      this.plugin = plugin;
   }

   /**
    * rawBrand must not be null because it is lowercased at once. Each family is tested in turn and
    * clientName is overwritten by every family that matches, so the last match wins. For example,
    * "fabric-lunar" adds Fabric and LunarClient and leaves clientName as LunarClient. PlayerData
    * keeps the unlowercased brand.
    */
   public void detectBrand(Player player, String rawBrand) {
      ClientInfo info = new ClientInfo();
      info.brand = rawBrand.toLowerCase();
      PlayerData data = this.plugin.getPlayerData(player);
      if(data != null) data.clientBrand = rawBrand;

      String lower = rawBrand.toLowerCase();

      // The break stops at the first keyword that hits, so a family is added once even when
      // several of its keywords match.
      for(String k : forgeKeywords) { if(lower.contains(k)) { info.addClient("Forge"); info.clientName = "Forge"; break; } }
      for(String k : fabricKeywords) { if(lower.contains(k)) { info.addClient("Fabric"); info.clientName = "Fabric"; break; } }
      for(String k : lunarKeywords) { if(lower.contains(k)) { info.addClient("LunarClient"); info.clientName = "LunarClient"; break; } }
      for(String k : badlionKeywords) { if(lower.contains(k)) { info.addClient("BadlionClient"); info.clientName = "BadlionClient"; break; } }
      for(String k : featherKeywords) { if(lower.contains(k)) { info.addClient("FeatherClient"); info.clientName = "FeatherClient"; break; } }
      for(String k : labyModKeywords) { if(lower.contains(k)) { info.addClient("LabyMod"); info.clientName = "LabyMod"; break; } }
      for(String k : liquidBounceKeywords) { if(lower.contains(k)) { info.addClient("LiquidBounce"); info.clientName = "LiquidBounce"; break; } }

      // Puts a fresh ClientInfo, discarding any flags and measurements from earlier rotation or
      // timing analysis.
      profiles.put(player.getUniqueId(), info);
      computeVerdict(player);
   }

   /**
    * Same matching as the public overload, but it fills the given info without storing it or
    * recomputing a verdict.
    */
   private static void detectBrand(ClientInfo info, String raw) {
      String lower = raw.toLowerCase();
      for(String k : forgeKeywords) { if(lower.contains(k)) { info.addClient("Forge"); info.clientName = "Forge"; break; } }
      for(String k : fabricKeywords) { if(lower.contains(k)) { info.addClient("Fabric"); info.clientName = "Fabric"; break; } }
      for(String k : lunarKeywords) { if(lower.contains(k)) { info.addClient("LunarClient"); info.clientName = "LunarClient"; break; } }
      for(String k : badlionKeywords) { if(lower.contains(k)) { info.addClient("BadlionClient"); info.clientName = "BadlionClient"; break; } }
      for(String k : featherKeywords) { if(lower.contains(k)) { info.addClient("FeatherClient"); info.clientName = "FeatherClient"; break; } }
      for(String k : labyModKeywords) { if(lower.contains(k)) { info.addClient("LabyMod"); info.clientName = "LabyMod"; break; } }
      for(String k : liquidBounceKeywords) { if(lower.contains(k)) { info.addClient("LiquidBounce"); info.clientName = "LiquidBounce"; break; } }
   }

   /**
    * Creates an empty profile if none exists, even when the early return below then skips the
    * analysis.
    */
   public final void analyzeRotation(Player player, PlayerData data) {
      ClientInfo info = profiles.get(player.getUniqueId());
      if(info == null) { info = new ClientInfo(); profiles.put(player.getUniqueId(), info); }

      List<Float> yawHistory = data.yawDeltas;
      List<Float> pitchHistory = data.pitchDeltas;

      List<Double> yawDoubles = new ArrayList<>();
      List<Double> pitchDoubles = new ArrayList<>();
      for(Float f : yawHistory) yawDoubles.add(f.doubleValue());
      for(Float f : pitchHistory) pitchDoubles.add(f.doubleValue());
      // Both histories need at least ten deltas; with fewer, the method returns without
      // recomputing the verdict.
      if(yawDoubles.size() < 10 || pitchDoubles.size() < 10) return;

      double yawGcd = gcdOf(yawDoubles);
      double pitchGcd = gcdOf(pitchDoubles);
      double yawVar = variance(yawDoubles);
      double pitchVar = variance(pitchDoubles);

      info.yawGcd = yawGcd; info.pitchGcd = pitchGcd;
      info.yawVariance = yawVar; info.pitchVariance = pitchVar;

      // The > 0 test leaves out a zero result, which gcdOf gives for fewer than two values and gcd
      // gives when every delta is zero.
      if(yawGcd < 1.0E-4 && yawGcd > 0) info.addFlag("robotic-yaw-gcd");
      if(pitchGcd < 1.0E-4 && pitchGcd > 0) info.addFlag("robotic-pitch-gcd");
      // Only yaw variance is tested; pitch variance is stored but does not raise a flag.
      if(yawVar < 5.0E-5 && yawVar > 0) info.addFlag("perfect-smoothness");

      final int snapCount = data.snapCount;
      final int smoothCount = data.smoothCount;
      // The counts come from PlayerData. More than five means six or more.
      if(snapCount > 5) info.addFlag("high-snap-count");
      if(smoothCount > 5) info.addFlag("high-smooth-count");
      computeVerdict(player);
   }

   /**
    * Applies the same snap and smooth thresholds as analyzeRotation, without touching the profile
    * map or the verdict.
    */
   private static void flagSnaps(PlayerData data, ClientInfo info) {
      final int snapCount = data.snapCount;
      final int smoothCount = data.smoothCount;
      if(snapCount > 5) info.addFlag("high-snap-count");
      if(smoothCount > 5) info.addFlag("high-smooth-count");
   }

   public final void analyzeAttackTiming(Player player, PlayerData data) {
      ClientInfo info = profiles.get(player.getUniqueId());
      if(info == null) { info = new ClientInfo(); profiles.put(player.getUniqueId(), info); }

      final long attackTime = data.lastAttackTime;
      final long moveTime = data.lastMoveTime;
      // Both timestamps must be positive, so a player who has not yet both attacked and moved is
      // never flagged. For example, attack 1003 and move 1000 give a delay of 3, which is below 5
      // and adds the flag.
      if(attackTime > 0L && moveTime > 0L) {
         final long delay = Math.abs(attackTime - moveTime);
         info.moveDelay = delay;
         if(delay < 5L) info.addFlag("instant-move-attack");
      }
      computeVerdict(player);
   }

   /**
    * Without a profile nothing is written. Otherwise the verdict is rebuilt from scratch each
    * call, starting at Vanilla with confidence 0.0, and a detected brand raises it to 0.8.
    */
   public final void computeVerdict(Player player) {
      ClientInfo info = profiles.get(player.getUniqueId());
      if(info == null) return;

      String verdict = "Vanilla"; double confidence = 0.0D;

      if(info.clientName != null && !info.clientName.isEmpty()) { verdict = info.clientName; confidence = 0.8D; }

      // Each later rule overwrites the verdict while confidence only rises, so the last matching
      // rule names the client; the instant-attack rule names it only below its own 0.7, so it
      // never replaces a stronger verdict.
      if(info.hasFlag("robotic-yaw-gcd") && info.hasFlag("robotic-pitch-gcd")) { verdict = "Hacked Client"; confidence = Math.max(confidence, 0.98D); }
      else if(info.hasFlag("robotic-yaw-gcd") || info.hasFlag("robotic-pitch-gcd")) { verdict = "Suspicious Client"; confidence = Math.max(confidence, 0.85D); }

      // The Hacked Client label needs confidence above 0.9, which here only both robotic flags
      // (0.98) reach. One robotic flag leaves 0.85, so the label becomes Aimbot/Modded at 0.92.
      if(info.hasFlag("perfect-smoothness")) { verdict = confidence > 0.9D ? "Hacked Client" : "Aimbot/Modded"; confidence = Math.max(confidence, 0.92D); }

      // This rule overrides every earlier label. The high-smooth-count flag is never read when
      // forming the verdict.
      if(info.hasFlag("high-snap-count")) { verdict = "Hacked Client (KillAura)"; confidence = Math.max(confidence, 0.97D); }

      if(info.hasFlag("instant-move-attack") && confidence < 0.7D) { verdict = "PvP Client"; confidence = Math.max(confidence, 0.7D); }

      // The label and confidence stay on the profile, and the plugin's PlayerData gets only the
      // label.
      info.verdict = verdict; info.confidence = confidence;
      PlayerData data = this.plugin.getPlayerData(player);
      if(data != null) data.clientVerdict = verdict;
   }

   // Common divisor of all values; stops early once it drops below the tolerance
   private static double gcdOf(List<Double> values) {
      // Returning 0 for too few values lets callers treat the result as "no flag" through their >
      // 0 checks.
      if(values.size() < 2) return 0.0D;
      double currentGcd = values.get(0);
      for(int i = 1; i < values.size(); ++i) {
         currentGcd = gcd(currentGcd, values.get(i));
         // Once the running divisor is this small, further values cannot raise it above the
         // rotation thresholds' range, so the loop stops.
         if(currentGcd < 0.001D) return currentGcd;
      }
      return currentGcd;
   }

   /**
    * Euclid's algorithm on doubles using the remainder; it ends when the remainder reaches 0.001
    * or less, so the result is an approximate common divisor. For example, gcd(1.5, 0.5) finds 1.5
    * % 0.5 = 0, then returns 0.5. Absolute values let negative deltas count.
    */
   private static double gcd(double a, double b) {
      a = Math.abs(a); b = Math.abs(b);
      while(b > 0.001D) { double t = a % b; a = b; b = t; }
      return a;
   }

   /**
    * Population variance, dividing by the count rather than count minus one. For example, [1, 3]
    * has mean 2 and variance 1.
    */
   private static double variance(List<Double> values) {
      if(values.isEmpty()) return 0.0D;
      double mean = values.stream().mapToDouble(Double::doubleValue).average().orElse(0.0D);
      return values.stream().mapToDouble(v -> Math.pow(v - mean, 2.0D)).average().orElse(0.0D);
   }

   private ClientInfo getInfo(Player player) { return this.profiles.get(player.getUniqueId()); }
   /**
    * After removal, the next analysis call for the player starts over with an empty profile.
    */
   public void removeInfo(Player player) { this.profiles.remove(player.getUniqueId()); }

   /**
    * A mutable per-player record. The outer class writes most fields directly, and the two sets
    * de-duplicate repeated clients and flags.
    */
   public static final class ClientInfo {
      public String brand;
      public String clientName;
      private final Set<String> clients = new HashSet<>();
      private final Set<String> flags   = new HashSet<>();
      double yawGcd;
      double pitchGcd;
      double yawVariance;
      double pitchVariance;
      long moveDelay;
      String verdict;
      /**
       * The verdict stays null and the confidence 0 until computeVerdict runs for the player.
       */
      double confidence;

      private void setBrand(String brand) { this.brand = brand; }
      private String getBrand() { return this.brand; }
      private void setClientName(String name) { this.clientName = name; }
      private String getClientName() { return this.clientName; }
      public final void addClient(String c) { this.clients.add(c); }
      private Set<String> getClients() { return this.clients; }
      public final void addFlag(String f) { this.flags.add(f); }
      public final boolean hasFlag(String f) { return this.flags.contains(f); }
      private Set<String> getFlags() { return this.flags; }
      private void setYawGcd(double d) { this.yawGcd = d; }
      private double getYawGcd() { return this.yawGcd; }
      private void setPitchGcd(double d) { this.pitchGcd = d; }
      private double getPitchGcd() { return this.pitchGcd; }
      private void setYawVariance(double v) { this.yawVariance = v; }
      private double getYawVariance() { return this.yawVariance; }
      private void setPitchVariance(double v) { this.pitchVariance = v; }
      private double getPitchVariance() { return this.pitchVariance; }
      private void setMoveDelay(long d) { this.moveDelay = d; }
      private long getMoveDelay() { return this.moveDelay; }
      private void setVerdict(String v) { this.verdict = v; }
      private String getVerdict() { return this.verdict; }
      private void setConfidence(double c) { this.confidence = c; }
      private double getConfidence() { return this.confidence; }
   }
}
