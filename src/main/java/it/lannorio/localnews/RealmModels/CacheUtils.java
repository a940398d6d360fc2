/*
 * Stores string values under keys, each with its write time, in a Realm file named Cache.realm.
 * Values are read back only while they are younger than a time-to-live in seconds given by the
 * caller. A write replaces any earlier entry for the same key.
 */
package it.lannorio.localnews.RealmModels;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Date;

public class CacheUtils {

    public static RealmConfiguration config;

    public static Realm getCacheRealm() {
        try {
            // The configuration is built once and shared by later calls;
            // deleteRealmIfMigrationNeeded wipes the cache file when the schema changes.
            if (config == null) {
                config = new RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().name("Cache.realm").build();
            }
            return Realm.getInstance(config);
        } catch (Exception e) {
            // Callers treat null as no cache: getFreshItem returns null and putCachedItem stores
            // nothing.
            return null;
        }
    }

    public static CachedItemModel getCachedItem(Realm realm, String key) {
        if (realm != null) {
            return realm.where(CachedItemModel.class).equalTo("key", key).findFirst();
        }
        return null;
    }

    public static CachedItemModel getFreshItem(String key, int ttl) {
        Realm realm = getCacheRealm();
        if (realm != null) {
            CachedItemModel item = getCachedItem(realm, key);
            if (item != null) {
                long now = new Date().getTime();
                // ttl is in seconds, so with ttl 60 an item stored 59 s ago (59000 ms) is returned
                // and one stored 60 s ago is not.
                if ((now - item.getTimestamp().getTime()) < (ttl * 1000)) {
                    return item;
                }
            }
            // A fresh item stays open for the caller to read; a miss closes the Realm here.
            realm.close();
        }
        return null;
    }

    public static void putCachedItem(String key, String value) {
        Realm realm = getCacheRealm();
        if (realm != null) {
            CachedItemModel cachedItem = new CachedItemModel();
            cachedItem.setValue(value);
            cachedItem.setTimestamp(new Date());
            cachedItem.setKey(key);

            realm.beginTransaction();
            // Clearing old rows in the same transaction leaves one row for the key.
            realm.where(CachedItemModel.class).equalTo("key", key).findAll().deleteAllFromRealm();
            realm.copyToRealm(cachedItem);
            realm.commitTransaction();
            realm.close();
        }
    }

}
