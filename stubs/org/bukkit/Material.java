// Stand-in for the Bukkit server API (org.bukkit): the block and item kinds the plug-in and its tests name, with air/solid/occluding/edible flags and hardness, for building and running the plug-in without a Minecraft server.
package org.bukkit;

/** Flags: a = air, s = solid, o = occluding, e = edible. */
public enum Material {
    /**
     * Only the constants listed in this enum exist. So Material.valueOf of any other vanilla block
     * or item name throws IllegalArgumentException here, though Bukkit's enum has a constant for
     * it.
     */
    AIR("a"), CAVE_AIR("a"), VOID_AIR("a"),
    STONE("so", 1.5f), COBBLESTONE("so", 2), DEEPSLATE("so", 3), GRASS_BLOCK("so", 0.6f), DIRT("so", 0.5f), SAND("so", 0.5f),
    GRAVEL("so", 0.6f), CLAY("so", 0.6f), SNOW_BLOCK("so", 0.2f), SNOW("s", 0.1f), BEDROCK("so", -1), OBSIDIAN("so", 50),
    NETHERRACK("so", 0.4f), BASALT("so", 1.25f), BLACKSTONE("so", 1.5f), SOUL_SAND("so", 0.5f), SOUL_SOIL("so", 0.5f),
    COAL_ORE("so", 3), IRON_ORE("so", 3), COPPER_ORE("so", 3), GOLD_ORE("so", 3), REDSTONE_ORE("so", 3), LAPIS_ORE("so", 3),
    DIAMOND_ORE("so", 3), EMERALD_ORE("so", 3), DEEPSLATE_IRON_ORE("so", 4.5f), DEEPSLATE_GOLD_ORE("so", 4.5f),
    DEEPSLATE_DIAMOND_ORE("so", 4.5f), DEEPSLATE_EMERALD_ORE("so", 4.5f), NETHER_GOLD_ORE("so", 3), NETHER_QUARTZ_ORE("so", 3),
    ANCIENT_DEBRIS("so", 30), IRON_BLOCK("so", 5), DIAMOND_BLOCK("so", 5),
    OAK_LOG("so", 2), OAK_PLANKS("so", 2), OAK_LEAVES("s", 0.2f), OAK_SLAB("s", 2), OAK_STAIRS("s", 2), OAK_FENCE("s", 2),
    OAK_FENCE_GATE("s", 2), OAK_DOOR("s", 3), OAK_TRAPDOOR("s", 3), OAK_SIGN("", 1), STONE_SLAB("s", 2), COBBLESTONE_WALL("s", 2),
    GLASS("s", 0.3f), GRAY_STAINED_GLASS_PANE("s", 0.3f), WHITE_CARPET("s", 0.1f), RED_BED("s", 0.2f), CHEST("s", 2.5f), BARREL("so", 2.5f), SHULKER_BOX("s", 2), HOPPER("s", 3),
    TNT("s"), CRAFTING_TABLE("so", 2.5f), BELL("s", 5), COMMAND_BLOCK("so", -1), BARRIER("s", -1), STRUCTURE_VOID,
    LADDER("", 0.4f), VINE("", 0.2f), WEEPING_VINES, TWISTING_VINES, SCAFFOLDING, COBWEB("", 4),
    CAMPFIRE("s", 2), AMETHYST_CLUSTER("", 1.5f), MANGROVE_ROOTS("s", 0.7f), TORCH,
    ICE("s", 0.5f), PACKED_ICE("so", 0.5f), BLUE_ICE("so", 2.8f), FROSTED_ICE("s", 0.5f), SLIME_BLOCK("s"), HONEY_BLOCK("s"),
    POWDER_SNOW("", 0.25f), WATER("", 100), LAVA("", 100), BUBBLE_COLUMN, KELP, SEAGRASS, TALL_SEAGRASS,
    LILY_PAD, CAKE("s", 0.5f), PLAYER_HEAD("s", 1),
    APPLE("e"), BAKED_POTATO("e"), BEEF("e"), BEETROOT("e"), BEETROOT_SOUP("e"), BREAD("e"), CARROT("e"), CHICKEN("e"), CHORUS_FRUIT("e"),
    COD("e"), COOKED_BEEF("e"), COOKED_CHICKEN("e"), COOKED_COD("e"), COOKED_MUTTON("e"), COOKED_PORKCHOP("e"), COOKED_RABBIT("e"),
    COOKED_SALMON("e"), COOKIE("e"), DRIED_KELP("e"), ENCHANTED_GOLDEN_APPLE("e"), GLOW_BERRIES("e"), GOLDEN_APPLE("e"), GOLDEN_CARROT("e"),
    HONEY_BOTTLE("e"), MELON_SLICE("e"), MUSHROOM_STEW("e"), MUTTON("e"), POISONOUS_POTATO("e"), PORKCHOP("e"), POTATO("e"),
    PUFFERFISH("e"), PUMPKIN_PIE("e"), RABBIT("e"), RABBIT_STEW("e"), ROTTEN_FLESH("e"), SALMON("e"), SPIDER_EYE("e"),
    SUSPICIOUS_STEW("e"), SWEET_BERRIES("e"), TROPICAL_FISH("e"),
    MILK_BUCKET, WATER_BUCKET, LAVA_BUCKET, BUCKET, POTION, SPLASH_POTION, OMINOUS_BOTTLE, EXPERIENCE_BOTTLE,
    ARROW, BOW, CROSSBOW, TRIDENT, SHIELD, ELYTRA, MACE, TOTEM_OF_UNDYING, END_CRYSTAL, WIND_CHARGE, ENDER_PEARL, SNOWBALL,
    FIREWORK_ROCKET, OAK_BOAT, BOOK, PAPER, LIME_DYE, GRAY_DYE, STICK, DIAMOND, IRON_INGOT,
    WOODEN_SWORD, STONE_SWORD, IRON_SWORD, DIAMOND_SWORD, NETHERITE_SWORD,
    WOODEN_PICKAXE, STONE_PICKAXE, IRON_PICKAXE, DIAMOND_PICKAXE, NETHERITE_PICKAXE,
    WOODEN_AXE, STONE_AXE, IRON_AXE, DIAMOND_AXE, NETHERITE_AXE, WOODEN_SHOVEL, IRON_SHOVEL, DIAMOND_SHOVEL, NETHERITE_SHOVEL,
    LEATHER_HELMET, LEATHER_CHESTPLATE, LEATHER_LEGGINGS, LEATHER_BOOTS, IRON_HELMET, IRON_CHESTPLATE, IRON_LEGGINGS, IRON_BOOTS,
    DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS, DIAMOND_BOOTS,
    NETHERITE_HELMET, NETHERITE_CHESTPLATE, NETHERITE_LEGGINGS, NETHERITE_BOOTS;

    private final String flags;
    private final float hardness;

    Material() { this("", 0); }
    Material(String flags) { this(flags, 0); }
    Material(String flags, float hardness) { this.flags = flags; this.hardness = hardness; }

    public boolean isAir() { return flags.indexOf('a') >= 0; }
    public boolean isSolid() { return flags.indexOf('s') >= 0; }
    public boolean isOccluding() { return flags.indexOf('o') >= 0; }
    public boolean isEdible() { return flags.indexOf('e') >= 0; }
    /**
     * Items built with the no-argument constructor, such as MILK_BUCKET or BOW, give a hardness of
     * 0 here. Bukkit's getHardness throws IllegalArgumentException for a material that is not a
     * block.
     */
    public float getHardness() { return hardness; }
}
