// Stands in for transport-runtime DefaultScheduler_Factory (five providers).
package support;

import di.ValueProvider;

/**
 * Only stores the five providers; unlike Dagger's factory, it has no get().
 */
public final class CompositeProvider {
    public final ValueProvider[] inputs;

    public CompositeProvider(ValueProvider first, ValueProvider second, ValueProvider third, ValueProvider fourth, ValueProvider fifth) {
        this.inputs = new ValueProvider[]{first, second, third, fourth, fifth};
    }
}
