// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.components.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The services of the application or of one project. A service is created on first request from
 * the implementation registered for its class (by the launcher, from plugin.xml) or, when none is
 * registered, from the class itself if it is concrete. The constructor taking the owner (e.g. the
 * Project) is preferred over the no-argument one. Disposable services are disposed with the owner,
 * the last created first.
 */
public final class ServiceContainer {
	private static final Logger LOG = Logger.getLogger(ServiceContainer.class.getName());

	private final Object owner;
	private final Class<?> ownerType;
	private final Map<String, Class<?>> implementations;
	private final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();
	private final List<Object> creationOrder = Collections.synchronizedList(new ArrayList<>());
	private final Object lock = new Object();

	/**
	 * @param owner the object handed to constructors that take ownerType
	 * @param implementations registered implementations by service class name (read on each request)
	 */
	public ServiceContainer(Object owner, Class<?> ownerType, Map<String, Class<?>> implementations) {
		this.owner = owner;
		this.ownerType = ownerType;
		this.implementations = implementations;
	}

	public <T> void registerInstance(Class<T> serviceClass, T instance) {
		instances.put(serviceClass, instance);
	}

	public <T> T getService(Class<T> serviceClass) {
		Object existing = instances.get(serviceClass);
		if (existing != null) {
			return serviceClass.cast(existing);
		}
		synchronized (lock) {
			existing = instances.get(serviceClass);
			if (existing != null) {
				return serviceClass.cast(existing);
			}
			Class<?> impl = implementations.get(serviceClass.getName());
			if (impl == null) {
				if (serviceClass.isInterface() || Modifier.isAbstract(serviceClass.getModifiers())) {
					return null;
				}
				// Any concrete class is created here, even unregistered; the platform gives null
				// for an unregistered class not marked @Service.
				impl = serviceClass;
			}
			Object created = create(impl);
			if (created == null) {
				return null;
			}
			instances.put(serviceClass, created);
			creationOrder.add(created);
			return serviceClass.cast(created);
		}
	}

	private Object create(Class<?> impl) {
		try {
			for (Constructor<?> c : impl.getDeclaredConstructors()) {
				Class<?>[] params = c.getParameterTypes();
				if (params.length == 1 && params[0].isAssignableFrom(ownerType)) {
					c.setAccessible(true);
					return c.newInstance(owner);
				}
			}
			Constructor<?> c = impl.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IllegalStateException("Cannot create " + impl.getName(), cause);
		} catch (ReflectiveOperationException e) {
			LOG.log(Level.WARNING, "Cannot create service " + impl.getName(), e);
			return null;
		}
	}

	/** Disposes the Disposable services, the last created first, and forgets all services. */
	public void dispose() {
		List<Object> created;
		synchronized (creationOrder) {
			created = new ArrayList<>(creationOrder);
			creationOrder.clear();
		}
		for (int i = created.size() - 1; i >= 0; i--) {
			Object service = created.get(i);
			if (service instanceof Disposable) {
				try {
					Disposer.dispose((Disposable) service);
				} catch (RuntimeException e) {
					LOG.log(Level.WARNING, "Disposing " + service + " failed", e);
				}
			}
		}
		instances.clear();
	}
}
