// Stands in for firebase-components ComponentDiscovery's registrar provider (merged lambda; the int picks it):
// the class name of one ComponentRegistrar.
package app.alarms;

public final class RegistrarEntry {
    public final int kind;
    public final String className;

    public RegistrarEntry(int kind, String className) {
        this.kind = kind;
        this.className = className;
    }
}
