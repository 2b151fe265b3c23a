// Stand-in for Minecraft's net.minecraft.client.gui.Gui: draws nothing, but keeps the matrix it ran under,
// the one the HUD would be drawn with.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

import org.joml.Matrix4f;

public class Gui {
	private final Matrix4f renderedPose = new Matrix4f();

	public void render(final GuiGraphics guiGraphics, final DeltaTracker deltaTracker) {
		this.renderedPose.set(guiGraphics.pose().last());
	}

	/**
	 * Minecraft's Gui has no such getter.
	 */
	public Matrix4f getRenderedPose() {
		return this.renderedPose;
	}
}
