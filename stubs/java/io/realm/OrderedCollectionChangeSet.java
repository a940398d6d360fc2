// Stand-in for Realm Java's OrderedCollectionChangeSet (the app reads none of its members).
package io.realm;

public interface OrderedCollectionChangeSet {
}
