// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit;

public enum Material {
    AIR, CHEST, SHULKER_BOX, BUNDLE, WRITTEN_BOOK, MACE, TRIDENT, ENDER_PEARL, FIREWORK_ROCKET, WIND_CHARGE,
    WOODEN_SPEAR, STONE_SPEAR, COPPER_SPEAR, IRON_SPEAR, GOLDEN_SPEAR, DIAMOND_SPEAR, NETHERITE_SPEAR
}
