// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter: the level the camera is set up in; no blocks here.
package net.minecraft.world.level;

public interface BlockGetter {
}
