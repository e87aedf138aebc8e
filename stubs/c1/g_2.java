// Stands in for ML Kit's MlKitContext (getInstance(), get(Class)): the registry that hands out one
// shared instance of each component class.
package c1;

import java.util.HashMap;
import java.util.Map;

public final class g_2 {

    private static final g_2 INSTANCE = new g_2();

    private final Map<Class<?>, Object> components = new HashMap<>();

    public static g_2 c() {
        return INSTANCE;
    }

    /** The shared instance of the component class, made with its no-argument constructor on first use. */
    public synchronized Object a(Class<?> type) {
        Object component = components.get(type);
        if (component == null) {
            try {
                component = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create component " + type.getName(), e);
            }
            components.put(type, component);
        }
        return component;
    }
}
