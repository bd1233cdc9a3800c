package org.zenlavia;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Resolves module wires and loads classes and resources through them.
 */
public class ModuleResolver implements ResolverHook, ClassResolver {
	/**
	 * Shared empty array and lock object: addListener synchronizes on it and, on the first add,
	 * replaces it by identity check rather than by length.
	 */
	private static final ModuleStateListener[] NO_LISTENERS = new ModuleStateListener[0];
	/**
	 * Returned for a missing wiring attribute so callers can loop without null checks.
	 */
	private static final Object[][] EMPTY_WIRES = new Object[0][0];
	private static final Object[] EMPTY_OBJECTS = new Object[0];
	private ClassProviderChain classManager = null;
	private ModuleManager moduleManager = null;
	private ResolvePolicy resolvePolicy = null;
	private WireFactory wireFactory = null;
	private ModuleStateListener[] listeners = null;
	/**
	 * Order matters: imports are resolved and searched before exports, and the first matching wire
	 * decides a lookup.
	 */
	private String[] attributeKeys = { "imports", "exports" };
	/**
	 * Modules touched by the current top-level resolve, keyed and valued by the same module, used
	 * only for containment; accessed under the moduleManager lock.
	 */
	private Map pendingModules = new HashMap();
	/**
	 * Outermost module of the current resolve; only that call marks pending modules valid or
	 * refreshes them.
	 */
	private Module rootModule = null;

	public ModuleResolver(ResolvePolicy resolvePolicy, WireFactory wireFactory) {
		this.resolvePolicy = resolvePolicy;
		this.wireFactory = wireFactory;
		listeners = NO_LISTENERS;
	}

	// ********************** Validation API ***********************************************

	// find all modules whose imports are wired to the given module
	private static List findImporters(ModuleManager moduleManager,
			Module module) {
		Module[] modules = moduleManager.getModules();
		// Stays null, not an empty list, when nothing imports the module; callers must check for
		// null.
		List importers = null;

		// Check each module.
		for (int i = 0; i < modules.length; i++) {
			// Check to see if this module is currently importing the given module
			Object[][] wiring = getImports(modules[i]);
			boolean found = false;
			for (int j = 0; j < wiring.length && !found; j++) {
				// A wire is {name, value, provider}; index 2 is the wired provider, compared by
				// identity.
				if (wiring[j][2] == module) {
					if (importers == null)
						importers = new ArrayList();
					importers.add(modules[i]);
					found = true; // Import is wired, no need to check more imports.
				}
			}
		}

		return importers;
	}

	// test whether module's wiring imports or exports the specified name
	public static boolean hasWire(Module module, Object name) {
		// equals is called on each wire name, so wire names must be non-null.
		Object[][] wires = getImports(module);
		for (int i = 0; i < wires.length; i++) {
			if (wires[i][0].equals(name)) {
				return true;
			}
		}

		wires = getExports(module);
		for (int i = 0; i < wires.length; i++) {
			if (wires[i][0].equals(name)) {
				return true;
			}
		}

		return false;
	}

	// find all the exports in the currently existing modules matching a specified name
	private Module[] findProviders(Object name, Object version) {
		// find all modules exporting the name/version
		// Returns null rather than an empty array when nothing matches; resolve treats null as
		// unresolvable.
		Module[] modules = moduleManager.getModules();
		List providers = null;

		// Loop through each module and look for providers to wire to
		for (int i = 0; i < modules.length; i++) {
			Object[][] exportWires = getExports(modules[i]);
			// Loop through the providers and interrogate the providers
			for (int j = 0; j < exportWires.length; j++) {
				// match exported names/versions with wire name/version
				if (resolvePolicy.matches(exportWires[j][0], exportWires[j][1],
						name, version)) {
					if (providers == null)
						providers = new ArrayList();
					// A module with several matching export wires is added once per match.
					providers.add(modules[i]); // add to matching exports list
				}
			}
		}
		// return all providers (will be null if none found)
		return providers != null ? (Module[]) providers
				.toArray(new Module[providers.size()]) : null;
	}

	/**
	 * Value (index 1) of the first export wire with this name, or null if none.
	 */
	public static Object getExportValue(Module module, Object name) {
		Object[][] wires = getExports(module);
		for (int i = 0; i < wires.length; i++)
			if (wires[i][0].equals(name))
				return wires[i][1];

		return null;
	}

	// find the import of a named wire from the specified Module
	public static Module getImportProvider(Module module, Object wireName) {
		// First import with this name wins; null when it is not imported or not yet wired.
		Object[][] imports = getImports(module);
		for (int i = 0; i < imports.length; i++)
			if (imports[i][0].equals(wireName))
				return (Module) imports[i][2];

		return null;
	}

	/**
	 * The attribute must be an Object[][] or the cast throws; a missing one yields the shared
	 * empty array.
	 */
	public static Object[][] getWiringAttribute(Module module, String attribute) {
		Object wires = module.getAttribute(attribute);
		return (Object[][]) (wires != null ? wires : EMPTY_WIRES);
	}

	private void notifyListeners(Module module) {
		// Reads the array once; addListener replaces it rather than mutating it, so this snapshot
		// stays consistent without a lock.
		ModuleStateListener[] current = listeners;
		ModuleEvent event = null;
		// Notify listeners of module changes.
		for (int i = 0; i < current.length; i++) {
			// The event is built lazily, only when at least one listener exists.
			if (event == null)
				event = new ModuleEvent(moduleManager, module);

			current[i].updateBundleState(event);
		}
	}

	/**
	 * A module without a "valid" attribute counts as invalid.
	 */
	public static Boolean isValid(Module module) {
		Object valid = module.getAttribute("valid");
		return (Boolean) (valid != null ? valid : Boolean.FALSE);
	}

	public static Object[][] getImports(Module module) {
		Object imports = module.getAttribute("imports");
		return (Object[][]) (imports != null ? imports : EMPTY_WIRES);
	}

	public static Object[][] getExports(Module module) {
		Object exports = module.getAttribute("exports");
		return (Object[][]) (exports != null ? exports : EMPTY_WIRES);
	}

	public final void setClassManager(ClassProviderChain chain) {
		// Set-once: a second call throws even when passed the same chain.
		if (classManager != null) {
			throw new IllegalStateException(
					"Class manager is already initialized");
		}

		this.classManager = chain;
	}

	// ********************** ResolverHook API **********************************

	// mark a module as invalid
	@Override
	public final void invalidateModule(ModuleEvent event) {
		// Locks on the module while its flag and wire providers change.
		synchronized (event.getModule()) {
			// mark this module as invalid
			event.getModule().setAttribute("valid", Boolean.FALSE);

			// unwire module so that wires can be reconnected
			for (int i = 0; i < attributeKeys.length; i++) {
				Object[][] wires = getWiringAttribute(event.getModule(),
						attributeKeys[i]);
				// Clears only the provider slot; name and value stay so resolve can rewire the
				// module.
				for (int j = 0; j < wires.length; j++)
					wires[j][2] = null;
			}
		}
	}

	// 给特定resolver设置ModuleManager
	@Override
	public final void setModuleManager(ModuleManager moduleManager) {
		if (this.moduleManager != null)
			throw new IllegalStateException(
					"Module manager is already initialized");

		this.moduleManager = moduleManager;
		// Registers this resolver as the manager's hook; allowed only once, like the class
		// manager.
		this.moduleManager.setResolverHook(this);
	}

	// append a listener that is notified when modules become valid
	public final void addListener(ModuleStateListener listener) {
		if (listener == null)
			throw new IllegalArgumentException("Listener is null");

		// Copy-on-write: a new array replaces the old, so a reader holding the old one never sees
		// a partial update.
		synchronized (NO_LISTENERS) {
			// Append given listener
			if (listeners == NO_LISTENERS) {
				listeners = new ModuleStateListener[] { listener };
			} else {
				ModuleStateListener[] newListeners = new ModuleStateListener[listeners.length + 1];
				System.arraycopy(listeners, 0, newListeners, 0,
						listeners.length);
				newListeners[listeners.length] = listener;
				listeners = newListeners;
			}
		}
	}

	public final WireFactory getWireFactory() {
		return wireFactory;
	}

	// ClassResolver implementation

	/**
	 * 首先解析对应的module，然后通过包名对应的wire去找到对应的class
	 */
	@Override
	public Class loadClass(Module module, String name)
			throws ClassNotFoundException {
		try {
			// Resolving first fills the wires' providers; a failed resolve is reported as
			// ClassNotFoundException for the requested name.
			resolve(module);
		} catch (ResolveException e) {
			throw new ClassNotFoundException(name);
		}
		// Package is everything before the last dot, e.g. "a.b.C" gives "a.b"; a class in the
		// default package gives "".
		String pkgName = name.lastIndexOf('.') < 0 ? "" : name.substring(0,
				name.lastIndexOf('.'));

		for (int attr = 0; attr < attributeKeys.length; attr++) {
			Object[][] wires = getWiringAttribute(module, attributeKeys[attr]);

			if (wires != null && wires.length > 0) {
				for (int i = 0; i < wires.length; i++) {
					// The first wire naming the package decides: if its provider's loader throws
					// or returns null, the search stops with ClassNotFoundException instead of
					// trying other wires.
					if (wires[i][0].equals(pkgName)) {
						Module provider = (Module) wires[i][2];
						try {
							Class c = provider.getClassLoader()
									.findClass(name);
							if (c != null) {
								return c;
							}
						} catch (Throwable t) {
							throw new ClassNotFoundException(name, t);
						}

						throw new ClassNotFoundException(name);
					}
				}
			}
		}
		// Returns null, not an exception, when no wire covers the package.
		return null;
	}

	// resolve implementation

	public final Module resolveImport(Object name, Object version) {
		// wire to satisfy request from user
		Object[] wire = new Object[] { name, version, null };
		// new temporary root module with fake import
		Module module = new Module(null, null, moduleManager, classManager,
				"resolve import", new Object[][] {
						{ "exports", new Object[0][0] },
						{ "imports", new Object[][] { wire } },
						{ "propagates", new Object[0] },
						{ "valid", Boolean.FALSE } }, null, null);
		// The temporary module's only import is this wire, so resolving it stores a provider in
		// wire[2].
		try {
			resolve(module); // resolve the wire

		} catch (ResolveException e) {
		}
		// Any ResolveException is swallowed; the caller gets whatever provider wire[2] holds, null
		// if none was stored.
		return (Module) wire[2]; // return the resolved wire
	}

	public final void refreshModule(Module module,
			Object[][] attributes,
			ModuleConfig[] configs,
			ModuleDescriptor[] descriptors) {
		// Updates under the manager lock, the same lock resolve holds while wiring.
		synchronized (moduleManager) // 通过管理器更新module信息
		{
			moduleManager.updateModule(module, attributes,
					configs, descriptors);
		}

		// Looks the module up again by id to get the instance after the update.
		Module updated = moduleManager.getModule(module.id);

		ModuleStateListener[] current = listeners;
		ModuleEvent event = null;

		for (int i = 0; i < current.length; i++) {
			if (event == null) {
				event = new ModuleEvent(moduleManager, updated);

			}
		}
	}

	// invalidate the module, then refresh all modules importing it
	@Override
	public final void refreshDependents(ModuleEvent event) {
		// Invalidates first so the module's wires are cleared before its importers are refreshed.
		invalidateModule(event);
		// The event source must be the ModuleManager.
		List importers = findImporters((ModuleManager) event.getSource(),
				event.getModule());
		for (int i = 0; importers != null && i < importers.size(); i++) {
			Module importer = (Module) importers.get(i);
			refreshModule(importer, importer.getRawImports(), importer.configs,
					importer.descriptors);
		}
	}

	/**
	 * 首先解析对应的module，然后通过包名对应的wire去找到对应的资源
	 */
	// *****************************************************
	@Override
	public URL findResource(Module module, String name)
			throws ResourceNotFoundException {
		try {
			resolve(module);
		} catch (ResolveException e) {
			// A module that fails to resolve yields null rather than an exception.
			return null;
		}

		// Package from a resource path, e.g. "/a/b/c.png" gives "a.b"; a top-level resource gives
		// "".
		String pkgName = (name.startsWith("/") ? name.substring(1) : name);
		pkgName = (pkgName.lastIndexOf('/') < 0 ? "" : pkgName.substring(0, pkgName.lastIndexOf('/'))).replace('/', '.');

		for (int attr = 0; attr < attributeKeys.length; attr++) {
			Object[][] wires = getWiringAttribute(module, attributeKeys[attr]);

			if (wires != null && wires.length > 0) {
				for (int i = 0; i < wires.length; i++) {
					if (wires[i][0].equals(pkgName)) {
						Module provider = (Module) wires[i][2];
						try {
							URL url = provider.getClassLoader().findResource(
									name);
							if (url != null) {
								return url;
							}
						} catch (Throwable t) {
						}

						// As in loadClass, the first wire naming the package decides; a miss there
						// throws instead of trying other wires.
						throw new ResourceNotFoundException(name);
					}
				}
			}
		}
		return null;
	}

	// 刷新所有的导入者
	@Override
	public final void refreshImporters(ModuleEvent event) {
		// Unlike refreshDependents, the module itself is left valid and wired.
		List importers = findImporters((ModuleManager) event.getSource(),
				event.getModule());
		for (int i = 0; importers != null && i < importers.size(); i++) {
			Module importer = (Module) importers.get(i);
			refreshModule(importer, importer.getRawImports(), importer.configs,
					importer.descriptors);
		}
	}

	// 解析、验证module的wire
	// *****************************************************
	public final void resolve(Module module) throws ResolveException {
		// see if the module is already valid
		if (isValid(module)) {

			// Already valid: nothing to do, and listeners are not notified again.
			return;
		}
		// Here we recursively wire up the modules.
		// 
		boolean allgood = true;
		ResolveException failure = null;
		List valids = null; // wait to populate if module becomes valid

		// The monitor is reentrant, so recursive resolve calls for providers re-enter it on the
		// same thread.
		synchronized (moduleManager) {
			// see if we are already pending
			if (pendingModules.get(module) != null) {

				// A pending module returns at once; this stops import cycles, and the root call
				// decides its validity.
				return;
			}

			// add this module to the pending list so we will set if to validated if everything works.
			pendingModules.put(module, module); // use map so we can efficiently test containment
			// remember that this is the module we are resolving so we can make sure to notify listeners if successful
			if (rootModule == null)
				rootModule = module;

			// temp map for tracking propagated wires
			Map propagations = new HashMap();

			// Loop in good faith (we will toss later if necessary) and resolve wires
			for (int i = 0; allgood && i < attributeKeys.length; i++) {
				Object[][] wires = getWiringAttribute(module, attributeKeys[i]);
				for (int j = 0; j < wires.length; j++) {
					// find candidates to wire to
					Module[] providers = findProviders(wires[j][0], wires[j][1]);
					// if no providers then this module is not resolved and will remain invalid
					if (providers == null) {
						failure = new ResolveException("Unable to validate module"
								,
								module, wires[j][0], wires[j][1], false);
						allgood = false;
						break;
					} else {
						// The factory picks one provider from the candidates; null means no
						// acceptable wire.
						Module wiredModule = wireFactory.createWire(
								wires[j][0], wires[j][1], providers,
								resolvePolicy);
						if (wiredModule == null) {
							failure = new ResolveException(
									"Unable to validate module", module,
									wires[j][0], wires[j][1], false);
							allgood = false;
							break;
							// if not already validated, validate the wireModule
						} else {
							try {
								// Providers are resolved depth-first inside the same lock and
								// pending set.
								resolve(wiredModule);
							} catch (ResolveException e) {
								failure = e;
								allgood = false;
								break;
							}

							// Check if wired Module has exported anything that should be propagated.
							Object propagations_attr = wiredModule
									.getAttribute("propagates");
							// Names the provider passes on to its importers; a missing attribute
							// means none.
							Object[] propagatedNames = propagations_attr != null ? (Object[]) propagations_attr
									: EMPTY_OBJECTS;
							for (int k = 0; k < propagatedNames.length; k++) {
								// check propagation name is imported or was propagated and collect
								if (hasWire(module, propagatedNames[k])) {
									// see if already saw this wire
									Module wireProvider = (Module) propagations
											.get(propagatedNames[k]);

									// else this is either propagated or imported
									if (wireProvider == null) {
										// The first provider seen for a propagated name is
										// recorded; a later wire whose module gets that name from
										// a different provider fails the resolve.
										propagations.put(propagatedNames[k],
												getImportProvider(wiredModule,
														propagatedNames[k]));
									} else if (wireProvider != getImportProvider(
											wiredModule, propagatedNames[k])) {
										allgood = false;
										failure = new ResolveException(
												"Unable to validate module",
												wiredModule,
												propagatedNames[k], null, true);
										// This break leaves the propagation loop; the wire loop
										// ends below, so the wire is not connected.
										break;
									}
								}
							}
							if (!allgood)
								break;

							// wire up
							wires[j][2] = wiredModule;
						} // end else found good wire
					} // end non-null providers
				} // end each wire per attribute
			} // end for each attribute

			// clean up, validate, and notify if we are the root module...
			// everything was good if we are ready to validate
			// additional checking of propagated modules will be done by this method.
			if (rootModule == module) {
				// if everything was good then everything on the pending list is good because we wired them all up
				if (allgood) {
					// Only the root validates, so a nested call never marks part of a graph that
					// later fails.
					Set modset = pendingModules.keySet();
					// mark everything de-pending as valid and notify
					Iterator it = modset.iterator();
					while (it.hasNext()) {

						// add to valids list so we can do it after we get out of the lock.
						Module m = (Module) it.next();
						// Modules are collected here and notified after the lock is released,
						// since listeners take the framework lock.
						if (!isValid(m)) {
							m.setAttribute("valid", Boolean.TRUE);
							if (valids == null)
								valids = new ArrayList();
							valids.add(m);
						}

					}
				} else {
					// Force a fresh for all the modules we were working on resolving...something went wrong.
					Set modset = pendingModules.keySet();
					Iterator it = modset.iterator();
					while (it.hasNext()) {
						Module m = (Module) it.next();
						// On failure every pending module is refreshed, not only the one that
						// failed.
						refreshModule(m, m.getRawImports(), m.configs, m.descriptors);
					}
				}
				// We are not in a pending state anymore (SHOULD be able to do this no matter what)
				this.rootModule = null;
				// Reset so the next top-level call becomes root.
				this.pendingModules.clear();
			} // end if rootModule == module
		} // end sync block

		// we are done if the resolution failed
		if (!allgood)
			throw failure;

		// if everything went well then notify all the validated modules
		if (valids != null) {
			// Runs outside the manager lock.
			for (int l = 0; l < valids.size(); l++) {

				notifyListeners((Module) valids.get(l));
			}
		}
	}
}
