/*
 * Wraps a DelegateProvider so that get keeps the first value produced and returns it on every
 * later call, using double-checked locking over two volatile fields. UNINITIALIZED marks the empty
 * slot, so a null result is cached like any other value.
 */
package provider;

import inject.InstanceProvider;

public final class MemoizedProvider implements DelegateProvider {
  public static final Object UNINITIALIZED = new Object();
  public volatile DelegateProvider delegate;
  public volatile Object instance;

  public static InstanceProvider of(DelegateProvider delegate) {
    // An already memoized provider is returned as it is rather than wrapped again.
    if (delegate instanceof MemoizedProvider) {
      return delegate;
    }
    MemoizedProvider memoizedProvider = new MemoizedProvider();
    memoizedProvider.instance = UNINITIALIZED;
    memoizedProvider.delegate = delegate;
    return memoizedProvider;
  }

  @Override
  public Object get() {
    Object res = this.instance;
    Object initialValue = UNINITIALIZED;
    if (res != initialValue) {
      return res;
    }
    synchronized (this) {
      res = this.instance;
      if (res == initialValue) {
        res = this.delegate.get();
        Object currentInstance = this.instance;
        // If the delegate's own get reentered this provider and stored a different object, the
        // conflict throws instead of replacing it; getting the same object twice is accepted.
        if (currentInstance != initialValue && currentInstance != res) {
          throw new IllegalStateException(
              "Scoped provider was invoked recursively returning different results: "
                  + currentInstance
                  + " & "
                  + res
                  + ". "
                  + "This is likely due to a circular dependency.");
        }
        this.instance = res;
        // The delegate is dropped once the value is stored, so it is no longer kept alive.
        this.delegate = null;
      }
    }
    return res;
  }
}
