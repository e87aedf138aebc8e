// Stands in for a transport-runtime Dagger module factory (merged class; the int picks it).
package config;

public final class GpsConfig {
    public final int kind;

    public GpsConfig(int kind) {
        this.kind = kind;
    }
}
