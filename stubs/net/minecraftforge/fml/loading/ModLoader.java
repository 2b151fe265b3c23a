// Stand-in for Forge's mod loading and Minecraft's launcher. Given the built mod (its jar, or a classes folder with
// the same META-INF), it reads the modId from META-INF/mods.toml and the Mixin configs from the manifest, boots the
// real Mixin library through LoaderMixinService, loads the Minecraft stand-ins and the mod's classes through a class
// loader that passes their bytes through Mixin's transformer, constructs the @Mod class of that modId, and runs the
// stand-in game loop of Minecraft on the input.
package net.minecraftforge.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class ModLoader {
	private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
	private static final String MOD_ANNOTATION = "Lnet/minecraftforge/fml/common/Mod;";
	private static final List<String> GAME_PACKAGES = List.of("net.minecraft.", "com.mojang.", "com.lanranex.");

	private static IMixinTransformer transformer;
	private static TransformingClassLoader classLoader;

	private ModLoader() {
	}

	public static void main(final String[] args) throws Exception {
		final InputStream in = args.length > 1 ? Files.newInputStream(Path.of(args[1])) : System.in;
		try (BufferedReader input = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			launch(Path.of(args[0]), input, System.out);
		}
	}

	public static void launch(final Path modPath, final BufferedReader input, final PrintStream output) throws Exception {
		final ClassLoader loader = load(modPath).getClass().getClassLoader();
		final Class<?> minecraft = loader.loadClass("net.minecraft.client.Minecraft");
		minecraft.getMethod("run", BufferedReader.class, PrintStream.class).invoke(minecraft.getConstructor().newInstance(), input, output);
	}

	/** Loads the mod in a new game class loader and returns its constructed @Mod instance. */
	public static Object load(final Path modPath) throws Exception {
		try (FileSystem jar = Files.isDirectory(modPath) ? null : FileSystems.newFileSystem(modPath)) {
			final Path root = jar == null ? modPath : jar.getPath("/");
			// Only the first modId in mods.toml is read, by regex; Forge parses the TOML and loads
			// every [[mods]] entry.
			final Matcher modId = MOD_ID.matcher(Files.readString(root.resolve("META-INF/mods.toml")));
			if (!modId.find()) {
				throw new IllegalStateException("no modId in " + modPath);
			}
			final Manifest manifest;
			try (InputStream in = Files.newInputStream(root.resolve("META-INF/MANIFEST.MF"))) {
				manifest = new Manifest(in);
			}
			classLoader = new TransformingClassLoader(modPath.toUri().toURL());
			bootMixin(manifest.getMainAttributes().getValue("MixinConfigs"));
			return classLoader.loadClass(findModClass(root, modId.group(1))).getConstructor().newInstance();
		}
	}

	static TransformingClassLoader classLoader() {
		return classLoader;
	}

	private static synchronized void bootMixin(final String configs) throws Exception {
		if (transformer != null) {
			return;
		}
		MixinBootstrap.init();
		for (final String config : configs.split(",")) {
			Mixins.addConfiguration(config.trim());
		}
		// The side is always CLIENT here; under Forge it follows the distribution being launched.
		MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
		final Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
		gotoPhase.setAccessible(true);
		gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
		gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
		transformer = ((LoaderMixinService) MixinService.getService()).createTransformer();
	}

	private static String findModClass(final Path root, final String modId) throws IOException {
		try (Stream<Path> files = Files.walk(root)) {
			for (final Path file : (Iterable<Path>) files.filter(path -> path.toString().endsWith(".class"))::iterator) {
				final ClassNode node = new ClassNode();
				new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
				for (final AnnotationNode annotation : node.visibleAnnotations == null ? List.<AnnotationNode>of() : node.visibleAnnotations) {
					if (MOD_ANNOTATION.equals(annotation.desc) && List.of("value", modId).equals(annotation.values)) {
						return node.name.replace('/', '.');
					}
				}
			}
		}
		throw new IllegalStateException("no @Mod(\"" + modId + "\") class in " + root);
	}

	/** Loads the game's and the mod's classes itself, from the mod first, transformed by Mixin. */
	static final class TransformingClassLoader extends URLClassLoader {
		TransformingClassLoader(final URL mod) {
			super(new URL[] {mod}, ModLoader.class.getClassLoader());
		}

		@Override
		protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
			if (GAME_PACKAGES.stream().noneMatch(name::startsWith)) {
				return super.loadClass(name, resolve);
			}
			synchronized (this.getClassLoadingLock(name)) {
				final Class<?> loaded = this.findLoadedClass(name);
				if (loaded != null) {
					return loaded;
				}
				final byte[] bytes = transformer.transformClassBytes(name, name, this.classBytes(name));
				return this.defineClass(name, bytes, 0, bytes.length);
			}
		}

		byte[] classBytes(final String name) throws ClassNotFoundException {
			final String path = name.replace('.', '/') + ".class";
			final URL modUrl = this.findResource(path);
			final URL url = modUrl != null ? modUrl : this.getParent().getResource(path);
			if (url == null) {
				throw new ClassNotFoundException(name);
			}
			try (InputStream in = url.openStream()) {
				return in.readAllBytes();
			} catch (final IOException e) {
				throw new ClassNotFoundException(name, e);
			}
		}
	}
}
