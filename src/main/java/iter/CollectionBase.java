/*
 * Abstract base holding one static, mutable InstanceHolder shared by all subclasses.
 */
package iter;

import shared.InstanceHolder;

public abstract class CollectionBase {
    public static InstanceHolder defaultInstance;
}
