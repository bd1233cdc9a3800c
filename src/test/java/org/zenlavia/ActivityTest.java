/*
 * Runs the plug-in activity path under Robolectric the way the platform would. Each test starts
 * with the framework running, the exporter plug-in started and a host activity resumed, so a host
 * activity is current before any plug-in one. launch() chains four steps: execStartActivity
 * rewrites the explicit intent to the stub, newActivity turns the stub name into the plug-in
 * class, the controller attaches the activity, and onCreate runs. Tests change shared singletons
 * (Settings.instance, HostApplication, ActivityHolder) and the exporter's live activity meta-data,
 * so each test sets what it depends on.
 */
package org.zenlavia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.zenlavia.app.zenlaviaActivity;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
	static final String STUB = zenlaviaActivity.class.getName();
	final Application app = RuntimeEnvironment.getApplication();
	Framework framework;
	PluginInstrumentation inst;
	PluginBundle exporter;
	Activity host;

	@Before
	public void startHostAndPlugin() throws Exception {
		// Theme_Material is dark, and the assertFalse(isLight(...)) checks below rely on the host
		// theme being dark.
		app.getApplicationInfo().theme = android.R.style.Theme_Material;
		app.setTheme(android.R.style.Theme_Material);
		// Null meta-data leaves Settings at its defaults, so themes start off.
		framework = FrameworkTest.startFramework(null);
		inst = framework.instrumentation;
		exporter = framework.installBundle(FrameworkTest.EXPORTER, null);
		framework.startBundle(exporter);
		// the host's own activity comes first, as in an app
		host = Robolectric.buildActivity(Activity.class).get();
		// Resumed first so that HostApplication records the host activity, which
		// lifecycleIsTrackedPerBundle expects to stay there.
		inst.callActivityOnResume(host);
	}

	Intent explicit(String className) {
		return new Intent().setComponent(new ComponentName(app.getPackageName(), className));
	}

	/** Launches the plug-in activity as the platform would: redirect, stub, create. */
	Activity launch() {
		Intent intent = explicit(FrameworkTest.ACTIVITY);
		// execStartActivity answers null here and rewrites the intent's component in place to the
		// stub.
		assertNull(inst.execStartActivity(app, null, null, (Activity) null, intent, 0, (Bundle) null));
		assertEquals(STUB, intent.getComponent().getClassName());
		// Loading the stub name through the host loader yields the plug-in's class, because the
		// redirect above mapped the stub to it.
		Activity activity = inst.newActivity(app.getClassLoader(), STUB, intent);
		// ActivityController.of attaches the activity to a context, which onCreate needs.
		ActivityController.of(activity, intent);
		inst.callActivityOnCreate(activity, null);
		return activity;
	}

	static boolean isLight(Resources.Theme theme) {
		TypedValue value = new TypedValue();
		// A theme without isLightTheme, or with it set to zero, counts as dark.
		return theme.resolveAttribute(android.R.attr.isLightTheme, value, true) && value.data != 0;
	}

	int greeting(Resources res) {
		// getIdentifier answers 0 when the name is missing from the exporter's package.
		return res.getIdentifier("greeting", "string", "demo.exporter");
	}

	void settings(boolean themes) {
		Bundle metaData = new Bundle();
		metaData.putBoolean("zenlavia-themes", themes);
		// Settings reads meta-data only in its constructor, so the package info is changed first
		// and a new instance then replaces the running one.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
		Settings.instance = new Settings(app);
	}

	@Test
	public void launchRedirectsToTheStubAndCreatesThePluginActivity() {
		Activity activity = launch();
		assertEquals(FrameworkTest.ACTIVITY, activity.getClass().getName());
		// The class came from the exporter revision's loader, not from the host's.
		assertSame(FrameworkTest.loader(exporter), activity.getClass().getClassLoader());
		assertEquals("Hello from the exporter", activity.getString(greeting(activity.getResources())));
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The content view was inflated with the plug-in's classes.
		assertSame(FrameworkTest.loader(exporter), content.getChildAt(0).getClass().getClassLoader());
		assertEquals("demo.exporter.GreetingView", content.getChildAt(0).getClass().getName());
		// the six-argument form redirects too
		Intent intent = explicit(FrameworkTest.ACTIVITY);
		assertNull(inst.execStartActivity(app, null, null, (Activity) null, intent, 0));
		assertEquals(STUB, intent.getComponent().getClassName());
	}

	@Test
	public void redirectBranches() throws Exception {
		ClassLoader hostLoader = framework.getHostClassLoader();
		// a plug-in context: a class it loads goes as a class, one it does not as a name
		BundleContextWrapper context = exporter.getInstance().getContextWrapper();
		Intent view = explicit("demo.exporter.GreetingView");
		inst.execStartActivity(context, null, null, (Activity) null, view, 0);
		assertEquals(STUB, view.getComponent().getClassName());
		// The host loader now answers the redirected class for the stub name.
		assertEquals("demo.exporter.GreetingView", hostLoader.loadClass(STUB).getName());
		Intent unknown = explicit("demo.exporter.Unknown");
		inst.execStartActivity(context, null, null, (Activity) null, unknown, 0);
		assertEquals(STUB, unknown.getComponent().getClassName());
		// An unknown name still goes to the stub, but the stub then resolves to itself.
		assertSame(zenlaviaActivity.class, hostLoader.loadClass(STUB));
		// the host's classes, unknown names, the stub itself and implicit intents stay
		for (Intent same : new Intent[] { explicit(Activity.class.getName()), explicit("x.Unknown"), explicit(STUB), new Intent("x.ACTION") }) {
			// toUri(0) captures the intent as one string, so any rewrite of its component or
			// action would show up in the comparison.
			String before = same.toUri(0);
			inst.execStartActivity(app, null, null, (Activity) null, same, 0);
			assertEquals(before, same.toUri(0));
		}
		// Creating an Application with the plug-in's loader records it as that bundle's
		// application.
		Application plugin = inst.newApplication(FrameworkTest.loader(exporter), Application.class.getName(), app);
		assertSame(plugin, exporter.getInstance().getApplication());
	}

	@Test
	public void themeMetaDataChoosesTheTheme() throws Exception {
		// Whatever the plain value, the launched activity's theme id stays at the one value
		// asserted below.
		String[] plain = { null, "p:x", "l:x", "m:x", "default", "other" };
		Bundle metaData = exporter.getInstance().getPackageInfo().activities[0].metaData;
		for (String value : plain) {
			// This Bundle is the live meta-data of the exporter's first activity, so the next
			// launch reads the change.
			metaData.putString("zenlavia-theme", value);
			assertEquals(value, 0x7f050000, launch().getThemeResId());
		}
		metaData.putString("zenlavia-theme", ThemeNames.ACTIVITY);
		settings(true);
		// Themes are on, but the current activity is still the dark host one, so o:activity gives
		// dark.
		assertFalse(isLight(launch().getTheme()));
		// with themes on, the o: names that name the activity follow the current plug-in activity
		inst.callActivityOnResume(launch());
		// Light is expected only where activity follows the o: prefix and the name is not
		// o:host_activity. So o:activity, o:activity_or_host and o:host_or_activity give light,
		// while o:host_activity, o:host and o:other give dark.
		for (String name : new String[] { ThemeNames.ACTIVITY, ThemeNames.ACTIVITY_OR_HOST, ThemeNames.HOST_OR_ACTIVITY,
				ThemeNames.HOST_ACTIVITY, ThemeNames.HOST, "o:other" }) {
			metaData.putString("zenlavia-theme", name);
			assertEquals(name, name.indexOf("activity") > 0 && !name.equals(ThemeNames.HOST_ACTIVITY), isLight(launch().getTheme()));
		}
		metaData.putString("zenlavia-theme", ThemeNames.ACTIVITY);
		settings(false);
		// With themes off, o:activity no longer follows the light plug-in activity.
		assertFalse(isLight(launch().getTheme()));
		// a host activity belongs to bundle 0: no plug-in layout factory
		Activity second = Robolectric.buildActivity(Activity.class).get();
		inst.callActivityOnCreate(second, null);
		assertNull(second.getLayoutInflater().getFactory());
		inst.callActivityOnStart(host);
		// Starting the host activity counts one activity under bundle 0.
		assertEquals(1, ((PluginBundle) framework.getBundle(0)).getInstance().getActivityCount());
	}

	@Test
	public void themeWithNoActivityYetIsTheHostTheme() {
		// the process comes back with the plug-in activity on top: no activity has resumed
		HostApplication.getInstance().activity = null;
		ActivityHolder.getInstance(null).current = null;
		Bundle metaData = exporter.getInstance().getPackageInfo().activities[0].metaData;
		// For both settings, o:activity and o:host fall back to the dark host theme.
		for (boolean themes : new boolean[] { true, false }) {
			settings(themes);
			for (String name : new String[] { ThemeNames.ACTIVITY, ThemeNames.HOST }) {
				metaData.putString("zenlavia-theme", name);
				assertFalse(name, isLight(launch().getTheme()));
			}
		}
	}

	@Test
	public void lifecycleIsTrackedPerBundle() {
		Activity activity = launch();
		BundleInstance bundle = exporter.getInstance();
		inst.callActivityOnStart(activity);
		// Starting the same activity twice still counts it once.
		inst.callActivityOnStart(activity);
		assertEquals(1, bundle.getActivityCount());
		assertSame(activity, bundle.getActivity(0).getActivity());
		inst.callActivityOnResume(activity);
		// Resuming makes the plug-in activity current in ActivityHolder, while HostApplication
		// keeps the host activity.
		assertSame(activity, ActivityHolder.getCurrent(null).getActivity());
		assertSame(exporter, ActivityHolder.getCurrent(null).getBundle());
		assertSame(host, HostApplication.getInstance().activity);
		Bundle state = new Bundle();
		inst.callActivityOnSaveInstanceState(activity, state);
		// The saved state gets the plug-in's class loader, so values of plug-in classes can be
		// unparceled.
		assertSame(activity.getClass().getClassLoader(), state.getClassLoader());
		inst.callActivityOnPause(activity);
		inst.callActivityOnStop(activity);
		inst.callActivityOnDestroy(activity);
		// Destroy drops the tracking: the count is zero, there is no activity at index 0, and
		// there is no current activity.
		assertEquals(0, bundle.getActivityCount());
		assertNull(bundle.getActivity(0));
		assertFalse(ActivityHolder.getCurrent(null).hasActivity());
		// the first activity that is not the stub clears what was tracked
		inst.callActivityOnStart(activity);
		// A separate instrumentation still clears the bundle's count, because the count lives in
		// the BundleInstance.
		PluginInstrumentation fresh = new PluginInstrumentation(framework, (PluginBundle) framework.getBundle(0), null, new ActivityLifecycleManager(framework));
		fresh.newActivity(app.getClassLoader(), Activity.class.getName(), new Intent());
		assertEquals(0, bundle.getActivityCount());
	}

	@Test
	public void pluginContextServesThePluginAndStartsThroughTheHost() {
		BundleContextWrapper context = exporter.getInstance().getContextWrapper();
		assertEquals("Hello from the exporter", context.getString(greeting(context.getResources())));
		// The wrapper shares the asset manager of its own Resources.
		assertSame(context.getResources().getAssets(), context.getAssets());
		assertSame(FrameworkTest.loader(exporter), context.getClassLoader());
		// The context's theme is dark until themes are on and a light plug-in activity is current.
		assertFalse(isLight(context.getTheme()));
		settings(true);
		inst.callActivityOnResume(launch());
		assertTrue(isLight(context.getTheme()));

		context.startActivity(explicit(FrameworkTest.ACTIVITY));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(FrameworkTest.ACTIVITY, started.getComponent().getClassName());
		// Started from a non-activity context, the intent gains FLAG_ACTIVITY_NEW_TASK and reaches
		// the application still naming the plug-in class.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startService(explicit("demo.exporter.Service"));
		assertEquals("demo.exporter.Service", shadowOf(app).getNextStartedService().getComponent().getClassName());
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};
		context.bindService(explicit("demo.exporter.Service"), connection, 0);
		// Binding also goes through the host application, whose shadow records the connection.
		assertTrue(shadowOf(app).getBoundServiceConnections().contains(connection));
	}

	@Test
	public void activityGroupManagerStartsTheStubForThePluginActivity() throws Exception {
		BundleActivityManager manager = new BundleActivityManager(host, false);
		// the host declares the stub; the group's onCreate creates the manager
		ActivityInfo stub = new ActivityInfo();
		stub.name = STUB;
		stub.packageName = app.getPackageName();
		// Registering the stub lets the package manager resolve it.
		shadowOf(app.getPackageManager()).addOrUpdateActivity(stub);
		manager.dispatchCreate(null);
		Intent intent = explicit(FrameworkTest.ACTIVITY).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			manager.startActivity("plugin", intent);
		} catch (NullPointerException platform) {
			// the stub reached LocalActivityManager; Robolectric's ActivityThread has no system
			// context to launch it with
		}
		// Exact equality shows that FLAG_ACTIVITY_CLEAR_TOP was removed and only
		// FLAG_ACTIVITY_NEW_TASK is set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
		assertEquals(STUB, intent.getComponent().getClassName());
		// As with execStartActivity, the host loader now answers the plug-in activity class for
		// the stub.
		assertEquals(FrameworkTest.ACTIVITY, framework.getHostClassLoader().loadClass(STUB).getName());
	}
}
