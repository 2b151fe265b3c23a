/*
 * Registers the mod with Forge's loader under the shakyhud identifier.
 */
package com.lanranex.shakyhud;

import net.minecraftforge.fml.common.Mod;

@Mod(ShakyHudMod.MOD_ID)
public class ShakyHudMod {
	public static final String MOD_ID = "shakyhud";
}
