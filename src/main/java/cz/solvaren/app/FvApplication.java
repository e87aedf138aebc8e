/*
 * Prepares RoutePointStore as the process starts. Under a lock on the store class it sets the
 * application context and creates the route database helper only when unset, then opens the
 * database and loads the current route.
 */
package cz.solvaren.app;

import android.app.Application;

import app.bridge.GpsRouteDatabaseHelper;
import app.bridge.RoutePointStore;

public final class FvApplication extends Application {
  @Override
  public final void onCreate() {
    super.onCreate();

    // Sets up the shared route store and its database helper once per process.
    synchronized (RoutePointStore.class) {
      // The null checks leave any value already set earlier in the process in place.
      if (RoutePointStore.appContext == null) {
        RoutePointStore.appContext = getApplicationContext();
      }
      if (RoutePointStore.dbHelper == null) {
        RoutePointStore.dbHelper = new GpsRouteDatabaseHelper(RoutePointStore.appContext, "gps-current-route.db", null, 1, 0);
      }
      RoutePointStore.openDatabase();
      RoutePointStore.loadCurrentRoute();
    }
  }
}
