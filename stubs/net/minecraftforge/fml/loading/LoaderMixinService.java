// Stand-in for the Mixin service of Forge's launcher: tells the real Mixin library where the game's classes and the
// mod's resources are (ModLoader's class loader), and hands on the transformer that Mixin offers.
package net.minecraftforge.fml.loading;

import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

public class LoaderMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
	IMixinTransformer createTransformer() {
		return this.getInternal(IMixinTransformerFactory.class).createTransformer();
	}

	@Override
	public String getName() {
		// A fixed name, also given to the primary container below, where Forge's Mixin service
		// reports itself as ModLauncher.
		return "ShakyHudLoader";
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public IClassProvider getClassProvider() {
		return this;
	}

	@Override
	public IClassBytecodeProvider getBytecodeProvider() {
		return this;
	}

	@Override
	public ITransformerProvider getTransformerProvider() {
		return null;
	}

	@Override
	public IClassTracker getClassTracker() {
		return null;
	}

	@Override
	public IMixinAuditTrail getAuditTrail() {
		return null;
	}

	@Override
	public Collection<String> getPlatformAgents() {
		return List.of();
	}

	@Override
	public IContainerHandle getPrimaryContainer() {
		return new ContainerHandleVirtual(this.getName());
	}

	@Override
	public InputStream getResourceAsStream(final String name) {
		return ModLoader.classLoader().getResourceAsStream(name);
	}

	@Override
	public URL[] getClassPath() {
		return ModLoader.classLoader().getURLs();
	}

	@Override
	public Class<?> findClass(final String name) throws ClassNotFoundException {
		return this.findClass(name, true);
	}

	@Override
	public Class<?> findClass(final String name, final boolean initialize) throws ClassNotFoundException {
		return Class.forName(name, initialize, ModLoader.classLoader());
	}

	@Override
	public Class<?> findAgentClass(final String name, final boolean initialize) throws ClassNotFoundException {
		return Class.forName(name, initialize, LoaderMixinService.class.getClassLoader());
	}

	@Override
	public ClassNode getClassNode(final String name) throws ClassNotFoundException {
		return this.getClassNode(name, true, 0);
	}

	@Override
	public ClassNode getClassNode(final String name, final boolean runTransformers) throws ClassNotFoundException {
		return this.getClassNode(name, runTransformers, 0);
	}

	@Override
	public ClassNode getClassNode(final String name, final boolean runTransformers, final int readerFlags) throws ClassNotFoundException {
		final ClassNode node = new ClassNode();
		new ClassReader(ModLoader.classLoader().classBytes(name.replace('/', '.'))).accept(node, readerFlags);
		return node;
	}

	/** Mixin's global properties, kept in a map. */
	public static class Properties implements IGlobalPropertyService {
		private final Map<String, Object> values = new HashMap<>();

		@Override
		public IPropertyKey resolveKey(final String name) {
			return new Key(name);
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> T getProperty(final IPropertyKey key) {
			return (T) this.values.get(((Key) key).name());
		}

		@Override
		public void setProperty(final IPropertyKey key, final Object value) {
			this.values.put(((Key) key).name(), value);
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> T getProperty(final IPropertyKey key, final T defaultValue) {
			return (T) this.values.getOrDefault(((Key) key).name(), defaultValue);
		}

		@Override
		public String getPropertyString(final IPropertyKey key, final String defaultValue) {
			final Object value = this.values.get(((Key) key).name());
			return value != null ? value.toString() : defaultValue;
		}

		private record Key(String name) implements IPropertyKey {
		}
	}
}
