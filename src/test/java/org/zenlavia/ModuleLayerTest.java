/*
 * Tests ModuleResolver against hand-built modules held by one shared ModuleManager. Each test
 * makes modules with the module helper, which registers them, then resolves an importer and checks
 * its validity and chosen import providers. The constructor must give the resolver its class
 * provider chain and manager before any resolve runs. The same ResolvePolicy is passed as both
 * resolver arguments.
 */
package org.zenlavia;

import static org.junit.Assert.*;

import org.junit.Test;

public class ModuleLayerTest {
	private final ModuleManager manager = new ModuleManager();
	private final ResolvePolicy policy = new ResolvePolicy();
	private final ModuleResolver resolver = new ModuleResolver(policy, policy);

	public ModuleLayerTest() {
		resolver.setClassManager(new ClassProviderChain());
		resolver.setModuleManager(manager);
	}

	private static Object[] wire(String name, int... version) {
		return new Object[] { name, version.length == 0 ? null : version, null };
	}

	/**
	 * The module is registered under the key id + ".0", which is why the tests look modules up as
	 * "1.0" or "14.0"; every module starts with valid set to false.
	 */
	private Module module(String id, Object[][] exports, Object[][] imports, Object... propagates) {
		Module m = new Module(id, null, manager, null, id + ".0", new Object[][] { { "exports", exports },
				{ "imports", imports }, { "propagates", propagates }, { "valid", Boolean.FALSE } }, null, null);
		manager.addModule(m);
		return m;
	}

	@Test
	public void versionRulesPickTheHighestMatchingExporter() throws Exception {
		assertTrue(policy.matches("a", new int[] { 1, 2, 3 }, "a", null));
		// The import version acts as a minimum: 2.0.0 meets 1.9.9, but 1.2.3 falls short of 1.2.4.
		assertTrue(policy.matches("a", new int[] { 2, 0, 0 }, "a", new int[] { 1, 9, 9 }));
		assertFalse(policy.matches("a", new int[] { 1, 2, 3 }, "a", new int[] { 1, 2, 4 }));
		assertFalse(policy.matches("b", new int[] { 1, 2, 3 }, "a", null));

		// Module 2's 0.9.0 is below the 1.0.0 that module 1 needs, so the resolve fails and names
		// key "a".
		Module importer = module("1", new Object[0][], new Object[][] { wire("a", 1, 0, 0) });
		module("2", new Object[][] { wire("a", 0, 9, 0) }, new Object[0][]);
		try {
			resolver.resolve(importer);
			fail();
		} catch (ResolveException e) {
			assertEquals("a", e.getKey());
		}
		assertFalse(ModuleResolver.isValid(manager.getModule("1.0")));

		importer = manager.getModule("1.0");
		module("3", new Object[][] { wire("a", 1, 2, 3) }, new Object[0][]);
		Module high = module("4", new Object[][] { wire("a", 2, 0, 0) }, new Object[0][]);
		// Exporters 1.2.3 and 2.0.0 both meet 1.0.0, and the higher one, module 4, is expected as
		// provider.
		resolver.resolve(importer);
		assertTrue(ModuleResolver.isValid(importer));
		assertSame(high, ModuleResolver.getImportProvider(importer, "a"));

		// removing the exporter refreshes its importer
		manager.removeModule(high);
		assertFalse(ModuleResolver.isValid(manager.getModule("1.0")));
		assertNull(ModuleResolver.getImportProvider(manager.getModule("1.0"), "a"));
	}

	@Test
	public void conflictingPropagationFailsTheResolve() throws Exception {
		module("10", new Object[][] { wire("q", 1, 0, 0) }, new Object[0][]);
		Module first = module("11", new Object[][] { wire("p1") }, new Object[][] { wire("q") }, "q");
		resolver.resolve(first);
		module("12", new Object[][] { wire("q", 2, 0, 0) }, new Object[0][]);
		module("13", new Object[][] { wire("p2") }, new Object[][] { wire("q") }, "q");
		// Module 14 gets p1 from 11 and p2 from 13, which propagate q from different exporters, 10
		// and 12, so q conflicts and the exception carries key "q" with a null value.
		Module both = module("14", new Object[0][], new Object[][] { wire("p1"), wire("p2"), wire("q") });
		try {
			resolver.resolve(both);
			fail();
		} catch (ResolveException e) {
			assertEquals("q", e.getKey());
			assertNull(e.getValue());
		}
		assertFalse(ModuleResolver.isValid(manager.getModule("14.0")));
	}
}
