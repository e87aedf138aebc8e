// Stands in for Guava's AbstractMapBasedMultimap (the map whose key iterator KeyOrValueIterator mode 1 is).
package support;

public abstract class KeyedCollections {
}
