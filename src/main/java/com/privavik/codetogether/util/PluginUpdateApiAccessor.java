package com.privavik.codetogether.util;

import com.privavik.codetogether.CodeTogetherCore;
import com.intellij.openapi.project.Project;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reaches the IDE's own plug-in update check, which is internal API whose shape changes between
 * IDE versions, so it is looked up by name: the static
 * {@code com.intellij.openapi.updateSettings.impl.UpdateChecker.updateAndShowResult}, taking no
 * arguments or a Project. When the running IDE has no such method, updates cannot be started from
 * the plug-in and the user has to apply them in the plug-in settings.
 */
public class PluginUpdateApiAccessor {

	private static final String UPDATE_CHECKER_CLASS = "com.intellij.openapi.updateSettings.impl.UpdateChecker";
	private static final String UPDATE_METHOD = "updateAndShowResult";

	private static volatile Method updateMethod;
	private static volatile boolean lookedUp;

	private PluginUpdateApiAccessor() {
	}

	/**
	 * Whether the IDE offers an update check the plug-in can start.
	 */
	public static boolean canUpdate() {
		// The first call does the reflective lookup; later calls reuse its result.
		return getUpdateMethod() != null;
	}

	/**
	 * Starts the IDE's update check, which finds and offers the plug-in's update. Does nothing
	 * (apart from logging) when {@link #canUpdate()} is false or the check fails.
	 */
	public static void checkForUpdates() {
		Method method = getUpdateMethod();
		if (method == null) {
			CodeTogetherCore.log("The IDE offers no plug-in update check; update from the plug-in settings");
			return;
		}
		try {
			// Only the no-argument or the single-Project form is ever returned by
			// findUpdateMethod, so the parameter count tells them apart.
			if (method.getParameterCount() == 0) {
				method.invoke(null);
			} else {
				// The cast passes null as the one Project argument; without it, null would be
				// taken as the whole varargs array.
				method.invoke(null, (Object) null);
			}
		} catch (Exception e) {
			CodeTogetherCore.log("Could not check for plug-in updates", e);
		}
	}

	private static Method getUpdateMethod() {
		// lookedUp is written after updateMethod, and both are volatile, so a thread that sees
		// true also sees the result. A null result is cached as well, so a missing method is not
		// searched for again.
		if (!lookedUp) {
			synchronized (PluginUpdateApiAccessor.class) {
				if (!lookedUp) {
					updateMethod = findUpdateMethod();
					lookedUp = true;
				}
			}
		}
		return updateMethod;
	}

	private static Method findUpdateMethod() {
		Class<?> checker;
		try {
			// The class is not initialized here, only loaded. Any Throwable, including linkage
			// errors, means the IDE has no update check.
			checker = Class.forName(UPDATE_CHECKER_CLASS, false, PluginUpdateApiAccessor.class.getClassLoader());
		} catch (Throwable t) {
			return null;
		}
		Method withProject = null;
		for (Method method : checker.getMethods()) {
			if (!UPDATE_METHOD.equals(method.getName()) || !Modifier.isStatic(method.getModifiers())) {
				continue;
			}
			// The no-argument form wins as soon as it is seen; the Project form is kept only as a
			// fallback.
			if (method.getParameterCount() == 0) {
				return method;
			}
			if (method.getParameterCount() == 1 && method.getParameterTypes()[0] == Project.class) {
				withProject = method;
			}
		}
		return withProject;
	}
}
