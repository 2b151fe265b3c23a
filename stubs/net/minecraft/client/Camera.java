// Stand-in for Minecraft's net.minecraft.client.Camera: placed at the entity's eye with its yaw, and 4 blocks
// back along the view when detached (no collision here).
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
	private static final double EYE_HEIGHT = 1.62D;

	private final Quaternionf rotation = new Quaternionf();
	private Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);
	private float xRot;
	private float yRot;

	public void setup(final BlockGetter level, final Entity entity, final boolean detached, final boolean thirdPersonReverse, final float partialTick) {
		// Pitch is fixed at 0 here; Minecraft's Camera uses the entity's interpolated pitch.
		this.setRotation(entity.getViewYRot(partialTick), 0.0F);
		final Vec3 feet = entity.position();
		// A fixed 1.62 eye height, where Minecraft uses the entity's own.
		this.setPosition(new Vec3(feet.x, feet.y + EYE_HEIGHT, feet.z));
		if (detached) {
			this.move(-4.0F, 0.0F, 0.0F);
		}
	}

	protected void setPosition(final Vec3 position) {
		this.position = position;
	}

	protected void setRotation(final float yaw, final float pitch) {
		this.yRot = yaw;
		this.xRot = pitch;
		this.rotation.rotationYXZ((float) Math.toRadians(-yaw), (float) Math.toRadians(pitch), 0.0F);
	}

	protected void move(final float forward, final float up, final float right) {
		final Vector3f offset = new Vector3f(-right, up, forward).rotate(this.rotation);
		this.setPosition(new Vec3(this.position.x + offset.x, this.position.y + offset.y, this.position.z + offset.z));
	}

	public Vec3 getPosition() {
		return this.position;
	}

	public float getXRot() {
		return this.xRot;
	}

	public float getYRot() {
		return this.yRot;
	}
}
