// Stands in for the Kotlin collections singleton that CollectionBase keeps (type only).
package shared;

public final class InstanceHolder {
}
