/* Paper server stand-in (not the real Bukkit API): a block at coordinates in a world. */
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public record Block(World getWorld, int getX, int getY, int getZ, Material getType) {
}
