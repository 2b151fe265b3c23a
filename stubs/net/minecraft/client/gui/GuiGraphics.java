// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: a pose stack over a GUI of a given size.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

public class GuiGraphics {
	private final PoseStack pose = new PoseStack();
	private final int width;
	private final int height;

	public GuiGraphics(final int width, final int height) {
		this.width = width;
		this.height = height;
	}

	public PoseStack pose() {
		return this.pose;
	}

	public int guiWidth() {
		return this.width;
	}

	public int guiHeight() {
		return this.height;
	}
}
