// Stands in for transport-runtime WorkInitializer_Factory (four providers).
package common;

import di.ValueProvider;

public final class QuadProvider {
    public final ValueProvider[] inputs;

    public QuadProvider(ValueProvider first, ValueProvider second, ValueProvider third, ValueProvider fourth) {
        this.inputs = new ValueProvider[]{first, second, third, fourth};
    }
}
