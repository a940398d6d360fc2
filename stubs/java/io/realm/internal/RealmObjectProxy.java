// Stand-in for Realm Java's RealmObjectProxy, implemented only by Realm's generated proxies (none here).
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
