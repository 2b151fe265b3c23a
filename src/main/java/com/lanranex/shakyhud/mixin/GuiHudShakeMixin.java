/*
 * Brackets the vanilla HUD render call: a push through ShakyHud at its start and a pop at its end,
 * so everything Gui draws in between receives the shake transform.
 */
package com.lanranex.shakyhud.mixin;

import com.lanranex.shakyhud.ShakyHud;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
public abstract class GuiHudShakeMixin {
	@Inject(
		method = "render",
		at = @At("HEAD")
	)
	private void shakyhud$pushShakeTransform(final GuiGraphics guiGraphics, final DeltaTracker deltaTracker, final CallbackInfo ci) {
		// The partial tick lets the transform be computed for this exact frame.
		ShakyHud.INSTANCE.pushShakeTransform(guiGraphics, deltaTracker.getGameTimeDeltaPartialTick(true));
	}

	@Inject(
		method = "render",
		at = @At("RETURN")
	)
	private void shakyhud$popShakeTransform(final GuiGraphics guiGraphics, final DeltaTracker deltaTracker, final CallbackInfo ci) {
		// Pairs with the HEAD push on the same GuiGraphics, keeping the transform stack balanced
		// for later rendering.
		ShakyHud.INSTANCE.popShakeTransform(guiGraphics);
	}
}
