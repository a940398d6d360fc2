// Stand-in for Realm Java's RealmObject, the base class of the stored models.
package io.realm;

public abstract class RealmObject {
}
