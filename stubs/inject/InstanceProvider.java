// Stands in for javax.inject.Provider as Dagger's DoubleCheck returns it.
package inject;

import di.ValueProvider;

public interface InstanceProvider extends ValueProvider {
}
