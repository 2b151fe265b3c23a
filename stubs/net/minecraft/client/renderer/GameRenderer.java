// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: only the field of view modifier,
// eased toward 1.0 each tick as vanilla does with no speed effects.
package net.minecraft.client.renderer;

import net.minecraft.util.Mth;

public class GameRenderer {
	private float fov = 1.0F;

	public void tick() {
		this.tickFov();
	}

	private void tickFov() {
		this.fov += (1.0F - this.fov) * 0.5F;
		this.fov = Mth.clamp(this.fov, 0.1F, 1.5F);
	}

	public float getFov() {
		return this.fov;
	}
}
