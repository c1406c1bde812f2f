// Stand-in for the Bukkit server API (org.bukkit): the block and item kinds the plug-in and its tests name, with block/solid/occluding/edible flags and hardness, for building and running the plug-in without a Minecraft server.
package org.bukkit;

/** Flags: a = air, b = block, s = solid, o = occluding, e = edible. */
public enum Material {
    AIR("ab"), CAVE_AIR("ab"), VOID_AIR("ab"),
    STONE("bso", 1.5f), COBBLESTONE("bso", 2), DEEPSLATE("bso", 3), GRASS_BLOCK("bso", 0.6f), DIRT("bso", 0.5f), SAND("bso", 0.5f),
    GRAVEL("bso", 0.6f), CLAY("bso", 0.6f), SNOW_BLOCK("bso", 0.2f), SNOW("bs", 0.1f), BEDROCK("bso", -1), OBSIDIAN("bso", 50),
    NETHERRACK("bso", 0.4f), BASALT("bso", 1.25f), BLACKSTONE("bso", 1.5f), SOUL_SAND("bso", 0.5f), SOUL_SOIL("bso", 0.5f),
    COAL_ORE("bso", 3), IRON_ORE("bso", 3), COPPER_ORE("bso", 3), GOLD_ORE("bso", 3), REDSTONE_ORE("bso", 3), LAPIS_ORE("bso", 3),
    DIAMOND_ORE("bso", 3), EMERALD_ORE("bso", 3), DEEPSLATE_IRON_ORE("bso", 4.5f), DEEPSLATE_GOLD_ORE("bso", 4.5f),
    DEEPSLATE_DIAMOND_ORE("bso", 4.5f), DEEPSLATE_EMERALD_ORE("bso", 4.5f), NETHER_GOLD_ORE("bso", 3), NETHER_QUARTZ_ORE("bso", 3),
    ANCIENT_DEBRIS("bso", 30), IRON_BLOCK("bso", 5), DIAMOND_BLOCK("bso", 5),
    OAK_LOG("bso", 2), OAK_PLANKS("bso", 2), OAK_LEAVES("bs", 0.2f), OAK_SLAB("bs", 2), OAK_STAIRS("bs", 2), OAK_FENCE("bs", 2),
    OAK_FENCE_GATE("bs", 2), OAK_DOOR("bs", 3), OAK_TRAPDOOR("bs", 3), OAK_SIGN("b", 1), STONE_SLAB("bs", 2), COBBLESTONE_WALL("bs", 2),
    GLASS("bs", 0.3f), GRAY_STAINED_GLASS_PANE("bs", 0.3f), WHITE_CARPET("bs", 0.1f), RED_BED("bs", 0.2f), CHEST("bs", 2.5f), BARREL("bso", 2.5f), SHULKER_BOX("bs", 2), HOPPER("bs", 3),
    TNT("bs"), CRAFTING_TABLE("bso", 2.5f), BELL("bs", 5), COMMAND_BLOCK("bso", -1), BARRIER("bs", -1), STRUCTURE_VOID("b"),
    LADDER("b", 0.4f), VINE("b", 0.2f), WEEPING_VINES("b"), TWISTING_VINES("b"), SCAFFOLDING("b"), COBWEB("b", 4),
    CAMPFIRE("bs", 2), AMETHYST_CLUSTER("b", 1.5f), MANGROVE_ROOTS("bs", 0.7f), TORCH("b"),
    ICE("bs", 0.5f), PACKED_ICE("bso", 0.5f), BLUE_ICE("bso", 2.8f), FROSTED_ICE("bs", 0.5f), SLIME_BLOCK("bs"), HONEY_BLOCK("bs"),
    POWDER_SNOW("b", 0.25f), WATER("b", 100), LAVA("b", 100), BUBBLE_COLUMN("b"), KELP("b"), SEAGRASS("b"), TALL_SEAGRASS("b"),
    LILY_PAD("b"), CAKE("bs", 0.5f), PLAYER_HEAD("bs", 1),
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
    public boolean isBlock() { return flags.indexOf('b') >= 0; }
    public boolean isSolid() { return flags.indexOf('s') >= 0; }
    public boolean isOccluding() { return flags.indexOf('o') >= 0; }
    public boolean isEdible() { return flags.indexOf('e') >= 0; }
    public float getHardness() { return hardness; }
    public static Material matchMaterial(String name) {
        try { return valueOf(name.toUpperCase(java.util.Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_')); }
        catch (IllegalArgumentException e) { return null; }
    }
}
