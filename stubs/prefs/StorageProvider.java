// Stands in for transport-runtime Dagger factories over the context (merged class; the int picks it).
package prefs;

import storage.StorageManager;

public final class StorageProvider {
    public final StorageManager storage;
    public final int kind;

    public StorageProvider(StorageManager storage, int kind) {
        this.storage = storage;
        this.kind = kind;
    }
}
