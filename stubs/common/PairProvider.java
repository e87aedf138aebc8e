// Stands in for a transport-runtime Dagger factory of two inputs (merged class; the int picks it),
// likely MetadataBackendRegistry_Factory.
package common;

import di.ValueProvider;

import prefs.StorageProvider;

import provider.DelegateProvider;

import storage.StorageManager;

public final class PairProvider implements DelegateProvider {
    public final int kind;
    public final StorageManager first;
    public final StorageProvider second;

    public PairProvider(int kind, StorageManager first, StorageProvider second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object get() {
        return ValueProvider.resolve(kind, first, second);
    }
}
