// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ZOMBIE, VILLAGER, ITEM, ITEM_FRAME, GLOW_ITEM_FRAME, ARMOR_STAND, CHEST_MINECART, HOPPER_MINECART,
    ARROW, TRIDENT, ENDER_PEARL, FIREWORK_ROCKET, WIND_CHARGE
}
