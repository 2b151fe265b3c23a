// Stand-in for Minecraft's net.minecraft.util.Mth: only the members that Shaky HUD calls.
package net.minecraft.util;

public final class Mth {
	private Mth() {
	}

	public static float clamp(final float value, final float min, final float max) {
		return value < min ? min : Math.min(value, max);
	}

	public static float wrapDegrees(final float degrees) {
		final float wrapped = degrees % 360.0F;
		if (wrapped >= 180.0F) {
			return wrapped - 360.0F;
		}
		return wrapped < -180.0F ? wrapped + 360.0F : wrapped;
	}
}
