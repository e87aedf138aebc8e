/*
 * Holds a Context and uses it for three start-up jobs. It starts a LoaderTask on a one-thread pool
 * that lets its thread end when idle. It wires a ComponentRegistry from storage-backed providers,
 * and it lists component registrar class names found in a discovery service's manifest meta-data.
 * The registry and discovery methods need the Context to be set, but the no-argument constructor
 * leaves it null.
 */
package app.startup;

import wrappers.TaggedWrapper;

import app.alarms.LoadCallback;
import app.alarms.RegistrarEntry;

import support.CompositeProvider;
import support.ProviderBundle;

import tasks.LoaderTask;

import common.PairProvider;
import common.QuadProvider;
import common.TaggedProvider;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.BaseBundle;
import android.util.Log;

import androidx.emoji2.text.i_2;

import com.google.mlkit.common.internal.MlKitComponentDiscoveryService;

import config.GpsConfig;

import di.ValueProvider;

import prefs.StorageProvider;

import registry.ComponentRegistry;
import registry.StaticProvider;

import storage.StorageManager;

import provider.MemoizedProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ComponentInitializer implements i_2 {
    public Context context;

    /**
     * Mode 2 stores the application context in place of the given one; every other mode keeps the
     * argument itself.
     */
    public ComponentInitializer(Context context, int mode) {
        switch (mode) {
            case 2:
                this.context = context.getApplicationContext();
                return;
            default:
                this.context = context;
                return;
        }
    }

    @Override
    public void a(LoadCallback appLoadListener) {
        androidx.emoji2.text.a_2 threadFactory = new androidx.emoji2.text.a_2("EmojiCompatInitializer");

        // Zero core threads, at most one thread and an unbounded deque mean tasks run one at a
        // time in submission order. allowCoreThreadTimeOut lets that thread end after 15 idle
        // seconds.
        ThreadPoolExecutor threadPoolExecutor =
                new ThreadPoolExecutor(0, 1, 15, TimeUnit.SECONDS,
                        new LinkedBlockingDeque(), threadFactory);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        // The task receives this initializer, the listener and the pool itself.
        threadPoolExecutor.execute(
                new LoaderTask(this, appLoadListener, threadPoolExecutor, 4));
    }

    public ComponentRegistry buildComponentRegistry() {
        Context context = this.context;
        // A null context, as left by the no-argument constructor, fails here with
        // IllegalStateException naming the Context class.
        if (context == null) {
            throw new IllegalStateException(Context.class.getCanonicalName() + " must be set");
        }
        ComponentRegistry builder = new ComponentRegistry();
        // adProvider and storageManager are stored on the builder first because later steps read
        // them back from it; several providers are wrapped by MemoizedProvider.of before being
        // stored.
        builder.adProvider = MemoizedProvider.of(StaticProvider.INSTANCE);
        StorageManager storageManager = new StorageManager(context);
        builder.storageManager = storageManager;
        StorageProvider prefsProvider = new StorageProvider(storageManager, 0);
        builder.authTokenProvider = MemoizedProvider.of(new PairProvider(5, storageManager, prefsProvider));
        StorageProvider storageManagerProvider = new StorageProvider(builder.storageManager, 1);
        // This one settings provider instance fills several slots below, including both trailing
        // arguments of the CompositeProvider and the QuadProvider.
        ValueProvider settingsProvider = MemoizedProvider.of(new TaggedWrapper(25, storageManagerProvider));
        builder.settingsProvider = settingsProvider;
        TaggedProvider authHeaderProvider = new TaggedProvider(builder.storageManager, settingsProvider, new GpsConfig(10), 6);
        ValueProvider adProvider = builder.adProvider;
        ValueProvider authTokenProvider = builder.authTokenProvider;
        ValueProvider interceptorProvider2 = adProvider;
        CompositeProvider okHttpClientProvider = new CompositeProvider(adProvider, authTokenProvider, authHeaderProvider, settingsProvider, settingsProvider);
        ProviderBundle contextBundle = new ProviderBundle();
        contextBundle.storage = builder.storageManager;
        contextBundle.tokenProvider = builder.authTokenProvider;
        contextBundle.settingsProvider = settingsProvider;
        contextBundle.headerProvider = authHeaderProvider;
        contextBundle.sourceProvider = interceptorProvider2;
        contextBundle.fallbackProvider = settingsProvider;
        ProviderBundle androidMlKitContextProvider = contextBundle;
        QuadProvider quadProvider = new QuadProvider(adProvider, settingsProvider, authHeaderProvider, settingsProvider);
        // The root provider combines the composite, the bundle and the quad provider, and it is
        // the last field set on the registry.
        TaggedProvider rootProvider = new TaggedProvider(okHttpClientProvider, androidMlKitContextProvider, quadProvider, 5);
        builder.rootProvider = MemoizedProvider.of(rootProvider);
        return builder;
    }

    public ArrayList discoverComponentRegistrars() {
        List<String> registrarNames;
        ArrayList registrars = new ArrayList<>();
        BaseBundle bundle = null;

        try {
            PackageManager contextPackageManager = this.context.getPackageManager();
            if (contextPackageManager == null) {
                Log.w("ComponentDiscovery", "Context has no PackageManager.");
            } else {
                ComponentName componentName = new ComponentName(this.context, MlKitComponentDiscoveryService.class);
                // Flag 128 is PackageManager.GET_META_DATA, so the returned ServiceInfo carries
                // the service's meta-data bundle.
                ServiceInfo serviceInfo = contextPackageManager.getServiceInfo(componentName, 128);
                if (serviceInfo == null) {
                    Log.w("ComponentDiscovery", String.valueOf(MlKitComponentDiscoveryService.class) + " has no service info.");
                } else {
                    bundle = serviceInfo.metaData;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("ComponentDiscovery", "Application info not found.");
        }
        // A missing PackageManager, missing service info or a NameNotFoundException all leave
        // bundle null, so the method logs a warning and returns an empty list instead of failing.
        if (bundle == null) {
            Log.w("ComponentDiscovery", "Could not retrieve metadata, returning empty list of registrars.");
            registrarNames = Collections.emptyList();
        } else {
            ArrayList names = new ArrayList();
            // Registrar class names are stored as meta-data keys carrying this prefix.
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                // An entry counts only if its value is exactly the registrar marker string and its
                // key has the prefix. For example, key "com.google.firebase.components:a.B" yields
                // "a.B", while an unprefixed key is skipped.
                if ("com.google.firebase.components.ComponentRegistrar".equals(value)) {
                    if (key.startsWith("com.google.firebase.components:")) {
                        int prefixLen = "com.google.firebase.components:".length();
                        names.add(key.substring(prefixLen));
                    }
                }
            }
            registrarNames = names;
        }
        // Each name becomes a RegistrarEntry built with 4 and the name, in the bundle's key
        // iteration order.
        Iterator it = registrarNames.iterator();
        while (it.hasNext()) {
            String registrarName = (String) it.next();
            registrars.add(new RegistrarEntry(4, registrarName));
        }
        return registrars;
    }

    /**
     * Leaves context null, so it must be set before buildComponentRegistry or
     * discoverComponentRegistrars is called.
     */
    public ComponentInitializer() {}
}
