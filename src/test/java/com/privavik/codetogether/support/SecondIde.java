package com.privavik.codetogether.support;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * A second IDE in this JVM: the stand-in host and the plug-in loaded again by their own class loader, so that it has
 * its own application, sessions and settings cache, as another IDE on the same machine would (same user home, same
 * display and clipboard). The plug-in refuses to join a session hosted in the same IDE; a joiner runs here.
 * Code for that side is a static method of a test class, loaded and run by this loader.
 */
public final class SecondIde {
	/**
	 * Loaded from the test class loader, so assertions and assumptions raised in the second IDE
	 * are the classes JUnit knows.
	 */
	private static final String[] SHARED = { "org.junit.", "org.opentest4j.", "org.apiguardian." };
	private final URLClassLoader loader;

	public SecondIde() throws Exception {
		Path target = Paths.get("target").toAbsolutePath();
		List<URL> urls = new ArrayList<>();
		urls.add(target.resolve("test-classes").toUri().toURL());
		urls.add(target.resolve("classes").toUri().toURL());
		// classpath.txt holds one line of entries joined by the platform path separator.
		for (String entry : Files.readString(target.resolve("classpath.txt")).trim().split(java.io.File.pathSeparator)) {
			urls.add(Paths.get(entry).toUri().toURL());
		}
		ClassLoader tests = SecondIde.class.getClassLoader();
		// The parent reaches only platform classes, so the plug-in and IDE classes are loaded anew
		// from these URLs, apart from SHARED.
		loader = new URLClassLoader("second-ide", urls.toArray(new URL[0]), new ClassLoader(ClassLoader.getPlatformClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				for (String prefix : SHARED) {
					if (name.startsWith(prefix)) {
						return tests.loadClass(name);
					}
				}
				return super.loadClass(name, resolve);
			}
		});
	}

	/** Runs the public static method of that class, as loaded in this IDE, with the arguments (JDK types only). */
	public Object call(Class<?> type, String method, Object... args) throws Exception {
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		// Code of the second IDE that looks classes up through the context loader finds its own;
		// the previous loader is restored in finally.
		thread.setContextClassLoader(loader);
		try {
			for (Method m : loader.loadClass(type.getName()).getMethods()) {
				// The first public method with that name and number of arguments wins; argument
				// types are not compared.
				if (m.getName().equals(method) && m.getParameterCount() == args.length) {
					return m.invoke(null, args);
				}
			}
			throw new NoSuchMethodException(type.getName() + "." + method);
		} catch (InvocationTargetException e) {
			// Unwraps the cause so the caller sees the second IDE's own failure.
			if (e.getCause() instanceof Exception) {
				throw (Exception) e.getCause();
			}
			throw (Error) e.getCause();
		} finally {
			thread.setContextClassLoader(previous);
		}
	}
}
