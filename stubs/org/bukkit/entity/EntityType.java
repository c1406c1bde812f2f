// Stand-in for the Bukkit server API (org.bukkit.entity): entity kinds with the class spawned for each and its box size, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

public enum EntityType {
    /**
     * Here WARDEN gives Monster and COW, PIG, SHEEP and CHICKEN give Animals, where Bukkit's
     * getEntityClass gives each its own interface, such as Warden or Cow.
     */
    PLAYER(Player.class, 0.6, 1.8), ZOMBIE(Zombie.class, 0.6, 1.95), SKELETON(Skeleton.class, 0.6, 1.99), CREEPER(Creeper.class, 0.6, 1.7),
    SPIDER(Spider.class, 1.4, 0.9), CAVE_SPIDER(CaveSpider.class, 0.7, 0.5), ENDERMAN(Enderman.class, 0.6, 2.9),
    SILVERFISH(Silverfish.class, 0.4, 0.3), VEX(Vex.class, 0.4, 0.8), WITHER(Wither.class, 0.9, 3.5), WARDEN(Monster.class, 0.9, 2.9),
    ELDER_GUARDIAN(ElderGuardian.class, 1.9975, 1.9975), ENDER_DRAGON(EnderDragon.class, 16, 8),
    SLIME(Slime.class, 0.52, 0.52), MAGMA_CUBE(MagmaCube.class, 0.52, 0.52), GHAST(Ghast.class, 4, 4), PHANTOM(Phantom.class, 0.9, 0.5),
    BAT(Bat.class, 0.5, 0.9), BEE(Bee.class, 0.7, 0.6), PARROT(Parrot.class, 0.5, 0.9), COW(Animals.class, 0.9, 1.4), PIG(Animals.class, 0.9, 0.9),
    SHEEP(Animals.class, 0.9, 1.3), CHICKEN(Animals.class, 0.4, 0.7), SQUID(WaterMob.class, 0.8, 0.8), IRON_GOLEM(Golem.class, 1.4, 2.7),
    SHULKER(Shulker.class, 1, 1), ARMOR_STAND(LivingEntity.class, 0.5, 1.975),
    ARROW(Arrow.class, 0.5, 0.5), WIND_CHARGE(Projectile.class, 0.3125, 0.3125), ITEM(Item.class, 0.25, 0.25),
    FALLING_BLOCK(FallingBlock.class, 0.98, 0.98), TNT(TNTPrimed.class, 0.98, 0.98), END_CRYSTAL(EnderCrystal.class, 2, 2), BOAT(Boat.class, 1.375, 0.5625);

    private final Class<? extends Entity> entityClass;
    private final double width, height;

    EntityType(Class<? extends Entity> entityClass, double width, double height) { this.entityClass = entityClass; this.width = width; this.height = height; }
    public Class<? extends Entity> getEntityClass() { return entityClass; }
    double getWidth() { return width; }
    double getHeight() { return height; }
}
