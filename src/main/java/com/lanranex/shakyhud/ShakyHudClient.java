/*
 * Wraps the whole HUD in a per-frame 2D transform built from the local player's motion, camera yaw
 * rate, sprint or vehicle speed, landing and jump liftoff. A layer registered first pushes a
 * matrix and applies the transform, and a layer registered last pops it. Smoothed values, timers
 * and previous-frame samples live in instance fields, so the push callback must run once per
 * rendered frame for its timing and frame-to-frame deltas to hold. The matrix is pushed before any
 * early return, so every push is matched by the pop.
 */
package com.lanranex.shakyhud;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ShakyHudClient implements ClientModInitializer {

	// --- Movement-vector sway (lateral strafe / forward speed) ---
	private static final float MAX_LATERAL_SHIFT_PX = 10.0f;
	private static final float MAX_VERTICAL_SHIFT_PX = 6.0f;
	private static final float MAX_ROLL_DEGREES = 4.0f;
	/**
	 * Horizontal speed is in blocks per tick, so a strafe of 0.2 gives 0.2 * 42 = 8.4 px; the 10
	 * px cap is reached near 0.238.
	 */
	private static final float SPEED_TO_SHIFT = 42.0f;
	private static final float SPEED_TO_VERTICAL = 18.0f;
	private static final float YAW_RATE_TO_ROLL = 0.12f;
	/**
	 * At 60 fps the per-frame smoothing factor is 1 - exp(-(1/60)/0.12), about 0.13.
	 */
	private static final float SMOOTH_TAU_SECONDS = 0.12f;

	// --- Mouse drag (reactive sway opposite to horizontal camera rotation) ---
	private static final float MAX_MOUSE_DRAG_PX = 7.0f;
	/**
	 * At 90 deg/s the drag is 7 * (1 - e⁻¹), about 4.4 px, approaching 7 px only for much faster
	 * turns.
	 */
	private static final float MOUSE_DRAG_YAW_RATE_TAU = 90.0f; // deg/s for 1-e⁻¹ saturation

	// --- Sustained-speed rumble (ramps up while sprinting or riding fast, decays on stop) ---
	private static final float SPRINT_RUMBLE_RAMP_SECONDS = 1.8f;
	private static final float SPRINT_RUMBLE_DECAY_SECONDS = 0.6f;
	private static final float MAX_SPRINT_RUMBLE_PX = 2.0f;
	/**
	 * Full ramp gives at most 2 * 0.30 = 0.6 px of horizontal jitter.
	 */
	private static final float LATERAL_RUMBLE_SCALE = 0.30f;

	// --- Landing impact ---
	private static final float LANDING_SPEED_TO_SHAKE = 14.0f;
	private static final float MAX_LANDING_SHAKE_PX = 9.0f;
	/**
	 * At 10 px/s a capped 9 px impulse fades out in 0.9 s.
	 */
	private static final float LANDING_SHAKE_DECAY_PER_SEC = 10.0f;

	// --- Perspective zoom (scale about screen center) ---
	private static final float MAX_SPRINT_ZOOM_IN = 0.05f;
	private static final float MAX_LANDING_ZOOM_OUT = 0.08f;
	private static final float ZOOM_SMOOTH_TAU_SECONDS = 0.10f;
	/**
	 * Compared against the mount's horizontal movement; it decides whether the rumble ramp, and
	 * with it the sprint zoom, rises while riding.
	 */
	private static final float VEHICLE_ZOOM_SPEED_THRESHOLD = 0.3f;

	// --- Jump drag (spring-mass on jump initiation) ---
	private static final float JUMP_DRAG_KICK_PX = 10.0f;
	/**
	 * Natural frequency is sqrt(450), about 21 rad/s, and damping 14 is well under the critical 2
	 * * 21 ≈ 42, so the offset overshoots and bounces before settling.
	 */
	private static final float JUMP_DRAG_STIFFNESS = 450.0f;
	private static final float JUMP_DRAG_DAMPING = 14.0f;
	private static final float JUMP_VELOCITY_THRESHOLD = 0.1f;
	/**
	 * With dt clamped to at most 0.1 s this gives at most ceil(0.1 * 30) = 3 sub-steps per frame.
	 */
	private static final float JUMP_DRAG_MAX_STEP_SECONDS = 1.0f / 30.0f;

	private float smoothedLateral = 0.0f;
	private float smoothedVertical = 0.0f;
	private float smoothedRoll = 0.0f;
	private float smoothedZoom = 1.0f;
	private float speedRampProgress = 0.0f;
	private float landingShakeImpulse = 0.0f;
	private float lastYaw = 0.0f;
	/**
	 * On the first frame no previous timestamp exists, so a nominal 1/60 s step is used.
	 */
	private boolean hasLastFrame = false;
	private long lastFrameNanos = 0L;
	private double shakeTime = 0.0;
	/**
	 * Starting as grounded means a first frame spent airborne reads as a liftoff, not a landing.
	 */
	private boolean wasOnGround = true;
	private float lastVerticalMotion = 0.0f;
	private float jumpDragOffset = 0.0f;
	private float jumpDragVelocity = 0.0f;

	@Override
	public void onInitializeClient() {
		// addFirst and addLast make the push and pop bracket every other HUD element, so they all
		// share the transform.
		HudElementRegistry.addFirst(
				Identifier.fromNamespaceAndPath("shakyhud", "push_shake_transform"),
				this::pushShakeTransform
		);
		HudElementRegistry.addLast(
				Identifier.fromNamespaceAndPath("shakyhud", "pop_shake_transform"),
				(graphics, deltaTracker) -> graphics.pose().popMatrix()
		);
	}

	private void pushShakeTransform(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		graphics.pose().pushMatrix();

		Minecraft client = Minecraft.getInstance();
		LocalPlayer player = client.player;
		// State is left unchanged without a player, but the pushed matrix must still be popped by
		// the last layer.
		if (player == null) return;

		long now = System.nanoTime();
		float dt = hasLastFrame ? (float) ((now - lastFrameNanos) / 1_000_000_000.0) : (1.0f / 60.0f);
		// A 0.5 s stall is treated as 0.1 s, so a long frame cannot fling the smoothing, decay or
		// spring.
		dt = Mth.clamp(dt, 1.0f / 240.0f, 0.1f);
		lastFrameNanos = now;
		hasLastFrame = true;

		Vec3 motion = player.getDeltaMovement();
		float speed = (float) Math.sqrt(motion.x * motion.x + motion.z * motion.z);

		// Decompose world horizontal velocity into player-local axes via yaw.
		// Minecraft yaw convention: forward = (-sin(yaw), cos(yaw))
		float yaw = player.getYRot(deltaTracker.getGameTimeDeltaPartialTick(true));
		// atan2(-x, z) uses the same convention as yaw: motion along +z gives 0, so at yaw 0 it is
		// pure forward, and a relative angle of 90 puts all speed into lateral.
		float moveAngle = (float) Math.toDegrees(Math.atan2(-motion.x, motion.z));
		float relativeAngle = Mth.wrapDegrees(moveAngle - yaw);
		double relRad = Math.toRadians(relativeAngle);
		float lateral = speed * (float) Math.sin(relRad);
		float forward = speed * (float) Math.cos(relRad);

		// Yaw delta for rotation-based roll
		float yawDelta = Mth.wrapDegrees(yaw - lastYaw);
		float yawRate = yawDelta / dt; // deg/s
		lastYaw = yaw;

		// Sustained-speed rumble: ramps up while speed stays high, decays when dropped.
		// For vehicles, uses mount speed instead of sprint state.
		Entity vehicle = player.getVehicle();
		boolean rampingUp = vehicle != null
				? vehicle.getDeltaMovement().horizontalDistance() > VEHICLE_ZOOM_SPEED_THRESHOLD
				: player.isSprinting();
		if (rampingUp) {
			speedRampProgress = Mth.clamp(speedRampProgress + dt / SPRINT_RUMBLE_RAMP_SECONDS, 0.0f, 1.0f);
		} else {
			speedRampProgress = Mth.clamp(speedRampProgress - dt / SPRINT_RUMBLE_DECAY_SECONDS, 0.0f, 1.0f);
		}
		float sprintRumbleMag = speedRampProgress * MAX_SPRINT_RUMBLE_PX;

		// Detect landing touchdown and jump liftoff
		boolean onGround = player.onGround();
		// Impact uses the previous frame's vertical motion, the last sample taken while airborne;
		// upward motion gives zero shake.
		if (onGround && !wasOnGround) {
			float impactSpeed = Math.max(-lastVerticalMotion, 0.0f);
			landingShakeImpulse = Math.min(impactSpeed * LANDING_SPEED_TO_SHAKE, MAX_LANDING_SHAKE_PX);
		} else if (!onGround && wasOnGround && motion.y > JUMP_VELOCITY_THRESHOLD) {
			jumpDragOffset += JUMP_DRAG_KICK_PX;
		} else {
			// Decay runs only on frames that are neither a touchdown nor a liftoff.
			landingShakeImpulse = Math.max(landingShakeImpulse - LANDING_SHAKE_DECAY_PER_SEC * dt, 0.0f);
		}
		wasOnGround = onGround;
		lastVerticalMotion = (float) motion.y;

		// Spring-mass for jump drag (semi-implicit Euler, in steps short enough to stay stable)
		int jumpDragSteps = (int) Math.ceil(dt / JUMP_DRAG_MAX_STEP_SECONDS);
		for (int step = 0; step < jumpDragSteps; step++) {
			float jumpDragAccel = -JUMP_DRAG_STIFFNESS * jumpDragOffset - JUMP_DRAG_DAMPING * jumpDragVelocity;
			// Velocity is updated first and the new velocity then moves the offset, which keeps
			// the stiff spring from gaining energy.
			jumpDragVelocity += jumpDragAccel * (dt / jumpDragSteps);
			jumpDragOffset += jumpDragVelocity * (dt / jumpDragSteps);
		}

		// Target offsets/rotation from movement vector.
		// Negated so the HUD shifts opposite to the motion and rotation.
		float targetMovementLateral = Mth.clamp(-lateral * SPEED_TO_SHIFT, -MAX_LATERAL_SHIFT_PX, MAX_LATERAL_SHIFT_PX);
		float targetVertical = Mth.clamp(-forward * SPEED_TO_VERTICAL, -MAX_VERTICAL_SHIFT_PX, MAX_VERTICAL_SHIFT_PX);
		float targetRoll = Mth.clamp(-yawRate * YAW_RATE_TO_ROLL, -MAX_ROLL_DEGREES, MAX_ROLL_DEGREES);

		// Mouse drag — smooth rise/fall instead of instant on/off
		float mouseDragMag = MAX_MOUSE_DRAG_PX * (1.0f - (float) Math.exp(-Math.abs(yawRate) / MOUSE_DRAG_YAW_RATE_TAU));
		float targetMouseDragLateral = -Math.signum(yawRate) * mouseDragMag;
		float targetLateral = targetMovementLateral + targetMouseDragLateral;

		// Exponential smoothing toward targets
		float smoothing = 1.0f - (float) Math.exp(-dt / SMOOTH_TAU_SECONDS);
		smoothedLateral += (targetLateral - smoothedLateral) * smoothing;
		smoothedVertical += (targetVertical - smoothedVertical) * smoothing;
		smoothedRoll += (targetRoll - smoothedRoll) * smoothing;

		// Sustained-speed rumble plus landing shake — sine/cosine at differing frequencies.
		shakeTime += dt;
		float lateralJitterMag = sprintRumbleMag * LATERAL_RUMBLE_SCALE;
		float jitterX = (float) Math.sin(shakeTime * 47.0) * lateralJitterMag;
		float jitterY = (float) Math.cos(shakeTime * 71.0) * sprintRumbleMag * 0.6f
				+ (float) Math.sin(shakeTime * 29.0) * landingShakeImpulse;

		// Perspective zoom — in during sprint rumble, out during landing shake
		float targetZoom = 1.0f
				+ speedRampProgress * MAX_SPRINT_ZOOM_IN
				- (landingShakeImpulse / MAX_LANDING_SHAKE_PX) * MAX_LANDING_ZOOM_OUT;
		float zoomSmoothing = 1.0f - (float) Math.exp(-dt / ZOOM_SMOOTH_TAU_SECONDS);
		smoothedZoom += (targetZoom - smoothedZoom) * zoomSmoothing;

		int width = graphics.guiWidth();
		int height = graphics.guiHeight();
		// Roll and zoom pivot about the screen center because of the translate out and back around
		// them.
		graphics.pose().translate(width / 2.0f, height / 2.0f);
		graphics.pose().rotate((float) Math.toRadians(smoothedRoll));
		graphics.pose().scale(smoothedZoom, smoothedZoom);
		graphics.pose().translate(-width / 2.0f, -height / 2.0f);
		// The last translate acts on vertices first, so these offsets are rotated and scaled along
		// with the HUD.
		graphics.pose().translate(
				smoothedLateral + jitterX,
				smoothedVertical + jitterY + jumpDragOffset
		);
	}
}
