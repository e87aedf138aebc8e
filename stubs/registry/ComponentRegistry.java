// Stands in for transport-runtime's Dagger component: the providers it holds.
package registry;

import di.ValueProvider;

import storage.StorageManager;

public final class ComponentRegistry {
    public ValueProvider adProvider;
    public StorageManager storageManager;
    public ValueProvider authTokenProvider;
    public ValueProvider settingsProvider;
    public ValueProvider rootProvider;
}
