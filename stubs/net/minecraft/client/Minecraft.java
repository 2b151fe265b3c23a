// Stand-in for Minecraft's net.minecraft.client.Minecraft: the client the mod reads, and a game loop that
// replaces the game. Each input line is one tick (see README); each tick runs three frames at about 60 a second
// and prints one line.
package net.minecraft.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class Minecraft {
	private static final int FRAMES_PER_TICK = 3;
	private static final long FRAME_NANOS = TimeUnit.SECONDS.toNanos(1L) / 60L;

	private static Minecraft instance;

	public final Options options = new Options();
	public LocalPlayer player;

	private final GameRenderer gameRenderer = new GameRenderer();
	private final Gui gui = new Gui();
	private final Camera camera = new Camera();
	private final BlockGetter level = new BlockGetter() {
	};

	public Minecraft() {
		instance = this;
	}

	public static Minecraft getInstance() {
		return instance;
	}

	public void run(final BufferedReader input, final PrintStream output) throws IOException {
		int tick = 0;
		long nextFrame = System.nanoTime();
		for (String line = input.readLine(); line != null; line = input.readLine()) {
			if (line.isBlank()) {
				continue;
			}
			this.setPlayerState(line.trim().split("\\s+"));
			this.gameRenderer.tick();
			for (int frame = 0; frame < FRAMES_PER_TICK; frame++) {
				final float partialTick = frame / (float) FRAMES_PER_TICK;
				if (this.player != null) {
					// The camera entity is always the player and thirdPersonReverse always false
					// here, where Minecraft passes the camera type's isMirrored().
					this.camera.setup(this.level, this.player, !this.options.getCameraType().isFirstPerson(), false, partialTick);
				}
				// A fixed 427 by 240 GUI, where Minecraft's GUI size follows the window's scaled
				// size.
				this.gui.render(new GuiGraphics(427, 240), runsNormally -> partialTick);
				nextFrame += FRAME_NANOS;
				LockSupport.parkNanos(nextFrame - System.nanoTime());
			}
			tick++;
			output.println(this.describe(tick));
		}
	}

	private void setPlayerState(final String[] fields) {
		if ("none".equals(fields[0])) {
			this.player = null;
			return;
		}
		if (this.player == null) {
			this.player = new LocalPlayer();
			this.player.setPos(0.0D, 64.0D, 0.0D);
		}
		this.player.setDeltaMovement(new Vec3(Double.parseDouble(fields[0]), Double.parseDouble(fields[1]), Double.parseDouble(fields[2])));
		this.player.setYRot(Float.parseFloat(fields[3]));
		this.player.setOnGround("ground".equals(fields[4]));
		this.player.setSprinting("sprint".equals(fields[5]));
		this.options.setCameraType("first".equals(fields[6]) ? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_BACK);
		if (fields.length > 9 && "ride".equals(fields[7])) {
			final Entity vehicle = new Entity();
			vehicle.setDeltaMovement(new Vec3(Double.parseDouble(fields[8]), 0.0D, Double.parseDouble(fields[9])));
			this.player.startRiding(vehicle);
		} else {
			this.player.stopRiding();
		}
	}

	private String describe(final int tick) {
		final Vec3 position = this.camera.getPosition();
		final String camera = this.player == null ? "none" : format(position.x) + "," + format(position.y) + "," + format(position.z);
		final Matrix4f hud = this.gui.getRenderedPose();
		return "tick " + tick + " fov=" + format(this.gameRenderer.getFov()) + " camera=" + camera + " yaw=" + format(this.camera.getYRot())
			+ " hud=" + format(hud.m00()) + "," + format(hud.m01()) + "," + format(hud.m10()) + "," + format(hud.m11()) + "," + format(hud.m30()) + "," + format(hud.m31());
	}

	private static String format(final double value) {
		return String.format(Locale.ROOT, "%.4f", value);
	}
}
