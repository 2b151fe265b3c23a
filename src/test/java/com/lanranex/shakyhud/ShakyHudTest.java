/*
 * Runs the compiled mod through ModLoader, feeding it a script of input lines and reading back one
 * output line per game tick. Each output line is parsed into a Tick holding the field of view, the
 * camera position, the camera yaw and a six-number HUD transform. The tests then check the camera
 * and HUD effects at chosen tick indexes. One test loads the mod without running it and checks
 * which mixins were merged into the three target classes.
 */
package com.lanranex.shakyhud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.loading.ModLoader;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

/** Runs the built mod through the loader and the game loop of the start, with its mixins applied by Mixin. */
class ShakyHudTest {
	private static final Path MOD = Path.of("target/classes");
	private static final double EYE_Y = 65.62D;
	/**
	 * The HUD transform when nothing moves or scales it. The tests read index 0 as the zoom, index
	 * 4 as the horizontal shift and index 5 as the vertical shift.
	 */
	private static final double[] IDENTITY = {1.0D, 0.0D, 0.0D, 1.0D, 0.0D, 0.0D};

	private record Tick(double fov, double[] camera, double yaw, double[] hud) {
		double distanceFromEye() {
			// Measures straight-line distance from the point (0, EYE_Y, 0). For example, a camera
			// at (0, 69.62, 0) gives 4.0. It throws if camera is null, that is, for a tick with no
			// player.
			return Math.sqrt((this.camera[0] * this.camera[0]) + Math.pow(this.camera[1] - EYE_Y, 2.0D) + (this.camera[2] * this.camera[2]));
		}
	}

	private static List<Tick> play(final String input) throws Exception {
		return play(new BufferedReader(new StringReader(input)));
	}

	/** Each line comes a tenth of a second late, so each tick's first frame is as long as below 10 frames a second. */
	private static List<Tick> playSlowly(final String input) throws Exception {
		return play(new BufferedReader(new StringReader(input)) {
			@Override
			public String readLine() throws IOException {
				try {
					Thread.sleep(100L);
				} catch (final InterruptedException e) {
					throw new IOException(e);
				}
				return super.readLine();
			}
		});
	}

	/**
	 * Launch consumes the whole reader before output is split, so every tick's line is collected
	 * together. Autoflush keeps lines from being held back in the stream buffer.
	 */
	private static List<Tick> play(final BufferedReader input) throws Exception {
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		ModLoader.launch(MOD, input, new PrintStream(output, true, StandardCharsets.UTF_8));
		return output.toString(StandardCharsets.UTF_8).lines().map(ShakyHudTest::parse).toList();
	}

	private static Tick parse(final String line) {
		final String[] fields = line.split(" ");
		// A fourth field of "camera=none" marks a tick with no player. Fields 0 and 1 are not
		// read.
		final double[] camera = "camera=none".equals(fields[3]) ? null : numbers(fields[3]);
		return new Tick(numbers(fields[2])[0], camera, numbers(fields[4])[0], numbers(fields[5]));
	}

	private static double[] numbers(final String field) {
		// Drops everything up to the first '=' and splits the rest on commas, so "hud=1,0,0,1,0,0"
		// gives six doubles. A field with no '=' is parsed whole, since indexOf returns -1.
		return Arrays.stream(field.substring(field.indexOf('=') + 1).split(",")).mapToDouble(Double::parseDouble).toArray();
	}

	@Test
	void loadingConstructsTheModAndAppliesEveryMixin() throws Exception {
		final Object mod = ModLoader.load(MOD);
		assertEquals("com.lanranex.shakyhud.ShakyHudMod", mod.getClass().getName());

		final Set<String> applied = new HashSet<>();
		for (final String target : List.of("net.minecraft.client.Camera", "net.minecraft.client.renderer.GameRenderer", "net.minecraft.client.gui.Gui")) {
			// Loading each target through the mod's class loader, and initializing it, yields the
			// transformed class, so methods merged in by Mixin carry MixinMerged.
			for (final Method method : Class.forName(target, true, mod.getClass().getClassLoader()).getDeclaredMethods()) {
				if (method.isAnnotationPresent(MixinMerged.class)) {
					applied.add(method.getAnnotation(MixinMerged.class).mixin());
				}
			}
		}
		// Set equality requires exactly these four mixins, so an extra or a missing one both fail.
		assertEquals(Set.of("com.lanranex.shakyhud.mixin.CameraFovMixin", "com.lanranex.shakyhud.mixin.CameraLandingImpactMixin",
			"com.lanranex.shakyhud.mixin.GuiHudShakeMixin", "com.lanranex.shakyhud.mixin.ThirdPersonCameraMixin"), applied);
	}

	@Test
	void hudShiftsAgainstStrafingAndStaysStillWithNoPlayer() throws Exception {
		// Eight strafing ticks come first, then the "none" line, which leaves tick 8 with no
		// camera.
		final List<Tick> ticks = play("0.2 0 0 0 ground walk first\n".repeat(8) + "none\n");
		assertTrue(ticks.get(7).hud()[4] > 3.0D, "strafing left moves the HUD right");
		assertNull(ticks.get(8).camera());
		assertArrayEquals(IDENTITY, ticks.get(8).hud());
	}

	@Test
	void fovRisesWhileSprintingAndFallsAfter() throws Exception {
		final List<Tick> ticks = play("0 0 0.28 0 ground sprint first\n".repeat(45) + "0 0 0 0 ground walk first\n".repeat(10));
		assertTrue(ticks.get(19).fov() > ticks.get(0).fov() + 0.1D);
		// Tick 44 is the last of the 45 sprint ticks; the ten walking ticks that follow end at
		// tick 54.
		assertEquals(1.35D, ticks.get(44).fov(), 0.01D, "settles at the full bonus, not twice it");
		assertTrue(ticks.get(54).fov() < ticks.get(44).fov() - 0.1D);
	}

	@Test
	void landingDipsTheCameraThenSettles() throws Exception {
		// Tick 1 is airborne with a fall speed of -0.9, and tick 2 touches down, which is when the
		// dip is expected. Ticks 3 to 21 give the camera time to settle.
		final List<Tick> ticks = play("0 0 0 0 ground walk first\n" + "0 -0.9 0 0 air walk first\n" + "0 0 0 0 ground walk first\n".repeat(20));
		assertEquals(EYE_Y, ticks.get(1).camera()[1], 1.0E-4D);
		assertTrue(ticks.get(2).camera()[1] < EYE_Y - 0.03D, "dips on touchdown");
		assertEquals(EYE_Y, ticks.get(21).camera()[1], 0.005D);
		final List<Tick> slow = playSlowly("0 0 0 0 ground walk first\n" + "0 -0.9 0 0 air walk first\n" + "0 0 0 0 ground walk first\n".repeat(6));
		assertEquals(EYE_Y, slow.get(7).camera()[1], 0.01D, "settles below 10 frames a second too");
	}

	@Test
	void thirdPersonCameraClosesInKicksOutAndDriftsButNotInFirstPerson() throws Exception {
		// Twenty sprinting ticks in third person come first, then one walking tick at index 20,
		// then three first-person ticks ending at index 23.
		final List<Tick> ticks = play("0.2 0 0.2 0 ground sprint third\n".repeat(20) + "0 0 0 0 ground walk third\n"
			+ "0.2 0 0.2 0 ground sprint first\n".repeat(3));
		assertTrue(ticks.get(19).distanceFromEye() < 3.8D, "closer while sprinting");
		assertTrue(ticks.get(19).yaw() < -10.0D, "drifts toward the motion, 45 degrees to the left");
		assertTrue(ticks.get(20).distanceFromEye() > 4.3D, "kicked out when sprinting stops");
		assertArrayEquals(new double[] {0.0D, EYE_Y, 0.0D}, ticks.get(23).camera(), 1.0E-4D);
		assertEquals(0.0D, ticks.get(23).yaw());
	}

	@Test
	void onlyAJumpAboveTheThresholdSpringsTheHudDown() throws Exception {
		// An upward speed of 0.42 passes the jump threshold and 0.05 does not.
		assertTrue(play("0 0 0 0 ground walk first\n0 0.42 0 0 air walk first\n").get(1).hud()[5] > 1.0D);
		assertArrayEquals(IDENTITY, play("0 0 0 0 ground walk first\n0 0.05 0 0 air walk first\n").get(1).hud());
		assertEquals(0.0D, playSlowly("0 0 0 0 ground walk first\n" + "0 0.42 0 0 air walk first\n".repeat(6)).get(6).hud()[5], 1.0D,
			"the spring settles below 10 frames a second too");
	}

	@Test
	void onlyAFastVehicleRampsTheZoomWithoutSprinting() throws Exception {
		// Both runs walk without sprinting, so only the riding speed of 0.5 versus 0.2 differs.
		assertTrue(play("0 0 0 0 ground walk first ride 0.5 0\n".repeat(10)).get(9).hud()[0] > 1.01D);
		assertEquals(1.0D, play("0 0 0 0 ground walk first ride 0.2 0\n".repeat(10)).get(9).hud()[0]);
	}
}
