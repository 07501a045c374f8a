// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit;

public record Location(World world, double x, double y, double z) {
}
