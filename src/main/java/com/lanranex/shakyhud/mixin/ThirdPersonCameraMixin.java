/*
 * After the vanilla camera setup in third person, moves the camera along its view toward the
 * player as sprinting builds, pushes it back out briefly when sprinting stops, and turns its yaw
 * toward the direction of movement. Ramp, brake and drift state, plus a clamped real-time frame
 * delta, persist in fields between frames. First-person frames only clear the drift.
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
 * Pulls the third-person camera closer while sprinting, kicks it back out when sprinting
 * stops, and drifts the camera yaw toward the direction of movement.
 */
@Mixin(Camera.class)
public abstract class ThirdPersonCameraMixin {
	@Unique
	private static final float SHAKYHUD$ZOOM_IN_RAMP_SECONDS = 1.8F;

	@Unique
	private static final float SHAKYHUD$ZOOM_IN_DECAY_SECONDS = 0.6F;

	@Unique
	private static final float SHAKYHUD$MAX_ZOOM_IN_BLOCKS = 0.6F;

	@Unique
	private static final float SHAKYHUD$BRAKE_ZOOM_OUT_BLOCKS = 0.8F;

	@Unique
	private static final float SHAKYHUD$BRAKE_ZOOM_DECAY_PER_SEC = 2.2F;

	@Unique
	private static final float SHAKYHUD$DRIFT_YAW_FACTOR = 0.5F;

	@Unique
	private static final float SHAKYHUD$DRIFT_YAW_MAX_DEGREES = 25.0F;

	@Unique
	private static final float SHAKYHUD$DRIFT_YAW_SPRING_TAU_SECONDS = 0.35F;

	@Unique
	private float shakyhud$zoomRampProgress = 0.0F;

	@Unique
	private float shakyhud$brakeZoomOutImpulse = 0.0F;

	@Unique
	private float shakyhud$smoothedDriftYaw = 0.0F;

	@Unique
	private boolean shakyhud$wasSprinting = false;

	@Unique
	private long shakyhud$lastFrameNanos = 0L;

	@Unique
	private boolean shakyhud$hasLastFrame = false;

	@Shadow
	protected abstract void setRotation(float yaw, float pitch);

	@Shadow
	protected abstract void move(float forward, float up, float right);

	@Shadow
	public abstract float getXRot();

	@Shadow
	public abstract float getYRot();

	@Inject(method = "setup", at = @At("TAIL"))
	private void shakyhud$afterSetup(BlockGetter area, Entity focusedEntity, boolean thirdPerson, boolean inverseView, float tickDelta, CallbackInfo ci) {
		final Minecraft client = Minecraft.getInstance();
		final LocalPlayer player = client.player;
		if (player == null) {
			return;
		}
		// Clearing the drift here means a return to third person starts from the unrotated view.
		// The frame timer is not updated on these frames, so the first delta after returning is
		// capped at 0.1 s by the clamp.
		if (client.options.getCameraType().isFirstPerson()) {
			this.shakyhud$smoothedDriftYaw = 0.0F;
			return;
		}

		final long now = System.nanoTime();
		float dt = this.shakyhud$hasLastFrame ? (float) ((now - this.shakyhud$lastFrameNanos) / 1e9D) : (1.0F / 60.0F);
		dt = Mth.clamp(dt, (1.0F / 240.0F), 0.1F);
		this.shakyhud$lastFrameNanos = now;
		this.shakyhud$hasLastFrame = true;

		final boolean sprinting = player.isSprinting();
		if (sprinting) {
			this.shakyhud$zoomRampProgress = Mth.clamp(this.shakyhud$zoomRampProgress + (dt / SHAKYHUD$ZOOM_IN_RAMP_SECONDS), 0.0F, 1.0F);
		} else {
			this.shakyhud$zoomRampProgress = Mth.clamp(this.shakyhud$zoomRampProgress - (dt / SHAKYHUD$ZOOM_IN_DECAY_SECONDS), 0.0F, 1.0F);
		}

		// The falling edge of sprinting sets a 0.8-block push-out that fades at 2.2 blocks per
		// second, lasting about 0.36 s.
		if (this.shakyhud$wasSprinting && !sprinting) {
			this.shakyhud$brakeZoomOutImpulse = SHAKYHUD$BRAKE_ZOOM_OUT_BLOCKS;
		} else {
			this.shakyhud$brakeZoomOutImpulse = Math.max(this.shakyhud$brakeZoomOutImpulse - (SHAKYHUD$BRAKE_ZOOM_DECAY_PER_SEC * dt), 0.0F);
		}
		this.shakyhud$wasSprinting = sprinting;

		// A positive value moves the camera forward along its view, toward the player: the full
		// ramp gives 0.6 blocks. Right after sprinting stops the value is about 0.6 − 0.8 = −0.2,
		// so the camera sits beyond its normal distance. This runs before the rotation, so it
		// follows the undrifted direction.
		final float zoomOffset = (this.shakyhud$zoomRampProgress * SHAKYHUD$MAX_ZOOM_IN_BLOCKS) - this.shakyhud$brakeZoomOutImpulse;
		this.move(zoomOffset, 0.0F, 0.0F);

		final Vec3 motion = player.getDeltaMovement();
		final float speed = (float) motion.horizontalDistance();
		float targetDriftYaw = 0.0F;
		if (sprinting && speed > 0.05F) {
			// In the reversed view the camera faces back toward the player, so 180° is added to
			// compare against the direction the player faces.
			final float viewYaw = inverseView ? getYRot() + 180.0F : getYRot();
			final float moveAngle = (float) Math.toDegrees(Math.atan2(-motion.x, motion.z));
			final float relativeAngle = Mth.wrapDegrees(moveAngle - viewYaw);
			// Takes half the heading offset, capped at ±25°: moving 30° off the view gives a 15°
			// target, and 50° or more gives 25°.
			targetDriftYaw = Mth.clamp(relativeAngle * SHAKYHUD$DRIFT_YAW_FACTOR, -SHAKYHUD$DRIFT_YAW_MAX_DEGREES, SHAKYHUD$DRIFT_YAW_MAX_DEGREES);
		}

		// Exponential smoothing with a 0.35 s time constant moves about 4.6% of the way per 1/60 s
		// frame, so the drift eases back to zero when sprinting ends or speed falls to 0.05 or
		// below.
		final float driftSmoothing = 1.0F - (float) Math.exp(-dt / SHAKYHUD$DRIFT_YAW_SPRING_TAU_SECONDS);
		this.shakyhud$smoothedDriftYaw += (targetDriftYaw - this.shakyhud$smoothedDriftYaw) * driftSmoothing;

		// Very small drift is skipped; when the rotation is applied, pitch is kept unchanged.
		if (Math.abs(this.shakyhud$smoothedDriftYaw) > 0.001F) {
			this.setRotation(getYRot() + this.shakyhud$smoothedDriftYaw, this.getXRot());
		}
	}
}
