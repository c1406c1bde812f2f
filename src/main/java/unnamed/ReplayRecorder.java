/*
 * Records a player's movement once per server tick into an in-memory session and writes it with
 * Java serialization to the plugin's "replays" folder. startRecording registers a session keyed by
 * UUID and schedules a repeating task that samples position, rotation, velocity and movement flags
 * each tick. That task ends the recording, saving and unregistering the session, when the player
 * goes offline, when the session key disappears, or once the frame limit is passed.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public final class ReplayRecorder {
    private final Main plugin;
    /**
     * At most one session per player; the key's presence is also what keeps the repeating task
     * sampling.
     */
    private final Map<UUID, ReplaySession> sessions = new ConcurrentHashMap<>();
    private final File replayDir;

    public ReplayRecorder(Main plugin) {
        this.plugin = plugin;
        this.replayDir = new File(plugin.getDataFolder(), "replays");
        if (!replayDir.exists()) replayDir.mkdirs();
    }

    public final void startRecording(Player player, String reason) {
        // A second call while a recording runs is ignored, so the first call's reason is the one
        // saved.
        if (sessions.containsKey(player.getUniqueId())) return;
        ReplaySession session = new ReplaySession(player.getUniqueId(), player.getName(), reason);
        sessions.put(player.getUniqueId(), session);

        // Zero delay and a one-tick period make the task run on every server tick until it cancels
        // itself.
        Bukkit.getScheduler().runTaskTimer(plugin, task -> {
            if (!player.isOnline() || !sessions.containsKey(player.getUniqueId())) {
                // Player left or recording was stopped: save what was captured
                task.cancel();
                saveReplay(session);
                sessions.remove(player.getUniqueId());
                return;
            }
            ReplayFrame frame = new ReplayFrame(
                player.getLocation(),
                player.getVelocity(),
                player.isOnGround(),
                player.isSneaking(),
                player.isSprinting(),
                System.currentTimeMillis()
            );
            session.addFrame(frame);
            // Cap recording at 600 frames (one per tick)
            if (session.getFrames().size() > 600) {
                task.cancel();
                saveReplay(session);
                sessions.remove(player.getUniqueId());
            }
        }, 0L, 1L);
    }

    private void saveReplay(ReplaySession session) {
        // Files are named after the player plus the current milliseconds, e.g.
        // Steve_1700000000000.arc, so separate recordings of one player get distinct names; an
        // IOException only logs a warning and the session is still dropped by the caller.
        File file = new File(replayDir, session.getPlayerName() + "_" + System.currentTimeMillis() + ".arc");
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
            oos.writeObject(session);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save replay for " + session.getPlayerName());
        }
    }

    /**
     * Location and velocity are copied into primitive fields, so a frame serializes without
     * holding Bukkit Location or Vector objects.
     */
    public static final class ReplayFrame implements Serializable {
        private double x, y, z;
        private float yaw, pitch;
        private double velX, velY, velZ;
        private boolean onGround, sneaking, sprinting;
        private long timestamp;

        public ReplayFrame(Location loc, Vector vel, boolean onGround, boolean sneaking, boolean sprinting, long timestamp) {
            this.x = loc.getX();
            this.y = loc.getY();
            this.z = loc.getZ();
            this.yaw = loc.getYaw();
            this.pitch = loc.getPitch();
            this.velX = vel.getX();
            this.velY = vel.getY();
            this.velZ = vel.getZ();
            this.onGround = onGround;
            this.sneaking = sneaking;
            this.sprinting = sprinting;
            this.timestamp = timestamp;
        }
    }

    public static final class ReplaySession implements Serializable {
        private final UUID playerId;
        final String playerName;
        private final String reason;
        final List<ReplayFrame> frames = new ArrayList<>();

        public ReplaySession(UUID playerId, String playerName, String reason) {
            this.playerId = playerId;
            this.playerName = playerName;
            this.reason = reason;
        }

        private void addFrame(ReplayFrame frame) { frames.add(frame); }
        private String getPlayerName() { return playerName; }
        private List<ReplayFrame> getFrames() { return frames; }
    }
}
