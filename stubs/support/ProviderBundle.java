// Stands in for transport-runtime Uploader_Factory: the providers the uploader is built from.
package support;

import di.ValueProvider;

import storage.StorageManager;

public final class ProviderBundle {
    public StorageManager storage;
    public ValueProvider tokenProvider;
    public ValueProvider settingsProvider;
    public ValueProvider headerProvider;
    public ValueProvider sourceProvider;
    public ValueProvider fallbackProvider;
}
