// Stands in for firebase-encoders FieldDescriptor.Builder: collects properties, then builds.
package common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import settings.Settings;

public final class ConfigBuilder {
    private final List<Object> properties = new ArrayList<>();

    public ConfigBuilder add(Object property) {
        properties.add(property);
        return this;
    }

    public Settings build() {
        return new Settings(Collections.unmodifiableList(new ArrayList<>(properties)));
    }
}
