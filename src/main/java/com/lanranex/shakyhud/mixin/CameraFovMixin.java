package com.lanranex.shakyhud.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Widens the Field of View while sprinting, ramping the bonus in and out.
 * Vanilla movement-FOV is already baked by the time we get here, so we only add a bonus; vanilla keeps easing
 * the same field halfway each tick, so the bonus is added at that rate to settle at its full size.
 */
@Mixin(GameRenderer.class)
public abstract class CameraFovMixin {
	@Unique
	private static final float SHAKYHUD$FOV_RAMP_SECONDS = 1.8F;

	@Unique
	private static final float SHAKYHUD$FOV_DECAY_SECONDS = 0.6F;

	@Unique
	private static final float SHAKYHUD$MAX_FOV_BONUS = 0.35F;

	@Unique
	private static final float SHAKYHUD$SMOOTH_ALPHA = 0.5F;

	@Unique
	private static final float SHAKYHUD$FOV_MODIFIER_FLOOR = 0.1F;

	@Unique
	private static final float SHAKYHUD$FOV_MODIFIER_CEIL = 1.8F;

	@Unique
	private static final float SHAKYHUD$TICK_SECONDS = 1.0F / 20.0F;

	@Unique
	private static final float SHAKYHUD$VANILLA_FOV_EASE = 0.5F;

	@Shadow
	private float fov;

	@Unique
	private float shakyhud$speedFovBonus = 0.0F;

	@Unique
	private float shakyhud$sprintRampProgress = 0.0F;

	@Inject(method = "tickFov", at = @At("TAIL"))
	private void shakyhud$applySpeedFov(CallbackInfo ci) {
		final Minecraft client = Minecraft.getInstance();
		final LocalPlayer player = client.player;
		if (player == null) {
			return;
		}

		if (player.isSprinting()) {
			this.shakyhud$sprintRampProgress = Mth.clamp(
				this.shakyhud$sprintRampProgress + (SHAKYHUD$TICK_SECONDS / SHAKYHUD$FOV_RAMP_SECONDS),
				0.0F,
				1.0F
			);
		} else {
			this.shakyhud$sprintRampProgress = Mth.clamp(
				this.shakyhud$sprintRampProgress - (SHAKYHUD$TICK_SECONDS / SHAKYHUD$FOV_DECAY_SECONDS),
				0.0F,
				1.0F
			);
		}

		final float targetBonus = this.shakyhud$sprintRampProgress * SHAKYHUD$MAX_FOV_BONUS;
		// Each tick, the bonus closes half of the gap to its target.
		this.shakyhud$speedFovBonus += (targetBonus - this.shakyhud$speedFovBonus) * SHAKYHUD$SMOOTH_ALPHA;
		// fov is a multiplier held within 0.1 to 1.8 whatever vanilla adds. At full bonus 0.35,
		// each tick adds 0.175.
		this.fov = Mth.clamp(this.fov + (this.shakyhud$speedFovBonus * SHAKYHUD$VANILLA_FOV_EASE), SHAKYHUD$FOV_MODIFIER_FLOOR, SHAKYHUD$FOV_MODIFIER_CEIL);
	}
}
