// Stand-in for the host application, not product code.
package org.corebounce.rcp;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

// The context the host hands to a plug-in's start(BundleContext) when no OSGi framework runs: its bundle
// is ACTIVE and serves the plug-in's files (getEntry, getResource) from the class path. Other methods
// give null, false or 0.
public class PluginBundles {
	private static final AtomicLong IDS = new AtomicLong(1);

	public static BundleContext contextFor(String symbolicName) {
		ClassLoader loader = PluginBundles.class.getClassLoader();
		long id = IDS.getAndIncrement();
		BundleContext[] context = new BundleContext[1];
		Bundle bundle = proxy(Bundle.class, symbolicName, (p, method, args) -> {
			switch (method.getName()) {
			case "getSymbolicName":
				return symbolicName;
			case "getEntry":
			case "getResource":
				return loader.getResource(((String) args[0]).replaceFirst("^/+", ""));
			case "getResources":
				return loader.getResources(((String) args[0]).replaceFirst("^/+", ""));
			case "getState":
				return Bundle.ACTIVE;
			case "getBundleContext":
				return context[0];
			case "getBundleId":
				return id;
			// Unlike OSGi, where getHeaders gives the bundle's manifest headers, this stub always
			// gives an empty table.
			case "getHeaders":
				return new Hashtable<String, String>();
			case "getVersion":
				return Version.emptyVersion;
			}
			return null;
		});
		context[0] = proxy(BundleContext.class, symbolicName, (p, method, args) -> {
			switch (method.getName()) {
			case "getBundle":
				// OSGi's getBundle(String) finds a bundle by its install location, but this stub
				// compares the string with the symbolic name.
				return args == null || args.length == 0 || args[0].equals(id) || args[0].equals(symbolicName) ? bundle : null;
			case "getProperty":
				return System.getProperty((String) args[0]);
			}
			return null;
		});
		return context[0];
	}

	private static <T> T proxy(Class<T> type, String name, InvocationHandler answer) {
		return type.cast(Proxy.newProxyInstance(PluginBundles.class.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> {
			switch (method.getName()) {
			case "equals":
				return p == args[0];
			case "hashCode":
				return System.identityHashCode(p);
			case "toString":
				return type.getSimpleName() + "[" + name + "]";
			}
			Object result = answer.invoke(p, method, args);
			Class<?> r = method.getReturnType();
			return result != null || !r.isPrimitive() || r == void.class ? result : Array.get(Array.newInstance(r, 1), 0);
		}));
	}
}
