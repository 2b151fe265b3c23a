// Stand-in for Minecraft's net.minecraft.world.entity.Entity: the motion, state and view that the mod reads,
// set by the stand-in game loop.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class Entity {
	private Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);
	private Vec3 deltaMovement = new Vec3(0.0D, 0.0D, 0.0D);
	private Entity vehicle;
	private boolean sprinting;
	private boolean onGround;
	private float yRot;

	public Vec3 position() {
		return this.position;
	}

	public void setPos(final double x, final double y, final double z) {
		this.position = new Vec3(x, y, z);
	}

	public Vec3 getDeltaMovement() {
		return this.deltaMovement;
	}

	public void setDeltaMovement(final Vec3 deltaMovement) {
		this.deltaMovement = deltaMovement;
	}

	public Entity getVehicle() {
		return this.vehicle;
	}

	/**
	 * No checks here; Minecraft's startRiding can refuse and returns whether it rode.
	 */
	public void startRiding(final Entity vehicle) {
		this.vehicle = vehicle;
	}

	public void stopRiding() {
		this.vehicle = null;
	}

	public boolean isSprinting() {
		return this.sprinting;
	}

	public void setSprinting(final boolean sprinting) {
		this.sprinting = sprinting;
	}

	public boolean onGround() {
		return this.onGround;
	}

	public void setOnGround(final boolean onGround) {
		this.onGround = onGround;
	}

	public float getViewYRot(final float partialTick) {
		// partialTick is ignored; Minecraft interpolates from the previous yaw.
		return this.yRot;
	}

	public void setYRot(final float yRot) {
		this.yRot = yRot;
	}
}
