// Stand-in for Fabric Loader's class loader: defines game, stand-in and mod classes through Mixin.
package standin.launch;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

import java.io.IOException;
import java.io.InputStream;

/** Defines every class except the launcher's and the served libraries', which come from the parent. */
public final class GameClassLoader extends ClassLoader {
	private static final String[] PARENT = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.w3c.", "org.xml.",
		"standin.launch.", "org.spongepowered.", "com.llamalad7.", "org.objectweb.", "com.google.", "it.unimi.",
		"org.slf4j.", "io.netty.", "org.lwjgl.", "org.joml.", "org.jetbrains.", "org.intellij.", "org.junit.",
		"org.opentest4j.", "org.apiguardian."};

	static {
		registerAsParallelCapable();
	}

	static volatile IMixinTransformer transformer;

	public GameClassLoader(ClassLoader parent) {
		super("game", parent);
	}

	static boolean fromParent(String name) {
		if (name.startsWith("org.spongepowered.asm.synthetic.")) return false;
		for (String p : PARENT) if (name.startsWith(p)) return true;
		return false;
	}

	/** The untransformed bytes of a class on the class path, or null. */
	byte[] bytes(String name) throws IOException {
		try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
			return in == null ? null : in.readAllBytes();
		}
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (fromParent(name)) return super.loadClass(name, resolve);
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c == null) {
				byte[] b;
				try {
					b = transformer.transformClassBytes(name, name, bytes(name));
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
				if (b == null) throw new ClassNotFoundException(name);
				// Defined with no protection domain, so code source locations are null here;
				// Fabric's loader gives each class the location of the jar or folder it came from.
				c = defineClass(name, b, 0, b.length);
			}
			if (resolve) resolveClass(c);
			return c;
		}
	}
}
