/*
 * Replaces the platform Instrumentation so activities and applications from plugin class loaders
 * run with their plugin's application, resources, class loader and theme. newApplication and
 * newActivity find the owning PluginBundle from the defining class loader and have PackageCompat
 * install its state into the host's package object. callActivityOnCreate then swaps the activity's
 * context and theme by reflection and restores the host's state before the activity's own onCreate
 * runs. Lifecycle callbacks go to the ActivityLifecycleManager first, and start requests have
 * their intent redirected before being forwarded reflectively to a plain Instrumentation.
 */
package org.zenlavia;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.zenlavia.app.FrameworkFactory;
import org.zenlavia.app.zenlaviaActivity;

/**
 * Instrumentation that redirects activity creation and startup so that plugin
 * activities run with their own class loader, resources and theme.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressLint("NewApi") final public class PluginInstrumentation extends Instrumentation
{
	private Framework framework=null;
	/**
	 * Notified of each lifecycle callback below before the platform call.
	 */
	private ActivityLifecycleManager lifecycleManager = null;
	PluginBundle bundle =null;
	/**
	 * A separate plain Instrumentation, used only as the target of the reflective
	 * execStartActivity forwarding in both overloads.
	 */
	private Instrumentation instrumentation =null;
	ClassFinder classFinder=null;	
	ActivityStarter activityStarter=null;
	private ActivityIntentRedirector intentRedirector =null;
	private PackageCompat packageCompat=null;
	/**
	 * True until the first newActivity call on this instance, which is the only call that may
	 * clear the lifecycle manager.
	 */
	private boolean isFirstActivity = true;
	
	public PluginInstrumentation(Framework framework, PluginBundle currentBundle,
			ClassFinder classFinder,
			ActivityLifecycleManager lifecycleManager)
	{
		
		this.packageCompat = new PackageCompat(framework.getHostContext());
		
		this.framework = framework;
		this.bundle = currentBundle;
		this.instrumentation= new Instrumentation();
		this.classFinder=classFinder;
		this.lifecycleManager = lifecycleManager;
		this.activityStarter = new ActivityStarter(this);
		this.intentRedirector = new ActivityIntentRedirector(this);
	}
  
  /**
   * Fetches the host's package object by walking fields from the context: a field named by
   * FrameworkFactory.FromJNI(2), then FromJNI(3) on that, then mActivityThread. It then calls the
   * activity thread's getPackageInfoNoCheck with the given ApplicationInfo. Any reflective
   * failure, or a parameter count other than one or two, yields null.
   */
  public final Object getPackageInfoNoCheck(Context context, ApplicationInfo ai){

	      Context contextImpl;
		try {
			contextImpl = new FieldAccessor<Context>(context, FrameworkFactory.FromJNI(2)).get();
		
		 
	      Object loadedApk = new FieldAccessor<Object>(contextImpl, FrameworkFactory.FromJNI(3)).get();

	      Object activityThread = new FieldAccessor<Object>(loadedApk, "mActivityThread").get();

	    // Scans the activity thread's public methods for getPackageInfoNoCheck and keeps the
	    // parameter count of the last one found; 0 means none was found, and the method falls
	    // through to return null.
	    int parameterCount=0;
	    for (int i=0; i<activityThread.getClass().getMethods().length;i++){
	    	
	    	if ("getPackageInfoNoCheck".equals(activityThread.getClass().getMethods()[i].getName())) {
	    		parameterCount = activityThread.getClass().getMethods()[i].getParameterTypes().length;
	    	}
	    	
	    }
	    // The two-argument form also needs a CompatibilityInfo, so the platform's
	    // DEFAULT_COMPATIBILITY_INFO is read statically and passed. For example, a single overload
	    // taking (ApplicationInfo, CompatibilityInfo) gives a count of 2, and this branch runs.
	    if (parameterCount==2){
	    	
	    	Class<?> compatibilityClass = Class.forName("android.content.res.CompatibilityInfo");
	    	Object compatibilityInfo = ReflectionUtil.getStaticField("android.content.res.CompatibilityInfo", "DEFAULT_COMPATIBILITY_INFO");
	      
	       Method method = PackageCompat.findMethod(activityThread.getClass(), "getPackageInfoNoCheck",    new Class[] { ApplicationInfo.class, compatibilityClass });
	      
	      if (method != null) {
	        method.setAccessible(true);
	      
	        try {
	          return method.invoke(activityThread, new Object[] { ai, compatibilityInfo });
	        }
	        catch (IllegalArgumentException e)
	        {
	        	new ExceptionWrapper(e);
	            
	        }
	        catch (IllegalAccessException e)
	        {
	        	new ExceptionWrapper(e);
	        }
	        catch (InvocationTargetException e) {
	        	
	        	new ExceptionWrapper(e);
	        }
	      }
	    
	    }else if(parameterCount==1){
	    	
		       Method method = PackageCompat.findMethod(activityThread.getClass(), "getPackageInfoNoCheck",  new Class[] { ApplicationInfo.class});
		      
		      if (method != null) {
		        method.setAccessible(true);
		      
		        try {
		          return method.invoke(activityThread, new Object[] { ai});
		        }
		        catch (IllegalArgumentException e)
		        {
		        	new ExceptionWrapper(e);
		            
		        }
		        catch (IllegalAccessException e)
		        {
		        	new ExceptionWrapper(e);
		        }
		        catch (InvocationTargetException e) {
		        	
		        	new ExceptionWrapper(e);
		        }
		      }
	    	
	    }
	    
	     
		} catch (IllegalArgumentException e) {
			 
			// Each failure is handed to a new ExceptionWrapper and control reaches the final
			// return null; failed invocations inside the branches end the same way.
			new ExceptionWrapper(e);
			
		} catch (NoSuchFieldException e) {
			 
			new ExceptionWrapper(e);
		} catch (IllegalAccessException e) {
			 
			new ExceptionWrapper(e);
		} catch (ClassNotFoundException e) {
			 
			new ExceptionWrapper(e);
		}
	     

	    return null;
	  }
  
  
  /*
   * (non-Javadoc)
   * @see android.app.Instrumentation#callActivityOnCreate(android.app.Activity, android.os.Bundle)
   */
  @Override
  public final void callActivityOnCreate(Activity activity, Bundle icicle)
  { 	
	  // For activity groups, the ActivityGroup field named by FrameworkFactory.FromJNI(1) is
	  // replaced with a BundleActivityManager built around this activity.
	  if (ActivityGroup.class.isAssignableFrom(activity.getClass())){
			  BundleActivityManager activityManager = new BundleActivityManager((ActivityGroup)activity, true);
			  ReflectionUtil.setField(ActivityGroup.class.getName(), FrameworkFactory.FromJNI(1), activity, activityManager);
	}
	  Context baseContext = activity.getBaseContext();
	   
	  PluginBundle pluginBundle =null;
	    
	  // The defining class loader decides the owning bundle: a PluginClassLoader gives its plugin
	  // id directly, a ModuleClassLoader gives it through its PluginClassLoader, and any other
	  // loader maps to bundle 0.
	  ClassLoader classLoader = activity.getClass().getClassLoader();
      if ((classLoader instanceof PluginClassLoader)) {
    	  
    	  PluginClassLoader loader = ((PluginClassLoader) classLoader);  
    	  pluginBundle = (PluginBundle)HostApplication.getInstance().getFramework().getBundle(BundleInstance.parseId(loader.getPluginInfo().pluginId));
    	  
    	  // The plugin's application, resources and class loader are installed into the host's
    	  // package object along with the host's ApplicationInfo, and that object is attached to
    	  // the activity's base context. When getPackageInfoNoCheck returns null, both steps are
    	  // skipped.
    	  Object loadedApk = this.getPackageInfoNoCheck(framework.getHostContext(), framework.getHostContext().getApplicationInfo());
    
    	  if(loadedApk!=null){
    	    	  
    		  this.packageCompat.install(loadedApk, pluginBundle.getBundleInstance().getApplication(),framework.getHostContext().getApplicationInfo(),pluginBundle.getBundleInstance().getResources(),classLoader);
    		  PackageCompat.attachLoadedApk(baseContext, loadedApk);
    	  }
    	    
      }else if(classLoader instanceof ModuleClassLoader){
    	  PluginClassLoader loader = ((ModuleClassLoader)classLoader).getPluginClassLoader();
    	  pluginBundle = (PluginBundle)HostApplication.getInstance().getFramework().getBundle(BundleInstance.parseId(loader.getPluginInfo().pluginId));
    	  
    	  Object loadedApk = this.getPackageInfoNoCheck(framework.getHostContext(), framework.getHostContext().getApplicationInfo());
    	  if(loadedApk!=null){
    	    	  
    		  this.packageCompat.install(loadedApk, pluginBundle.getBundleInstance().getApplication(),framework.getHostContext().getApplicationInfo(),pluginBundle.getBundleInstance().getResources(),classLoader);
    		  PackageCompat.attachLoadedApk(baseContext, loadedApk);
    	  }
      
      }else{
    	  // Bundle 0 also supplies the resources restored at the end of this method, and it is
    	  // excluded from the layout factory below.
    	  pluginBundle = (PluginBundle)framework.getBundle(0);
      }
     // fieldNames supplies the declaring class names and field names used by the reflective writes
     // that follow.
     final ActivityFieldNames fieldNames = new ActivityFieldNames(this);
	 
	 new HostAnchor(this);
     ModuleContextWrapper contextWrapper=null;
     if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
    	 contextWrapper = new ModuleContextWrapper(this, activity,baseContext);
    	 
     }else{
    	 contextWrapper = new ModuleContextWrapper(this, activity,baseContext);
     }
      // The wrapper goes into the field named by FromJNI(2) on both fieldNames.contextClass and
      // fieldNames.baseContextClass. This instrumentation goes into the FromJNI(5) field of
      // fieldNames.activityClass, and the wrapper's resources go into the resources field, all
      // before onCreate runs.
      ReflectionUtil.setField(fieldNames.contextClass, FrameworkFactory.FromJNI(2), activity, contextWrapper);
      ReflectionUtil.setField(fieldNames.baseContextClass, FrameworkFactory.FromJNI(2), activity, contextWrapper);
      ReflectionUtil.setField(fieldNames.activityClass, FrameworkFactory.FromJNI(5), activity, this);
      ReflectionUtil.setField(fieldNames.contextClass, fieldNames.resourcesField, activity, contextWrapper.getResources());
     
     if (pluginBundle != null)
     {
   	  // The activity's manifest entry comes from the plugin's own PackageInfo, matched by class
   	  // name, and is written into the activity's mActivityInfo field when found.
   	  ActivityInfo info =  getActivityInfo(pluginBundle.getBundleInstance().getPackageInfo(),activity.getClass().getName());
   	  if(info!=null){
   		  ReflectionUtil.setField(Activity.class.getName(), "mActivityInfo", activity, info);
   		  // Without metaData the default theme name is used. With metaData, the "zenlavia-theme"
   		  // entry is read, and it may be null.
   		  String theme = null;
   		  if(info.metaData==null){
   			  theme = ThemeNames.DEFAULT_THEME;
   		  }else{
   			  theme = info.metaData.getString("zenlavia-theme");
   		  }
   		  // Every branch records a theme name on the wrapper. Only a name starting with
   		  // THEME_PREFIX_O stores the wrapper's theme in the theme field; the rest clear that
   		  // field and apply the manifest theme resource. A null name, or one matching none of the
   		  // prefixes, records DEFAULT_THEME and ends up like a missing entry.
   		  if(theme==null){
   			  contextWrapper.setThemeName(ThemeNames.DEFAULT_THEME);
   			  ReflectionUtil.setField(fieldNames.contextClass, fieldNames.themeField, activity, null);
	      	  activity.setTheme(info.getThemeResource());
   		  }else if(theme.startsWith(ThemeNames.THEME_PREFIX_O)){
			contextWrapper.setThemeName(theme);
			ReflectionUtil.setField(fieldNames.contextClass, fieldNames.themeField, activity, contextWrapper.getTheme());
 
	      }else if(theme.startsWith(ThemeNames.THEME_PREFIX_P)){
	    	  contextWrapper.setThemeName(theme);
	    	  ReflectionUtil.setField(fieldNames.contextClass, fieldNames.themeField, activity, null);
	      	  activity.setTheme(info.getThemeResource());
	      }else if(theme.startsWith(ThemeNames.THEME_PREFIX_L)){
	    	  contextWrapper.setThemeName(theme);
	    	  ReflectionUtil.setField(fieldNames.contextClass, fieldNames.themeField, activity, null);
	      	  activity.setTheme(info.getThemeResource());
	      }else if(theme.startsWith(ThemeNames.THEME_PREFIX_M)){
	    	  contextWrapper.setThemeName(theme);
	    	  ReflectionUtil.setField(fieldNames.contextClass, fieldNames.themeField, activity, null);
	      	  activity.setTheme(info.getThemeResource());
	      }else if(theme.startsWith(ThemeNames.DEFAULT_THEME)){
	    	  contextWrapper.setThemeName(theme);
	    	  ReflectionUtil.setField(fieldNames.contextClass, fieldNames.themeField, activity, null);
	      	  activity.setTheme(info.getThemeResource());
	      }else{
	    	  contextWrapper.setThemeName(ThemeNames.DEFAULT_THEME);
	    	  ReflectionUtil.setField(fieldNames.contextClass, fieldNames.themeField, activity, null);
	      	  activity.setTheme(info.getThemeResource());
	      }
	    	
   	  }else{
   		  // Without a manifest entry, the theme field is cleared and the plugin application's
   		  // theme is applied. When the plugin has no PackageInfo, a message naming the activity is
   		  // printed and the host application's theme is used instead.
   		  ReflectionUtil.setField(fieldNames.contextClass, fieldNames.themeField, activity, null);
   		  if(pluginBundle.getBundleInstance().getPackageInfo()!=null){
   			activity.setTheme(pluginBundle.getBundleInstance().getPackageInfo().applicationInfo.theme);
   		  }else{
   			  System.out.println(activity.getClass().getName()+"找不到ActivityInfo");
   			activity.setTheme( framework.getHostContext().getApplicationInfo().theme);
   		  }
   	  }
   	  
   	  // Each plugin bundle instance keeps one LayoutInflater.Factory, created lazily from its
   	  // context wrapper on its first activity and reused for later ones; bundle 0 activities are
   	  // left without it.
   	  if (pluginBundle.getBundleId() != 0)
  		{
  			LayoutInflater.Factory factory = pluginBundle.getBundleInstance().layoutFactory;
  			if (factory == null)
  			{
  				factory = new PluginLayoutFactory(pluginBundle.getBundleInstance().getContextWrapper());
  				pluginBundle.getBundleInstance().layoutFactory = factory;
  			}
  			activity.getWindow().getLayoutInflater().setFactory(factory);
  		}
   	  
     }
     // Restore the host package state before handing over to the framework.
     Object loadedApk=PackageCompat.getLoadedApk(framework.getHostContext());
     // Runs for every activity, plugin or host, putting back the host application, the host
     // ApplicationInfo and bundle 0's resources with a null class loader.
     this.packageCompat.install(loadedApk , HostApplication.getInstance().application,HostApplication.getInstance().applicationInfo,((PluginBundle)framework.getBundle(0)).getBundleInstance().getResources(),null);
     
    // The platform call invokes the activity's onCreate, so every swap above must already be in
    // place; calling it earlier would let onCreate see the original context, resources and theme.
    super.callActivityOnCreate(activity, icicle);
  }
  
  
  
  /**
   * Runs the platform onCreate with none of the context, theme or package swaps that
   * callActivityOnCreate performs.
   */
  public final void callActivityOnCreate1(Activity activity, Bundle icicle)
  { 
    super.callActivityOnCreate(activity, icicle);
  }
  
  /*
   * (non-Javadoc)
   * @see android.app.Instrumentation#callActivityOnDestroy(android.app.Activity)
   */
  @Override
  public final void callActivityOnDestroy(Activity activity)
  {
    // Each lifecycle override tells the manager first and then lets the platform run the
    // activity's own callback, so the manager sees the event before the activity does.
    this.lifecycleManager.onActivityDestroyed(activity);
    super.callActivityOnDestroy(activity);
  }
  
  /*
   * (non-Javadoc)
   * @see android.app.Instrumentation#callActivityOnPause(android.app.Activity)
   */
  @Override
  public final void callActivityOnPause(Activity activity)
  {
    this.lifecycleManager.onActivityPaused(activity);
    super.callActivityOnPause(activity);
  }
  
  /*
   * (non-Javadoc)
   * @see android.app.Instrumentation#callActivityOnResume(android.app.Activity)
   */
  @Override
  public final void callActivityOnResume(Activity activity)
  {
    this.lifecycleManager.onActivityResumed(activity);
    super.callActivityOnResume(activity);
  }
  
  
  /*
   * (non-Javadoc)
   * @see android.app.Instrumentation#callActivityOnSaveInstanceState(android.app.Activity, android.os.Bundle)
   */
  @Override
  public final void callActivityOnSaveInstanceState(Activity activity, Bundle outState)
  {
    // The manager receives outState before the activity's onSaveInstanceState writes into it.
    this.lifecycleManager.onActivitySaveInstanceState(activity, outState);
    super.callActivityOnSaveInstanceState(activity, outState);
  }
  
  /*
   * (non-Javadoc)
   * @see android.app.Instrumentation#callActivityOnStart(android.app.Activity)
   */
  @Override
  public final void callActivityOnStart(Activity activity)
  {
    this.lifecycleManager.onActivityStarted(activity);
    super.callActivityOnStart(activity);
  }
  
  
  /*
   * (non-Javadoc)
   * @see android.app.Instrumentation#callActivityOnStop(android.app.Activity)
   */
  @Override
  public final void callActivityOnStop(Activity activity)
  {
    this.lifecycleManager.onActivityStopped(activity);
    super.callActivityOnStop(activity);
  }
  
  /**
   * Hidden six-argument overload. The intent is rewritten in place first, then the call is
   * forwarded reflectively to the plain Instrumentation, whose method name comes from
   * FrameworkFactory. Returns null when the method is not found or cannot be called; what the
   * platform call itself throws, such as ActivityNotFoundException, reaches the caller.
   */
  public final ActivityResult execStartActivity(Context context, IBinder contextThread, IBinder token, Activity activity, Intent intent, int requestCode)
  {
	  intentRedirector.redirectIntent(context, intent);
	 
	// The lookup uses the name from FrameworkFactory.FromJNI(8) and exact parameter types, here
	// the six listed.
	Method method=PackageCompat.findMethod(instrumentation, FrameworkFactory.FromJNI(8), Context.class,  IBinder.class,  IBinder.class,  Activity.class, Intent.class,  int.class);
	if(method!=null){
		   method.setAccessible(true);
		   ActivityResult result=null;
	         try {
	         result=(ActivityResult) method.invoke(instrumentation, context,contextThread,token,activity,intent,requestCode);
			} catch (IllegalArgumentException e) {
			 
				new ExceptionWrapper(e);
			} catch (IllegalAccessException e) {
				
				new ExceptionWrapper(e);
			} catch (InvocationTargetException e) {
				 
				new ExceptionWrapper(e);
				// A cause that is an Error or a checked exception is not rethrown, so result stays
				// null.
				if (e.getCause() instanceof RuntimeException) {
					throw (RuntimeException) e.getCause();
				}
			}
			return result;
	}
	
   return null;
  }
  
  /**
   * Follows the same path as the six-argument overload, with options appended to the signature and
   * arguments. The intent is redirected first, null comes back when the method is missing or a
   * reflective call fails, and only an unchecked cause of the invocation is rethrown.
   */
  @Override
  public final ActivityResult execStartActivity(Context context, IBinder contextThread, IBinder token, Activity activity, Intent intent, int requestCode, Bundle options)
  {
	 intentRedirector.redirectIntent(context, intent);
	 Method method=PackageCompat.findMethod(instrumentation, FrameworkFactory.FromJNI(8), Context.class,  IBinder.class,  IBinder.class,  Activity.class, Intent.class,  int.class,  Bundle.class);
	if(method!=null){
		   method.setAccessible(true);
		   ActivityResult result=null;
	         try {
	        	 result=(ActivityResult) method.invoke(instrumentation, context,contextThread,token,activity,intent,requestCode,options);
			} catch (IllegalArgumentException e) {
			 
				new ExceptionWrapper(e);
			} catch (IllegalAccessException e) {
				 
				new ExceptionWrapper(e);
			} catch (InvocationTargetException e) {
				 
				new ExceptionWrapper(e);
				if (e.getCause() instanceof RuntimeException) {
					throw (RuntimeException) e.getCause();
				}
			}
			return result;
	}
		
	   return null;
   
  }
  
  
  /**
   * Scans packageInfo.activities in order for an entry whose name equals activityName exactly and
   * returns the first match. It returns null when packageInfo, its activities array or a match is
   * missing. For example, activityName com.example.Main matches only an entry named exactly
   * com.example.Main.
   */
  public final ActivityInfo getActivityInfo(PackageInfo packageInfo,String activityName){ 
	    ActivityInfo result =null; 
	    if(packageInfo==null){ 
	      return null; 
	      } 
	  
	    ActivityInfo[] activityInfos = packageInfo.activities; 
	    if(activityInfos != null){ 
	      for (int i = 0; i < activityInfos.length; i++) { 
	        ActivityInfo activityInfo = activityInfos[i]; 
	        if(activityInfo.name.equals(activityName)){ 
	          result = activityInfo; 
	          break; 
	          } 
	        } 
	      } 
	      return result; 
	    } 

  /**
   * Every activity is instantiated through the framework's host class loader rather than the
   * classLoader argument. The class's actual defining loader, read afterwards, then decides whose
   * state is installed.
   */
  @Override
  public final Activity newActivity(ClassLoader classLoader, String className, Intent intent)
  {
	  // On the very first activity only, the lifecycle manager is cleared unless that activity is
	  // zenlaviaActivity.
	  if(isFirstActivity){
		  if( !className.equals(zenlaviaActivity.class.getCanonicalName())){
			  this.lifecycleManager.removeAll();
		  }
		  isFirstActivity = false;
	  }
	  

      Activity activity =null;
      
	  try {
		 
			// An instantiation failure goes to ExceptionWrapper and leaves activity null; null is
			// then returned and no package state is changed.
			activity = super.newActivity(HostApplication.getInstance().getFramework().getHostClassLoader(), className, intent);
			 
	} catch (InstantiationException e) {
	 
		new ExceptionWrapper(e);
	} catch (IllegalAccessException e) {
		 
		new ExceptionWrapper(e);
	} catch (ClassNotFoundException e) {
		 
		new ExceptionWrapper(e);
	}
	
	 
	if(activity!=null){
	  Class currentClass = activity.getClass();
	  if (Activity.class.isAssignableFrom(currentClass)) 
	  {
		        ClassLoader sourceClassLoader = currentClass.getClassLoader();
		        
		        PluginBundle 	pluginBundle =null;
		        
		        // The defining loader is attached to the host's package object, then the plugin's
		        // application, resources and own ApplicationInfo are installed;
		        // callActivityOnCreate uses the host's ApplicationInfo instead.
		        if ((sourceClassLoader instanceof PluginClassLoader)) {
		        	Logger.log(getClass(), "loadClassFinish:"+currentClass.getName()+":PluginClassLoader");
		            PluginClassLoader loader = (PluginClassLoader)sourceClassLoader;
		            pluginBundle = (PluginBundle)HostApplication.getInstance().getFramework().getBundle(BundleInstance.parseId(loader.getPluginInfo().pluginId)); 
		            Object loadedApk =this.packageCompat.getLoadedApk(framework.getHostContext());
		        	  
		        	 this.packageCompat.attachClassLoader(loadedApk, sourceClassLoader);
		        	 this.packageCompat.install(loadedApk, pluginBundle.getBundleInstance().getApplication(),pluginBundle.getBundleInstance().getApplicationInfo(),pluginBundle.getBundleInstance().getResources(),sourceClassLoader);
		        	 
		        }else if(sourceClassLoader instanceof ModuleClassLoader){
		        	Logger.log(getClass(), "loadClassFinish:"+currentClass.getName()+":ModuleClassLoader");	
		        	PluginClassLoader loader = ((ModuleClassLoader)sourceClassLoader).getPluginClassLoader();
		        	 pluginBundle = (PluginBundle)HostApplication.getInstance().getFramework().getBundle(BundleInstance.parseId(loader.getPluginInfo().pluginId));
		        	 Object loadedApk =this.packageCompat.getLoadedApk(framework.getHostContext());
		        	
		        	 this.packageCompat.attachClassLoader(loadedApk, sourceClassLoader);
		        	
		        	 this.packageCompat.install(loadedApk, pluginBundle.getBundleInstance().getApplication(),pluginBundle.getBundleInstance().getApplicationInfo(),pluginBundle.getBundleInstance().getResources(),sourceClassLoader);
		        	
		        }else{
		     	     // Host activities get the host application, the host ApplicationInfo and
		     	     // bundle 0's resources back, with no class loader.
		     	     Object loadedApk=this.packageCompat.getLoadedApk(framework.getHostContext());
		     	     this.packageCompat.install(loadedApk , HostApplication.getInstance().application,HostApplication.getInstance().applicationInfo,((PluginBundle)framework.getBundle(0)).getBundleInstance().getResources(),null);
		        }
	      
	  }
		     
	}
	  return activity;
  } 
  
  /**
   * Applications from plugin loaders are created with that loader and stored on their bundle
   * instance with setApplication, which is where newActivity and callActivityOnCreate read the
   * application they install. Other loaders get the platform behaviour unchanged.
   */
  @Override
  public final Application newApplication(ClassLoader classLoader, String className, Context context) throws ClassNotFoundException, IllegalAccessException, InstantiationException
  {
    Application application =null;
    
    if ((classLoader instanceof PluginClassLoader)) {
            PluginClassLoader loader = (PluginClassLoader)classLoader;
            PluginBundle pluginBundle = (PluginBundle)HostApplication.getInstance().getFramework().getBundle(BundleInstance.parseId(loader.getPluginInfo().pluginId)); 
            application = super.newApplication(classLoader, className, context);
             pluginBundle.getBundleInstance().setApplication(application);
        }else if(classLoader instanceof ModuleClassLoader){
        	 PluginClassLoader loader = ((ModuleClassLoader)classLoader).getPluginClassLoader();
             PluginBundle pluginBundle = (PluginBundle)HostApplication.getInstance().getFramework().getBundle(BundleInstance.parseId(loader.getPluginInfo().pluginId)); 
             application = super.newApplication(classLoader, className, context);
             pluginBundle.getBundleInstance().setApplication(application);
        }else{
        	application = super.newApplication(classLoader, className, context);
        }
    
    
      return application;
  } 
  @Override
  public final void onCreate(Bundle arguments) {
    super.onCreate(arguments);
  }
 
  
}
