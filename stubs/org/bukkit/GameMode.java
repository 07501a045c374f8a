// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
