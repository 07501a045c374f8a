// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit.block;

import org.bukkit.Material;

public class ShulkerBox extends Container {
    public ShulkerBox(Material type) {
        super(type, 27);
    }
}
