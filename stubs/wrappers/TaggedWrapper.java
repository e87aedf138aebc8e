// Stands in for a transport-runtime Dagger factory (merged class; the int picks it), likely SQLiteEventStore_Factory.
package wrappers;

import di.ValueProvider;

import prefs.StorageProvider;

import provider.DelegateProvider;

public final class TaggedWrapper implements DelegateProvider {
    public final int kind;
    public final StorageProvider input;

    public TaggedWrapper(int kind, StorageProvider input) {
        this.kind = kind;
        this.input = input;
    }

    @Override
    public Object get() {
        return ValueProvider.resolve(kind, input);
    }
}
