// Stands in for firebase-encoders FieldDescriptor: a field name's properties, frozen.
package settings;

import java.util.List;

public final class Settings {
    public final List<Object> properties;

    public Settings(List<Object> properties) {
        this.properties = properties;
    }
}
