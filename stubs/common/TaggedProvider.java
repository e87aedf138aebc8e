// Stands in for transport-runtime Dagger factories of three inputs (merged class; the int picks it),
// likely SchedulingModule_WorkSchedulerFactory (6) and TransportRuntime_Factory (5).
package common;

import di.ValueProvider;

import provider.DelegateProvider;

public final class TaggedProvider implements DelegateProvider {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public TaggedProvider(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public Object get() {
        return ValueProvider.resolve(first, second, third, kind);
    }
}
