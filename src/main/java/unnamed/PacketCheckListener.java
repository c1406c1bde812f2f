package unnamed;

import com.alpha.alphaac.Main;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListener;
import com.github.retrooper.packetevents.event.PacketListenerCommon;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClientStatus;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientWindowConfirmation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMoveAndRotation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRotation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityVelocity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPluginMessage;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWindowConfirmation;

import java.nio.charset.StandardCharsets;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public final class PacketCheckListener extends PacketListenerCommon implements PacketListener, Runnable {
    private Main plugin;

    public void setPlugin(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        PacketEvents.getAPI().getEventManager().registerListener(this, PacketListenerPriority.LOWEST);
        this.plugin.getLogger().info("[AlphaAC] PacketEvents engine started.");
    }

    private void unregister() {
        try {
            PacketEvents.getAPI().getEventManager().unregisterListener(this);
        } catch (Throwable throwable) {
            // ignored
        }
    }

    public final void onPacketReceive(PacketReceiveEvent packetReceiveEvent) {
        Player sender = packetReceiveEvent.getPlayer();
        if (sender == null) {
            return;
        }
        if (this.plugin.pingTracker != null) {
            if (packetReceiveEvent.getPacketType() == PacketType.Play.Client.PONG) {
                int pongId = new WrapperPlayClientPong(packetReceiveEvent).getId();
                Integer pendingId = this.plugin.pingTracker.pendingPings.get(sender);
                if (pendingId != null && pendingId == pongId) {
                    long sentTime = this.plugin.pingTracker.pingSentTimes.getOrDefault(sender, 0L);
                    long latency = System.currentTimeMillis() - sentTime;
                    PlayerData pongData = this.plugin.getPlayerData(sender);
                    if (pongData != null) {
                        pongData.latency = (int)latency;
                    }
                    this.plugin.pingTracker.pendingPings.remove(sender);
                    this.plugin.pingTracker.pingSentTimes.remove(sender);
                }
            }
        }
        try {
            Object eventPlayer = packetReceiveEvent.getPlayer();
            if (!(eventPlayer instanceof Player)) {
                return;
            }
            Player player = (Player)eventPlayer;
            if (player.getGameMode() == GameMode.CREATIVE) {
                return;
            }
            PlayerData data = this.plugin.getPlayerData(player);
            if (data == null || !this.plugin.checksEnabled) {
                return;
            }
            PacketTypeCommon packetType = packetReceiveEvent.getPacketType();
            long now = System.currentTimeMillis();
            if (!data.exempt && !data.isLagging()) {
                if (packetReceiveEvent.getPacketType() == PacketType.Play.Client.ANIMATION) {
                    data.lastSwingTime = System.currentTimeMillis();
                    data.swung = true;
                } else if (packetReceiveEvent.getPacketType() == PacketType.Play.Client.INTERACT_ENTITY) {
                    WrapperPlayClientInteractEntity.InteractAction interactAction = new WrapperPlayClientInteractEntity(packetReceiveEvent).getAction();
                    long attackTime = System.currentTimeMillis();
                    long sinceSwing = attackTime - data.lastSwingTime;
                    if (interactAction == WrapperPlayClientInteractEntity.InteractAction.ATTACK) {
                        if (!data.swung && sinceSwing > 100L) {
                            data.increaseBuffer("NoSwing", 2.0);
                            if (data.getBuffer("NoSwing") > 8.0) {
                                this.plugin.flag(player, "Killaura", "NoSwing (attack without animation)", null);
                                data.setBuffer("NoSwing", 4.0);
                                packetReceiveEvent.setCancelled(true);
                            }
                        }
                        data.swung = false;
                        KillauraCheck.checkMultiHit(player, data, attackTime, packetReceiveEvent, this.plugin);
                    }
                } else if (packetReceiveEvent.getPacketType() == PacketType.Play.Client.PLAYER_DIGGING) {
                    DiggingAction diggingAction = new WrapperPlayClientPlayerDigging(packetReceiveEvent).getAction();
                    if (diggingAction == DiggingAction.START_DIGGING || diggingAction == DiggingAction.CANCELLED_DIGGING || diggingAction == DiggingAction.FINISHED_DIGGING) {
                        data.lastDiggingTime = System.currentTimeMillis();
                    }
                } else if (packetReceiveEvent.getPacketType() == PacketType.Play.Client.USE_ITEM) {
                    data.lastUseItemTime = System.currentTimeMillis();
                }
            }
            BadPacketsCheck.checkPacket(player, data, packetReceiveEvent, this.plugin);
            if (data.clientVersion == null) {
                try {
                    ClientVersion clientVersion = packetReceiveEvent.getUser().getClientVersion();
                    data.clientVersion = clientVersion != null ? clientVersion.name() : "Unknown";
                } catch (Throwable throwable) {
                    data.clientVersion = "Unknown";
                }
            }
            if (packetType.equals(PacketType.Play.Client.WINDOW_CONFIRMATION)) {
                int actionId = new WrapperPlayClientWindowConfirmation(packetReceiveEvent).getActionId();
                if (data.pendingTransactions.remove(actionId)) {
                    // only the latest request's send time is kept, so only its reply times the ping
                    if (actionId == data.lastTransactionId) {
                        data.transactionPing = (int)(System.currentTimeMillis() - data.lastTransactionSent);
                    }
                    data.lastTransactionReply = System.currentTimeMillis();
                }
                return;
            }
            if (packetType.equals(PacketType.Play.Client.PLAYER_FLYING) || packetType.equals(PacketType.Play.Client.PLAYER_POSITION) || packetType.equals(PacketType.Play.Client.PLAYER_ROTATION) || packetType.equals(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION)) {
                WrapperPlayClientPlayerFlying flying = new WrapperPlayClientPlayerFlying(packetReceiveEvent);
                if (this.plugin.activityMonitor != null) {
                    this.plugin.activityMonitor.record(player, player.isOnGround() ? ActivityMonitor.ActivityType.POSITION : ActivityMonitor.ActivityType.POSITION_LOOK, now);
                }
                long lastFlying = data.lastFlyingTime;
                if (lastFlying != 0L) {
                    if (this.plugin.timingAnalyzer != null) {
                        this.plugin.timingAnalyzer.checkTickBase(player, data, now, lastFlying);
                    }
                    long delta = now - lastFlying;
                    data.isLagging();
                    data.recordPingSample();
                    int ping = data.getPing();
                    double variance = data.getPingVariance();
                    TimerCheck.checkTimer(player, data, delta, ping, variance, this.plugin);
                }
                data.lastFlyingTime = now;
                data.lastMoveTime = now;
                data.flyingPackets++;
                try {
                    data.clientOnGround = flying.isOnGround();
                } catch (Exception exception) {
                    // ignored
                }
            } else if (packetType.equals(PacketType.Play.Client.ANIMATION)) {
                data.lastSwingTime = now;
                data.swung = true;
                if (this.plugin.activityMonitor != null) {
                    this.plugin.activityMonitor.record(player, ActivityMonitor.ActivityType.ANIMATION, now);
                }
                long clickInterval = now - data.lastAnimationTime;
                data.lastAnimationTime = now;
                if (this.plugin.isCheckEnabled("combat", "autoclicker") && !data.exempt && !data.isDigging() && !data.isPlacing()) {
                    int cps = data.getCps();
                    if (cps > 18) {
                        data.increaseBuffer("AutoClicker", 3.0);
                        if (data.getBuffer("AutoClicker") > 5.0) {
                            this.plugin.flag(player, "AutoClicker", String.format("high-cps (cps=%d)", cps), null);
                            data.setBuffer("AutoClicker", 2.0);
                        }
                    }
                    if (clickInterval < 1000L && clickInterval > 0L) {
                        data.addClickDelay((int)clickInterval);
                        double clickVariance = data.getClickVariance();
                        if (data.clickDelays.size() >= 12 && clickVariance < 2.0 && !data.isLagging()) {
                            data.increaseBuffer("AutoClicker", 3.0);
                            if (data.getBuffer("AutoClicker") > 5.0) {
                                this.plugin.flag(player, "AutoClicker", String.format("blatant-consistency (var=%.3f)", clickVariance), null);
                                data.setBuffer("AutoClicker", 2.0);
                            }
                        } else if (data.clickDelays.size() >= 15 && clickVariance < 6.0 && !data.isLagging()) {
                            data.increaseBuffer("AutoClicker", 1.5);
                            if (data.getBuffer("AutoClicker") > 6.0) {
                                this.plugin.flag(player, "AutoClicker", String.format("consistent (var=%.2f)", clickVariance), null);
                                data.setBuffer("AutoClicker", 3.0);
                            }
                        } else {
                            data.decreaseBuffer("AutoClicker", 0.1);
                        }
                    }
                }
            } else if (packetType.equals(PacketType.Play.Client.INTERACT_ENTITY)) {
                try {
                    Entity entity;
                    Location location;
                    PositionSnapshot record;
                    WrapperPlayClientInteractEntity wrapperPlayClientInteractEntity = new WrapperPlayClientInteractEntity(packetReceiveEvent);
                    if (this.plugin.activityMonitor != null) {
                        this.plugin.activityMonitor.record(player, ActivityMonitor.ActivityType.INTERACT, now);
                    }
                    if (wrapperPlayClientInteractEntity.getAction() == WrapperPlayClientInteractEntity.InteractAction.ATTACK) {
                        data.lastAttackTime = now;
                        int entityId = wrapperPlayClientInteractEntity.getEntityId();
                        data.lastAttackedEntityId = entityId;
                        entity = null;
                        location = null;
                        PositionSnapshot tracked = data.getTrackedPosition(entityId);
                        // prefer the tracked position while it is recent
                        if (tracked != null && (record = data.trackedEntities.get(entityId)) != null && System.currentTimeMillis() - record.timestamp < 5000L) {
                            location = tracked.toLocation(player.getWorld());
                        }
                        for (Entity worldEntity : player.getWorld().getEntities()) {
                            if (worldEntity.getEntityId() != entityId) continue;
                            entity = worldEntity;
                            if (location == null) {
                                location = worldEntity.getLocation();
                            }
                            break;
                        }
                        if (tracked != null) {
                            data.setTrackedPosition(entityId, tracked);
                        } else if (location != null) {
                            data.updateTrackedPosition(entityId, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
                        }
                        Entity targetEntity = entity;
                        Location targetLocation = location;
                        this.plugin.getServer().getScheduler().runTask(this.plugin, () -> {
                            if (!player.isOnline()) {
                                return;
                            }
                            if (targetEntity != null && targetEntity.isValid()) {
                                if (this.plugin.timingAnalyzer != null) {
                                    this.plugin.timingAnalyzer.checkBackTrack(player, data, now, data.lastMoveTime);
                                }
                                this.plugin.attackProcessor.checkKillauraRotation(player, targetEntity, targetLocation);
                            }
                        });
                    }
                } catch (Exception exception) {
                    // ignored
                }
            } else if (packetType.equals(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT)) {
                Material material;
                if (this.plugin.activityMonitor != null) {
                    this.plugin.activityMonitor.record(player, ActivityMonitor.ActivityType.BLOCK_PLACE, now);
                }
                ItemStack mainHandItem = player.getInventory().getItemInMainHand();
                ItemStack offHandItem = player.getInventory().getItemInOffHand();
                boolean mainHandUsable = false;
                if (mainHandItem != null) {
                    material = mainHandItem.getType();
                    String materialName = material.name();
                    mainHandUsable = material.isEdible() || materialName.contains("SHIELD") || materialName.contains("BOW") || materialName.contains("TRIDENT") || materialName.contains("POTION") || materialName.contains("DRINK") || materialName.contains("STEW");
                }
                boolean offHandUsable = false;
                if (offHandItem != null) {
                    material = offHandItem.getType();
                    String materialName = material.name();
                    offHandUsable = material.isEdible() || materialName.contains("SHIELD") || materialName.contains("BOW") || materialName.contains("TRIDENT") || materialName.contains("POTION") || materialName.contains("DRINK") || materialName.contains("STEW");
                }
                if (mainHandUsable || offHandUsable) {
                    data.setUsingItem(true);
                }
            } else if (packetType.equals(PacketType.Play.Client.PLAYER_DIGGING)) {
                WrapperPlayClientPlayerDigging wrapperPlayClientPlayerDigging = new WrapperPlayClientPlayerDigging(packetReceiveEvent);
                DiggingAction diggingAction = wrapperPlayClientPlayerDigging.getAction();
                if (diggingAction == DiggingAction.RELEASE_USE_ITEM || diggingAction == DiggingAction.DROP_ITEM || diggingAction == DiggingAction.DROP_ITEM_STACK) {
                    data.setUsingItem(false);
                }
                if (diggingAction == DiggingAction.START_DIGGING || diggingAction == DiggingAction.CANCELLED_DIGGING || diggingAction == DiggingAction.FINISHED_DIGGING) {
                    data.lastBlockActionTime = System.currentTimeMillis();
                    if (diggingAction == DiggingAction.START_DIGGING) {
                        data.digStartTime = System.currentTimeMillis();
                        data.digLocation = new Location(player.getWorld(), wrapperPlayClientPlayerDigging.getBlockPosition().getX(), wrapperPlayClientPlayerDigging.getBlockPosition().getY(), wrapperPlayClientPlayerDigging.getBlockPosition().getZ());
                    }
                }
            } else if (packetType.equals(PacketType.Play.Client.CLIENT_STATUS)) {
                try {
                    if (new WrapperPlayClientClientStatus(packetReceiveEvent).getAction() == WrapperPlayClientClientStatus.Action.OPEN_INVENTORY_ACHIEVEMENT) {
                        data.setInventoryOpen(true);
                    }
                } catch (Exception exception) {
                    // ignored
                }
            } else if (packetType.equals(PacketType.Play.Client.CLICK_WINDOW)) {
                data.setInventoryOpen(true);
                double speed = data.horizontalSpeed;
                if (this.plugin.isCheckEnabled("movement", "guimove") && !data.isMovementExempt() && data.movingTicks > 10 && data.getInventoryOpenTicks() > 25 && speed > 0.22) {
                    data.increaseBuffer("GuiMove", 2.0);
                    if (data.getBuffer("GuiMove") > 8.0) {
                        this.plugin.flag(player, "GuiMove", String.format("click-move (spd=%.2f)", speed), null);
                        data.setBuffer("GuiMove", 5.0);
                    }
                }
            } else if (packetType.equals(PacketType.Play.Client.CLOSE_WINDOW)) {
                data.setInventoryOpen(false);
            } else if (packetType.equals(PacketType.Play.Client.HELD_ITEM_CHANGE)) {
                data.setUsingItem(false);
                data.lastSlotChangeTime = now;
            }
        }
        catch (Throwable throwable) {
            this.plugin.logError(throwable, "PacketEvents_Receive");
        }
    }

    public final void onPacketSend(PacketSendEvent packetSendEvent) {
        try {
            if (!this.plugin.checksEnabled) {
                return;
            }
            Object eventPlayer = packetSendEvent.getPlayer();
            if (!(eventPlayer instanceof Player)) {
                return;
            }
            Player player = (Player)eventPlayer;
            if (Main.isExempt(player)) {
                return;
            }
            PlayerData data = this.plugin.getPlayerData(player);
            if (data == null) {
                return;
            }
            if (packetSendEvent.getPacketType().equals(PacketType.Play.Server.WINDOW_CONFIRMATION)) {
                int actionId = new WrapperPlayServerWindowConfirmation(packetSendEvent).getActionId();
                data.lastTransactionId = actionId;
                data.pendingTransactions.offer(actionId);
                data.lastTransactionSent = System.currentTimeMillis();
                while (data.pendingTransactions.size() > 20) {
                    data.pendingTransactions.poll();
                }
                return;
            }
            if (packetSendEvent.getPacketType().equals(PacketType.Play.Server.PLUGIN_MESSAGE)) {
                WrapperPlayServerPluginMessage message = new WrapperPlayServerPluginMessage(packetSendEvent);
                String channelName = message.getChannelName();
                if ("minecraft:register".equals(channelName) || "REGISTER".equals(channelName)) {
                    byte[] payload = message.getData();
                    if (payload != null) {
                        // keep only vanilla and bungeecord channels in the registration payload
                        String registered = new String(payload, StandardCharsets.UTF_8);
                        StringBuilder stringBuilder = new StringBuilder();
                        for (String channel : registered.split("\u0000")) {
                            if (!channel.startsWith("minecraft:") && !channel.startsWith("bungeecord:") && !channel.equals("REGISTER")) continue;
                            if (stringBuilder.length() > 0) {
                                stringBuilder.append("\u0000");
                            }
                            stringBuilder.append(channel);
                        }
                        message.setData(stringBuilder.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
            if (packetSendEvent.getPacketType().equals(PacketType.Play.Server.ENTITY_TELEPORT)) {
                WrapperPlayServerEntityTeleport teleport = new WrapperPlayServerEntityTeleport(packetSendEvent);
                data.updateTrackedPosition(teleport.getEntityId(), teleport.getPosition().getX(), teleport.getPosition().getY(), teleport.getPosition().getZ(), teleport.getYaw(), teleport.getPitch());
            } else if (packetSendEvent.getPacketType().equals(PacketType.Play.Server.ENTITY_RELATIVE_MOVE)) {
                WrapperPlayServerEntityRelativeMove move = new WrapperPlayServerEntityRelativeMove(packetSendEvent);
                PositionSnapshot tracked = data.getTrackedPosition(move.getEntityId());
                int entityId = move.getEntityId();
                if (tracked != null) {
                    double x = tracked.posX + move.getDeltaX();
                    double y = tracked.posY + move.getDeltaY();
                    double z = tracked.posZ + move.getDeltaZ();
                    PositionSnapshot record = data.trackedEntities.get(entityId);
                    if (record == null) {
                        record = new PositionSnapshot(entityId, x, y, z, 0.0f, 0.0f);
                        data.trackedEntities.put(entityId, record);
                    } else {
                        record.posX = x;
                        record.posY = y;
                        record.posZ = z;
                        record.timestamp = System.currentTimeMillis();
                    }
                    data.setTrackedPosition(entityId, record);
                }
            } else if (packetSendEvent.getPacketType().equals(PacketType.Play.Server.ENTITY_RELATIVE_MOVE_AND_ROTATION)) {
                WrapperPlayServerEntityRelativeMoveAndRotation moveAndRotation = new WrapperPlayServerEntityRelativeMoveAndRotation(packetSendEvent);
                PositionSnapshot tracked = data.getTrackedPosition(moveAndRotation.getEntityId());
                int entityId = moveAndRotation.getEntityId();
                if (tracked != null) {
                    data.updateTrackedPosition(entityId, tracked.posX + moveAndRotation.getDeltaX(), tracked.posY + moveAndRotation.getDeltaY(), tracked.posZ + moveAndRotation.getDeltaZ(), moveAndRotation.getYaw(), moveAndRotation.getPitch());
                }
            } else if (packetSendEvent.getPacketType().equals(PacketType.Play.Server.ENTITY_ROTATION)) {
                WrapperPlayServerEntityRotation rotation = new WrapperPlayServerEntityRotation(packetSendEvent);
                PositionSnapshot tracked = data.getTrackedPosition(rotation.getEntityId());
                if (tracked != null) {
                    tracked.yaw = rotation.getYaw();
                    tracked.pitch = rotation.getPitch();
                }
            } else if (packetSendEvent.getPacketType().equals(PacketType.Play.Server.ENTITY_VELOCITY)) {
                WrapperPlayServerEntityVelocity velocityPacket = new WrapperPlayServerEntityVelocity(packetSendEvent);
                if (velocityPacket.getEntityId() == player.getEntityId()) {
                    Vector3d velocity = velocityPacket.getVelocity();
                    Vector vector = new Vector(velocity.getX(), velocity.getY(), velocity.getZ());
                    data.velocityQueue.offer(vector.clone());
                    while (data.velocityQueue.size() > 5) {
                        data.velocityQueue.poll();
                    }
                    data.lastVelocity = vector.clone();
                    data.lastVelocityTime = System.currentTimeMillis();
                    data.velocityTick = data.tickCount;
                }
            }
        }
        catch (Throwable throwable) {
            // ignored
        }
    }

    private static long gcd(long first, long second) {
        long x = first;
        long y = second;
        while (y != 0L) {
            long divisor = y;
            y = x % y;
            x = divisor;
        }
        return x;
    }
}
