package com.privavik.codetogether.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads chosen plug-in classes in a child of the plug-in's class loader, so that a class using
 * platform API missing from older IDEs is only defined and linked when asked for by name.
 * <p>
 * The child defines, from the parent's class files, only the classes passed to
 * {@link #findClass(String)} and their nested classes; everything else, the rest of the plug-in
 * included, is delegated to the parent. Other plug-in classes are therefore shared (singletons,
 * instanceof checks and casts keep working), but an isolated class is in a runtime package of
 * its own and can only use public members of the plug-in's other classes.
 */
public class IsolatingClassLoader extends ClassLoader {

	static {
		// Loads of different names proceed in parallel; getClassLoadingLock gives one lock per
		// name.
		registerAsParallelCapable();
	}

	public static final IsolatingClassLoader INSTANCE = new IsolatingClassLoader(
			IsolatingClassLoader.class.getClassLoader());

	/** Binary names of the classes defined here; nested classes of them follow. */
	private final Set<String> isolated = ConcurrentHashMap.newKeySet();

	private IsolatingClassLoader(ClassLoader parent) {
		super(parent);
	}

	/**
	 * The class of the given binary name, defined by this loader (once; later calls return the
	 * same class).
	 */
	@Override
	public Class<?> findClass(String name) throws ClassNotFoundException {
		// The name is recorded first, so that later loadClass calls for it and for its nested
		// classes come here rather than going to the parent.
		isolated.add(name);
		synchronized (getClassLoadingLock(name)) {
			// findClass is public and may be called again; defining the same name twice in one
			// loader would throw LinkageError.
			Class<?> loaded = findLoadedClass(name);
			if (loaded != null) {
				return loaded;
			}
			return defineIsolated(name);
		}
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// Names that are not isolated use the normal parent-first lookup, so shared classes exist
		// only once.
		if (!isIsolated(name)) {
			return super.loadClass(name, resolve);
		}
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c == null) {
				c = defineIsolated(name);
			}
			if (resolve) {
				resolveClass(c);
			}
			return c;
		}
	}

	private boolean isIsolated(String name) {
		if (isolated.contains(name)) {
			return true;
		}
		// Each '$' prefix is tried, e.g. "a.B$C$D" checks "a.B" and then "a.B$C".
		int nested = name.indexOf('$');
		while (nested > 0) {
			if (isolated.contains(name.substring(0, nested))) {
				return true;
			}
			nested = name.indexOf('$', nested + 1);
		}
		return false;
	}

	private Class<?> defineIsolated(String name) throws ClassNotFoundException {
		String path = name.replace('.', '/') + ".class";
		ClassLoader parent = getParent();
		try (InputStream in = parent != null ? parent.getResourceAsStream(path)
				: ClassLoader.getSystemResourceAsStream(path)) {
			if (in == null) {
				throw new ClassNotFoundException(name);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			byte[] bytes = out.toByteArray();
			return defineClass(name, bytes, 0, bytes.length, IsolatingClassLoader.class.getProtectionDomain());
		} catch (IOException e) {
			throw new ClassNotFoundException(name, e);
		}
	}
}
