// Stands in for dagger.internal.Provider (the delegate DoubleCheck wraps).
package provider;

import inject.InstanceProvider;

public interface DelegateProvider extends InstanceProvider {
}
