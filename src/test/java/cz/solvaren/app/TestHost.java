/*
 * Resets process-wide state that survives between Robolectric tests sharing one JVM, then boots
 * the app as a fresh process would. Call start() before building any activity or service, so that
 * they see empty stores, a new WorkManager and the installed keystore provider. It clears the
 * stores and singletons, installs the provider, runs FvApplication.onCreate and then the startup
 * provider, and returns the application.
 */
package cz.solvaren.app;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import app.bridge.RoutePointStore;
import app.bridge.TripStore;

import java.lang.reflect.Field;

import keystore.AndroidKeyStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of a process start, which Robolectric (one JVM and class loader for every test)
 * leaves out: the app's static stores and WorkManager's singletons begin empty, the keystore
 * stand-in is registered, FvApplication starts and the manifest's InitializationProvider runs.
 */
public final class TestHost {
  private TestHost() {}

  public static FvApplication start() {
    // These statics keep the previous test's context and database; clearing them makes the stores
    // open afresh against this test's application.
    RoutePointStore.appContext = null;
    RoutePointStore.dbHelper = null;
    RoutePointStore.loaded = false;
    TripStore.appContext = null;
    TripStore.database = null;
    try {
      // WorkManager and AppInitializer hold their singletons in private statics. WorkManager
      // refuses a second initialization while an instance exists, so these must be nulled before
      // the startup provider runs.
      clear(WorkManagerImpl.class, "sDelegatedInstance");
      clear(WorkManagerImpl.class, "sDefaultInstance");
      clear(AppInitializer.class, "sInstance");
    } catch (ReflectiveOperationException e) {
      // A reflection failure, such as a field that is no longer present, fails setup at once
      // instead of leaving stale singletons.
      throw new IllegalStateException(e);
    }
    AndroidKeyStoreProvider.install();
    FvApplication app = (FvApplication) RuntimeEnvironment.getApplication();
    app.onCreate();
    // The authority must match the one the manifest gives InitializationProvider, or the app's
    // initializers would not run.
    Robolectric.setupContentProvider(InitializationProvider.class, "cz.solvaren.app.androidx-startup");
    return app;
  }

  private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, null);
  }
}
