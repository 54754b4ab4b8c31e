package com.privavik.codetogether.comms;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reflection helpers for the JSON-RPC proxies and services, after jsonrpc4j's ReflectionUtil:
 * method lookup by name, and turning proxy call arguments into JSON-RPC params.
 */
public class ReflectionUtil {

	private static final Object[] NO_ARGUMENTS = new Object[0];

	/**
	 * Candidate methods by interfaces and method name. Keyed by the classes themselves, not their
	 * names, so that same-named classes of different loaders do not share entries.
	 */
	private static final Map<List<Object>, Set<Method>> methodCache = new ConcurrentHashMap<>();

	private ReflectionUtil() {
	}

	/**
	 * All public methods of the given classes with the given name, including those the classes
	 * inherit (an interface that only extends others still finds its methods). Bridge and
	 * synthetic methods are left out. The result is unmodifiable and cached.
	 */
	public static Set<Method> findCandidateMethods(Class<?>[] classes, String name) {
		// The key is the classes in order plus the name. The same classes in another order make a
		// separate entry.
		List<Object> cacheKey = new ArrayList<>(classes.length + 1);
		Collections.addAll(cacheKey, (Object[]) classes);
		cacheKey.add(name);

		Set<Method> cached = methodCache.get(cacheKey);
		if (cached != null) {
			return cached;
		}

		Set<Method> methods = new LinkedHashSet<>();
		for (Class<?> clazz : classes) {
			// getMethods returns public methods, including inherited ones and those from
			// superinterfaces.
			for (Method method : clazz.getMethods()) {
				// Bridge and synthetic methods are skipped, so a generic override is not found
				// twice.
				if (method.isBridge() || method.isSynthetic()) {
					continue;
				}
				if (method.getName().equals(name)) {
					methods.add(method);
				}
			}
		}
		Set<Method> result = Collections.unmodifiableSet(methods);
		// Concurrent callers may build equal sets; the first one stored wins, and every caller
		// gets that instance.
		Set<Method> previous = methodCache.putIfAbsent(cacheKey, result);
		return previous != null ? previous : result;
	}

	/**
	 * The params of a call of the method with these arguments: the argument array as it is, or an
	 * empty array for a call without arguments (a proxy gets null then). A lone argument is not
	 * unwrapped here; callers that send a single object do that themselves.
	 */
	public static Object parseArguments(Method method, Object[] arguments) {
		JsonRpcParamsPassMode paramsPassMode = getParamsPassMode(method);
		// A call without arguments gets an empty array rather than null.
		Object[] args = arguments != null ? arguments : NO_ARGUMENTS;
		switch (paramsPassMode) {
			case OBJECT:
				// OBJECT mode sends its one argument as the params object, so any other count is
				// rejected.
				if (args.length != 1) {
					throw new IllegalArgumentException("OBJECT params pass mode needs exactly one argument for "
							+ method.getName() + ", got " + args.length);
				}
				return args[0];
			case ARRAY:
			case AUTO:
			default:
				return args;
		}
	}

	/**
	 * Positional arrays throughout: no method in the APIs declares named or object params, so
	 * every method is AUTO, which for positional arguments is an array.
	 */
	private static JsonRpcParamsPassMode getParamsPassMode(Method method) {
		return JsonRpcParamsPassMode.AUTO;
	}
}
