/*
 * Builds a per-frame pose transform for the HUD from the local player's motion, turning speed,
 * sprinting and landings. pushShakeTransform pushes a pose and then shifts, rolls and scales it,
 * and popShakeTransform undoes it once the HUD is drawn, so the two calls must come in pairs. All
 * effects share one clamped real-time frame delta. Smoothed values, ramps and spring state stay in
 * the instance's fields from one frame to the next.
 */
package com.lanranex.shakyhud;

import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class ShakyHud {
	/**
	 * Single shared instance; its fields carry smoothing, ramp and spring state across frames.
	 */
	public static final ShakyHud INSTANCE = new ShakyHud();

	private static final float MAX_LATERAL_SHIFT_PX = 10.0F;
	private static final float MAX_VERTICAL_SHIFT_PX = 6.0F;
	private static final float MAX_ROLL_DEGREES = 4.0F;
	private static final float SPEED_TO_SHIFT = 42.0F;
	private static final float SPEED_TO_VERTICAL = 18.0F;
	private static final float YAW_RATE_TO_ROLL = 0.12F;
	private static final float SMOOTH_TAU_SECONDS = 0.12F;

	private static final float MAX_MOUSE_DRAG_PX = 7.0F;
	private static final float MOUSE_DRAG_YAW_RATE_TAU = 90.0F;

	private static final float SPRINT_RUMBLE_RAMP_SECONDS = 1.8F;
	private static final float SPRINT_RUMBLE_DECAY_SECONDS = 0.6F;
	private static final float MAX_SPRINT_RUMBLE_PX = 2.0F;
	private static final float LATERAL_RUMBLE_SCALE = 0.3F;

	private static final float LANDING_SPEED_TO_SHAKE = 14.0F;
	private static final float MAX_LANDING_SHAKE_PX = 9.0F;
	private static final float LANDING_SHAKE_DECAY_PER_SEC = 10.0F;

	private static final float MAX_SPRINT_ZOOM_IN = 0.05F;
	private static final float MAX_LANDING_ZOOM_OUT = 0.08F;
	private static final float ZOOM_SMOOTH_TAU_SECONDS = 0.1F;
	private static final float VEHICLE_ZOOM_SPEED_THRESHOLD = 0.3F;

	private static final float JUMP_DRAG_KICK_PX = 10.0F;
	private static final float JUMP_DRAG_STIFFNESS = 450.0F;
	private static final float JUMP_DRAG_DAMPING = 14.0F;
	private static final float JUMP_VELOCITY_THRESHOLD = 0.1F;
	private static final float JUMP_DRAG_MAX_STEP_SECONDS = 1.0F / 30.0F;

	private float smoothedLateral = 0.0F;
	private float smoothedVertical = 0.0F;
	private float smoothedRoll = 0.0F;
	private float smoothedZoom = 1.0F;

	private float speedRampProgress = 0.0F;
	private float landingShakeImpulse = 0.0F;
	private float lastYaw = 0.0F;
	private boolean hasLastFrame = false;
	private long lastFrameNanos = 0L;
	private double shakeTime = 0.0D;

	private boolean wasOnGround = true;
	private float lastVerticalMotion = 0.0F;
	private float jumpDragOffset = 0.0F;
	private float jumpDragVelocity = 0.0F;

	private ShakyHud() {
	}

	public void popShakeTransform(final GuiGraphics graphics) {
		graphics.pose().popPose();
	}

	/**
	 * The pose is pushed before the null-player check, so the matching pop always has something to
	 * pop even when nothing is shifted.
	 */
	public void pushShakeTransform(final GuiGraphics graphics, final float partialTick) {
		graphics.pose().pushPose();

		final Minecraft client = Minecraft.getInstance();
		final LocalPlayer player = client.player;
		if (player == null) {
			return;
		}

		final long now = System.nanoTime();
		// The first frame assumes 1/60 s, and later deltas are clamped to 1/240..0.1 s so a pause
		// or hitch cannot make the ramps, decays or spring take one huge step.
		float dt = this.hasLastFrame ? (float) ((now - this.lastFrameNanos) / 1e9D) : (1.0F / 60.0F);
		dt = Mth.clamp(dt, (1.0F / 240.0F), 0.1F);
		this.lastFrameNanos = now;
		this.hasLastFrame = true;

		final Vec3 motion = player.getDeltaMovement();
		final float speed = (float) Math.sqrt((motion.x * motion.x) + (motion.z * motion.z));
		final float yaw = player.getViewYRot(partialTick);
		// Heading of horizontal movement in the same degree convention as yaw. Its difference from
		// the view yaw splits speed into sideways (sin) and forward (cos) parts, so strafing at
		// 90° is all lateral and none forward.
		final float moveAngle = (float) Math.toDegrees(Math.atan2(-motion.x, motion.z));
		final float relativeAngle = Mth.wrapDegrees(moveAngle - yaw);
		final double relRad = Math.toRadians(relativeAngle);

		final float lateral = speed * (float) Math.sin(relRad);
		final float forward = speed * (float) Math.cos(relRad);
		// Wrapping makes a turn across the ±180° seam read as a small turn; yawRate is in degrees
		// per second.
		final float yawDelta = Mth.wrapDegrees(yaw - this.lastYaw);
		final float yawRate = yawDelta / dt;
		this.lastYaw = yaw;

		final Entity vehicle = player.getVehicle();
		// In a vehicle, the ramp follows whether the vehicle's horizontal speed exceeds 0.3 rather
		// than the sprint flag; the ramp reaches 1 in 1.8 s and falls back to 0 in 0.6 s.
		final boolean rampingUp = vehicle != null
			? vehicle.getDeltaMovement().horizontalDistance() > VEHICLE_ZOOM_SPEED_THRESHOLD
			: player.isSprinting();

		if (rampingUp) {
			this.speedRampProgress = Mth.clamp(this.speedRampProgress + (dt / SPRINT_RUMBLE_RAMP_SECONDS), 0.0F, 1.0F);
		} else {
			this.speedRampProgress = Mth.clamp(this.speedRampProgress - (dt / SPRINT_RUMBLE_DECAY_SECONDS), 0.0F, 1.0F);
		}
		final float sprintRumbleMag = this.speedRampProgress * MAX_SPRINT_RUMBLE_PX;
		final boolean onGround = player.onGround();
		if (onGround && !this.wasOnGround) {
			// Reads the vertical velocity stored on the previous frame, from before touchdown: a
			// fall at -0.5 gives 7 px, and about -0.65 or faster saturates at 9 px, which then
			// fades at 10 px per second.
			final float impactSpeed = Math.max(-this.lastVerticalMotion, 0.0F);
			this.landingShakeImpulse = Math.min(impactSpeed * LANDING_SPEED_TO_SHAKE, MAX_LANDING_SHAKE_PX);
		} else if (!onGround && this.wasOnGround && motion.y > JUMP_VELOCITY_THRESHOLD) {
			this.jumpDragOffset += JUMP_DRAG_KICK_PX;
		} else {
			this.landingShakeImpulse = Math.max(this.landingShakeImpulse - (LANDING_SHAKE_DECAY_PER_SEC * dt), 0.0F);
		}
		this.wasOnGround = onGround;
		this.lastVerticalMotion = (float) motion.y;

		// Damped spring integrated in substeps of at most 1/30 s, updating velocity before offset;
		// a 0.05 s frame runs ceil(1.5) = 2 steps of 0.025 s.
		final int jumpDragSteps = (int) Math.ceil(dt / JUMP_DRAG_MAX_STEP_SECONDS);
		for (int step = 0; step < jumpDragSteps; step++) {
			final float jumpDragAccel = (-JUMP_DRAG_STIFFNESS * this.jumpDragOffset) - (JUMP_DRAG_DAMPING * this.jumpDragVelocity);
			this.jumpDragVelocity += jumpDragAccel * (dt / jumpDragSteps);
			this.jumpDragOffset   += this.jumpDragVelocity * (dt / jumpDragSteps);
		}

		// Turning the view adds a lateral drag offset that grows with yaw rate
		// and saturates at MAX_MOUSE_DRAG_PX.
		final float targetMovementLateral = Mth.clamp(-lateral * SPEED_TO_SHIFT, -MAX_LATERAL_SHIFT_PX, MAX_LATERAL_SHIFT_PX);
		// Moving forward pushes the HUD up: a forward speed of 0.2 gives -3.6 px, and strafing at
		// 0.2 gives -8.4 px sideways.
		final float targetVertical = Mth.clamp(-forward * SPEED_TO_VERTICAL, -MAX_VERTICAL_SHIFT_PX, MAX_VERTICAL_SHIFT_PX);
		// Turning at 20°/s gives -2.4° of roll; about 34°/s or more reaches the 4° cap.
		final float targetRoll = Mth.clamp(-yawRate * YAW_RATE_TO_ROLL, -MAX_ROLL_DEGREES, MAX_ROLL_DEGREES);
		// At 90°/s this is 7 × (1 − 1/e) ≈ 4.4 px.
		final float mouseDragMag = MAX_MOUSE_DRAG_PX * (1.0F - (float) Math.exp(-Math.abs(yawRate) / MOUSE_DRAG_YAW_RATE_TAU));
		final float targetMouseDragLateral = -Math.signum(yawRate) * mouseDragMag;
		final float targetLateral = targetMovementLateral + targetMouseDragLateral;

		// Exponential smoothing that does not depend on frame rate: at 1/60 s, each value moves
		// about 13% of the way to its target.
		final float smoothing = 1.0F - (float) Math.exp(-dt / SMOOTH_TAU_SECONDS);
		this.smoothedLateral += (targetLateral - this.smoothedLateral) * smoothing;
		this.smoothedVertical += (targetVertical - this.smoothedVertical) * smoothing;
		this.smoothedRoll += (targetRoll - this.smoothedRoll) * smoothing;

		this.shakeTime += dt;
		final float lateralJitterMag = sprintRumbleMag * LATERAL_RUMBLE_SCALE;
		// Sprint rumble: the sideways amplitude is 0.3 of the magnitude (up to 0.6 px) and the
		// vertical one is 0.6 of it (up to 1.2 px), plus the landing impulse oscillating at its
		// own rate.
		final float jitterX = (float) Math.sin(this.shakeTime * 47.0D) * lateralJitterMag;
		final float jitterY = ((float) Math.cos(this.shakeTime * 71.0D) * sprintRumbleMag * 0.6F)
			+ ((float) Math.sin(this.shakeTime * 29.0D) * this.landingShakeImpulse);

		// A full sprint ramp zooms in to 1.05, and a maximum landing impulse takes 0.08 off that,
		// giving 0.97 when both apply.
		final float targetZoom = 1.0F + (this.speedRampProgress * MAX_SPRINT_ZOOM_IN)
			- ((this.landingShakeImpulse / MAX_LANDING_SHAKE_PX) * MAX_LANDING_ZOOM_OUT);
		final float zoomSmoothing = 1.0F - (float) Math.exp(-dt / ZOOM_SMOOTH_TAU_SECONDS);
		this.smoothedZoom += (targetZoom - this.smoothedZoom) * zoomSmoothing;

		final int width = graphics.guiWidth();
		final int height = graphics.guiHeight();
		// Roll and zoom pivot on the screen centre: translate there, rotate, scale, then translate
		// back.
		graphics.pose().translate(width / 2.0F, height / 2.0F, 0.0F);
		graphics.pose().mulPose(Axis.ZP.rotationDegrees(this.smoothedRoll));
		graphics.pose().scale(this.smoothedZoom, this.smoothedZoom, 1.0F);
		graphics.pose().translate(-width / 2.0F, -height / 2.0F, 0.0F);
		// Applied last, inside the rotated and scaled frame, so the shifts are themselves rolled
		// and zoomed.
		graphics.pose().translate(this.smoothedLateral + jitterX, this.smoothedVertical + jitterY + this.jumpDragOffset, 0.0F);
	}
}
