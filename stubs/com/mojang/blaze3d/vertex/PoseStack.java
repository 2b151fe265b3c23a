// Stand-in for Mojang's com.mojang.blaze3d.vertex.PoseStack: a stack of JOML matrices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
	private final Deque<Matrix4f> poses = new ArrayDeque<>();

	public PoseStack() {
		this.poses.add(new Matrix4f());
	}

	public void pushPose() {
		this.poses.addLast(new Matrix4f(this.poses.getLast()));
	}

	public void popPose() {
		this.poses.removeLast();
	}

	public void translate(final float x, final float y, final float z) {
		this.poses.getLast().translate(x, y, z);
	}

	public void mulPose(final Quaternionf rotation) {
		this.poses.getLast().rotate(rotation);
	}

	public void scale(final float x, final float y, final float z) {
		this.poses.getLast().scale(x, y, z);
	}

	/**
	 * Gives the bare matrix; Minecraft's last() gives a Pose with a normal matrix.
	 */
	public Matrix4f last() {
		return this.poses.getLast();
	}
}
