/*
 * After the vanilla camera setup each frame, lowers the camera by a damped spring dip plus a
 * fading sine shake whenever the local player goes from airborne to grounded. Landing detection, a
 * clamped real-time frame delta and the spring state live in fields on the camera instance and
 * carry over between frames.
 */
package com.lanranex.shakyhud.mixin;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Simulates landing impact via a damped spring dip and a short shake on the camera.
 */
@Mixin(Camera.class)
public abstract class CameraLandingImpactMixin {
	/**
	 * Each landing adds this many blocks of dip. With stiffness 500 and damping 15 the spring is
	 * underdamped, so the camera sinks, swings a little past rest and settles.
	 */
	@Unique
	private static final float CAMERA_DIP_KICK_BLOCKS = 0.14F;

	@Unique
	private static final float CAMERA_DIP_STIFFNESS = 500.0F;

	@Unique
	private static final float CAMERA_DIP_DAMPING = 15.0F;

	@Unique
	private static final float CAMERA_DIP_MAX_STEP_SECONDS = 1.0F / 30.0F;

	@Unique
	private static final float CAMERA_SHAKE_SEVERITY_TAU = 0.8F;

	@Unique
	private static final float CAMERA_MAX_SHAKE_BLOCKS = 0.05F;

	@Unique
	private static final float CAMERA_SHAKE_DECAY_PER_SEC = 12.0F;

	@Shadow
	private Vec3 position;

	@Unique
	private float shakyhud$dipOffset = 0.0F;

	@Unique
	private float shakyhud$dipVelocity = 0.0F;

	@Unique
	private float shakyhud$shakeMag = 0.0F;

	@Unique
	private double shakyhud$shakeTime = 0.0D;

	/**
	 * Starts true, so the first frame can never count as a landing.
	 */
	@Unique
	private boolean shakyhud$wasOnGround = true;

	@Unique
	private float shakyhud$lastVerticalMotion = 0.0F;

	@Unique
	private long shakyhud$lastFrameNanos = 0L;

	@Unique
	private boolean shakyhud$hasLastFrame = false;

	@Shadow
	protected abstract void setPosition(Vec3 pos);

	@Inject(method = "setup", at = @At("TAIL"))
	private void shakyhud$applyLandingImpact(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTicks, CallbackInfo ci) {
		final Minecraft client = Minecraft.getInstance();
		final LocalPlayer player = client.player;
		if (player == null) {
			return;
		}

		// The first frame assumes 1/60 s, and later deltas are clamped to 1/240..0.1 s.
		final long now = System.nanoTime();
		float dt = this.shakyhud$hasLastFrame ? (float) ((now - this.shakyhud$lastFrameNanos) / 1e9D) : (1.0F / 60.0F);
		dt = Mth.clamp(dt, (1.0F / 240.0F), 0.1F);
		this.shakyhud$lastFrameNanos = now;
		this.shakyhud$hasLastFrame = true;

		final boolean onGround = player.onGround();
		if (onGround && !this.shakyhud$wasOnGround) {
			final float impactSpeed = Math.max(-this.shakyhud$lastVerticalMotion, 0.0F);
			this.shakyhud$dipOffset += CAMERA_DIP_KICK_BLOCKS;
			// Severity saturates with impact speed: a fall at 0.8 gives 1 − 1/e ≈ 0.63, about
			// 0.032 blocks of shake, approaching 0.05 for hard falls.
			final float severity = 1.0F - (float) Math.exp(-impactSpeed / CAMERA_SHAKE_SEVERITY_TAU);
			this.shakyhud$shakeMag = Mth.clamp(severity, 0.0F, 1.0F) * CAMERA_MAX_SHAKE_BLOCKS;
		} else {
			// Decays at 12 blocks per second, so even the 0.05 maximum reaches zero within one
			// 1/60 s frame.
			this.shakyhud$shakeMag = Math.max(this.shakyhud$shakeMag - (CAMERA_SHAKE_DECAY_PER_SEC * dt), 0.0F);
		}
		this.shakyhud$wasOnGround = onGround;
		// Kept for the next frame, so the landing branch sees the velocity from while the player
		// was still airborne.
		this.shakyhud$lastVerticalMotion = (float) player.getDeltaMovement().y;

		// Substeps of at most 1/30 s keep each integration step short when a frame is long.
		final int dipSteps = (int) Math.ceil(dt / CAMERA_DIP_MAX_STEP_SECONDS);
		for (int step = 0; step < dipSteps; step++) {
			final float dipAccel = (-CAMERA_DIP_STIFFNESS * this.shakyhud$dipOffset) - (CAMERA_DIP_DAMPING * this.shakyhud$dipVelocity);
			this.shakyhud$dipVelocity += dipAccel * (dt / dipSteps);
			this.shakyhud$dipOffset += this.shakyhud$dipVelocity * (dt / dipSteps);
		}

		this.shakyhud$shakeTime += dt;
		final float jitterY = ((float) Math.sin(this.shakyhud$shakeTime * 53.0D)) * this.shakyhud$shakeMag;

		// Positive values lower the camera; setPosition is skipped when the total is exactly zero.
		final float totalDrop = this.shakyhud$dipOffset + jitterY;
		if (totalDrop != 0.0F) {
			this.setPosition(new Vec3(this.position.x, this.position.y - totalDrop, this.position.z));
		}
	}

}
